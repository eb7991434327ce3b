/*
 * Models one launchable entry: an installed activity named by package and activity, or a bookmark
 * or contact entry marked by special package names. Its icon sits in two caches, a soft-referenced
 * copy in its AppCommonData and an application-wide cache keyed "package.activity"; getIcon reads
 * the first, then the second, and back-fills the first, while setIcon writes both. getIconBitmap
 * loads the icon from the target package's resources and falls back to a bundled image.
 * getInitChar derives a grouping initial from the name's first character, and app_execute launches
 * the entry.
 */
package zaldenix.android.app.appsboxcore.bean;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.InitialCharactorConvert;
import zaldenix.android.app.appsboxcore.common.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Locale;

public class App extends IItem{
	private int id;
	private String appName;
	private String package_name;
	private String activity_name;
	private int type;
	private boolean system;
	private long installDate;
	private String initChar;
	private List<Integer> addLayerIdList;
	private SoftReference<Bitmap> sr;
	private AppCommonData commonData;
	private ResolveInfo resolveInfo;
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Requires parent_layer to be set, otherwise this throws NullPointerException.
	 */
	public int getParent_id() {
		return parent_layer.getId();
	}
	public String getPackage_name() {
		return package_name;
	}
	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}
	public String getActivity_name() {
		return activity_name;
	}
	public void setActivity_name(String activity_name) {
		this.activity_name = activity_name;
	}
	@Override
	public  String getName() {
		return appName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public boolean isSystem() {
		return system;
	}
	public void setSystem(boolean system) {
		this.system = system;
	}
	public long getInstallDate() {
		return installDate;
	}
	public void setInstallDate(long installDate) {
		this.installDate = installDate;
	}
	public List<Integer> getAddLayerIdList() {
		return addLayerIdList;
	}
	public void setAddLayerIdList(List<Integer> addLayerIdList) {
		this.addLayerIdList = addLayerIdList;
	}
	/**
	 * Reads through commonData, so commonData must be set first.
	 */
	public ResolveInfo getResolveInfo() {
		return commonData.getResolveInfo();
	}
	public String getInitChar(){
		// Computed lazily from the first character only and then cached, so a later setAppName
		// does not change it.
		if(this.initChar==null){
			String first = "";
			if(appName != null && appName.length() != 0){
				first += appName.charAt(0);
			}
			this.initChar = convertAppName(first);
		}
		return initChar;
	}
	public void setInitChar(String initChar) {
		this.initChar = initChar;
	}
	/**
	 * Maps a string to a grouping initial, or "Other" for null, empty or unmatched input. The
	 * patterns use matches(), so the whole input must fit; getInitChar passes a single character.
	 * Example: "z" matching the English pattern gives "Z"; hiragana is converted to katakana and
	 * its first character passed through dakuonToSeion; half-width katakana becomes full-width.
	 */
	public static String convertAppName(String appName){
		String first = "Other";
		if(appName != null && appName.length() != 0){
			if(InitialCharactorConvert.mEnPattern.matcher(appName).matches()) {
				// Uppercases the whole input, not only its first character.
				first = appName.toUpperCase(Locale.ENGLISH);
			}
			else if(InitialCharactorConvert.mHiraganaPattern.matcher(appName).matches()) {
				String hkana = 
					InitialCharactorConvert.hiraganaToKatakana(appName);
				first =
					InitialCharactorConvert.dakuonToSeion(hkana.charAt(0)) + "";
			}
			else if(InitialCharactorConvert.mKatakanaPattern.matcher(appName).matches()) {
				first =
					InitialCharactorConvert.dakuonToSeion(appName.charAt(0)) + "";
			}
			else if(InitialCharactorConvert.mHankakuKatakanaPattern.matcher(appName).matches()) {
				first =
					InitialCharactorConvert.hankakuKatakanaToZenkakuKatakana(appName.charAt(0)) + "";
			}
		}
		return first;
	}
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof App){
			App o2 = (App)o;
			// Equality uses package and activity name only, so entries with different ids or names
			// but the same target are equal.
			if(package_name.equals(o2.package_name) && activity_name.equals(o2.activity_name)){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public Bitmap getIcon() {
		Bitmap result = null;
		if(commonData != null){
			result = commonData.getIcon();
		}
		if(result == null){
			// Key is package, a dot, then activity: package p and activity a give "p.a".
			result = BaseApplication.getCacheBitmap(package_name + "." + activity_name);
			if(commonData != null){
				commonData.setIcon(result);
			}
		}
		return result;
	}
	@Override
	public void setIcon(Bitmap iconBitmap) {
		if(commonData != null){
			commonData.setIcon(iconBitmap);
		}
		// A null icon removes the shared cache entry rather than storing null.
		if(iconBitmap != null){
			BaseApplication.setCacheBitmap(package_name + "." + activity_name,iconBitmap);
		}else{
			BaseApplication.removeCacheBitmap(package_name + "." + activity_name);
		}	
	}
	public AppCommonData getCommonData() {
		return commonData;
	}
	public void setCommonData(AppCommonData commonData) {
		this.commonData = commonData;
	}
	   @Override
	    public String getUID() {
	        return "app_" + id;
	    }
	/**
	 * Convenience overload; the Canvas overload lets callers reuse one Canvas across many icons.
	 */
	public Bitmap getIconBitmap(Context context, int iconSize, int iconDpi) {
		Canvas canvas = new Canvas();
		return getIconBitmap(context, iconSize, iconDpi, canvas);
	}
	@SuppressLint("NewApi")
	public Bitmap getIconBitmap(Context context, int iconSize, int iconDpi, Canvas canvas) {
		Bitmap iconBitmap;
		try {
			// CONTEXT_RESTRICTED opens the target package's resources without its code; a missing
			// package throws here and lands in the fallback.
			Context tmpContext = context.createPackageContext(
					getPackage_name(), Context.CONTEXT_RESTRICTED);
			Resources res = tmpContext.getResources();
			int id = 0;
			// With no commonData this throws NullPointerException, which the catch turns into the
			// default icon.
			if (getResolveInfo() != null) {
				id = getResolveInfo().activityInfo.getIconResource();
			}
			if (id != 0) {
				Drawable drawable = null;
				// getDrawableForDensity exists from API 15 on, so older releases use the
				// default-density lookup.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					drawable = res.getDrawableForDensity(id, iconDpi);
				} else {
					drawable = res.getDrawable(id);
				}
				iconBitmap = Bitmap.createBitmap(iconSize, iconSize,
						Bitmap.Config.ARGB_8888);
				canvas.setBitmap(iconBitmap);
				drawable.setBounds(0, 0, iconBitmap.getWidth(),
						iconBitmap.getHeight());
				drawable.draw(canvas);
				// Only a successfully drawn icon goes to both caches; the fallback images below
				// are stored in commonData alone.
				setIcon(iconBitmap);
			} else {
				iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.apps);
				if(commonData != null){
					commonData.setIcon(iconBitmap);
				}
			}
		} catch (Exception e) {
			iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.apps);
			if(commonData != null){
				commonData.setIcon(iconBitmap);
			}
		}
		return iconBitmap;
	}
	/**
	 * Launches the entry and, when blRunFinish is true, finishes the calling activity; a failed
	 * launch returns before finishing.
	 */
	public void app_execute(final Activity activity, boolean blRunFinish){
		if(getPackage_name().equals("zaldenix.android.app.appsboxplus.bookmark")){
		    // For this package the activity name holds a URI, opened with ACTION_VIEW.
		    Uri uri = Uri.parse(getActivity_name());
		    Intent i = new Intent(Intent.ACTION_VIEW,uri);
		    activity.startActivity(i);
		}else if(getPackage_name().equals("zaldenix.android.app.appsboxplus.address")){
			// Here the activity name is a contact id appended as the last path segment, e.g. id 12
			// ends the URI with "/12".
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/" + getActivity_name()));
			activity.startActivity(i);
		}else{
			PackageManager pm = activity.getPackageManager();
			Intent action_intent = new Intent();
			action_intent.setAction(Intent.ACTION_MAIN);
			action_intent.addCategory(Intent.CATEGORY_LAUNCHER);
			action_intent.setClassName(getPackage_name(), getActivity_name());
			action_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Resolves the explicit launcher intent first, so an uninstalled app shows a toast
			// with its name instead of throwing.
			if(pm.resolveActivity(action_intent, 0) == null){
				ToastUtil.showToast(activity, activity.getString(R.string.app_not_found, getAppName()));
				return;
			}
			try {
				activity.startActivity(action_intent);
				activity.overridePendingTransition(R.anim.open_acrivity, R.anim.close_acrivity);
			} catch (SecurityException e) {
				ToastUtil.showToast(activity, R.string.faild_run_app_msg);
				return;
			}
		}
		if(blRunFinish){
			activity.finish();
		}
	}
	
}
