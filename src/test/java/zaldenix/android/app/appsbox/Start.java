/*
 * Runs the main screen as a JUnit test to produce a preview. It draws the decor view into a bitmap
 * with native graphics and saves it as target/start.png. It then prints the folder tree texts, the
 * path bar texts and the grid's item count.
 */
package zaldenix.android.app.appsbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: opens the main screen as the launcher does, writes a picture of the
 * window to target/start.png and prints the folders shown.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws IOException {
        AppsRootActivity activity = launchMain().get();
        View decor = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour; for PNG the quality argument 100 has no effect, since PNG
        // is lossless.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, otherwise the stream throws the IOException the
        // test declares.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Folder tree: " + texts(activity.findViewById(R.id.root_layer_layout)));
        System.out.println("Path bar: " + texts(activity.findViewById(R.id.pathLayout)));
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        System.out.println("Items in the current folder: " + grid.getAdapter().getCount());
        System.out.println("Picture of the window: target/start.png");
    }
}
