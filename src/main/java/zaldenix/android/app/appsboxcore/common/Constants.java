/*
 * Collects the shared constants: preference keys, action suffixes, widget size codes, per-size
 * dimension and scale tables, folder image tables, billing item names and one shared lock object.
 * The five image arrays are parallel, each with 44 entries in the same order. One index therefore
 * picks the matching full, top, inner, bottom and shortcut drawable for a folder style.
 * FOLDER_ICON_ID_MATRIX maps display positions to those indexes, and FOLDER_ICON_LOCK_ID_MATRIX
 * holds one flag for each position of its first row.
 */
package zaldenix.android.app.appsboxcore.common;

import zaldenix.android.app.appsboxcore.R;

/**
 * All members are static. Several arrays and the lock object are plain static fields rather than
 * compile-time constants, so they are created when the class is first loaded.
 */
public class Constants {
    /* ID */
    public static final String PREFERENCE_FIRST_LAUNCHAR_APP_LIST_CREATE_KEY = "first_launchar_app_list_create";
    /**
     * A key is formed by appending a widget id, so widget 12 uses "preference_app_widget_id_12".
     * importData removes these keys for every widget after a restore.
     */
    public static final String PREFERENCE_APP_WIDGET_ID_KEY_PREFIX ="preference_app_widget_id_";
    
    /* Actionクラス定義 */
    public static final String ACTION_WIDGET = ".ACTION_WIDGET";
    /**
     * Each action value begins with a dot, so on its own it is a suffix rather than a complete
     * action name.
     */
    public static final String ACTION_REGIST = ".ACTION_REGIST";
    public static final String ACTION_ROOT = ".ACTION_ROOT";
    public static final String ACTION_WIDGET_TOUCH = ".ACTION_WIDGET_TOUCH";
    
    /* app widget size */
    public static final int SMALL = 0;
    /**
     * The size codes double as array indexes. MORE_SMALL is 3 even though it is the smallest size,
     * so the codes are not in size order. ICON_SIZE_SCALE follows the same index order, giving
     * 1.0, 1.25 and 1.5 for 0 to 2 and 0.75 at index 3.
     */
    public static final int MEDIUM = 1;
    public static final int LARGE = 2;
    public static final int MORE_SMALL = 3;
    
    /* folder row column size */
    public static  int[] FOLDER_COLUMN_WIDTH = new int[] {
    	R.dimen.folder_column_width_small,
    	R.dimen.folder_column_width_medium,
    	R.dimen.folder_column_width_large
    };
    
    /**
     * FOLDER_ICON_WIDTH and FOLDER_COLUMN_WIDTH hold three dimension resource ids each, so only
     * indexes 0 to 2 are valid: SMALL, MEDIUM and LARGE fit, while MORE_SMALL (3) lies outside
     * them.
     */
    public static  int[] FOLDER_ICON_WIDTH = new int[] {
    	R.dimen.folder_icon_width_small,
    	R.dimen.folder_icon_width_medium,
    	R.dimen.folder_icon_width_large
    };
    
    /* icon scale */
    public static float[] ICON_SIZE_SCALE = new float[] {
    	1.0f,
    	1.25f,
    	1.5f,
    	0.75f
    };
    
    /**
     * final fixes only the array references, so the eight elements of each array can still be
     * reassigned.
     */
    public static final float[]  b_vers1={43,27,114,40,44,106,114,122};
    public static final float[]  b_vers2={42,30,80,46,42,104,80,128};
    /**
     * Sized from b_vers1 and b_vers2, so each holds eight entries. Java fills new float arrays
     * with zeros, so they start as all zeros.
     */
    public static float[]  vers1= new  float[b_vers1.length];
    public static float[]  vers2= new  float[b_vers2.length];
    
    /*  共有パッケージ名  */
    
    public static final String COMMON_PACKAGE_NAME ="zaldenix.android.app.appsboxplus";
    
    
    /**
     * A shared monitor object. Code that synchronizes on it excludes any other code holding the
     * same lock, whichever class it is in.
     */
    public static Object app_list_update_lock_obj = new Object();
    
    /**
     * Billing item names used as plain string identifiers, all lowercase with underscores.
     */
    public static final String BILLING_ITEM_ITEM = "item";
    public static final String BILLING_ITEM_FULL = "full";
    public static final String BILLING_ITEM_OTHER_FUNCTION = "other_function";
    public static final String BILLING_ITEM_WIDGET = "widget";
    
    /**
     * A key prefix ending in an underscore, in the same style as the widget preference prefix.
     */
    public static final String BILLING_ITEM =  "billing_item_";
    

    /**
     * フォルダアイコン   ID  マトリックス（IMAGETYPEARRAYのインデックス）
     */
    public static int[][] FOLDER_ICON_ID_MATRIX = new int[][]{{
    	24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
    	34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
    	0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
    	10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
    	20, 21, 22, 23},
    	{0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        	10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        	20, 21, 22, 23}};
    
    /**
     * Has a single row of 44 flags, aligned with the 44 positions of FOLDER_ICON_ID_MATRIX row 0.
     * That row lists image indexes 24 to 43 first, then 0 to 23, while row 1 holds only 0 to 23.
     * Positions 0 to 11 and 20 to 33 are true and the rest false. For example, position 34 maps to
     * image index 14 with flag false, and position 0 maps to index 24 with flag true. Row 1 has no
     * flag row of its own.
     */
    public static boolean[][] FOLDER_ICON_LOCK_ID_MATRIX = new boolean[][]{new boolean[]{
    	true,true,true,true,true,true,true,true,true,true,
    	true,true,false,false,false,false,false,false,false,false,
    	true,true,true,true,true,true,true,true,true,true,
    	true,true,true,true,false,false,false,false,false,false,
    	false,false,false,false}};
   
    /**
     * Indexes 0 to 23 hold folder1 to folder24, and indexes 24 to 43 hold folder101 to folder120.
     * Index 24 therefore gives folder101, and index 0 gives folder1.
     */
    public static int[] IMAGETYPEARRAY = {
        R.drawable.folder1, R.drawable.folder2, R.drawable.folder3,
        R.drawable.folder4, R.drawable.folder5, R.drawable.folder6,
        R.drawable.folder7, R.drawable.folder8, R.drawable.folder9,
        R.drawable.folder10, R.drawable.folder11, R.drawable.folder12,
        R.drawable.folder13, R.drawable.folder14, R.drawable.folder15,
        R.drawable.folder16, R.drawable.folder17, R.drawable.folder18,
        R.drawable.folder19, R.drawable.folder20, R.drawable.folder21,
        R.drawable.folder22, R.drawable.folder23, R.drawable.folder24,
        R.drawable.folder101, R.drawable.folder102, R.drawable.folder103,
        R.drawable.folder104, R.drawable.folder105, R.drawable.folder106,
        R.drawable.folder107, R.drawable.folder108, R.drawable.folder109,
        R.drawable.folder110, R.drawable.folder111, R.drawable.folder112,
        R.drawable.folder113, R.drawable.folder114, R.drawable.folder115,
        R.drawable.folder116, R.drawable.folder117, R.drawable.folder118,
        R.drawable.folder119, R.drawable.folder120
    };

    /**
     * Same 44-entry order as IMAGETYPEARRAY, so index 24 gives folder_top101 for the folder drawn
     * with folder101.
     */
    public static int[] IMAGETYPEARRAYTOP = {
    	R.drawable.folder_top1, R.drawable.folder_top2,
    	R.drawable.folder_top3, R.drawable.folder_top4,
    	R.drawable.folder_top5, R.drawable.folder_top6,
    	R.drawable.folder_top7, R.drawable.folder_top8,
    	R.drawable.folder_top9, R.drawable.folder_top10,
    	R.drawable.folder_top11, R.drawable.folder_top12,
    	R.drawable.folder_top13, R.drawable.folder_top14,
    	R.drawable.folder_top15, R.drawable.folder_top16,
    	R.drawable.folder_top17, R.drawable.folder_top18,
    	R.drawable.folder_top19, R.drawable.folder_top20,
    	R.drawable.folder_top21, R.drawable.folder_top22,
    	R.drawable.folder_top23, R.drawable.folder_top24,
    	R.drawable.folder_top101, R.drawable.folder_top102,
    	R.drawable.folder_top103, R.drawable.folder_top104,
    	R.drawable.folder_top105, R.drawable.folder_top106,
    	R.drawable.folder_top107, R.drawable.folder_top108,
    	R.drawable.folder_top109, R.drawable.folder_top110,
    	R.drawable.folder_top111, R.drawable.folder_top112,
    	R.drawable.folder_top113, R.drawable.folder_top114,
    	R.drawable.folder_top115, R.drawable.folder_top116,
    	R.drawable.folder_top117, R.drawable.folder_top118,
    	R.drawable.folder_top119, R.drawable.folder_top120
    };

    /**
     * Same order again: index i is the inner piece of the folder at IMAGETYPEARRAY index i.
     */
    public static int[] IMAGETYPEARRAYIN = {
    	R.drawable.folder_in1, R.drawable.folder_in2,
    	R.drawable.folder_in3, R.drawable.folder_in4,
    	R.drawable.folder_in5, R.drawable.folder_in6,
    	R.drawable.folder_in7, R.drawable.folder_in8,
    	R.drawable.folder_in9, R.drawable.folder_in10,
    	R.drawable.folder_in11, R.drawable.folder_in12,
    	R.drawable.folder_in13, R.drawable.folder_in14,
    	R.drawable.folder_in15, R.drawable.folder_in16,
    	R.drawable.folder_in17, R.drawable.folder_in18,
    	R.drawable.folder_in19, R.drawable.folder_in20,
    	R.drawable.folder_in21, R.drawable.folder_in22,
    	R.drawable.folder_in23, R.drawable.folder_in24,
    	R.drawable.folder_in101, R.drawable.folder_in102,
    	R.drawable.folder_in103, R.drawable.folder_in104,
    	R.drawable.folder_in105, R.drawable.folder_in106,
    	R.drawable.folder_in107, R.drawable.folder_in108,
    	R.drawable.folder_in109, R.drawable.folder_in110,
    	R.drawable.folder_in111, R.drawable.folder_in112,
    	R.drawable.folder_in113, R.drawable.folder_in114,
    	R.drawable.folder_in115, R.drawable.folder_in116,
    	R.drawable.folder_in117, R.drawable.folder_in118,
    	R.drawable.folder_in119, R.drawable.folder_in120
    };
    
    /**
     * Same order again: index i is the bottom piece of the folder at IMAGETYPEARRAY index i.
     */
    public static int[] IMAGETYPEARRAYBOTTOM = {
    	R.drawable.folder_bottom1, R.drawable.folder_bottom2,
    	R.drawable.folder_bottom3, R.drawable.folder_bottom4,
    	R.drawable.folder_bottom5, R.drawable.folder_bottom6,
    	R.drawable.folder_bottom7, R.drawable.folder_bottom8,
    	R.drawable.folder_bottom9, R.drawable.folder_bottom10,
    	R.drawable.folder_bottom11, R.drawable.folder_bottom12,
    	R.drawable.folder_bottom13, R.drawable.folder_bottom14,
    	R.drawable.folder_bottom15, R.drawable.folder_bottom16,
    	R.drawable.folder_bottom17, R.drawable.folder_bottom18,
    	R.drawable.folder_bottom19, R.drawable.folder_bottom20,
    	R.drawable.folder_bottom21, R.drawable.folder_bottom22,
    	R.drawable.folder_bottom23, R.drawable.folder_bottom24,
    	R.drawable.folder_bottom101, R.drawable.folder_bottom102,
    	R.drawable.folder_bottom103, R.drawable.folder_bottom104,
    	R.drawable.folder_bottom105, R.drawable.folder_bottom106,
    	R.drawable.folder_bottom107, R.drawable.folder_bottom108,
    	R.drawable.folder_bottom109, R.drawable.folder_bottom110,
    	R.drawable.folder_bottom111, R.drawable.folder_bottom112,
    	R.drawable.folder_bottom113, R.drawable.folder_bottom114,
    	R.drawable.folder_bottom115, R.drawable.folder_bottom116,
    	R.drawable.folder_bottom117, R.drawable.folder_bottom118,
    	R.drawable.folder_bottom119, R.drawable.folder_bottom120
    };

    /**
     * Same order again, so a shortcut picked by index i matches the folder style at IMAGETYPEARRAY
     * index i.
     */
    public static int[] IMAGETYPE_SHORTCUT_ARRAY = {
    	R.drawable.shortcut1, R.drawable.shortcut2,
    	R.drawable.shortcut3, R.drawable.shortcut4,
    	R.drawable.shortcut5, R.drawable.shortcut6,
    	R.drawable.shortcut7, R.drawable.shortcut8,
    	R.drawable.shortcut9, R.drawable.shortcut10,
    	R.drawable.shortcut11, R.drawable.shortcut12,
    	R.drawable.shortcut13, R.drawable.shortcut14,
    	R.drawable.shortcut15, R.drawable.shortcut16,
    	R.drawable.shortcut17, R.drawable.shortcut18,
    	R.drawable.shortcut19, R.drawable.shortcut20,
    	R.drawable.shortcut21, R.drawable.shortcut22,
    	R.drawable.shortcut23, R.drawable.shortcut24,
    	R.drawable.shortcut101, R.drawable.shortcut102,
    	R.drawable.shortcut103, R.drawable.shortcut104,
    	R.drawable.shortcut105, R.drawable.shortcut106,
    	R.drawable.shortcut107, R.drawable.shortcut108,
    	R.drawable.shortcut109, R.drawable.shortcut110,
    	R.drawable.shortcut111, R.drawable.shortcut112,
    	R.drawable.shortcut113, R.drawable.shortcut114,
    	R.drawable.shortcut115, R.drawable.shortcut116,
    	R.drawable.shortcut117, R.drawable.shortcut118,
    	R.drawable.shortcut119, R.drawable.shortcut120
    };
}
