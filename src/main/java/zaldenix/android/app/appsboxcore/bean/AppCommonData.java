/*
 * Holds an app's icon behind a SoftReference, which the garbage collector may clear under memory
 * pressure, plus its ResolveInfo; getIcon returns null when unset or cleared.
 */
package zaldenix.android.app.appsboxcore.bean;

import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class AppCommonData {
	private SoftReference<Bitmap> sr;
	private ResolveInfo resolveInfo;
		
	public Bitmap getIcon() {
		return sr==null?null:sr.get();
	}
	public void setIcon(Bitmap iconBitmap) {
		sr = new SoftReference<Bitmap>(iconBitmap);
	}
	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}
	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}
}
