/*
 * Stand-in for the icon-ad SDK (not rebuilt): an ad service is out of reach here, so this loader
 * loads nothing; starting it tells every handler that loading failed.
 */
package jp.maru.mrd;

import java.util.LinkedHashMap;
import java.util.Map;

public class IconLoader<T> {
    private final Map<T, IconHandler<T>> mHandlers = new LinkedHashMap<T, IconHandler<T>>();

    public void putIconHandler(T userData, IconHandler<T> handler) {
        mHandlers.put(userData, handler);
    }

    public void startLoading() {
        for (Map.Entry<T, IconHandler<T>> entry : mHandlers.entrySet()) {
            entry.getValue().iconLoaderDidFailToLoad(this, entry.getKey());
        }
    }

    public void stopLoading() {
        mHandlers.clear();
    }

    public void processTouch(T userData) {
    }
}
