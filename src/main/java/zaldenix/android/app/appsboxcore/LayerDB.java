package zaldenix.android.app.appsboxcore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.AppCommonData;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayerDB {

	/**
	 * Created by the first getInstance call and reset to null by clearContext. Local
	 * SQLiteDatabase variables named db inside the methods hide this field.
	 */
	private static LayerDB db = null;

	/**
	 * Opens, creates and upgrades the database. It is built once per instance, so a new instance
	 * after clearContext gets a fresh connection.
	 */
	private DbHelper helper;
	private static final String LAYER_TABLE_NAME = "layer";
	private static final String LAYERS_TABLE_NAME = "layers";
	private static final String WIZARD_LAYERS_TABLE_NAME = "wizard_layers";
	private static final String REGIST_BOOKMARK_TABLE_NAME = "bookmark";
	
	/**
	 * Primary key column of layers, layer and wizard_layers. In layers the root folder always has
	 * 0.
	 */
	private static final String ID = "no";
	private static final String LAYER_ID = "layer_id";
	private static final String SECRET = "secret";
	
	private static final String LAYER_NAME = "layer_name";
	private static final String FREE_POSITION = "free_position";
	private static final String IMAGE_TYPE = "image_type";
	private static final String PACKAGE_NAME = "package_name";
	/**
	 * Must match the column name created in onCreate. Existing databases store the column under
	 * exactly this text, so changing the constant breaks every query against them.
	 */
	private static final String ACTIVITY_NAME = "activity_nam";
	private static final String APP_NAME = "app_name";
	private static final String PARENT_ID = "parent_id";
	/**
	 * Stored in sort_type. The last digit picks a sort mode. A value below 10 means that mode has
	 * not yet been written into free_position; getApps adds 10 once it has renumbered the entries.
	 */
	private static final String ORDER = "sort_type";

	private static final String BOOKMARK_ID = "bookmark_id";
	private static final String BOOKMARK_TITLE = "bookmark_title";
	private static final String BOOKMARK_URL = "bookmark_url";
	
	/**
	 * Holds the application context. It supplies the PackageManager for resolving entries and the
	 * preset string array for the wizard.
	 */
	private Context mContext;
	
	/**
	 * Closes the helper's connection. The next getInstance after this builds a new instance and
	 * helper.
	 */
	public static void clearContext() {
		if (db != null) db.helper.close();
		db = null;
	}

	public static String getDBName() {
		return DbHelper.DATABASE_NAME;
	}
	
	/**
	 * Synchronized so two threads cannot both see null and build two helpers. Storing
	 * getApplicationContext means the singleton does not keep an Activity that was passed in.
	 */
	public static synchronized LayerDB getInstance(Context context) {
		if (db == null) {
			// アプリのContextを取得する
			db = new LayerDB(context.getApplicationContext());
		}

		return db;
	}

	private LayerDB(Context context) {
		helper = new DbHelper(context);
		mContext = context;
	}
	
	/**
	 * Re-inserts the root folder row with the same values onCreate uses. SQLiteDatabase.insert
	 * returns -1 instead of throwing, so if row 0 already exists the call fails quietly on the
	 * primary key.
	 */
	public void createRootLayer() {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ID, 0);
		cv.put(IMAGE_TYPE, Constants.FOLDER_ICON_ID_MATRIX[0][0]);
		cv.put(LAYER_NAME, "Root");
		cv.put(PARENT_ID, -1);
		db.insert(LAYERS_TABLE_NAME, null, cv);
	}
	
	/**
	 * Returns the folder id of every entry for the package. A null activityName matches any
	 * activity. The same folder id appears once per matching entry.
	 */
	public List<Integer> getAppInLayerID(String packageName, String activityName) {
		List<Integer> id_list = new ArrayList<Integer>();

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(LAYER_TABLE_NAME,
				null,
				PACKAGE_NAME + " = ?" + (activityName == null? "" : " and " + ACTIVITY_NAME + "= ?"),
				(activityName == null? new String[] { packageName } : new String[] { packageName, activityName }),
				null, null, null);
		int layerIdCol = cursor.getColumnIndexOrThrow(LAYER_ID);

		while (cursor.moveToNext()) {
			id_list.add(cursor.getInt(layerIdCol));
		}

		// カーソルを閉じる
		cursor.close();
		
		return id_list;
	}
	
	/**
	 * Joins package and activity with a dot for each entry in the folder. For example, package
	 * com.a with activity com.a.Main yields "com.a.com.a.Main", so callers must compare against
	 * strings built the same way.
	 */
	public List<String> getAppInLayer(int layer_id) {
		List<String> app_list = new ArrayList<String>();

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(LAYER_TABLE_NAME,
				null,
				LAYER_ID + " = ?",
				new String[] { "" + layer_id },
				null, null, null);

		
		int packageNameCol = cursor.getColumnIndexOrThrow(PACKAGE_NAME);
		int activityNameCol = cursor.getColumnIndexOrThrow(ACTIVITY_NAME);

		while (cursor.moveToNext()) {
			app_list.add(cursor.getString(packageNameCol) + "." + cursor.getString(activityNameCol));
		}

		// カーソルを閉じる
		cursor.close();

		return app_list;
	}
	
	/**
	 * Same listing as getAppInLayer, but for entries in every folder other than layer_id.
	 */
	public List<String> getAppOutLayer(int layer_id) {
		List<String> app_list = new ArrayList<String>();
		
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(LAYER_TABLE_NAME,
					null,
					LAYER_ID + " <> ?",
					new String[] { "" + layer_id },
					null, null, null);

			int packageNameCol = cursor.getColumnIndexOrThrow(PACKAGE_NAME);
			int activityNameCol = cursor.getColumnIndexOrThrow(ACTIVITY_NAME);

			while (cursor.moveToNext()) {
				app_list.add(cursor.getString(packageNameCol) + "." + cursor.getString(activityNameCol));
			}

			// カーソルを閉じる
			cursor.close();
			
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}

		return app_list;
	}
	
	/**
	 * Removes folders whose parent_id matches no existing folder, together with their entries, and
	 * repeats until a pass finds none. Deleting a folder can orphan its own subfolders, so each
	 * pass clears one more level. For example, with A under a missing parent and B under A, pass
	 * one deletes A and pass two deletes B. onUpgrade passes its own handle here.
	 */
	public void deleteRestLayer(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys=ON;");
		db.beginTransaction();
		try {
			while (true) {
				List <Layers> list = new ArrayList<Layers>();
				String sql = 
						"SELECT * FROM layers a " +
								"WHERE NOT EXISTS (" +
								"SELECT * FROM layers b " +
								"WHERE a.parent_id = b.no) " +
								"AND no <> 0";
				Cursor c = db.rawQuery(sql, null);
				if (!c.moveToFirst()) {
					c.close();
					break;
				} else {
					do {
						Layers layer = new Layers();
						layer.setId(c.getInt(c.getColumnIndex(ID)));
						
						list.add(layer);
					} while (c.moveToNext());
				}
				c.close();
				
				// Both statements are compiled once per pass and rebound for each orphan id.
				// Entries are deleted explicitly, so the cleanup does not depend on the cascade
				// taking effect.
				SQLiteStatement stmt = db.compileStatement("delete from layers where no = ?;");
				SQLiteStatement stmt2 = db.compileStatement("delete from layer where " + LAYER_ID + " = ?;");
				for (Layers layer : list) {
					stmt.bindLong(1, layer.getId());
					stmt.executeInsert();
					
					stmt2.bindLong(1, layer.getId());
					stmt2.executeInsert();					
				}
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * Loads the whole folder map once and then builds the subtree under the given layer from it.
	 * secretFlag true includes secret folders.
	 */
	public void setLayersDBOnly(Layers layer, boolean secretFlag, boolean app_flag) {
		Map<Integer, ArrayList<Layers>> map = getLayers(secretFlag, app_flag);
		setLayersDBOnly(map, layer, secretFlag, app_flag);
	}

	/**
	 * Looks up the layer's children by its id and gives each one its parent and a depth one
	 * greater than the parent's, then recurses. A folder with no children gets an empty list, so
	 * getLayer_list is not null afterwards. The parent links must form a tree, or the recursion
	 * would not end.
	 */
	public void setLayersDBOnly(Map<Integer, ArrayList<Layers>> map, Layers layer, boolean secretFlag, boolean app_flag) {

		ArrayList<Layers> list = map.get(layer.getId());
		
		if (list == null) {
			list = new ArrayList<Layers>();
		}
		layer.setLayer_list(list);

		for (Layers layers : list) {
			layers.setParent_layer(layer);
			layers.setLayer_on(layer.getLayer_on() + 1);
			
			setLayersDBOnly(map, layers, secretFlag, app_flag);
		}
	}
	
	/**
	 * Maps each parent id to its child folders, leaving out the root row. Secret folders are
	 * filtered out unless secret is true.
	 */
	public Map<Integer, ArrayList<Layers>> getLayers(boolean secret, boolean app_flag) {

		Map<Integer, ArrayList<Layers>> map = new HashMap<Integer, ArrayList<Layers>>();
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor c = db.query(
					LAYERS_TABLE_NAME,
					null,
					PARENT_ID + " <> -1 " + (secret? "":" and " + SECRET + " = ?"),
					(secret? null : new String[] { "0" }),
					null,
					null,
					PARENT_ID + ", " + LAYER_NAME
					);
			
			if (!c.moveToFirst()) {
				c.close();
				// The return inside try still runs the finally block, so the transaction begun
				// above is always ended.
				return map;
			} else {
				// The initial -1 never equals a selected parent, because rows with parent -1 are
				// excluded, so the first row always opens a list. For example, rows (0,A), (0,B),
				// (3,C) give {0:[A,B], 3:[C]}.
				int prev_parent_id = -1;
				ArrayList<Layers> list = null;
				do {
					Layers layer = new Layers();
					layer.setId(c.getInt(c.getColumnIndex(ID)));
					layer.setLayer_name(c.getString(c.getColumnIndex(LAYER_NAME)));
					layer.setImage_type(c.getInt(c.getColumnIndex(IMAGE_TYPE)));
					layer.setOrder_type(c.getInt(c.getColumnIndex(ORDER)));
					layer.setSecret(c.getInt(c.getColumnIndex(SECRET)) != 0);
					
					int cur_parent_id = c.getInt(c.getColumnIndex(PARENT_ID));					
					if (prev_parent_id != cur_parent_id) {
						list = new ArrayList<Layers>();
						map.put(cur_parent_id, list);
						prev_parent_id = cur_parent_id;
					}
					list.add(layer);
				} while (c.moveToNext());
				c.close();
			}
		} finally {
			db.endTransaction();
		}

		return map;
	}
	
	/**
	 * Returns only the direct children of parent, sorted by name, each tied to parent and given
	 * depth no. Secret children are skipped unless secret is true.
	 */
	public ArrayList<Layers> getLayers(Layers parent,int no, boolean secret, boolean app_flag) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<Layers> list = new ArrayList<Layers>();

		Cursor c = db.query(LAYERS_TABLE_NAME,
				null,
				PARENT_ID + " = ? " + (secret? "" : " and " + SECRET + " = ?"), 
				(secret? new String[] { "" + parent.getId() } : new String[] { "" + parent.getId(), "0" }), 
				null, null, LAYER_NAME);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			do {
				Layers layer = new Layers();
				layer.setId(c.getInt(c.getColumnIndex(ID)));
				layer.setLayer_name(c.getString(c.getColumnIndex(LAYER_NAME)));
				layer.setImage_type(c.getInt(c.getColumnIndex(IMAGE_TYPE)));
				layer.setOrder_type(c.getInt(c.getColumnIndex(ORDER)));
				layer.setSecret(c.getInt(c.getColumnIndex(SECRET)) != 0);
				layer.setParent_layer(parent);
				layer.setLayer_on(no);
				
				list.add(layer);
			} while (c.moveToNext());
			c.close();
		}

		return list;
	}
	
	/**
	 * Returns the folder with this id only if it is not secret; otherwise, or if no such row
	 * exists, it returns null. The bean's parent and child links are left unset.
	 */
	public Layers getLayers(int id) {
		Layers layer = null;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query(LAYERS_TABLE_NAME,
				null,
				ID + " = ? and " + SECRET + " = 0",
				new String[] { "" + id }, null, null, LAYER_NAME);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			layer = new Layers();
			layer.setId(c.getInt(c.getColumnIndex(ID)));
			layer.setLayer_name(c.getString(c.getColumnIndex(LAYER_NAME)));
			layer.setImage_type(c.getInt(c.getColumnIndex(IMAGE_TYPE)));
			layer.setOrder_type(c.getInt(c.getColumnIndex(ORDER)));
			layer.setSecret(c.getInt(c.getColumnIndex(SECRET)) != 0);
			
			c.close();
		}

		return layer;
	}
	
	/**
	 * Lists the children of parent in the wizard table. That table has no order or secret columns,
	 * so only id, name and icon are filled in.
	 */
	public ArrayList<Layers> getWizardLayers(Layers parent,int no) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<Layers> list = new ArrayList<Layers>();

		Cursor c = db.query(WIZARD_LAYERS_TABLE_NAME,
				null,
				PARENT_ID + " = ?", 
				new String[] { "" + parent.getId() }, 
				null, null, LAYER_NAME);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			do {

				Layers layer = new Layers();
				layer.setId(c.getInt(c.getColumnIndex(ID)));
				layer.setLayer_name(c.getString(c.getColumnIndex(LAYER_NAME)));
				layer.setImage_type(c.getInt(c.getColumnIndex(IMAGE_TYPE)));
				layer.setParent_layer(parent);
				layer.setLayer_on(no);
				
				list.add(layer);
			} while (c.moveToNext());
			c.close();
		}

		return list;
	}


	/**
	 * Loads every entry, since -1 means no limit.
	 */
	public ArrayList<App> getApps(Layers parentLayer, List<App> all_apps, boolean uninstall_flag) {
		return getApps(parentLayer, all_apps, -1, uninstall_flag);
	}
	/**
	 * Lists the entries of parentLayer in the order its sort type selects. Each entry gets launch
	 * data from all_apps or from PackageManager. Entries that cannot be resolved are kept with
	 * empty data when uninstall_flag is set; otherwise they are deleted after the loop. A positive
	 * limit stops after that many listed entries and skips both the deletion and the renumbering.
	 */
	public ArrayList<App> getApps(Layers parentLayer, List<App> all_apps, int limit, boolean uninstall_flag) {
		PackageManager pm = mContext.getPackageManager();
		ArrayList<App> list = new ArrayList<App>();
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "";
			sql += "select ";
			sql += " * ";
			// The self join on no exists only to expose a computed column named sort: 2 for the
			// address package, 1 for the bookmark package and 0 for every other entry. The loop
			// stores this column as the App type.
			sql += " from " + LAYER_TABLE_NAME + " as l1 ";
			sql += " left join ";
			sql += " ( ";
			sql += " select ";
			sql += " " + ID + " ";
			sql += " ,case  ";
			sql += " when " + PACKAGE_NAME + " = 'zaldenix.android.app.appsboxplus.address' THEN 2 ";
			sql += " when " + PACKAGE_NAME + " = 'zaldenix.android.app.appsboxplus.bookmark' THEN 1 ";
			sql += " ELSE 0 ";
			sql += " END as sort ";
			sql += " from " + LAYER_TABLE_NAME + ") as l2 ";
			sql += " on l1." + ID + " = l2." + ID + " ";
			sql += " where " + LAYER_ID + " = ?";
			sql += " order by ";
			
			// Decodes sort_type. Below 10, the last digit picks a column ordering; from 10 up, the
			// stored free_position order is used. For example, 3 sorts by name descending and is
			// then saved as 13, so the next load reads back the same order from positions. Digits
			// 7 to 9 also use free_position descending.
			int order_type = parentLayer.getOrder_type();
			int order = order_type % 10;
			if (order_type < 10) {
				if (order == 0) {
					sql += "l2.sort, l1." + APP_NAME;
				} else if (order == 1) {
					sql += "l2.sort desc, l1." + APP_NAME + " desc";
				} else if (order == 2) {
					sql += "l1." + APP_NAME;
				} else if (order == 3) {
					sql += "l1." + APP_NAME + " desc";
				} else if (order == 4) {
					sql += "l1." + ID + ", l2.sort, l1." + APP_NAME;
				} else if (order == 5) {
					sql += "l1." + ID + " desc, l2.sort, l1." + APP_NAME + " desc";
				} else if (order == 6) {
					sql += "l1." + FREE_POSITION + ", l1." + ID + " desc, l2.sort, l1." + APP_NAME;
				} else {
					sql += "l1." + FREE_POSITION + " desc";
				}
			} else {
				sql += "l1." + FREE_POSITION + " desc";
			}
			sql += ";";
			List<App> not_exist_app_list = new ArrayList<App>();
			Cursor c = db.rawQuery(sql, new String[] { "" + parentLayer.getId() });

			int packageNameCol = c.getColumnIndexOrThrow(PACKAGE_NAME);
			int activityNameCol = c.getColumnIndexOrThrow(ACTIVITY_NAME);
			int appNameCol = c.getColumnIndexOrThrow(APP_NAME);
		
			// An empty folder has nothing to renumber, but its sort type is still marked as
			// applied so the next load skips the re-sort.
			if (!c.moveToFirst()) {
				c.close();
					
				if (order_type < 10) {
					ContentValues cv = new ContentValues();
					if (order_type < 10)
						parentLayer.setOrder_type(order_type + 10);
					cv.put(ORDER, order_type + 10);
					db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + parentLayer.getId() });
				}
				db.setTransactionSuccessful();
				return list;
			} else {
				int count = 0;
				do {
					App app = new App();
					app.setActivity_name(c.getString(activityNameCol));
					app.setPackage_name(c.getString(packageNameCol));
					app.setType(c.getInt(c.getColumnIndex("sort")));
					
					// Type 0 is an ordinary app that must be resolved. Other types are address or
					// bookmark entries; they take their name from app_name without any
					// PackageManager lookup.
					if (app.getType() == 0) {
						// With no installed list, the code first tries the stored component
						// exactly. If that fails, it asks for the package's launcher activities
						// and accepts the result only when there is exactly one. For example, if
						// an update renamed the launcher activity, the single match replaces the
						// stored name.
						if (all_apps == null) {
							Intent action_intent = new Intent();
							action_intent.setAction(Intent.ACTION_MAIN);
							action_intent.addCategory(Intent.CATEGORY_LAUNCHER);
							action_intent.setClassName(app.getPackage_name(), app.getActivity_name());
							action_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ResolveInfo ri = pm.resolveActivity(action_intent, 0);
							if (ri == null) {

								// 一応パッケージ名のみでインテントを生成して見る
								Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
								queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								queryIntent.setPackage(app.getPackage_name());

								// PackageManagerからResolveInfoのリストを得る
								List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(queryIntent, 0);

								// パッケージ名のみのインテント生成での
								// ResolveInfoが一つの場合は本物
								if (resolveInfoList != null && resolveInfoList.size() == 1) {
									ResolveInfo firstInfo = resolveInfoList.get(0);
									AppCommonData commData = new AppCommonData();
									commData.setResolveInfo(firstInfo);
									app.setCommonData(commData);
									app.setActivity_name(firstInfo.activityInfo.name);
									
									list.add(app);
									count++;
									
									ContentValues cv = new ContentValues();
									cv.put(ACTIVITY_NAME, app.getActivity_name());
									// Saves the corrected activity name to this row within the
									// same transaction, so later loads resolve directly.
									db.update(LAYER_TABLE_NAME, cv, ID + " = ?", new String[] { ""+c.getInt(c.getColumnIndex(ID)) });
								} else {
									// インストールされてない
									if (uninstall_flag) {
										app.setCommonData(new AppCommonData());
										app.setAppName(c.getString(appNameCol));
										list.add(app);
										count++;
									} else {
										not_exist_app_list.add(app);
									}
								}
							} else {
								AppCommonData commData = new AppCommonData();
								commData.setResolveInfo(ri);
								app.setCommonData(commData);
								list.add(app);
								count++;
							}
						} else {
							// indexOf finds the matching installed entry through App.equals, and
							// its common data is shared with this entry.
							int index = all_apps.indexOf(app);
							if (index != -1) {
								app.setCommonData(all_apps.get(index).getCommonData());
								list.add(app);
								count++;
							} else {
								// インストール済みリストに無いので
								// パッケージ名のみで再検索する
								{
									Intent intent = new Intent(Intent.ACTION_MAIN, null);
									intent.addCategory(Intent.CATEGORY_LAUNCHER);
									intent.setPackage(app.getPackage_name());
									List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

									if (resolveInfoList != null && resolveInfoList.size() == 1) {
										ResolveInfo ri = resolveInfoList.get(0);
										AppCommonData commData = new AppCommonData();
										commData.setResolveInfo(ri);
										app.setCommonData(commData);
										app.setActivity_name(ri.activityInfo.name);

										list.add(app);
										count++;
										
										ContentValues cv = new ContentValues();
										cv.put(ACTIVITY_NAME, app.getActivity_name());
										db.update(LAYER_TABLE_NAME, cv, ID + " = ?", new String[] { ""+c.getInt(c.getColumnIndex(ID)) });

										// インストール済みリスト側の情報も更新する
										index = all_apps.indexOf(app);
										if (index != -1) {
											all_apps.get(index).setCommonData(commData);
										}
									}  else {
										// インストールされてない
										if (uninstall_flag) {
											app.setCommonData(new AppCommonData());
											app.setAppName(c.getString(appNameCol));
											list.add(app);
											count++;
										} else {
											not_exist_app_list.add(app);
										}
									}
								}
							}
						}
					} else {
						// 非アプリ
						list.add(app);
						app.setAppName(c.getString(c.getColumnIndex(APP_NAME)));
						count++;
					}
					
					// The id and parent are set on every row, including those queued as not
					// installed. The delete below reads their ids.
					app.setId(c.getInt(c.getColumnIndex(ID)));
					app.setParent_layer(parentLayer);
						
				} while (c.moveToNext() && (limit == -1 || count != limit));
				c.close();

				// A partial load returns before any deletion or renumbering. The sort type
				// therefore stays below 10 when it was, and a later full load completes the work.
				if (limit != -1) {
					db.setTransactionSuccessful();
					return list;
				}
				
				if (not_exist_app_list.size() != 0) {
					{
						// Builds one placeholder per queued id; for example, three ids give "no in
						// (?, ?, ?)".
						StringBuilder sb = new StringBuilder();
						String[] args = new String[not_exist_app_list.size()];
						for (int i = 0; i < not_exist_app_list.size(); i++) {
							App app = not_exist_app_list.get(i);
							if (sb.length() != 0)
								sb.append(", ");
							sb.append("?");
							args[i] = "" + app.getId();
						}
						db.delete(LAYER_TABLE_NAME, ID + " in (" + sb.toString() + ")", args);
					}
				}
				
				// Renumbering happens when a sort is applied for the first time or when rows were
				// removed. Positions count down from size-1 to 0 in list order, so three entries
				// get 2, 1 and 0, and free_position descending reproduces the list.
				if (order_type < 10 || not_exist_app_list.size() != 0) {
					ContentValues cv = new ContentValues();
					if (order_type < 10) {
						parentLayer.setOrder_type(order_type + 10);
						cv.put(ORDER, order_type + 10);
						db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + parentLayer.getId() });
					}

					SQLiteStatement stmt = db.compileStatement(
							"update layer set free_position = ? where no = ?");

					int i = list.size() - 1;
					for (App app : list) {
						stmt.bindLong(1, i);
						stmt.bindLong(2, app.getId());
						stmt.executeInsert();
						i--;
					}
				}

				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}

		return list;
	}

	/**
	 * Returns every entry of the package across all folders, filling in only id, package and
	 * activity.
	 */
	public List<App> getApps(String packageName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<App> list = new ArrayList<App>();

		Cursor c = db.query(LAYER_TABLE_NAME,
				null,
				PACKAGE_NAME + " = ?", 
				new String[] { packageName }, 
				null, null, null);

		int idCol = c.getColumnIndexOrThrow(ID);
		int packageNameCol = c.getColumnIndexOrThrow(PACKAGE_NAME);
		int activityNameCol = c.getColumnIndexOrThrow(ACTIVITY_NAME);
	
		while (c.moveToNext()) {
			App app = new App();
			app.setId(c.getInt(idCol));
			app.setActivity_name(c.getString(activityNameCol));
			app.setPackage_name(c.getString(packageNameCol));

			list.add(app);
		}
		c.close();

		return list;
	}

	/**
	 * Returns true when no folder with this name exists under parent_id, so true means the name is
	 * free to use.
	 */
	public boolean isDuplication(String layer_name, int parent_id) {
		SQLiteDatabase db = helper.getWritableDatabase();

		Cursor c = null;
		try {
			c = db.query(LAYERS_TABLE_NAME,
					null,
					LAYER_NAME + " = ? and " + PARENT_ID + " = ?",
					new String[] { layer_name , "" + parent_id},
					null, null, null);
			if (c.moveToFirst()) {
				return false;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return true;
	}

	/*
	 * 新規フォルダを作成
	 */
	public int insert(String layer_name, int parent_id, int image_type) {
		// The folder id comes from AUTOINCREMENT. Order, secret and position columns take their
		// defaults.
		SQLiteDatabase db = helper.getWritableDatabase();

		// ID以外のデータをセットする
		ContentValues cv = new ContentValues();
		cv.put(LAYER_NAME, layer_name);
		cv.put(PARENT_ID, parent_id);
		cv.put(IMAGE_TYPE, image_type);

		// 新規データを登録する
		long id = db.insert(LAYERS_TABLE_NAME, "", cv);
		
		// db.insert reports failure as -1, and an id too large for int is also mapped to -1, so
		// callers should treat -1 as not created.
		return (id > Integer.MAX_VALUE)? -1 : (int) id;
	}
	
	public void createInitWizardTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		String[] category = mContext.getResources().getStringArray(R.array.preset);
		
		int nextId = 0;
		int sub_id = 1;

		db.execSQL("PRAGMA foreign_keys=OFF;");
		db.beginTransaction();
		try {
			db.delete(WIZARD_LAYERS_TABLE_NAME, null, null);
	
			SQLiteStatement stmt = db.compileStatement(
					"insert into wizard_layers " +
							" (" + ID + ", " + LAYER_NAME + ", " + PARENT_ID + ", " + IMAGE_TYPE + ") " +
					"values (?, ?, ?, ?);");

			stmt.bindLong(1, 0);
			stmt.bindString(2, "Root");
			stmt.bindLong(3, -1);
			stmt.bindLong(4, Constants.FOLDER_ICON_ID_MATRIX[0][0]);

			stmt.executeInsert();
			
			for (String c : category) {
				if (nextId == 0) {
					nextId++;
					continue;
				}
	
				if (c.startsWith("　")) {
					stmt.bindLong(1, nextId);
					// replace strips every full-width space in the name, not only the leading
					// marker.
					stmt.bindString(2, c.replace("　", ""));
					stmt.bindLong(3, sub_id);
					stmt.bindLong(4, Constants.FOLDER_ICON_ID_MATRIX[0][0]);
	
					stmt.executeInsert();
				} else {
	
					stmt.bindLong(1, nextId);
					stmt.bindString(2, c.replace("　", ""));
					stmt.bindLong(3, 0);
					stmt.bindLong(4, Constants.FOLDER_ICON_ID_MATRIX[0][0]);

					stmt.executeInsert();
					sub_id = nextId;
				}
				nextId++;
			}

			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * Copies the selected wizard folders into the real tree. Top-level folders go under the root,
	 * reusing any existing folder with the same name there. Subfolders go under their copied
	 * parent unless one with the same name already exists. Empty names and unselected items are
	 * skipped, and so is every subfolder of a skipped parent.
	 */
	public void insertWizardLayer(ArrayList<Layers> layerList) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.execSQL("PRAGMA foreign_keys=OFF;");
		db.beginTransaction();
		try {
			SQLiteStatement stmt = db.compileStatement(
					"insert into layers " +
							"(" + LAYER_NAME + ", " + PARENT_ID + ", " + IMAGE_TYPE + ") " +
					"values (?, ?, ?);");
	
			for (Layers layer : layerList) {
				if (layer.getLayer_name().length() == 0 || !layer.isSelect()) {
					continue;
				}
				
				Cursor c;
				{
					c = db.query(LAYERS_TABLE_NAME,
							null,
							LAYER_NAME + " = ? and " + PARENT_ID + " = ?",
							new String[] { layer.getLayer_name(), "0" },
							null, null, null);
					
					if (!c.moveToFirst()) {
						c.close();
						stmt.bindString(1, layer.getLayer_name());
						stmt.bindLong(2, 0);
						stmt.bindLong(3, layer.getImage_type());
						stmt.executeInsert();
						
						// Reads the new row back by name and parent to learn its id, which is
						// written into the wizard bean and used as the parent of its subfolders.
						c = db.query(LAYERS_TABLE_NAME,
								null,
								LAYER_NAME + " = ? and " + PARENT_ID + " = ?",
								new String[] { layer.getLayer_name(), "0" },
								null, null, null);
						
						c.moveToFirst();
					}
				}
				layer.setId(c.getInt(c.getColumnIndex(ID)));
				
				c.close();
	
				ArrayList<Layers> subList = layer.getLayer_list();
				if (subList != null) {
					for (Layers subLayer : subList) {
						if (subLayer.getLayer_name().length() == 0 || !subLayer.isSelect()) {
							continue;
						}
					
						// 既に同じ名前のものがあるか調べる
						c = db.query(LAYERS_TABLE_NAME,
								null,
								LAYER_NAME + " = ? and " + PARENT_ID + " = ?",
								new String[] { subLayer.getLayer_name(), "" + layer.getId() },
								null, null, null);

						if (!c.moveToFirst()) {
							stmt.bindString(1, subLayer.getLayer_name());
							stmt.bindLong(2, layer.getId());
							stmt.bindLong(3, subLayer.getImage_type());
							stmt.executeInsert();
						}

						c.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * Wizard counterpart of setLayersDBOnly: it loads all wizard rows once and builds the subtree
	 * under layer.
	 */
	public void setWizardLayersDBOnly(Layers layer) {
		Map<Integer, ArrayList<Layers>> map = getWizardLayers();
		setWizardLayersDBOnly(map, layer);
	}

	/**
	 * Same recursion as setLayersDBOnly: it links children to their parent, sets depth to the
	 * parent's plus one, and gives an empty list when there are none.
	 */
	public void setWizardLayersDBOnly(Map<Integer, ArrayList<Layers>> map, Layers layer) {

		ArrayList<Layers> list = map.get(layer.getId());
		
		if (list == null) {
			list = new ArrayList<Layers>();
		}
		layer.setLayer_list(list);

		for (Layers layers : list) {
			layers.setParent_layer(layer);
			layers.setLayer_on(layer.getLayer_on() + 1);
			
			setWizardLayersDBOnly(map, layers);
		}
	}
	
	/**
	 * Groups every wizard folder except the root by parent id. It relies on the same
	 * parent-then-name ordering as getLayers.
	 */
	public Map<Integer, ArrayList<Layers>> getWizardLayers() {

		Map<Integer, ArrayList<Layers>> map = new HashMap<Integer, ArrayList<Layers>>();
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor c = db.query(
					WIZARD_LAYERS_TABLE_NAME,
					null,
					PARENT_ID + " <> -1 ",
					null,
					null,
					null,
					PARENT_ID + ", " + LAYER_NAME
					);
			
			if (!c.moveToFirst()) {
				c.close();
				return map;
			} else {
				int prev_parent_id = -1;
				ArrayList<Layers> list = null;
				do {
					Layers layer = new Layers();
					layer.setId(c.getInt(c.getColumnIndex(ID)));
					layer.setLayer_name(c.getString(c.getColumnIndex(LAYER_NAME)));
					layer.setImage_type(c.getInt(c.getColumnIndex(IMAGE_TYPE)));
					
					int cur_parent_id = c.getInt(c.getColumnIndex(PARENT_ID));					
					if (prev_parent_id != cur_parent_id) {
						list = new ArrayList<Layers>();
						map.put(cur_parent_id, list);
						prev_parent_id = cur_parent_id;
					}
					list.add(layer);
				} while (c.moveToNext());
				c.close();
			}
		} finally {
			db.endTransaction();
		}

		return map;
	}
	
	/**
	 * Adds the entries to the folder above everything already in it. The highest stored position
	 * plus the list size is the start value, and it counts down, so the first app ends up highest.
	 * For example, with a maximum of 4 and three apps, they get 7, 6 and 5.
	 */
	public void insertAppList(List<App> app_list, Layers parentLayer) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "";
			sql += "select ";
			sql += " " + FREE_POSITION + "";
			sql += " from " + LAYER_TABLE_NAME + "";
			sql += " where " + LAYER_ID + " = ?";
			sql += " order by " + FREE_POSITION + " desc";
			sql += " limit 1";
			Cursor c = db.rawQuery(sql, new String[] { "" + parentLayer.getId() });

			// In an empty folder the start is 0, so the apps get 0, -1, -2…, which still list in
			// the given order.
			int position = 0;
			if (c.moveToFirst()) {
				position = c.getInt(c.getColumnIndex(FREE_POSITION)) + app_list.size();
			}
			c.close();

			sql = "";
			sql += "insert into " + LAYER_TABLE_NAME + "";
			sql += " (" + PACKAGE_NAME + ", " + APP_NAME + "";
			sql += ", " + ACTIVITY_NAME + ", " + LAYER_ID + "";
			sql += ", " + FREE_POSITION + ")"; 
			sql += " values (?, ?, ?, ?, ?);";
			SQLiteStatement stmt = db.compileStatement(sql);

			int id;
			for (App app : app_list) {
				// bindString rejects null, so package, name and activity must all be set before
				// this call.
				stmt.bindString(1, app.getPackage_name());
				stmt.bindString(2, app.getAppName());
				stmt.bindString(3, app.getActivity_name());
				stmt.bindLong(4, parentLayer.getId());
				stmt.bindLong(5, position--);

				id = (int) stmt.executeInsert();
				app.setId(id);
				app.setParent_layer(parentLayer);
			}
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * Moves the folders under parent_id, then moves the entries into that folder above its current
	 * highest position, with the first listed entry on top. The procedure is the same as
	 * move_item.
	 */
	public void updateAppList(List<Layers> layer_list, List<App> app_list, int parent_id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "";
			sql += "update " + LAYERS_TABLE_NAME + " set " + PARENT_ID + " = ? where " + ID + " = ?;";
			SQLiteStatement stmt = db.compileStatement(sql);

			for (Layers layer : layer_list) {
				stmt.bindLong(1, parent_id);
				stmt.bindLong(2, layer.getId());

				stmt.execute();
			}
	
			sql = "select ";
			sql += " " + FREE_POSITION + "";
			sql += " from " + LAYER_TABLE_NAME + "";
			sql += " where " + LAYER_ID + " = ?";
			sql += " order by " + FREE_POSITION + " desc";
			sql += " limit 1";
			Cursor c = db.rawQuery(sql, new String[] { "" + parent_id });

			int position = 0;
			if (c.moveToFirst()) {
				position = c.getInt(c.getColumnIndex(FREE_POSITION)) + app_list.size();
			}
			c.close();

			sql = "";
			sql += "update " + LAYER_TABLE_NAME + " set " + LAYER_ID + " = ?, ";
			sql += FREE_POSITION + " = ? where " + ID + " = ?;";
			stmt = db.compileStatement(sql);

			for (App app : app_list) {
				stmt.bindLong(1, parent_id);
				stmt.bindLong(2, position--);
				stmt.bindLong(3, app.getId());

				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	public void updateAppActivityName(App app) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ACTIVITY_NAME, app.getActivity_name());
		db.update(LAYER_TABLE_NAME, cv, ID + " = ?", new String[] { "" + app.getId() });
	}
	
	/**
	 * Writes positions from size-1 down to 0 in list order, so free_position descending returns
	 * the list as given. For example, [a, b, c] gets 2, 1, 0.
	 */
	public void sortAppList(List<App> app_list) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "";
			sql += "update " + LAYER_TABLE_NAME + " set ";
			sql += FREE_POSITION + " = ? where " + ID + " = ?;";
			SQLiteStatement stmt = db.compileStatement(sql);

			int count = app_list.size() - 1;
			for (App app : app_list) {
				stmt.bindLong(1, count--);
				stmt.bindLong(2, app.getId());

				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}

	/**
	 * Returns false without inserting when the same package and activity are already in the
	 * folder. Otherwise the new entry takes the highest position plus one, or 0 in an empty
	 * folder, which places it first. For example, with a maximum of 5 it gets 6.
	 */
	public boolean insert_app(String packageName, String appName, String activity_name, int parent_id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query(LAYER_TABLE_NAME,
				null,
				PACKAGE_NAME + " = ? and " + ACTIVITY_NAME + " = ? and " + LAYER_ID + " = ?",
				new String[] { packageName, activity_name, "" + parent_id },
				null, null, null);
		if (c.moveToFirst()) {
			c.close();
			return false;
		}
		c.close();

		String sql = "";
		sql += "select ";
		sql += " " + FREE_POSITION + "";
		sql += " from " + LAYER_TABLE_NAME + "";
		sql += " where " + LAYER_ID + " = ?";
		sql += " order by " + FREE_POSITION + " desc";
		sql += " limit 1";
		c = db.rawQuery(sql, new String[] { "" + parent_id });
		
		int position = 0;
		if (c.moveToFirst()) {
			position = c.getInt(c.getColumnIndex(FREE_POSITION)) + 1;
		}
		c.close();

		ContentValues cv = new ContentValues();
		cv.put(PACKAGE_NAME, packageName);
		cv.put(APP_NAME, appName);
		cv.put(ACTIVITY_NAME, activity_name);
		cv.put(LAYER_ID, parent_id);
		cv.put(FREE_POSITION, position);

		db.insert(LAYER_TABLE_NAME, "", cv);

		return true;
	}

	/**
	 * Wraps the single app so it goes through the list delete and its position compaction.
	 */
	public void delete_app(App app) {
		List<App> app_list = new ArrayList<App>();
		app_list.add(app);

		delete_app(app_list);
	}

	public void delete_app(int app_id) {
		
	}
	/**
	 * Deletes the listed entries, then compacts positions in the first entry's folder. Entries
	 * from other folders are deleted, but their folders are not renumbered.
	 */
	public void delete_app(List<App> app_list) {
		if (app_list.size() == 0) {
			return;
		}

		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("PRAGMA foreign_keys=ON;");

			SQLiteStatement stmt = db.compileStatement(
					"delete from " + LAYER_TABLE_NAME + " where " + ID + " = ?;");
			
			for (App app : app_list) {
				stmt.bindLong(1, app.getId());
				stmt.executeInsert();
			}
			
			int parent_id = app_list.get(0).getParent_id();
			// Each remaining row's new position is the number of rows in the folder with a smaller
			// position. This keeps the order and closes the gaps: for example, 0, 3, 7 becomes 0,
			// 1, 2. Equal positions get equal ranks.
			db.execSQL(
					"update " + LAYER_TABLE_NAME + " set " +
							FREE_POSITION + " = " +
							"(select count(b." + FREE_POSITION + ")" +
							" from " + LAYER_TABLE_NAME + " b where b." + FREE_POSITION + " < " +
									LAYER_TABLE_NAME + "." + FREE_POSITION + " and b." + LAYER_ID + " = ?" +
									")" +
							" where " + LAYER_ID  + " = ?;",
									new String[] {"" + parent_id , "" + parent_id});
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * Removes the package's entries from every folder and leaves the remaining positions as they
	 * are.
	 */
	public void delete_app(String packageName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("PRAGMA foreign_keys=ON;");
		db.delete(LAYER_TABLE_NAME, PACKAGE_NAME + " = ?", new String[] { packageName });
	}
	
	/**
	 * Moves the folders under parent_id and appends the entries above the target's highest
	 * position, counting down from that maximum plus the list size.
	 */
	public void move_item(List<Layers> layer_list, List<App> app_list, int parent_id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {

			String sql = "";
			sql += "update " + LAYERS_TABLE_NAME + " set " + PARENT_ID + " = ? " +
					"where " + ID + " = ?;";
			SQLiteStatement stmt = db.compileStatement(sql);

			for (Layers layer : layer_list) {
				stmt.bindLong(1, parent_id);
				stmt.bindLong(2, layer.getId());

				stmt.execute();
			}
	
			sql = "select ";
			sql += " " + FREE_POSITION + "";
			sql += " from " + LAYER_TABLE_NAME + "";
			sql += " where " + LAYER_ID + " = ?";
			sql += " order by " + FREE_POSITION + " desc";
			sql += " limit 1";
			Cursor c = db.rawQuery(sql, new String[] { "" + parent_id });

			int position = 0;
			if (c.moveToFirst()) {
				position = c.getInt(c.getColumnIndex(FREE_POSITION)) + app_list.size();
			}
			c.close();
			sql = "";
			sql += "update " + LAYER_TABLE_NAME + " set " + LAYER_ID + " = ?, ";
			sql += FREE_POSITION + " = ? where " + ID + " = ?;";
			stmt = db.compileStatement(sql);

			for (App app : app_list) {
				stmt.bindLong(1, parent_id);
				stmt.bindLong(2, position--);
				stmt.bindLong(3, app.getId());

				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * With foreign keys on, the schema's ON DELETE CASCADE also removes the folder's subfolders
	 * and their entries.
	 */
	public void delete_layer(int layer_id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("PRAGMA foreign_keys=ON;");

		db.delete(LAYERS_TABLE_NAME, ID + " = ?", new String[] { "" + layer_id });
	}
	/**
	 * Deletes each listed folder. Its subfolders and entries go too through the cascade, with
	 * foreign keys turned on before the transaction.
	 */
	public void delete_layer(List<Layers> layer_list) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.execSQL("PRAGMA foreign_keys=ON;");
		db.beginTransaction();
		try {
			SQLiteStatement stmt = db.compileStatement(
					"delete from " + LAYERS_TABLE_NAME + " where " + ID + " = ?;");

			for (Layers layer : layer_list) {
				stmt.bindLong(1, layer.getId());
				stmt.executeInsert();
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}

	/**
	 * Rejects the rename when another folder under the same parent already has the name. Excluding
	 * the folder's own id lets a folder keep its current name.
	 */
	public boolean updateLayerName(String layer_name, Layers layer) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// 既に同じ名前のものがあるか調べる
		Cursor c = db.query(LAYERS_TABLE_NAME,
				null,
				LAYER_NAME + " = ? and " + PARENT_ID + " = ? and + " + ID + " != ?",
				new String[] { layer_name, "" + layer.getParent_id(), "" + layer.getId()},
				null, null, null);

		if (c.moveToFirst()) {
			c.close();
			return false;
		}
		c.close();

		ContentValues cv = new ContentValues();
		cv.put(LAYER_NAME, layer_name);
		db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + layer.getId() });

		return true;
	}
	
	/**
	 * Rejects the move when the new parent already holds a folder with the same name. This
	 * includes the folder itself when it is already there.
	 */
	public boolean updateLayerParentID(Layers layer, Layers newParentLayer) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// 既に同じ名前のものがあるか調べる
		Cursor c = db.query(LAYERS_TABLE_NAME,
				null,
				LAYER_NAME + " = ? and " + PARENT_ID + " = ?",
				new String[] { layer.getLayer_name(), "" + newParentLayer.getId()},
				null, null, null);

		if (c.moveToFirst()) {
			c.close();
			return false;
		}
		c.close();

		db.execSQL("PRAGMA foreign_keys=ON;");

		ContentValues cv = new ContentValues();
		cv.put(PARENT_ID, newParentLayer.getId());
		db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + layer.getId() });

		return true;
	}
	
	public boolean updateLayerImageType(Layers layer, int image_type) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.execSQL("PRAGMA foreign_keys=ON;");

		ContentValues cv = new ContentValues();
		cv.put(IMAGE_TYPE, image_type);
		db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + layer.getId() });

		return true;
	}
	
	/**
	 * The boolean is bound as 1 or 0, which matches the != 0 test used when folders are read.
	 */
	public boolean updateLayerSecret(Layers layer, boolean secret) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.execSQL("PRAGMA foreign_keys=ON;");
		
		ContentValues cv = new ContentValues();
		cv.put(SECRET, secret);
		db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + layer.getId() });
		
		return true;
	}
	
	/**
	 * Stores the raw value. A value below 10 makes the next full getApps re-sort the folder and
	 * rewrite its positions.
	 */
	public boolean updateLayerOrder(Layers layer, int order_type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.execSQL("PRAGMA foreign_keys=ON;");
		
		ContentValues cv = new ContentValues();
		cv.put(ORDER, order_type);
		db.update(LAYERS_TABLE_NAME, cv, ID + " = ?", new String[] { "" + layer.getId() });
		
		return true;
	}
	
	public boolean updateAppOrder(Layers layer) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<App> app_list = layer.getApp_list();

		db.execSQL("PRAGMA foreign_keys=ON;");
		String sql = "";
		// The first listed app gets size-1 and the last gets 0, matching the free_position desc
		// listing. Rows in this layer whose id is not listed get NULL, because the CASE has no ELSE.
		sql += "update " + LAYER_TABLE_NAME + " SET " + FREE_POSITION + " = CASE " + ID + " ";
		int i = app_list.size() - 1;
		for (App app : app_list) {
			sql += "when " + app.getId() + " then " + i + " ";
			i--;
		}
		sql += " end ";
		sql += "where " + LAYER_ID + " = " + layer.getId() + ";";
		
		db.execSQL(sql);

		return true;
	}


	/**
	 * Rejects the move when the target folder already has the same package and activity. The moved
	 * entry gets position 0, which places it with the lowest entries in free_position order.
	 */
	public boolean updateAppParentID(App app, Layers newParentLayer) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// 既に同じアプリがあるか調べる
		Cursor c = db.query(LAYER_TABLE_NAME,
				null,
				PACKAGE_NAME + " = ? and " + ACTIVITY_NAME + " = ? and " + LAYER_ID + " = ?",
				new String[] { app.getPackage_name(), app.getActivity_name(), "" + newParentLayer.getId()},
				null, null, null);

		if (c.moveToFirst()) {
			c.close();
			return false;
		}
		c.close();

		db.execSQL("PRAGMA foreign_keys=ON;");

		ContentValues cv = new ContentValues();
		cv.put(LAYER_ID, newParentLayer.getId());
		cv.put(FREE_POSITION, 0);
		db.update(LAYER_TABLE_NAME, cv, ID+ " = ?", new String[] { "" + app.getId() });

		return true;
	}

	/**
	 * Returns true when any folder holds an entry for the package.
	 */
	public boolean isRegistApp(String packageName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query(LAYER_TABLE_NAME,
				null,
				PACKAGE_NAME + " = ?",
				new String[] { packageName },
				null, null, null);

		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		c.close();

		return false;
	}

	public void insertBookmark(String title, String url) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(BOOKMARK_TITLE, title);
		cv.put(BOOKMARK_URL, url);

		db.insert(REGIST_BOOKMARK_TABLE_NAME, null, cv);
	}
	
	public boolean updateBookmark(int id, String title, String url) {

		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(BOOKMARK_TITLE, title);
		cv.put(BOOKMARK_URL, url);
		db.update(REGIST_BOOKMARK_TABLE_NAME, cv, BOOKMARK_ID + " = ?", new String[] { "" + id });

		return true;
	}
	
	public void deleteBookmark(int id) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.delete(REGIST_BOOKMARK_TABLE_NAME, "bookmark_id = ?", new String[] { "" + id });
	}

	/**
	 * Merges the saved bookmarks into prevList. A bookmark whose id matches an existing item
	 * updates that item's title and URL, and any other bookmark is appended. Items in prevList
	 * with no matching row stay in the list.
	 */
	public void getBookmarks(List<App> prevList) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		Cursor c = db.query(
				REGIST_BOOKMARK_TABLE_NAME,
				null,
				null,
				null,
				null, null, BOOKMARK_ID);

		int bookmarkIdCol = c.getColumnIndexOrThrow(BOOKMARK_ID);
		int bookmarkTitleCol = c.getColumnIndexOrThrow(BOOKMARK_TITLE);
		int bookmarkURLCol = c.getColumnIndexOrThrow(BOOKMARK_URL);

		while (c.moveToNext()) {
			App app = new App();
			app.setId(c.getInt(bookmarkIdCol));
			app.setAppName(c.getString(bookmarkTitleCol));
			// The URL is kept in activity_name, and the bookmark package name marks the item as a
			// non-app entry.
			app.setActivity_name(c.getString(bookmarkURLCol));
			app.setPackage_name("zaldenix.android.app.appsboxplus.bookmark");
			
			boolean flag = false;
			for (App prevApp : prevList) {
				if (prevApp.getId() == app.getId()) {
					prevApp.setAppName(app.getAppName());
					prevApp.setActivity_name(app.getActivity_name());
					flag = true;
					break;
				}
			}
			if (!flag) {
				prevList.add(app);				
			}
		}
		c.close();
	}
	
	/**
	 * An inner, non-static class, so onUpgrade can call the outer instance's deleteRestLayer.
	 */
	class DbHelper extends SQLiteOpenHelper {
		public static final String DATABASE_NAME = "luncher";
		/**
		 * onUpgrade runs a block for each schema step up to this version.
		 */
		private static final int DATABASE_VERSION = 9;

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Export and import copy the database file alone, so no writes may wait in a -wal file
		 * (Android 9 and later may use write-ahead logging unless the app turns it off).
		 */
		@Override
		public void onConfigure(SQLiteDatabase db) {
			db.disableWriteAheadLogging();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "";
			
			// フォルダリスト
			// no			: 識別番号(ルートは0)
			// layer_name	: フォルダ名
			// parent_id	: 親フォルダのno
			// image_type	: フォルダのアイコンタイプ
			sql = "";
			sql += "create table " + LAYERS_TABLE_NAME + " (";
			sql += ID + " integer primary key AUTOINCREMENT, ";
			sql += LAYER_NAME + " text not null,";
			sql += PARENT_ID + " integer not null,";
			sql += IMAGE_TYPE + " integer default 0,";
			sql += ORDER + " integer default 0,";
			sql += SECRET + " integer default 0,";
			// The self reference makes a folder delete remove its subfolders recursively while
			// enforcement is on.
			sql += "FOREIGN KEY (" + PARENT_ID + ") REFERENCES " + LAYERS_TABLE_NAME + "(" + ID + ") ON DELETE CASCADE";
			sql += ");";
			db.execSQL(sql);

			// フォルダ内アイテムたち
			// no				: 識別番号
			// package_name		: パッケージ名
			// activity_nam		: 起動activity
			// app_name			: アプリ名
			// layer_id			: layers.no
			// free_position	: レイヤー内での位置
			sql = "";
			sql += "create table " + LAYER_TABLE_NAME + " (";
			sql += ID + " integer primary key AUTOINCREMENT, ";
			sql += PACKAGE_NAME + " text not null,";
			sql += ACTIVITY_NAME + " text not null,";
			sql += APP_NAME + " text not null,";
			sql += LAYER_ID + " integer not null,";
			sql += FREE_POSITION + " integer default 0,";
			// Entries are removed with their folder while foreign keys are enforced.
			sql += "FOREIGN KEY (" + LAYER_ID + ") REFERENCES " + LAYERS_TABLE_NAME + "(" + ID + ") ON DELETE CASCADE";
			sql += ");";
			db.execSQL(sql);
			
			ContentValues cv = new ContentValues();
			cv.put(ID, 0);
			cv.put(IMAGE_TYPE, Constants.FOLDER_ICON_ID_MATRIX[0][0]);
			cv.put(LAYER_NAME, "Root");
			cv.put(PARENT_ID, -1);
			
			db.insert(LAYERS_TABLE_NAME, null, cv);
			
			// ウィザードフォルダリスト
			// no			: 識別番号(ルートは0)
			// layer_name	: フォルダ名
			// parent_id	: 親フォルダのno
			// image_type	: フォルダのアイコンタイプ
			sql = "";
			sql += "create table " + WIZARD_LAYERS_TABLE_NAME + " (";
			sql += ID + " integer primary key AUTOINCREMENT, ";
			sql += LAYER_NAME + " text not null,";
			sql += PARENT_ID + " integer not null,";
			sql += IMAGE_TYPE + " integer default 0,";
			sql += "FOREIGN KEY (" + PARENT_ID + ") REFERENCES " + WIZARD_LAYERS_TABLE_NAME + "(" + ID + ") ON DELETE CASCADE";
			sql += ");";
			db.execSQL(sql);

			// 登録したブックマーク
			sql = "";
			sql += "create table " + REGIST_BOOKMARK_TABLE_NAME + " (";
			sql += BOOKMARK_ID + " integer primary key AUTOINCREMENT, ";
			sql += BOOKMARK_TITLE + " text not null,";
			sql += BOOKMARK_URL + " text not null";
			sql += ");";

			db.execSQL(sql);
		}

		/**
		 * The steps build on each other: every block whose threshold is at or above oldVersion
		 * runs in order. For example, from version 7 the orphan cleanup runs and the bookmark
		 * table is created; from version 1 every step runs.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion <= 1) {
				db.execSQL("ALTER TABLE " + LAYERS_TABLE_NAME + " add " + IMAGE_TYPE + " integer default 0");
			}
			if (oldVersion <= 2) {
				String sql = "";
				sql += "create table " + WIZARD_LAYERS_TABLE_NAME + " (";
				sql += ID + " integer primary key AUTOINCREMENT, ";
				sql += LAYER_NAME + " text not null,";
				sql += PARENT_ID + " integer not null,";
				sql += IMAGE_TYPE + " integer default 0,";
				sql += "FOREIGN KEY (" + PARENT_ID + ") REFERENCES " + WIZARD_LAYERS_TABLE_NAME + "(" + ID + ") ON DELETE CASCADE";
				sql += ");";
				db.execSQL(sql);
			}
			if (oldVersion <= 6) {
				// ALTER TABLE ADD fails if the column already exists. Catching the SQLException
				// lets this step run on databases that already have some of these columns.
				try {
					db.execSQL("ALTER TABLE " + LAYERS_TABLE_NAME + " add " + ORDER + " integer default 0");
				} catch (SQLException e) {
				}
				try {
					db.execSQL("ALTER TABLE " + LAYER_TABLE_NAME + " add " + FREE_POSITION + " integer default 0");
				} catch (SQLException e) {
				}
				try {
					db.execSQL("ALTER TABLE " + LAYERS_TABLE_NAME + " add " + SECRET + " integer default 0");
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 7) {
				// Passes the upgrade's own handle, because calling the helper's
				// getWritableDatabase from inside onUpgrade would reopen the database recursively.
				deleteRestLayer(db);
			}
			
			if (oldVersion <= 8) {
				String sql = "";
				// 登録したブックマーク
				sql += "create table " + REGIST_BOOKMARK_TABLE_NAME + " (";
				sql += BOOKMARK_ID + " integer primary key AUTOINCREMENT, ";
				sql += BOOKMARK_TITLE + " text not null,";
				sql += BOOKMARK_URL + " text not null";
				sql += ");";

				db.execSQL(sql);
			}
		}

		/**
		 * The default implementation throws on a downgrade; this empty override keeps the newer
		 * schema unchanged instead.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
