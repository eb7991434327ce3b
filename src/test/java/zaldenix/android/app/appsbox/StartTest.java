/*
 * Launches the main screen and checks what it shows first: the tree's first row is the root named
 * "/", the grid has an adapter and the path bar shows text. It also checks that the stored root
 * row (no 0) has parent_id -1.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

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

        // column returns strings, so -1 is compared as "-1".
        assertEquals(Arrays.asList("-1"), column("select parent_id from layers where no = 0"));
    }
}
