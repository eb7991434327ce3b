package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** J1: the launcher opens the main screen on the root folder. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreenOnRootFolder() {
        AppsRootActivity activity = launchMain().get();

        LinearLayout tree = (LinearLayout) activity.findViewById(R.id.root_layer_layout);
        TextView rootName = (TextView) tree.getChildAt(0).findViewById(R.id.textView1);
        assertEquals("/", rootName.getText().toString());
        assertNotNull(((GridView) activity.findViewById(R.id.gridView1)).getAdapter());
        assertTrue(texts(activity.findViewById(R.id.pathLayout)).size() > 0);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("luncher").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select parent_id from layers where no = 0", null);
        assertTrue(c.moveToFirst());
        assertEquals(-1, c.getInt(0));
        c.close();
        db.close();
    }
}
