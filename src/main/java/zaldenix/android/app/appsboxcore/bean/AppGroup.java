/*
 * Plain holder pairing a group name with its list of apps.
 */
package zaldenix.android.app.appsboxcore.bean;

import java.util.List;

public class AppGroup {
	public String groupName;
	public List<App> appList;
}
