/*
 * Drives the add-item panel through the real main activity under Robolectric. Each test seeds
 * LayerDB or the shadow package manager, launches the screen, opens the panel with openPanel and
 * clicks through tabs, cells and dialogs. It then checks the lists as the adapters draw them, the
 * latest toast, and rows read back with column. The Bookmarks and Contacts tabs open only after
 * buyItem allows the purchase and presses buy, so bookmarkGrid and the contacts test call it
 * first. Fragments are found by their class name used as tag, and cells by the name text they
 * show.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.main.dialog.DeleteBookmarkDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.RegistBookmarkDialogFragment;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;

/** J24-J27: the add panel and its Apps, Bookmarks and Contacts tabs. */
public class ItemAddTest extends AppTestBase {

    /**
     * Counts installApp calls within one test, since JUnit makes a new instance per test method;
     * each call pre-increments it and uses it as the day of the month, so the first app is on the
     * 1st, the next on the 2nd, and so on.
     */
    private int installed;

    /** A launcher app of its own package, installed in the given month, later than the ones before. */
    private void installApp(String pkg, String label, boolean system, int year, int month) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // The month is zero-based as GregorianCalendar takes it, so (2020, 0) is January and
        // (2021, 2) is March, the names the date tab test expects.
        pi.firstInstallTime = new GregorianCalendar(year, month, ++installed).getTimeInMillis();
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The first test expects a FLAG_SYSTEM app under the "System" group and the others under
        // "Download".
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        ai.nonLocalizedLabel = label;
        ai.exported = true;
        // The activity shares the package's ApplicationInfo, so its system flag matches the
        // package.
        ai.applicationInfo = pi.applicationInfo;
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        spm.installPackage(pi);
        spm.addOrUpdateActivity(ai);
        // A MAIN/LAUNCHER filter lets the app answer a query for launcher activities, which is how
        // the panel's lists are expected to find it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(new ComponentName(pkg, ai.name), filter);
    }

    /**
     * Clicks the add button and looks the panel fragment up by its class name; if the click did
     * not add it, the result is null and the caller fails at getView().
     */
    private static ItemAddFragment openPanel(AppsRootActivity a) {
        a.findViewById(R.id.itemAddButtonLayout).performClick();
        settle();
        return (ItemAddFragment) a.getSupportFragmentManager()
                .findFragmentByTag(ItemAddFragment.class.getName());
    }

    /**
     * An absent fragment gives null, and a fragment of another class makes the cast throw
     * ClassCastException.
     */
    private static <T> T dialog(AppsRootActivity a, Class<T> type) {
        return type.cast(a.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** Buys "item" as a user does: the Bookmarks tab's lock opens the billing dialog, then buy. */
    private static View buyItem(AppsRootActivity a, View panel) {
        // One purchase unlocks both paid tabs; boughtBookmarkIsRegisteredAndPickedIntoFolder
        // checks that both locks vanish after it.
        IabHelper.setPurchaseAllowed(true);
        // While the item is unbought, this click opens the billing dialog instead of the tab.
        panel.findViewById(R.id.itemAddBookmarkButton).performClick();
        settle();
        dialog(a, BillingInfoDialogFragment.class).getDialog().findViewById(R.id.item_buy).performClick();
        settle();
        return panel;
    }

    /** Opens the Bookmarks tab (bought) and gives its grid. */
    private static View bookmarkGrid(AppsRootActivity a) {
        View panel = buyItem(a, openPanel(a).getView());
        // This is the second click on the tab button: the first, in buyItem, opened billing, and
        // now that the item is bought the tab itself opens.
        panel.findViewById(R.id.itemAddBookmarkButton).performClick();
        settle();
        return panel.findViewById(R.id.bookmarkGridLayout);
    }

    /** Fills the open bookmark dialog and presses OK. */
    private static void fillBookmark(AppsRootActivity a, String title, String url) {
        // Expects a RegistBookmarkDialogFragment to be showing, whether it was opened by the add
        // cell or by the popup's edit button; after invalid input it stays open, so the validation
        // test can call this again.
        Dialog d = dialog(a, RegistBookmarkDialogFragment.class).getDialog();
        ((EditText) d.findViewById(R.id.bookmarkTitleEditText)).setText(title);
        ((EditText) d.findViewById(R.id.urlEditText)).setText(url);
        d.findViewById(R.id.OKButton).performClick();
        settle();
    }

    /**
     * A full press, down then up; the tests expect picked items to be saved and the toast shown on
     * this back, not when a cell is clicked.
     */
    private static void back(AppsRootActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Each group of an expandable list as the adapter draws it: "name:item,item". */
    private static List<String> groups(View panel, int listId) {
        // Each child view is built fresh with a null convertView, so the result also covers
        // collapsed groups, and the group title is the first text of its view. For example,
        // "Download" holding Alpha and "System" holding Beta give ["Download:Alpha",
        // "System:Beta"].
        ExpandableListView list = (ExpandableListView) panel.findViewById(listId);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        List<String> out = new ArrayList<String>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            List<String> items = new ArrayList<String>();
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                items.addAll(texts(ad.getChildView(g, c, false, null, list)));
            }
            out.add(texts(ad.getGroupView(g, true, null, list)).get(0) + ":" + String.join(",", items));
        }
        return out;
    }

    /** The cell (the view that takes the click) whose name reads name. */
    private static View cell(View root, String name) {
        // Only shown app_name views match, so names in hidden tabs are skipped. The clickable cell
        // is taken to be the grandparent of the name view.
        for (View v : all(root)) {
            if (v.getId() == R.id.app_name && v.isShown() && ((TextView) v).getText().toString().equals(name)) {
                return (View) v.getParent().getParent();
            }
        }
        throw new AssertionError("no cell " + name + " in " + texts(root));
    }

    /**
     * A pre-order walk: the view itself first, then each child subtree in child order.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<View>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static void openFolder(AppsRootActivity a, String name) {
        // Looks only at the direct children of the folder tree and matches their textView1 label;
        // rows without that label are skipped.
        ViewGroup tree = (ViewGroup) a.findViewById(R.id.root_layer_layout);
        for (int i = 0; i < tree.getChildCount(); i++) {
            TextView label = (TextView) tree.getChildAt(i).findViewById(R.id.textView1);
            if (label != null && label.getText().toString().equals(name)) {
                tree.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void pickedAppsGoToTopOfCurrentFolderOnBack() {
        LayerDB db = LayerDB.getInstance(context);
        // Work is made under layer 0. Filed is stored in layer 0 and Gamma in Work, the id that
        // the final query filters on.
        int work = db.insert("Work", 0, 1);
        db.insert_app("com.filed", "Filed", "com.filed.Main", 0);
        db.insert_app("com.gamma", "Gamma", "com.gamma.Main", work);
        LayerDB.clearContext();
        // All four apps are installed, but the panel is expected to list only Alpha and Beta: apps
        // already stored in any folder are left out, even Filed, which lies outside Work.
        installApp("com.filed", "Filed", false, 2020, 0);
        installApp("com.gamma", "Gamma", false, 2020, 0);
        installApp("com.alpha", "Alpha", false, 2020, 0);
        installApp("com.beta", "Beta", true, 2021, 2);
        ActivityController<AppsRootActivity> controller = launchMain();
        AppsRootActivity a = controller.get();
        openFolder(a, "Work");

        View panel = openPanel(a).getView();
        // The panel names the folder it adds to, here the one opened just before.
        assertEquals("Work", ((TextView) panel.findViewById(R.id.addItemFolderName)).getText().toString());
        View list = panel.findViewById(R.id.categoryAppAddListLayout);
        // Alpha is not a system app and so goes under Download; Beta has FLAG_SYSTEM and goes
        // under System.
        assertEquals(List.of("Download:Alpha", "System:Beta"), groups(panel, R.id.categoryAppAddListLayout));

        // Alpha is picked before Beta, and that order decides their positions checked at the end.
        cell(list, "Alpha").performClick();
        cell(list, "Beta").performClick();
        settle();
        // Turned: the folder grid draws with the new screen.
        controller.recreate();
        settle();
        a = controller.get();
        GridView folder = (GridView) a.findViewById(R.id.itemSelectFolderGridView);
        // Checks that the adapter builds its views with the recreated activity as context, not the
        // destroyed one.
        assertSame(a, folder.getAdapter().getView(0, null, folder).getContext());
        back(a);

        // The toast takes the last picked name, Beta, the count 2 and the folder name Work.
        assertEquals(context.getString(R.string.apps_add_msg, context.getString(R.string.app_button_lable),
                "Beta", 2, "Work"), ShadowToast.getTextOfLatestToast());
        // Higher free_position comes first: both picks go above the existing Gamma, with the later
        // pick, Beta, on top.
        assertEquals(List.of("Beta", "Alpha", "Gamma"), column(
                "select app_name from layer where layer_id = ? order by free_position desc", "" + work));
    }

    @Test
    public void appTabsGroupByFoldedInitialAndByInstallMonth() {
        installApp("com.z", "zoo", false, 2021, 2);
        installApp("com.hiragana", "\u3042\u3055\u3072", false, 2021, 2); // asahi in hiragana
        installApp("com.katakana", "\u30A2\u30D7\u30EA", false, 2020, 0); // apuri in katakana
        installApp("com.voiced", "\u30AC\u30A4\u30C9", false, 2020, 0); // gaido: voiced ga
        installApp("com.halfwidth", "\uFF7B\uFF78\uFF97", false, 2020, 0); // sakura, half-width
        installApp("com.digit", "123", false, 2020, 0);
        AppsRootActivity a = launchMain().get();
        View panel = openPanel(a).getView();

        // Switches to the by-name list; the grouping is checked below.
        panel.findViewById(R.id.appAddAppName).performClick();
        settle();
        // a, ka and sa in full-width katakana; digits go to "Other", last
        assertEquals(List.of("Z:zoo", "\u30A2:\u3042\u3055\u3072,\u30A2\u30D7\u30EA",
                "\u30AB:\u30AC\u30A4\u30C9", "\u30B5:\uFF7B\uFF78\uFF97", "Other:123"),
                groups(panel, R.id.appNameAppAddListLayout));

        // Days come from the counter: zoo is on 1 March and the hiragana app on 2 March 2021; the
        // katakana, voiced, half-width and digit apps are on the 3rd to 6th of January 2020.
        // Newest first therefore gives the hiragana app before zoo, and 123 first in January.
        panel.findViewById(R.id.appAddDate).performClick();
        settle();
        // newest first
        assertEquals(List.of("March 2021:\u3042\u3055\u3072,zoo",
                "January 2020:123,\uFF7B\uFF78\uFF97,\u30AC\u30A4\u30C9,\u30A2\u30D7\u30EA"),
                groups(panel, R.id.dateAppAddListLayout));
    }

    @Test
    public void unpaidBookmarkAndContactsTabsShowLockAndOpenBilling() {
        AppsRootActivity a = launchMain().get();
        View panel = openPanel(a).getView();
        // Each row holds the tab button, its lock icon and the tab's content view.
        int[][] tabs = { { R.id.itemAddBookmarkButton, R.id.itemLockkeyBookMark, R.id.bookmarkTab },
                { R.id.itemAddContactsButton, R.id.itemLockkeyContact, R.id.contactsTab } };
        for (int[] tab : tabs) {
            assertEquals(View.VISIBLE, panel.findViewById(tab[1]).getVisibility());
            panel.findViewById(tab[0]).performClick();
            settle();
            BillingInfoDialogFragment billing = dialog(a, BillingInfoDialogFragment.class);
            assertTrue(texts(billing.getDialog().findViewById(R.id.billing_msg)).get(0)
                    .startsWith(context.getString(R.string.add_extend_item_function)));
            // The tab's content stays hidden, because the click opened billing rather than the
            // tab.
            assertEquals(View.GONE, panel.findViewById(tab[2]).getVisibility());
            // Dismissing removes the fragment, so the next round's lookup finds the dialog that
            // its own tab opened.
            billing.dismiss();
            settle();
        }
    }

    @Test
    public void boughtBookmarkIsRegisteredAndPickedIntoFolder() {
        AppsRootActivity a = launchMain().get();
        View panel = buyItem(a, openPanel(a).getView());
        // purchaseFinished unlocks the open panel at once
        assertEquals(View.GONE, panel.findViewById(R.id.itemLockkeyBookMark).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.itemLockkeyContact).getVisibility());
        panel.findViewById(R.id.itemAddBookmarkButton).performClick();
        settle();
        View grid = panel.findViewById(R.id.bookmarkGridLayout);

        // The add cell is found by its label string, so it needs no bookmark stored.
        cell(grid, context.getString(R.string.add_bookmark)).performClick();
        settle();
        fillBookmark(a, "Example", "example.com/a");
        assertEquals(List.of("Example http://example.com/a"),
                column("select bookmark_title || ' ' || bookmark_url from bookmark"));

        // Clicking the cell only picks it; the back press stores it and shows the toast.
        cell(grid, "Example").performClick();
        back(a);
        // The folder is shown as "/", since the panel was opened from the root.
        assertEquals(context.getString(R.string.app_add_msg, context.getString(R.string.bookmark_button_lable),
                "Example", "/"), ShadowToast.getTextOfLatestToast());
        // A bookmark is stored in layer with the BOOKMARK package name, its URL in activity_nam
        // and its title in app_name.
        assertEquals(List.of("zaldenix.android.app.appsboxplus.bookmark http://example.com/a Example"),
                column("select package_name || ' ' || activity_nam || ' ' || app_name from layer"));
    }

    @Test
    public void bookmarkEditedAndDeletedFromItsPopup() {
        LayerDB db = LayerDB.getInstance(context);
        db.insertBookmark("One", "http://one.example");
        db.insertBookmark("Two", "http://two.example");
        LayerDB.clearContext();
        AppsRootActivity a = launchMain().get();
        View grid = bookmarkGrid(a);

        // A long press opens a popup window; imageButton2 leads to the filled edit dialog and
        // imageButton1 to the delete confirmation.
        cell(grid, "One").performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imageButton2).performClick();
        settle();
        fillBookmark(a, "Uno", "http://uno.example");
        cell(grid, "Two").performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imageButton1).performClick();
        settle();
        dialog(a, DeleteBookmarkDialogFragment.class).getDialog().findViewById(R.id.dialogOKButton).performClick();
        settle();

        assertEquals(List.of("Uno http://uno.example"),
                column("select bookmark_title || ' ' || bookmark_url from bookmark"));
        // After the edit and the delete, the grid is redrawn with only the add cell and the
        // renamed bookmark.
        assertEquals(List.of(context.getString(R.string.add_bookmark), "Uno"), texts(grid));
    }

    @Test
    public void bookmarkDialogNeedsTitleAndUrlAndFiltersOnlyTheTitle() {
        AppsRootActivity a = launchMain().get();
        View grid = bookmarkGrid(a);
        cell(grid, context.getString(R.string.add_bookmark)).performClick();
        settle();

        // An empty title is rejected first, before the URL is looked at.
        fillBookmark(a, "", "x.org");
        assertEquals(List.of(context.getString(R.string.input_bookmark_title_error)),
                texts(dialog(a, ErrorDialogFragment.class).getDialog().findViewById(R.id.dialogMsg)));
        // With a title given, an empty URL gives the URL error. Typing the "/" in the title also
        // raised the prohibited-character toast checked next.
        fillBookmark(a, "Ex/ample", "");
        assertEquals(List.of(context.getString(R.string.input_bookmark_url_error)),
                texts(dialog(a, ErrorDialogFragment.class).getDialog().findViewById(R.id.dialogMsg)));
        assertEquals(context.getString(R.string.prohibition_char), ShadowToast.getTextOfLatestToast());
        // Neither failed try wrote a row.
        assertTrue(column("select bookmark_id from bookmark").isEmpty());

        // the name filter strips "/" from the title; the URL keeps it, and its scheme
        fillBookmark(a, "Ex/ample", "ftp://x.org/a");
        assertEquals(List.of("Example ftp://x.org/a"),
                column("select bookmark_title || ' ' || bookmark_url from bookmark"));
    }

    /** The phone's contacts: a data table that answers the query as the contacts provider would. */
    public static class Contacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database owned by this provider instance,
         * so each test starts with no contacts.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // db.query throws on any column it is asked for that the table lacks, so this table
            // must hold every column the app's query projects or filters on.
            db.execSQL("create table data (contact_id text, mimetype text, display_name text, data7 text, data9 text)");
            return true;
        }

        /** A contact with its phonetic given (data7) and family (data9) names. */
        void add(String id, String name, String given, String family) {
            // Every row gets the structured-name MIME type.
            db.execSQL("insert into data values (?, 'vnd.android.cursor.item/name', ?, ?, ?)",
                    new Object[] { id, name, given, family });
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // The URI is ignored; projection, selection, arguments and sort order go straight to
            // the table, with no grouping.
            return db.query("data", projection, where, args, null, null, order);
        }

        /**
         * Nothing is written through this provider: the type and write methods report that nothing
         * was done.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void boughtContactsGroupedByInitialArePickedIntoFolder() {
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to this
        // provider.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("1", "Aoki", null, null);
        contacts.add("2", "\u7530\u4E2D", null, "\u305F\u306A\u304B"); // family name read in hiragana: ta
        contacts.add("3", "\u4F0A\u85E4", "\u30A4\u30C8\u30A6", null); // given name read: i
        contacts.add("4", "\u5C71\u7530", null, null); // no reading: Other
        AppsRootActivity a = launchMain().get();
        View panel = buyItem(a, openPanel(a).getView());
        panel.findViewById(R.id.itemAddContactsButton).performClick();
        settle();
        // Expected groups: a Latin "A" group, the kana groups chosen by the phonetic given or
        // family name, and "Other" for the contact without a reading, which comes last.
        assertEquals(List.of("A:Aoki", "\u30A4:\u4F0A\u85E4", "\u30BF:\u7530\u4E2D", "Other:\u5C71\u7530"),
                groups(panel, R.id.contactListLayout));

        cell(panel.findViewById(R.id.contactListLayout), "Aoki").performClick();
        back(a);
        assertEquals(context.getString(R.string.app_add_msg, context.getString(R.string.contact_button_lable),
                "Aoki", "/"), ShadowToast.getTextOfLatestToast());
        // A contact is stored with the CONTACT package name, its contact id ("1") in activity_nam
        // and its display name in app_name.
        assertEquals(List.of("zaldenix.android.app.appsboxplus.address 1 Aoki"),
                column("select package_name || ' ' || activity_nam || ' ' || app_name from layer"));

        // a contact already in the folder is not offered again
        panel = openPanel(a).getView();
        panel.findViewById(R.id.itemAddContactsButton).performClick();
        settle();
        // Aoki's "A" group is gone, so the group of the given-name reading comes first.
        assertEquals("\u30A4:\u4F0A\u85E4", groups(panel, R.id.contactListLayout).get(0));
    }
}
