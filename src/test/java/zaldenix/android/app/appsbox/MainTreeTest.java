/*
 * Robolectric UI tests for the main folder screen of AppsRootActivity: the tree, the item grid,
 * the path bar, Prev/Next history, folder dialogs, edit mode, cut and paste, dragging, sorting and
 * secret folders. Each test writes a fixed folder tree into LayerDB through seed, opens the
 * activity, then acts through helpers that click views, send touch events, pick from popups and
 * dialogs, and let the main looper run. Results are checked on screen and in the database through
 * SQL queries. All view helpers read the act field, so a test that relaunches the screen must
 * reassign act before calling them. Slow work such as deleting and pasting is waited for with pass
 * or await.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.SettingPreferenceActivty;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.LicenseCheckProgressDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.PasteConfirmDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.PasteProgressDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.SecretConfirmDialogFragment;

/** J2-J12: the folder tree, grid, history, folder dialogs, edit mode, paste, drag, sort, secret. */
public class MainTreeTest extends AppTestBase {

    /**
     * The app type string given to insert_app for every seeded bookmark.
     */
    private static final String BM = "zaldenix.android.app.appsboxplus.bookmark";
    /**
     * The activity every view helper searches; reassigned whenever a test relaunches the screen.
     */
    private AppsRootActivity act;
    /**
     * Set only by start; j12 pauses and resumes the first screen through it to make it react to
     * the new setting.
     */
    private ActivityController<AppsRootActivity> controller;
    /**
     * Row ids returned by LayerDB.insert, used in SQL checks; the root folder is row 0, which the
     * seeded folders name as parent.
     */
    private int idA, idB, idC;

    /** Seeds the folders and opens the main screen. */
    private void start() {
        // The seed must come before the launch so the screen's first load already sees the
        // folders.
        seed();
        controller = launchMain();
        act = controller.get();
    }

    /** Root holds folders A (holding B, which holds bookmark b3) and C, and the bookmarks b1, b2. */
    private LayerDB seed() {
        LayerDB db = LayerDB.getInstance(context);
        // A is inserted before B because B's parent argument is idA.
        idA = db.insert("A", 0, 0);
        idB = db.insert("B", idA, 0);
        idC = db.insert("C", 0, 0);
        db.insert_app(BM, "b1", "http://x/1", 0);
        db.insert_app(BM, "b2", "http://x/2", 0);
        // b3 sits inside B, so deleting A or B must also remove a row from the layer table, which
        // j7 and j8 check.
        db.insert_app(BM, "b3", "http://x/3", idB);
        return db;
    }

    /**
     * The cast is unchecked: the type the caller assigns to decides, and a wrong one fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T find(int id) {
        return (T) act.findViewById(id);
    }

    /** The first tree row with this name, or null. */
    private View row(String name) {
        // Only direct children are walked; rows hidden with GONE stay children, so row still finds
        // collapsed folders (j3 relies on this), unlike tree(), which in j6 leaves out the hidden
        // B.
        ViewGroup tree = find(R.id.root_layer_layout);
        for (int i = 0; i < tree.getChildCount(); i++) {
            View v = tree.getChildAt(i);
            // Children without a textView1 are skipped instead of failing.
            TextView t = (TextView) v.findViewById(R.id.textView1);
            if (t != null && t.getText().toString().equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** Names of the shown tree rows. */
    private List<String> tree() {
        // The asserts show this lists only the rows currently shown, in screen order, with the
        // root row named "/".
        return texts(find(R.id.root_layer_layout));
    }

    private View cell(String name) {
        GridView grid = find(R.id.gridView1);
        // Only the grid's created child views are searched, so the item must be laid out on
        // screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        // The failure message lists what the grid does show, to tell a missing item from a
        // mistyped name.
        throw new AssertionError("no cell " + name + " in " + texts(grid));
    }

    private List<String> grid() {
        return texts(find(R.id.gridView1));
    }

    private List<String> path() {
        return texts(find(R.id.pathLayout));
    }

    private static void click(View v) {
        // assertTrue fails the test when the view has no click listener, instead of the click
        // doing nothing.
        assertTrue(v.performClick());
        settle();
    }

    private void clickCell(String name) {
        GridView grid = find(R.id.gridView1);
        View v = cell(name);
        // performItemClick goes through the grid's item click listener, which performClick on the
        // cell does not; in edit mode it toggles the item's selection.
        grid.performItemClick(v, grid.getPositionForView(v), 0);
        settle();
    }

    private void arrow(String name) {
        // In a tree row, imageButton1 is the arrow that expands or collapses the folder without
        // opening it (j3).
        click(row(name).findViewById(R.id.imageButton1));
    }

    /** Runs the looper with time moving, for animations and loaders. */
    private static void pass(long ms) {
        // idleFor moves the fake clock forward so delayed posts such as animation ends and loader
        // results run; settle then drains what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private DialogFragment fragment(Class<?> c) {
        // Dialog fragments are added with their full class name as tag; null when none is added.
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    private String error() {
        DialogFragment f = fragment(ErrorDialogFragment.class);
        assertNotNull("no error dialog", f);
        // The message is read before dismissing, and the dismiss keeps a later error() call from
        // finding this dialog again.
        String msg = ((TextView) f.getDialog().findViewById(R.id.dialogMsg)).getText().toString();
        f.dismiss();
        settle();
        return msg;
    }

    private void touch(int action, View at) {
        Rect r = new Rect();
        // Touches are aimed at the centre of the view's visible area and sent to the decor view,
        // so the screen's own touch handling sees them as a finger would.
        at.getGlobalVisibleRect(r);
        // Down time and event time are the same and metaState is 0; the event is built fresh for
        // every call.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                r.centerX(), r.centerY(), 0);
        act.getWindow().getDecorView().dispatchTouchEvent(e);
        settle();
    }

    /** Presses on the view long enough to start a drag, as the finger stays down. */
    private void longPress(View v) {
        // DOWN comes first so the touch handling has a start point before the long click begins
        // the drag.
        touch(MotionEvent.ACTION_DOWN, v);
        v.performLongClick();
        settle();
    }

    /** Long-presses from, moves the finger onto to and lifts it there. */
    private void drag(View from, View to) {
        longPress(from);
        // The finger must move onto the target before it lifts, or the drop lands where the press
        // began.
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    /** Long-presses a view and lifts the finger in place: the item's popup stays. */
    private View popup(View v) {
        longPress(v);
        // Lifting where the press began leaves the drag without a target, and the item's popup
        // must then be the latest one and showing.
        touch(MotionEvent.ACTION_UP, v);
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    /** Opens the path bar menu of the current folder and picks the item at position. */
    private void pathMenu(int position) {
        ViewGroup bar = find(R.id.pathLayout);
        // The last child of the path bar is the current folder; clicking it opens its menu. At the
        // root position 0 opens the edit dialog, while in C it deletes C, and in A position 2
        // toggles secret.
        click(bar.getChildAt(bar.getChildCount() - 1));
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        pick((ListView) p.getContentView().findViewById(R.id.sort_list), position);
    }

    private static void pick(ListView list, int position) {
        // The row is built fresh from the adapter because the list may have no laid-out children
        // yet; the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The folder dialog: types the name, picks the icon at iconPosition and presses OK. */
    private void folderDialog(String name, int iconPosition) {
        Dialog d = fragment(CreateFolderDialogFragment.class).getDialog();
        // A null name keeps the text already in the field, as with a preset or the fixed root
        // name.
        if (name != null) {
            ((TextView) d.findViewById(R.id.folder_name)).setText(name);
        }
        // A negative iconPosition leaves the icon as it is.
        if (iconPosition >= 0) {
            GridView icons = (GridView) d.findViewById(R.id.folderCreateIconGridView);
            click(icons.getChildAt(iconPosition).findViewById(R.id.folderIcon));
        }
        // OK is pressed even for a refused name, so the tests can read the resulting error and
        // retry in the same dialog.
        click(d.findViewById(R.id.folderCreateOKButton));
    }

    /** Settles until a dialog fragment of the class shows (or, with false, until none is left). */
    private DialogFragment await(Class<?> c, boolean shown) {
        // 100 rounds of 100 ms give the work up to ten seconds of fake time.
        for (int i = 0; i < 100; i++) {
            DialogFragment f = fragment(c);
            // Shown needs the dialog actually showing, not just the fragment added; closed needs
            // the fragment removed.
            if (shown ? f != null && f.getDialog() != null && f.getDialog().isShowing() : f == null) {
                return f;
            }
            pass(100);
        }
        throw new AssertionError(c.getSimpleName() + (shown ? " never shown" : " never closed"));
    }

    /** The paste conflict dialog: asserts its message, ticks "apply to all" if asked, presses the button. */
    private void conflict(int msg, boolean all, int button) {
        Dialog d = await(PasteConfirmDialogFragment.class, true).getDialog();
        // The progress dialog must still be there while the question shows, so the paste is
        // paused, not finished.
        assertNotNull(fragment(PasteProgressDialogFragment.class));
        assertEquals(context.getString(msg), ((TextView) d.findViewById(R.id.dialogMsg)).getText().toString());
        ((CheckBox) d.findViewById(R.id.allApplyCheckBox)).setChecked(all);
        click(d.findViewById(button));
    }

    private void cut(String... names) {
        // Enters edit mode, selects each named cell, then cuts; j9 then expects the paste bar to
        // be visible.
        click(find(R.id.editButtonLayout));
        for (String n : names) {
            clickCell(n);
        }
        click(find(R.id.itemCutButtonLayout));
    }

    @Test
    public void j2OpenFolderFromTreeGridAndPathBar() {
        start();
        // Folders come before bookmarks, and b3 is absent because it lives inside B.
        assertEquals(Arrays.asList("A", "C", "b1", "b2"), grid());
        click(row("A"));
        assertEquals(Arrays.asList("B"), grid());
        // The path bar shows the parent and the current folder: "/" and A here, A and B one level
        // lower.
        assertEquals(Arrays.asList("/", "A"), path());
        clickCell("B");
        assertEquals(Arrays.asList("A", "B"), path());
        // Opening B from the grid also marks its tree row as selected.
        assertTrue(row("B").isSelected());
        // Path bar entries carry the same tag as their tree rows, so A's row tag finds A's entry.
        click(act.findViewById(R.id.pathLayout).findViewWithTag(row("A").getTag()));
        assertEquals(Arrays.asList("/", "A"), path());
        assertEquals(Arrays.asList("B"), grid());
        // Moving up through the path bar is recorded in the history, so Prev is on.
        assertTrue(find(R.id.prevButtonLayout).isEnabled());
    }

    @Test
    public void j3ArrowExpandsAndCollapsesSubtree() {
        start();
        // B starts hidden because A is collapsed at launch.
        assertEquals(View.GONE, row("B").getVisibility());
        arrow("A");
        assertEquals(View.VISIBLE, row("B").getVisibility());
        arrow("A");
        assertEquals(View.GONE, row("B").getVisibility());
        // Expanding and collapsing A never changes the open folder.
        assertEquals(Arrays.asList("/"), path());
    }

    @Test
    public void j4PrevNextWalkHistoryAndRefuseGoneFolder() {
        start();
        click(row("A"));
        clickCell("B");
        // History so far is root, A, B; two Prevs reach the start and switch Prev off.
        click(find(R.id.prevButtonLayout));
        assertEquals(Arrays.asList("/", "A"), path());
        click(find(R.id.prevButtonLayout));
        assertEquals(Arrays.asList("/"), path());
        assertFalse(find(R.id.prevButtonLayout).isEnabled());
        click(find(R.id.nextButtonLayout));
        click(find(R.id.nextButtonLayout));
        assertEquals(Arrays.asList("A", "B"), path());
        assertFalse(find(R.id.nextButtonLayout).isEnabled());
        // Opening A here drops the Next entries; going back from A would lead to B.
        click(row("A"));
        // B is deleted while it is back in the history: Prev refuses to go there.
        click(find(R.id.editButtonLayout));
        clickCell("B");
        click(find(R.id.itemDeleteButtonLayout));
        // Two seconds of fake time let the delete finish before B is looked for.
        pass(2000);
        click(find(R.id.prevButtonLayout));
        assertEquals(context.getString(R.string.history_not_found), error());
        assertEquals(Arrays.asList("/", "A"), path());
    }

    /** In A/B, collapsing A moves the view to A; Prev then goes back to B, opens A and keeps Next. */
    @Test
    public void prevAfterCollapseReturnsWithoutNewHistory() {
        start();
        click(row("A"));
        clickCell("B");
        // Collapsing A while B is open moves the view up to A.
        arrow("A");
        assertEquals(Arrays.asList("/", "A"), path());
        assertEquals(View.GONE, row("B").getVisibility());
        // Prev goes back to B and reopens A's subtree, and Next stays on because the collapse
        // added no history entry.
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
        // Preset list item 2 fills in the name "Mail", as the toast check shows.
        pick(preset.getListView(), 2);
        folderDialog(null, 1);
        assertEquals(context.getString(R.string.folder_add_msg, "Mail", "A"), ShadowToast.getTextOfLatestToast());
        // 25 is the stored image_type for icon position 1, the same value rootNameCannotChange
        // expects.
        assertEquals(Arrays.asList("25"), column("select image_type from layers where layer_name = 'Mail' and parent_id = ?", idA));
        assertEquals(Arrays.asList("B", "Mail"), grid());
        assertEquals(View.VISIBLE, row("Mail").getVisibility());
        // The new folder is listed after its sibling B, and A is expanded so it shows.
        assertEquals(Arrays.asList("/", "A", "B", "Mail", "C"), tree());
    }

    @Test
    public void createFolderRefusesEmptyAndUsedName() {
        start();
        click(find(R.id.createFolderButtonLayout));
        // An empty name is refused first; the dialog stays open for the next try.
        folderDialog("", -1);
        assertEquals(context.getString(R.string.empty_folder_name), error());
        folderDialog("C", -1);
        assertEquals(context.getString(R.string.same_name_folder), error());
        // 4 counts the root row plus A, B and C, so neither refused try added a row.
        assertEquals(Arrays.asList("4"), column("select count(*) from layers"));
    }

    @Test
    public void j6EditFolderFromPopupAndPathMenu() {
        start();
        // In a folder's popup, imageButton2 opens the edit dialog.
        click(popup(row("A")).findViewById(R.id.imageButton2));
        folderDialog("Z", 2);
        assertEquals(Arrays.asList("Z"), column("select layer_name from layers where no = ?", idA));
        // Renamed to Z, the folder moves behind C in both the tree and the grid, which keep name
        // order.
        assertEquals(Arrays.asList("/", "C", "Z"), tree());
        assertEquals(Arrays.asList("C", "Z", "b1", "b2"), grid());
        click(row("C"));
        pathMenu(1);
        folderDialog("D", 3);
        // Icon position 3 is stored as 27.
        assertEquals(Arrays.asList("D|27"), column("select layer_name || '|' || image_type from layers where no = ?", idC));
        assertEquals(Arrays.asList("/", "D"), path());
    }

    @Test
    public void rootNameCannotChangeAndRenameRefusesUsedName() {
        start();
        pathMenu(0);
        TextView name = (TextView) fragment(CreateFolderDialogFragment.class).getDialog().findViewById(R.id.folder_name);
        // The name field is off for the root, so only its icon can change.
        assertFalse(name.isEnabled());
        folderDialog(null, 1);
        // The root row keeps the name "Root" in the database while the tree shows it as "/".
        assertEquals(Arrays.asList("Root|25"), column("select layer_name || '|' || image_type from layers where no = 0"));
        assertEquals("/", tree().get(0));
        click(popup(row("A")).findViewById(R.id.imageButton2));
        // Renaming A to its sibling's name C is refused and leaves A's row as it was.
        folderDialog("C", -1);
        assertEquals(context.getString(R.string.same_name_folder), error());
        assertEquals(Arrays.asList("A"), column("select layer_name from layers where no = ?", idA));
    }

    @Test
    public void j7DeleteFolderFromPopupAndPathMenu() {
        start();
        // B is shown when its parent A is deleted: the screen goes up to A's parent.
        click(row("A"));
        clickCell("B");
        // In a folder's popup, imageButton1 deletes the folder.
        click(popup(row("A")).findViewById(R.id.imageButton1));
        pass(2000);
        assertEquals(Arrays.asList("/"), path());
        assertEquals(Arrays.asList("/", "C"), tree());
        assertEquals(Arrays.asList("C", "b1", "b2"), grid());
        // The union yields two counts: the rows of A and B are gone, and so is b3 from inside B.
        assertEquals(Arrays.asList("0", "0"), column("select count(*) from layers where no in (?, ?)"
                + " union all select count(*) from layer where layer_id = ?", idA, idB, idB));
        click(row("C"));
        // In C, path menu position 0 deletes C itself, leaving only the root row.
        pathMenu(0);
        assertEquals(Arrays.asList("/"), path());
        assertEquals(Arrays.asList("/"), tree());
        assertEquals(Arrays.asList("1"), column("select count(*) from layers"));
    }

    @Test
    public void rootDroppedOnTrashIsRefused() {
        start();
        // Dropping the root row on the trash shows an error and deletes nothing, as the tree and
        // row count confirm.
        drag(row("/"), find(R.id.trashLayout));
        assertEquals(context.getString(R.string.root_folder_delete_err), error());
        assertEquals(Arrays.asList("/", "A", "C"), tree());
        assertEquals(Arrays.asList("4"), column("select count(*) from layers"));
    }

    @Test
    public void j8EditModeSelectsAndDeletesItems() {
        start();
        click(find(R.id.editButtonLayout));
        assertEquals(View.VISIBLE, find(R.id.editLayout).getVisibility());
        // Delete stays off until at least one item is selected.
        assertFalse(find(R.id.itemDeleteButtonLayout).isEnabled());
        click(find(R.id.itemAllSelectButtonLayout));
        assertTrue(cell("b2").findViewById(R.id.itemCheckBox).isSelected());
        assertTrue(find(R.id.itemDeleteButtonLayout).isEnabled());
        // A second press of select-all clears every selection.
        click(find(R.id.itemAllSelectButtonLayout));
        assertFalse(cell("b2").findViewById(R.id.itemCheckBox).isSelected());
        clickCell("A");
        clickCell("b1");
        click(find(R.id.itemDeleteButtonLayout));
        pass(2000);
        assertEquals(Arrays.asList("C", "b2"), grid());
        assertEquals(Arrays.asList("/", "C"), tree());
        // Deleting A also removed b3 from B, leaving b2 as the only bookmark row.
        assertEquals(Arrays.asList("b2"), column("select app_name from layer"));
        // A finished delete leaves edit mode on its own.
        assertEquals(View.INVISIBLE, find(R.id.editLayout).getVisibility());
        click(find(R.id.editButtonLayout));
        click(find(R.id.itemEditCompButtonLayout));
        assertEquals(View.INVISIBLE, find(R.id.editLayout).getVisibility());
        // Finishing edit mode by hand hides the item checkboxes again.
        assertEquals(View.GONE, cell("b2").findViewById(R.id.itemCheckBox).getVisibility());
    }

    /** C already holds a folder A and the bookmark b1: skip with "apply to all" moves only b2. */
    @Test
    public void j9CutAndPasteAsksOnConflicts() {
        // Seeds without start so C already holds a folder A and a bookmark b1 before the screen
        // loads.
        LayerDB db = seed();
        db.insert("A", idC, 0);
        db.insert_app(BM, "b1", "http://x/1", idC);
        act = launchMain().get();
        cut("A", "b1", "b2");
        assertEquals(View.VISIBLE, find(R.id.pasteLayout).getVisibility());
        click(row("C"));
        click(find(R.id.pasteButtonLayout));
        // With "apply to all" ticked, skip answers the remaining conflict too, so only b2 moves.
        conflict(R.string.move_err3, true, R.id.skipButton);
        await(PasteProgressDialogFragment.class, false);
        // In C the grid shows the existing A, then the pasted b2, then the existing b1.
        assertEquals(Arrays.asList("A", "b2", "b1"), grid());
        assertEquals(Arrays.asList("" + idC), column("select layer_id from layer where app_name = 'b2'"));
        // The root's A keeps parent 0, so it was not moved.
        assertEquals(Arrays.asList("0"), column("select parent_id from layers where no = ?", idA));
        // The finished paste hides the paste bar.
        assertEquals(View.INVISIBLE, find(R.id.pasteLayout).getVisibility());
        click(row("/"));
        cut("b1");
        click(row("C"));
        click(find(R.id.pasteButtonLayout));
        conflict(R.string.move_err4, false, R.id.cancelButton);
        await(PasteProgressDialogFragment.class, false);
        // Cancel leaves b1 in the root, beside C's own b1.
        assertEquals(Arrays.asList("0", "" + idC), column("select layer_id from layer where app_name = 'b1' order by layer_id"));
    }

    @Test
    public void pasteRefusesSameFolderOwnSubfolderAndRoot() {
        start();
        cut("A");
        click(find(R.id.pasteButtonLayout));
        // Pasting A into the folder it was cut from is refused with an error dialog.
        assertEquals(context.getString(R.string.move_err2), error());
        click(row("A"));
        clickCell("B");
        click(find(R.id.pasteButtonLayout));
        // Pasting A into its own subfolder B raises the conflict dialog instead, and skip drops
        // it.
        conflict(R.string.move_err1, false, R.id.skipButton);
        await(PasteProgressDialogFragment.class, false);
        click(row("/"));
        // Dragging the root row onto C asks too, and skip leaves the root where it is.
        drag(row("/"), cell("C"));
        conflict(R.string.root_folder_err, false, R.id.skipButton);
        await(PasteProgressDialogFragment.class, false);
        // Parent ids by row number: root -1, A 0, B under A, C 0, so none of the three attempts
        // moved anything.
        assertEquals(Arrays.asList("-1", "0", "" + idA, "0"), column("select parent_id from layers order by no"));
    }

    @Test
    public void j10DragReordersMovesAndDeletes() {
        start();
        // Dropping a bookmark on another bookmark reorders them, which the stored free_position
        // reflects.
        drag(cell("b1"), cell("b2"));
        assertEquals(Arrays.asList("A", "C", "b2", "b1"), grid());
        assertEquals(Arrays.asList("b2", "b1"), column("select app_name from layer where layer_id = 0 order by free_position desc"));
        // Dropping a bookmark on a folder cell moves it into that folder through the paste
        // progress dialog.
        drag(cell("b2"), cell("C"));
        await(PasteProgressDialogFragment.class, false);
        assertEquals(Arrays.asList("A", "C", "b1"), grid());
        assertEquals(Arrays.asList("" + idC), column("select layer_id from layer where app_name = 'b2'"));
        // Dropping tree row C on row A moves folder C under A, so C leaves the root grid.
        drag(row("C"), row("A"));
        await(PasteProgressDialogFragment.class, false);
        assertEquals(Arrays.asList("" + idA), column("select parent_id from layers where no = ?", idC));
        assertEquals(Arrays.asList("A", "b1"), grid());
        // Dropping a cell on the trash deletes it; b2 in C and b3 in B stay.
        drag(cell("b1"), find(R.id.trashLayout));
        pass(2000);
        assertEquals(Arrays.asList("A"), grid());
        assertEquals(Arrays.asList("b2", "b3"), column("select app_name from layer order by app_name"));
    }

    private void sort(int position) {
        // The sort button opens a popup whose list picks the order by position.
        click(find(R.id.sort));
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        pick((ListView) p.getContentView().findViewById(R.id.sort_list), position);
    }

    @Test
    public void j11SortOrderIsShownAndKept() {
        start();
        // Position 3 shows folders in reverse name order and bookmarks likewise.
        sort(3);
        assertEquals(Arrays.asList("C", "A", "b2", "b1"), grid());
        // The choice is stored in the root row, so a relaunch keeps it.
        assertEquals(Arrays.asList("13"), column("select sort_type from layers where no = 0"));
        // The relaunch reassigns act so the helpers read the new screen.
        act = launchMain().get();
        assertEquals(Arrays.asList("C", "A", "b2", "b1"), grid());

        // A list saved in its shown order through updateAppOrder comes back in that order.
        Layers root = new Layers();
        // A bare Layers with only id and app ids is enough for updateAppOrder to store this order.
        root.setId(0);
        root.setApp_list(new ArrayList<App>());
        for (String name : Arrays.asList("b1", "b2")) {
            App app = new App();
            app.setId(Integer.parseInt(column("select no from layer where app_name = ?", name).get(0)));
            root.getApp_list().add(app);
        }
        LayerDB.getInstance(context).updateAppOrder(root);
        act = launchMain().get();
        // The saved order replaces the sorted bookmark order, while the folders keep theirs.
        assertEquals(Arrays.asList("C", "A", "b1", "b2"), grid());
    }

    /** An item filed into the folder behind the screen's back (another screen) joins the sorted grid. */
    @Test
    public void sortTakesInItemsOnlyTheDatabaseHas() {
        start();
        // b0 is written after launch, so only the database has it until sorting reloads the
        // folder.
        LayerDB.getInstance(context).insert_app(BM, "b0", "http://x/0", 0);
        sort(2);
        assertEquals(Arrays.asList("A", "C", "b0", "b1", "b2"), grid());
    }

    /** Buys "other function" in the billing dialog, locks A, then shows secret folders from the settings. */
    @Test
    public void j12LockFolderAndSwitchSecretMode() {
        start();
        // imageButton3 locks the folder, but without the purchase it opens the billing dialog
        // first.
        click(popup(row("A")).findViewById(R.id.imageButton3));
        DialogFragment billing = await(BillingInfoDialogFragment.class, true);
        // The license check must close before the buy button is pressed.
        await(LicenseCheckProgressDialogFragment.class, false);
        // Purchases are allowed before pressing buy, so the buy succeeds.
        IabHelper.setPurchaseAllowed(true);
        click(billing.getDialog().findViewById(R.id.other_buy));
        click(popup(row("A")).findViewById(R.id.imageButton3));
        click(await(SecretConfirmDialogFragment.class, true).getDialog().findViewById(R.id.dialogOKButton));
        // Once locked, A vanishes from both the tree and the grid.
        assertEquals(Arrays.asList("/", "C"), tree());
        assertEquals(Arrays.asList("C", "b1", "b2"), grid());
        assertEquals(Arrays.asList("1"), column("select secret from layers where no = ?", idA));

        click(act.findViewById(R.id.setting_item));
        // The settings screen is built from the intent the settings button started.
        ActivityController<SettingPreferenceActivty> settings = Robolectric.buildActivity(
                SettingPreferenceActivty.class, shadowOf(act).getNextStartedActivity()).setup();
        ListView list = settings.get().getListView();
        int i = 0;
        // The preference with key "secret" is found by scanning the adapter; the loop runs past
        // the end if it is missing.
        while (!"secret".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
            i++;
        }
        pick(list, i);
        Dialog lock = ShadowDialog.getLatestDialog();
        for (int n = 0; n < 4; n++) {
            // The same digit pressed four times makes up the code.
            click(lock.findViewById(R.id.button_8));
        }
        click(lock.findViewById(R.id.lock_number_input_ok));
        settings.pause().stop().destroy();
        // Resuming the first screen after the setting changed makes it finish, show secret_on and
        // start itself again.
        controller.pause().resume();
        settle();
        assertTrue(act.isFinishing());
        assertEquals(context.getString(R.string.secret_on), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(act).getNextStartedActivity();
        // The restart intent must resolve to AppsRootActivity, which the new screen is then built
        // from.
        assertEquals(AppsRootActivity.class.getName(),
                context.getPackageManager().resolveActivity(restart, 0).activityInfo.name);
        act = Robolectric.buildActivity(AppsRootActivity.class, restart).setup().get();
        settle();
        assertEquals(Arrays.asList("/", "A", "C"), tree());
        // A shows again, marked with the secret badge.
        assertEquals(View.VISIBLE, row("A").findViewById(R.id.secret).getVisibility());
        click(row("A"));
        // In A, path menu position 2 asks to unlock it, and OK clears the secret flag and the
        // badge.
        pathMenu(2);
        click(await(SecretConfirmDialogFragment.class, true).getDialog().findViewById(R.id.dialogOKButton));
        assertEquals(Arrays.asList("0"), column("select secret from layers where no = ?", idA));
        assertEquals(View.INVISIBLE, row("A").findViewById(R.id.secret).getVisibility());
    }
}
