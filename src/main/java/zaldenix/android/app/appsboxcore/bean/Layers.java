/*
 * Models one folder in a tree of folders, holding its apps, its child folders, and its depth,
 * which is one more than its parent's. createIcon builds the folder's icon only when the layer has
 * none cached. It paints a bottom image chosen by the image type, then draws up to two app icons
 * warped onto fixed quads, or an "in" image when the folder holds only subfolders. It paints the
 * matching top image last and stores the result with setIcon, so later calls reuse it.
 */
package zaldenix.android.app.appsboxcore.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.common.Constants;

import java.util.ArrayList;
import java.util.List;

public class Layers extends IItem {
	private int id;
	private int layer_on;
	private String layer_name;
	private int Image_type;
	private ArrayList<App> app_list; 
	private ArrayList<Layers> layer_list;
	private boolean open;
	private View view;
	private boolean secret;
	
	private int order_type;
	
	public Layers(){
		
	}
	/**
	 * parent_layer must be non-null because its depth is read. For example, a parent at depth 0
	 * gives this layer depth 1. app_list stays null here, which createIcon treats as a cue to load
	 * apps from the database.
	 */
	public Layers(int id, String folderName,int image_type,Layers parent_layer){
		this.id=id;
		this.layer_name=folderName;
		this.parent_layer=parent_layer;
		this.layer_on=parent_layer.getLayer_on()+1;
		this.layer_list=new ArrayList<Layers>();
		this.Image_type=image_type;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getLayer_on() {
		return layer_on;
	}
	public void setLayer_on(int layer_on) {
		this.layer_on = layer_on;
	}
	/**
	 * This reads through parent_layer, so it throws NullPointerException when no parent has been
	 * set.
	 */
	public int getParent_id() {
		return parent_layer.getId();
	}
	public String getLayer_name() {
		return layer_name;
	}
	public void setLayer_name(String layer_name) {
		this.layer_name = layer_name;
	}
	public ArrayList<App> getApp_list() {
		return app_list;
	}
	public void setApp_list(ArrayList<App> app_list) {
		this.app_list = app_list;
	}
	public ArrayList<Layers> getLayer_list() {
		return layer_list;
	}
	public void setLayer_list(ArrayList<Layers> layer_list) {
		this.layer_list = layer_list;
	}
	public boolean isOpen() {
		return open;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}
	
	@Override
	public String getName() {
		return layer_name;
	}
	public View getView() {
		return view;
	}
	public void setView(View view) {
		this.view = view;
	}
	public int getImage_type() {
		return Image_type;
	}
	public void setImage_type(int image_type) {
		this.Image_type = image_type;
	}
	public boolean isSecret() {
		return secret;
	}
	public void setSecret(boolean secret) {
		this.secret = secret;
	}
	public int getOrder_type() {
		return order_type;
	}
	public void setOrder_type(int order_type) {
		this.order_type = order_type;
	}
	/**
	 * IMAGETYPE indexes IMAGETYPEARRAYBOTTOM, IMAGETYPEARRAYIN and IMAGETYPEARRAYTOP, so it must
	 * be a valid index into all three.
	 */
	public static void createIcon(Context cn,LayerDB db,Layers m_layer,List<App> all_app_list,Canvas cv,int IBmax_size,int ib_size,int initial_density){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cn.getApplicationContext());
		boolean isUninstallVisible=prefs.getBoolean("leave_app_when_uninstall",false);
		int IMAGETYPE=m_layer.getImage_type();
		ArrayList<App> app_list=m_layer.getApp_list();
		
		if(app_list==null){
			// Apps fetched here live only in this local list and are not stored back on the layer.
			app_list = db.getApps(m_layer, all_app_list, 2, isUninstallVisible);
		}
		ArrayList<Layers> layer_list = m_layer.getLayer_list();
		
		Bitmap bt=m_layer.getIcon();
		if(bt==null){
			// The icon is a square of IBmax_size on each side, and each layer is stretched over
			// the whole bitmap.
			bt=Bitmap.createBitmap(IBmax_size,IBmax_size, Bitmap.Config.ARGB_8888);
			cv.setBitmap(bt);
			
			Drawable dr=cn.getResources().getDrawable(Constants.IMAGETYPEARRAYBOTTOM[IMAGETYPE]);
			dr.setBounds(0, 0, bt.getWidth(), bt.getHeight());
			dr.draw(cv);
			
			
			if(app_list.size()>=1){
				//image "in"
				Drawable drawable1=cn.getResources().getDrawable(R.drawable.in1);
				drawable1.setBounds(0, 0, bt.getWidth(), bt.getHeight());
				drawable1.draw(cv);
				App _app=app_list.get(0);
				Bitmap roughBitmap=getItemBitmap(cn, _app, cv, ib_size, initial_density);
				
				
				// The canvas was passed into getItemBitmap, so it is rebound to bt so the mesh
				// lands on the folder icon whatever target that call left.
				cv.setBitmap(bt);
				// A 1×1 mesh has (1+1)×(1+1)=4 vertices, so vers1 must hold at least 8 floats from
				// offset 0; they map the icon's corners onto the first slot.
				cv.drawBitmapMesh(roughBitmap, 1, 1, Constants.vers1, 0, null, 0, null);
				
				if(app_list.size()>=2){
					Drawable drawable2=cn.getResources().getDrawable(R.drawable.in2);
					drawable2.setBounds(0, 0, bt.getWidth(), bt.getHeight());
					drawable2.draw(cv);
					
					App _app2=app_list.get(1);
					
					Bitmap roughBitmap2=getItemBitmap(cn, _app2, cv, ib_size, initial_density);
					cv.setBitmap(bt);
					// The second app goes through the same steps but into the slot given by vers2.
					cv.drawBitmapMesh(roughBitmap2, 1, 1, Constants.vers2, 0, null, 0, null);
				}
				
				
			}
			else if(all_app_list!=null&&layer_list.size()>=1){
				//image "in" only
				Drawable _dr=cn.getResources().getDrawable(Constants.IMAGETYPEARRAYIN[IMAGETYPE]);
				_dr.setBounds(0, 0, bt.getWidth(), bt.getHeight());
				_dr.draw(cv);
			}
			
			// The top image is drawn after any app icons so it overlays them.
			dr=cn.getResources().getDrawable(Constants.IMAGETYPEARRAYTOP[IMAGETYPE]);
			dr.setBounds(0, 0, bt.getWidth(), bt.getHeight());
			dr.draw(cv);
			
			m_layer.setIcon(bt);
		}
	}
	private static Bitmap getItemBitmap(Context context,App app,Canvas canvas,int icon_size,int initial_density){
		Bitmap roughBitmap;
		// The two package names map to bundled drawables instead of installed-app icons.
		if(app.getPackage_name().equals("zaldenix.android.app.appsboxplus.bookmark")){
			roughBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.bookmark);
		}
		else if(app.getPackage_name().equals("zaldenix.android.app.appsboxplus.address")){
			roughBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.address);
		}else{
			// A cached icon is used first, and a new one is rendered at icon_size only when none
			// is cached.
			roughBitmap= app.getIcon();
			if(roughBitmap==null){
				roughBitmap=app.getIconBitmap(context, icon_size,initial_density,canvas);
			}
		}
		return roughBitmap;
	}
	@Override
	public String getUID() {		
		// For example, id 7 gives "layer_7".
		return "layer_"+Integer.toString(this.id);
	}
}
