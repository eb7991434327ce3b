/* Stand-in for the icon-ad SDK (not rebuilt): one ad's content. */
package jp.maru.mrd;

import android.graphics.Bitmap;

public class IconContent {
    private final Bitmap mIcon;
    private final String mTitle;

    public IconContent(Bitmap icon, String title) {
        mIcon = icon;
        mTitle = title;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }
}
