/* Stand-in for the icon-ad SDK (not rebuilt): the callback interface MyController implements. */
package jp.maru.mrd;

public interface IconHandler<T> {
    void iconLoaderDidReceiveContent(IconLoader<T> loader, T userData, IconContent content);

    void iconLoaderDidFailToLoad(IconLoader<T> loader, T userData);

    void iconLoaderClearContent(IconLoader<T> loader, T userData);
}
