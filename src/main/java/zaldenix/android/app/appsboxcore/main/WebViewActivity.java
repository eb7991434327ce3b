/*
 * Sets the layout, loads the "url" extra into its WebView and finishes when the close view is
 * tapped, which returns to the screen that started it.
 */
package zaldenix.android.app.appsboxcore.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import zaldenix.android.app.appsboxcore.R;

/**
 * Shows the page named by the "url" extra.
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);

		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl(getIntent().getStringExtra("url"));

		findViewById(R.id.webview_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
