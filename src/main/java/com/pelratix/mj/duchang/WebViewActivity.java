package com.pelratix.mj.duchang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page that the new pay reply names, in a WebView that fills the screen.
 */
public class WebViewActivity extends Activity{
	private static final String EXTRA_URL = "url";
	
	public static void initWebViewActivity(Context context, String url){
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		setContentView(webView);
	}
}
