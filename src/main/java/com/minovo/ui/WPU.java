package com.minovo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.minovo.R;
import com.minovo.util.Consts;

public class WPU extends Activity
{

	private WebView wpuWeb = null;
	private String url = null;
	private WebSettings webSetting = null;
	private Button back = null;
	
	/**
	 * Matched with startsWith, so the check is case-sensitive.
	 */
	private final static String rtsp = "rtsp://";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.wpu);
		wpuWeb = (WebView) findViewById(R.id.wpuCameras);
		back = (Button) findViewById(R.id.wpuBack);
		
		webSetting = wpuWeb.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// JavaScript is on, and file access from the page is off.
		webSetting.setAllowFileAccess(false);
		webSetting.setBuiltInZoomControls(true);	//可缩放
		
		Intent it = getIntent();
		// The launching intent must carry a Bundle with a "url" string.
		url = it.getExtras().getString("url");
		wpuWeb.loadUrl(url);
		
		wpuWeb.setWebViewClient(new WebViewClient()	//可以通过启动其他activity实现调用rtsp流
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith(rtsp))
				{
					Intent intent = new Intent("com.minovo.ui.VideoPlayer"); 
					Bundle bundle = new Bundle(); 
					bundle.putString("url", url); 
					intent.putExtras(bundle); 
					startActivity(intent);
				}
				else
				{
					view.loadUrl(url);
				}
				// Returning true tells the WebView that the app handled the link in both branches.
				return true;// 当我们自己处理
			}

		});

		wpuWeb.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView progress runs from 0 to 100 and the window bar from 0 to 10000; for
				// example, 50 becomes 5000.
				WPU.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
				super.onProgressChanged(view, progress);
			}

			public void onReceivedTitle(WebView view, String title)
			{
				// The page's own title is ignored, and the window title is always set to
				// R.string.label_name.
				WPU.this.setTitle(getString(R.string.label_name));
				super.onReceivedTitle(view, title);
			}

		});
		
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent it = new Intent("com.minovo.ui.Login");
				// Passes Consts.WPUActivity as false to Login, unlike the Back key path, which
				// sends no extra.
				it.putExtra(Consts.WPUActivity, false);
				startActivity(it);
				finish();
			}
		});
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the WebView history first and returns to Login only when no earlier
		// page is left. Other keys get their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && wpuWeb.canGoBack())
		{
			wpuWeb.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		} else
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				Intent it = new Intent("com.minovo.ui.Login");
				startActivity(it);
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	public void back()
	{
	}

	public boolean getFocus()
	{
		return false;
	}

	public Bitmap getLogo()
	{
		return null;
	}

	public String getUITitle()
	{
		return null;
	}

	public void saveUIState()
	{
	}

	public void showUIState()
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
