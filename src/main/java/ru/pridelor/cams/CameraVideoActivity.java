/*
 * Shows a camera's video in a web view by loading an HTML template from the assets path and
 * substituting the camera's video address into it. The CameraItem comes from the intent extra
 * written by startActivity or, if that extra is missing, from the state saved in
 * onSaveInstanceState. The page is loaded once per onCreate with scripting enabled and caching
 * off.
 */
package ru.pridelor.cams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.api.classes.CameraItem;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.FileUtils;
import ru.pridelor.controls.AppWebView;

public class CameraVideoActivity extends BaseActivity {

	private static final String ITEM_KEY = "ITEM_KEY";
	private AppWebView mWebView;
	private CameraItem mItem;

	public static void startActivity(Context context, CameraItem item){
		final Intent intent = new Intent(context, CameraVideoActivity.class);
		intent.putExtra(ITEM_KEY, item);
		// With FLAG_ACTIVITY_CLEAR_TOP, an instance of this activity already in the task is
		// brought forward and the activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_video);

		// The intent extra takes priority, so saved state is read only when the intent carries no
		// item.
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(ITEM_KEY)){
			mItem = (CameraItem)getIntent().getExtras().getSerializable(ITEM_KEY);
		} else if(savedInstanceState != null && savedInstanceState.containsKey(ITEM_KEY)){
			mItem = (CameraItem) savedInstanceState.getSerializable(ITEM_KEY);
		}

		setTitle(mItem.title);

		mWebView=findViewById(R.id.webView);

		// The prefix comes from AppAssetsManager, so this reads the copied file in app storage
		// once an AppAssetsManager has been built, and the bundled asset otherwise.
		String data=FileUtils.readAssetsOrFileText(this, AppAssetsManager.getAssetsPath() + "forum/html/camera_online.html");

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// This setting exists from API 17, hence the version check; turning it off lets the
			// page start playback without a tap.
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		mWebView.setWebChromeClient(new CameraWebChromeClient());
		mWebView.setWebViewClient(new CameraWebViewClient());

		mWebView.reload();

		// Every "%%url%%" in the template becomes mItem.video, and relative references in the page
		// resolve against the fixed base URL.
		mWebView.loadDataWithBaseURL("https://www.autoforum.example", data.replace("%%url%%", mItem.video), "text/html", "UTF-8", null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
		outState.putSerializable(ITEM_KEY, mItem);
	}

	private class CameraWebChromeClient extends WebChromeClient{

	}

	private class CameraWebViewClient extends WebViewClient{

	}
}
