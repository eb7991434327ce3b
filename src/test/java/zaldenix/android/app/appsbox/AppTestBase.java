/*
 * Base that each test extends. It starts the app through the real launcher intent and drives the
 * main looper while background threads catch up. It reads results from the "luncher" database and
 * from the view tree. After each test the singletons are reset, so database context and store
 * state do not carry into the next test.
 */
package zaldenix.android.app.appsbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsboxcore.LayerDB;

/** What the tests share: starting the app as the launcher does, and letting it settle. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() {
        LayerDB.clearContext();
        IabHelper.reset();
    }

    /** The launcher's intent, resolved through the manifest, starts the main screen. */
    protected ActivityController<AppsRootActivity> launchMain() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<AppsRootActivity> controller =
                Robolectric.buildActivity(AppsRootActivity.class, launch).setup();
        // Window focus is given by hand, as a device does once the window shows.
        controller.get().onWindowFocusChanged(true);
        settle();
        return controller;
    }

    /** Runs the main looper until quiet, giving background loaders time to finish in between. */
    protected static void settle() {
        // Five idle rounds with a 20 ms sleep after each, about 100 ms, let a loader thread post
        // its result. The last idle delivers what arrived during the final sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of losing it.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of a query's rows on the database "luncher". */
    protected static List<String> column(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // rawQuery binds only strings, so each argument is passed in its string form.
            values[i] = String.valueOf(args[i]);
        }
        // The database is opened read-only on each call and closed before returning.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("luncher").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, values);
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        db.close();
        return out;
    }

    /** The texts of all shown TextViews under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden panels
        // add nothing. Buttons are TextViews, so their labels count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
