/*
 * Drives the drawer's folder wizard under Robolectric and checks what it writes. openWizard clicks
 * the drawer item and returns the dialog's tree of folder rows, and row finds one of those rows by
 * its shown name. Each test ticks, renames or sets icons on rows, then presses OK or cancel. The
 * result is read straight from the layers table of the "luncher" database through folders and
 * folderId, and is also checked through the toast, whether the activity finishes, and the restart
 * intent.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import zaldenix.android.app.appsboxcore.wizard.WizardDialogFragment;

/** J37: the folder wizard from the drawer. */
public class WizardTest extends AppTestBase {

    private static ViewGroup openWizard(AppsRootActivity main) {
        main.findViewById(R.id.wizard_item).performClick();
        // settle is called before the lookup. The fragment is found with its class name as the
        // tag, so a missing fragment gives null and fails at the getRootLayerLayout call.
        settle();
        WizardDialogFragment wizard = (WizardDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(WizardDialogFragment.class.getName());
        return wizard.getRootLayerLayout();
    }

    /** The wizard tree's row showing the name. */
    private static View row(ViewGroup tree, String name) {
        // Only the tree's direct children are searched, and the text must match exactly. After a
        // rename, the row can only be found by its new text.
        for (int i = 0; i < tree.getChildCount(); i++) {
            View row = tree.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
                return row;
            }
        }
        // A name with no row fails the test, with that name as the message.
        throw new AssertionError(name);
    }

    /** Folders under the parent folder, as "name:image_type", by name. */
    private String folders(int parent) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("luncher").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Ordering by layer_name keeps the output stable. The int parent is bound as a string. For
        // example, Music with type 25 and Play with type 24 under parent 0 give "Music:25
        // Play:24".
        Cursor c = db.rawQuery("select layer_name, image_type from layers where parent_id = ? order by layer_name",
                new String[] {"" + parent});
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
        }
        c.close();
        db.close();
        // trim drops the trailing space, and no rows give "".
        return out.toString().trim();
    }

    private int folderId(String name) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("luncher").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // If several layers share the name, the first row returned is used.
        Cursor c = db.rawQuery("select no from layers where layer_name = ?", new String[] {name});
        // The result of moveToFirst is not checked, so the name must exist in layers.
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        db.close();
        return id;
    }

    @Test
    public void okWritesTickedRenamedAndIconedFoldersAndMainScreenShowsThem() {
        AppsRootActivity main = launchMain().get();
        ViewGroup tree = openWizard(main);

        // Ticking a folder ticks its subfolders (from the U+3000 names); one is unticked again.
        row(tree, "Tools").findViewById(R.id.checkBox).performClick();
        // Settings is asserted ticked only because it sits under Tools, which was just clicked.
        View settingsBox = row(tree, "Settings").findViewById(R.id.checkBox);
        assertTrue(settingsBox.isSelected());
        // The second click unticks Settings alone, which is why it is missing from the written
        // folders.
        settingsBox.performClick();
        // Renaming ticks the folder.
        ((TextView) row(tree, "Games").findViewById(R.id.textView1)).setText("Play");
        // Choosing an icon ticks the folder.
        row(tree, "Music").findViewById(R.id.iconLayout).performClick();
        settle();
        Dialog icons = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(
                WizardDialogFragment.SelectFolderIconDialogFragment.class.getName())).getDialog();
        GridView grid = (GridView) icons.findViewById(R.id.folderCreateIconGridView);
        // A fresh view for grid position 1 is built from the adapter and its icon is clicked. The
        // assertion below expects Music with image_type 25, against 24 for the other folders.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.folderIcon).performClick();
        icons.findViewById(R.id.folderCreateOKButton).performClick();
        settle();
        assertTrue(row(tree, "Music").findViewById(R.id.checkBox).isSelected());

        // The OK and cancel buttons sit in the dialog window outside the tree, so they are looked
        // up from its root view.
        ViewGroup dialogRoot = (ViewGroup) tree.getRootView();
        dialogRoot.findViewById(R.id.wizad_ok).performClick();
        settle();

        // Games is stored under its new name, Play. Settings is absent, and Tools' remaining
        // subfolder Camera is stored under Tools' no.
        assertEquals("Music:25 Play:24 Tools:24", folders(0));
        assertEquals("Camera:24", folders(folderId("Tools")));
        assertEquals(main.getString(R.string.executed_wizard), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // After OK, the activity finishes and starts a new one with the ACTION_ROOT action. That
        // intent is used below to check the folders it shows.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(context.getPackageName() + ".ACTION_ROOT", restart.getAction());

        AppsRootActivity again = Robolectric.buildActivity(AppsRootActivity.class, restart).setup().get();
        settle();
        String shown = texts(again.findViewById(R.id.root_layer_layout)).toString();
        assertTrue(shown, shown.contains("Music") && shown.contains("Play") && shown.contains("Tools"));
    }

    @Test
    public void cancelWritesNothing() {
        AppsRootActivity main = launchMain().get();
        ViewGroup tree = openWizard(main);
        row(tree, "Tools").findViewById(R.id.checkBox).performClick();
        tree.getRootView().findViewById(R.id.wizard_cancel).performClick();
        settle();

        // Although Tools was ticked, cancel leaves parent 0 with no folders.
        assertEquals("", folders(0));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(WizardDialogFragment.class.getName()));
        // Cancel only dismisses the dialog: the activity is not finishing.
        assertFalse(main.isFinishing());
    }
}
