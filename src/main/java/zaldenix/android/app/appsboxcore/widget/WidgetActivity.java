/*
 * Shows the box fragment in an untitled window over a half-dimmed background and closes when the
 * area around it is tapped. On creation it looks the fragment up by its class-name tag and adds a
 * new one only when none is found, so recreation does not stack a second copy. Back presses go to
 * the fragment first, and the activity closes only when the fragment's onBackPressed returns true.
 */
package zaldenix.android.app.appsboxcore.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;

public class WidgetActivity extends FragmentActivity{
	private App app;
	private View mPopUpLayout;
	private BoxWidgetFragment mBoxWidgetFragment;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);


		// Must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.box_widget_activity);

		Window win = getWindow();
		win.getAttributes().dimAmount = 0.5f;
		win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		mPopUpLayout = findViewById(R.id.popUpLayout);

		FragmentManager fm = getSupportFragmentManager();


		mBoxWidgetFragment = (BoxWidgetFragment)fm.findFragmentByTag(BoxWidgetFragment.class.getName());
		if(mBoxWidgetFragment==null){
			FragmentTransaction ft = fm.beginTransaction();

			mBoxWidgetFragment = new BoxWidgetFragment();
			ft.add(R.id.boxMainRootLayout, mBoxWidgetFragment , BoxWidgetFragment.class.getName());

			ft.commit();
		}

		View view = findViewById(R.id.widgetBackgroundLayout);
		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public View getPopUpLayout(){
		return  mPopUpLayout;
	}

	@Override
	public void onBackPressed() {

		// The layer manager is finished before the default back handling closes the activity.
		if(mBoxWidgetFragment.onBackPressed()){
			mBoxWidgetFragment.getLayerManager().finish();
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
