/*
 * Connects IconLoader callbacks to three sublayer slots, indexed by the Integer user data 0, 1 and
 * 2. open registers this object as the handler for each index, empties the slots and starts
 * loading. Received content creates or reuses the slot's sublayer, sets its icon and title, and
 * shows it; a failure or clear hides the sublayer and empties the slot. A touch on a sublayer is
 * mapped back to its index and passed to processTouch. myIconLoader must be assigned before open,
 * and close stops loading and drops it.
 */
package zaldenix.android.app.appsbox;

import android.graphics.Bitmap;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;

public class MyController implements IconHandler<Integer> {

	IconLoader<Integer> myIconLoader;
	/**
	 * The array length fixes the valid user data to 0–2; any other index throws
	 * ArrayIndexOutOfBoundsException in the callbacks.
	 */
	MySublayer[] sublayers = new MySublayer[3];

	public void open() {
		for(int iContent=0;iContent < sublayers.length;iContent++){
			myIconLoader.putIconHandler(iContent,this);
			sublayers[iContent] = null;
		}
		myIconLoader.startLoading();
	}

	@Override
	public void iconLoaderDidReceiveContent(IconLoader<Integer> loader, Integer userData, IconContent content) {
		// An existing sublayer is reused, so reloaded content updates the same object in place.
		if(sublayers[userData.intValue()] == null){
			sublayers[userData.intValue()] = new MySublayer(this);
		}
		sublayers[userData.intValue()].setIconBitmap(content.getIcon());
		sublayers[userData.intValue()].setTitle(content.getTitle());
		showSublayer(sublayers[userData.intValue()]);
	}

	@Override
	public void iconLoaderDidFailToLoad(IconLoader<Integer> loader, Integer userData) {
		if(sublayers[userData.intValue()] != null){
			hideSublayer(sublayers[userData.intValue()]);
			sublayers[userData.intValue()]=null;
		}
	}

	@Override
	public void iconLoaderClearContent(IconLoader<Integer> loader, Integer userData) {
		if(sublayers[userData.intValue()] != null) {
			hideSublayer(sublayers[userData.intValue()]);
			sublayers[userData.intValue()]=null;
		}
	}

	/**
	 * このメソッドは何かしらのレイヤーを利用して 
	 * マップにサブレイヤーを表示するために実装されている必要があります。
	 * @param sublayer
	 */
	public void showSublayer(MySublayer sublayer){}


	/**
	 * このメソッドは何かしらのレイヤーを利用して 
	 * マップからサブレイヤーを削除するために実装されている必要があります。
	 * @param sublayer
	 */
	public void hideSublayer(MySublayer sublayer) {}

	private void sublayerTouched(MySublayer sublayer) {
		for (int iContent = 0; iContent < sublayers.length; iContent++) {
			// The match is by identity and stops at the first hit; a sublayer not found in the
			// array is ignored.
			if(sublayers[iContent] == sublayer){
				myIconLoader.processTouch(Integer.valueOf(iContent));
				break;
			}
		}
	}

	public void close() {
		myIconLoader.stopLoading();
		myIconLoader = null;
	}

	private static class MySublayer {
		private final MyController _controller;

		public MySublayer(MyController controller) {
			_controller = controller;
		}

		public void onTouchUpInside(){
			_controller.sublayerTouched(this);
		}

		public void setIconBitmap(Bitmap icon) {}

		public void setTitle(String text) {}
	}

}
