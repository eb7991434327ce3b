package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;

/** J2-J12: the folder tree, grid, history, folder dialogs, edit mode, paste, drag, sort, secret. */
public class MainTreeTest extends AppTestBase {

    private static final String BM = "zaldenix.android.app.appsboxplus.bookmark";
    private AppsRootActivity act;
    private int idA, idB, idC;

    /** Root holds folders A (holding B) and C and the bookmarks b1, b2. */
    private void start() {
        LayerDB db = LayerDB.getInstance(context);
        idA = db.insert("A", 0, 0);
        idB = db.insert("B", idA, 0);
        idC = db.insert("C", 0, 0);
        db.insert_app(BM, "b1", "http://x/1", 0);
        db.insert_app(BM, "b2", "http://x/2", 0);
        db.insert_app(BM, "b3", "http://x/3", idB);
        act = launchMain().get();
    }

    private <T extends View> T find(int id) {
        return (T) act.findViewById(id);
    }

    /** The tree row named name, or null. */
    private View row(String name) {
        ViewGroup tree = find(R.id.root_layer_layout);
        for (int i = 0; i < tree.getChildCount(); i++) {
            View v = tree.getChildAt(i);
            TextView t = (TextView) v.findViewById(R.id.textView1);
            if (t != null && t.getText().toString().equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** Names of the shown tree rows. */
    private List<String> tree() {
        return texts(find(R.id.root_layer_layout));
    }

    private View cell(String name) {
        GridView grid = find(R.id.gridView1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + name + " in " + texts(grid));
    }

    private List<String> grid() {
        return texts(find(R.id.gridView1));
    }

    private List<String> path() {
        return texts(find(R.id.pathLayout));
    }

    private static void click(View v) {
        assertTrue(v.performClick());
        settle();
    }

    private void clickCell(String name) {
        GridView grid = find(R.id.gridView1);
        View v = cell(name);
        grid.performItemClick(v, grid.getPositionForView(v), 0);
        settle();
    }

    private void arrow(String name) {
        click(row(name).findViewById(R.id.imageButton1));
    }

    /** Runs the looper with time moving, for animations and loaders. */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private DialogFragment fragment(Class<?> c) {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    private String error() {
        DialogFragment f = fragment(zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment.class);
        assertNotNull("no error dialog", f);
        String msg = ((TextView) f.getDialog().findViewById(R.id.dialogMsg)).getText().toString();
        f.dismiss();
        settle();
        return msg;
    }

    private List<String> q(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = String.valueOf(args[i]);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("luncher").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, a);
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        db.close();
        return out;
    }


    private void touch(int action, View at) {
        Rect r = new Rect();
        at.getGlobalVisibleRect(r);
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                r.centerX(), r.centerY(), 0);
        act.getWindow().getDecorView().dispatchTouchEvent(e);
        settle();
    }

    /** Presses on the view long enough to start a drag, as the finger stays down. */
    private void longPress(View v) {
        touch(MotionEvent.ACTION_DOWN, v);
        v.performLongClick();
        settle();
    }

    /** Long-presses from, moves the finger onto to and lifts it there. */
    private void drag(View from, View to) {
        longPress(from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    /** Long-presses a view and lifts the finger in place: the item's popup stays. */
    private View popup(View v) {
        longPress(v);
        touch(MotionEvent.ACTION_UP, v);
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    /** Opens the path bar menu of the current folder and picks the item at position. */
    private void pathMenu(int position) {
        ViewGroup bar = find(R.id.pathLayout);
        click(bar.getChildAt(bar.getChildCount() - 1));
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        pick((ListView) p.getContentView().findViewById(R.id.sort_list), position);
    }

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The folder dialog: types the name, picks the icon at iconPosition and presses OK. */
    private void folderDialog(String name, int iconPosition) {
        Dialog d = fragment(CreateFolderDialogFragment.class).getDialog();
        if (name != null) {
            ((TextView) d.findViewById(R.id.folder_name)).setText(name);
        }
        if (iconPosition >= 0) {
            GridView icons = (GridView) d.findViewById(R.id.folderCreateIconGridView);
            click(icons.getChildAt(iconPosition).findViewById(R.id.folderIcon));
        }
        click(d.findViewById(R.id.folderCreateOKButton));
    }

    @Test
    public void j2OpenFolderFromTreeGridAndPathBar() {
        start();
        assertEquals(Arrays.asList("A", "C", "b1", "b2"), grid());
        click(row("A"));
        assertEquals(Arrays.asList("B"), grid());
        assertEquals(Arrays.asList("/", "A"), path());
        clickCell("B");
        assertEquals(Arrays.asList("A", "B"), path());
        assertTrue(row("B").isSelected());
        click(act.findViewById(R.id.pathLayout).findViewWithTag(row("A").getTag()));
        assertEquals(Arrays.asList("/", "A"), path());
        assertEquals(Arrays.asList("B"), grid());
        assertTrue(find(R.id.prevButtonLayout).isEnabled());
    }

    @Test
    public void j3ArrowExpandsAndCollapsesSubtree() {
        start();
        assertEquals(View.GONE, row("B").getVisibility());
        arrow("A");
        assertEquals(View.VISIBLE, row("B").getVisibility());
        arrow("A");
        assertEquals(View.GONE, row("B").getVisibility());
        assertEquals(Arrays.asList("/"), path());
    }

    @Test
    public void j4PrevNextWalkHistoryAndRefuseGoneFolder() {
        start();
        click(row("A"));
        clickCell("B");
        click(find(R.id.prevButtonLayout));
        assertEquals(Arrays.asList("/", "A"), path());
        click(find(R.id.prevButtonLayout));
        assertEquals(Arrays.asList("/"), path());
        assertFalse(find(R.id.prevButtonLayout).isEnabled());
        click(find(R.id.nextButtonLayout));
        click(find(R.id.nextButtonLayout));
        assertEquals(Arrays.asList("A", "B"), path());
        assertFalse(find(R.id.nextButtonLayout).isEnabled());
        click(row("A"));
        // B is deleted while it is back in the history: Prev refuses to go there.
        click(find(R.id.editButtonLayout));
        clickCell("B");
        click(find(R.id.itemDeleteButtonLayout));
        pass(2000);
        click(find(R.id.prevButtonLayout));
        assertEquals(getString(R.string.history_not_found), error());
        assertEquals(Arrays.asList("/", "A"), path());
    }

    /** In A/B, collapsing A moves the view to A; Prev then goes back to B, opens A and keeps Next. */
    @Test
    public void prevAfterCollapseReturnsWithoutNewHistory() {
        start();
        click(row("A"));
        clickCell("B");
        arrow("A");
        assertEquals(Arrays.asList("/", "A"), path());
        assertEquals(View.GONE, row("B").getVisibility());
        click(find(R.id.prevButtonLayout));
        assertEquals(Arrays.asList("A", "B"), path());
        assertEquals(View.VISIBLE, row("B").getVisibility());
        assertTrue(find(R.id.nextButtonLayout).isEnabled());
        click(find(R.id.nextButtonLayout));
        assertEquals(Arrays.asList("/", "A"), path());
    }


    @Test
    public void j5CreateFolderWithPresetNameAndIcon() {
        start();
        click(row("A"));
        click(find(R.id.createFolderButtonLayout));
        click(fragment(CreateFolderDialogFragment.class).getDialog().findViewById(R.id.folderCreatePresetButton));
        AlertDialog preset = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(preset.getListView(), 2);
        folderDialog(null, 1);
        assertEquals(context.getString(R.string.folder_add_msg, "Mail", "A"), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("25"), q("select image_type from layers where layer_name = 'Mail' and parent_id = ?", idA));
        assertEquals(Arrays.asList("B", "Mail"), grid());
        assertEquals(View.VISIBLE, row("Mail").getVisibility());
        assertEquals(Arrays.asList("/", "A", "B", "Mail", "C"), tree());
    }

    @Test
    public void createFolderRefusesEmptyAndUsedName() {
        start();
        click(find(R.id.createFolderButtonLayout));
        folderDialog("", -1);
        assertEquals(context.getString(R.string.empty_folder_name), error());
        folderDialog("C", -1);
        assertEquals(context.getString(R.string.same_name_folder), error());
        assertEquals(Arrays.asList("4"), q("select count(*) from layers"));
    }

    @Test
    public void j6EditFolderFromPopupAndPathMenu() {
        start();
        click(popup(row("A")).findViewById(R.id.imageButton2));
        folderDialog("Z", 2);
        assertEquals(Arrays.asList("Z"), q("select layer_name from layers where no = ?", idA));
        assertEquals(Arrays.asList("/", "C", "Z"), tree());
        assertEquals(Arrays.asList("C", "Z", "b1", "b2"), grid());
        click(row("C"));
        pathMenu(1);
        folderDialog("D", 3);
        assertEquals(Arrays.asList("D|27"), q("select layer_name || '|' || image_type from layers where no = ?", idC));
        assertEquals(Arrays.asList("/", "D"), path());
    }

    @Test
    public void rootNameCannotChangeAndRenameRefusesUsedName() {
        start();
        pathMenu(0);
        TextView name = (TextView) fragment(CreateFolderDialogFragment.class).getDialog().findViewById(R.id.folder_name);
        assertFalse(name.isEnabled());
        folderDialog(null, 1);
        assertEquals(Arrays.asList("Root|25"), q("select layer_name || '|' || image_type from layers where no = 0"));
        assertEquals("/", tree().get(0));
        click(popup(row("A")).findViewById(R.id.imageButton2));
        folderDialog("C", -1);
        assertEquals(context.getString(R.string.same_name_folder), error());
        assertEquals(Arrays.asList("A"), q("select layer_name from layers where no = ?", idA));
    }

    @Test
    public void j7DeleteFolderFromPopupAndPathMenu() {
        start();
        click(popup(row("A")).findViewById(R.id.imageButton1));
        pass(2000);
        assertEquals(Arrays.asList("/", "C"), tree());
        assertEquals(Arrays.asList("C", "b1", "b2"), grid());
        assertEquals(Arrays.asList("0", "0"), q("select count(*) from layers where no in (?, ?)"
                + " union all select count(*) from layer where layer_id = ?", idA, idB, idB));
        click(row("C"));
        pathMenu(0);
        assertEquals(Arrays.asList("/"), path());
        assertEquals(Arrays.asList("/"), tree());
        assertEquals(Arrays.asList("1"), q("select count(*) from layers"));
    }

    @Test
    public void rootDroppedOnTrashIsRefused() {
        start();
        drag(row("/"), find(R.id.trashLayout));
        assertEquals(context.getString(R.string.root_folder_delete_err), error());
        assertEquals(Arrays.asList("/", "A", "C"), tree());
        assertEquals(Arrays.asList("4"), q("select count(*) from layers"));
    }

    private String getString(int id) {
        return context.getString(id);
    }
}
