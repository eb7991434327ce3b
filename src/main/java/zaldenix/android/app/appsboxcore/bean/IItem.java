/*
 * Abstract base for apps and layers, carrying a selection flag, an icon and the owning layer, with
 * subclasses supplying a display name and unique id string. App overrides the icon accessors, so
 * the protected icon field is not consulted for apps.
 */
package zaldenix.android.app.appsboxcore.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

/* appとlayerの共通項目抜粋 */
public abstract class IItem implements Serializable{
	/* 選択されているかされていないか */
	private boolean select;
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
	protected Bitmap icon;
	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	/* 所属するレイヤー */
	protected Layers parent_layer;
	public Layers getParent_layer() {
		return parent_layer;
	}
	public void setParent_layer(Layers parent_layer) {
		this.parent_layer = parent_layer;
	}
	
	public abstract String getName();

	public abstract String getUID();
}
