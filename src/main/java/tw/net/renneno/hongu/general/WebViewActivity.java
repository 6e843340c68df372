package tw.net.renneno.hongu.general;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		FrameLayout frame = new FrameLayout(this);
		WebView webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// The PDF.js viewer reads the document named in its "file=" from a file:// page.
		settings.setAllowUniversalAccessFromFileURLs(true);
		frame.addView(webView);
		if (intent.getBooleanExtra("isUseWatermark", false)) {
			// Not clickable, so touches pass through to the web view.
			ImageView watermark = new ImageView(this);
			watermark.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("watermarkSrc")));
			watermark.setAlpha(0.3f);
			frame.addView(watermark);
		}
		setContentView(frame);
		webView.loadUrl(intent.getDataString());
	}
}
