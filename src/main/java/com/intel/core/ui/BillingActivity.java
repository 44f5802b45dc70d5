/*
 * Shows a billing web page in a full-screen WebView, loading the URL passed in the launching
 * intent's "billingUrl" extra with JavaScript on and password saving off. A WebChromeClient feeds
 * page progress into the window's title-bar progress bar. The inner WebViewClient logs navigation
 * and opens one "Loading" dialog on the first page start, closing it when a page finishes.
 * onDestroy closes the dialog if it is still up.
 */
package com.intel.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.intel.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing Activity where the user accesses a billing web page.
 */
public class BillingActivity extends Activity{

	private static final String LOADING_PROGRESS_DIALOG = "Loading";	
	private WebView wvBilling;
	private ProgressDialog pdLoading;
	
	private Intent dataPack;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen orientation so that rotation does not recreate the activity and restart
		// the page load.
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// requestFeature has to run before setContentView further down, or Android throws, so this
		// order must stay.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		wvBilling = new WebView(this);
		wvBilling.setLayoutParams(llp);
		layout.addView(wvBilling);
		setContentView(layout);

		dataPack = getIntent();
		final String billingUrl = dataPack.getStringExtra("billingUrl");
		
		wvBilling.getSettings().setJavaScriptEnabled(true);
		wvBilling.getSettings().setSavePassword(false);
		wvBilling.setVisibility(View.VISIBLE);

        CookieSyncManager.createInstance(this);
        
        		
		final Map<String,String> headers = new HashMap<String,String>();
		// This header goes with the initial load of billingUrl only, not with later navigations
		// inside the page.
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		final Activity myActivity = this;
		wvBilling.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the window bar runs from 0 to
				// 10000, so 45 becomes 4500.
				myActivity.setProgress(progress * 100);
			}
		});

		wvBilling.setWebViewClient(new BillingWebViewClient());

		wvBilling.loadUrl(billingUrl, headers);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
		if(pdLoading != null && pdLoading.isShowing()) 
			pdLoading.dismiss();
		super.onDestroy();
	}	

	private class BillingWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("shouldOverrideUrlLoading --> " + url);						
			// The superclass returns false here, so the WebView loads every URL itself and this
			// override only logs it.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			Logger.debug("onPageStarted --> " + url);						
			// The dialog is created only while pdLoading is null, and it is never reset, so later
			// page starts after the first dismissal show no dialog.
			if(pdLoading==null) pdLoading= ProgressDialog.show(BillingActivity.this, "", LOADING_PROGRESS_DIALOG, true);			

			super.onPageStarted(view, url, bitmap);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug("onPageFinished --> " + url);			
			if(pdLoading != null && pdLoading.isShowing()) pdLoading.dismiss();

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.debug("onReceivedError --> " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}



}
