/*
 * Shows a web page whose URL and title come from the EXTRA_URL and EXTRA_TITLE extras, with a
 * progress bar driven by the page callbacks. The WebViewClient routes links by prefix.
 * starbee-http links open in an external viewer as http, starbee-app links open the in-app user or
 * store screens, other non-http schemes go to whichever app handles them, and http or https load
 * inside the view. The back key walks web history before finishing.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnera.R;

public class WebViewActivity extends Activity {
	
	private WebView webView;
	
	private ProgressBar progressBar;

    /**
     * Closes the activity at once, unlike the back key, which first walks web history.
     */
    public void onClickBackBtn(View view) {
		this.finish();
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_web_view);
	    
	    this.webView = findViewById(R.id.webView);
	    
	    this.progressBar = findViewById(R.id.progressBar);
	    
	    // extras
	    Intent intent = getIntent();
	    String url = intent.getStringExtra("EXTRA_URL");
	    String title = intent.getStringExtra("EXTRA_TITLE");
	    
	    TextView nameTv = findViewById(R.id.nameTv);
	    nameTv.setText(title);
	    
	    this.webView.setWebViewClient(new WebViewClient() {
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    	    super.onPageFinished(view, url);

				// The bar is hidden when each page finishes and shown again when the next one
				// starts. onProgressChanged fills it in between.
				progressBar.setVisibility(View.INVISIBLE);	    	}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("starbee-http")) {
					String newUrl = url.replaceFirst("starbee-http", "http");
					
					// Stop to load current page.
					WebViewActivity.this.webView.stopLoading();
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
					view.getContext().startActivity(intent);
					return true;
				} else if (url.startsWith("starbee-app://user-detail")) {
					String userId = Uri.parse(url).getQueryParameter("id");
					
					// Without an id query parameter the user screen opens with no extra. Otherwise
					// the id is parsed with Long.valueOf, so a non-numeric id throws
					// NumberFormatException.
					if (TextUtils.isEmpty(userId)) {
						Intent intent = new Intent(WebViewActivity.this, UserActivity.class);
						WebViewActivity.this.startActivity(intent);
					} else {
						Intent intent = new Intent(WebViewActivity.this, UserActivity.class);
						intent.putExtra("id", Long.valueOf(userId));
						WebViewActivity.this.startActivity(intent);
					}
					
					return true;
				} else if (url.startsWith("starbee-app://store")) {
					String productId = Uri.parse(url).getQueryParameter("id");
					
					Intent intent = new Intent(WebViewActivity.this, StoreActivity.class);
					WebViewActivity.this.startActivity(intent);
					return true;
				} 
				// Every link which start by "http://" or "https://" must be redireted to web page.
				else if (!url.startsWith("http:") 
						&& !url.startsWith("https:")) {
					// Stop to load current page.
					WebViewActivity.this.webView.stopLoading();
					
					// of else, just forward to the app mapped to protocol scheme of the target uri.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						view.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app takes this scheme; the page stays as it is.
					}
					
					// Returning true stops the WebView from trying to load the scheme itself,
					// whether or not an app took the intent.
					return true;
				} else {
					// http and https fall through to the default handling, which loads them inside
					// this WebView.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
	    });
	    
	    this.webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
		        
                WebViewActivity.this.progressBar.setProgress(newProgress);
			}
		});
	    
	    webView.loadUrl(url);
	    
	    // Enable javascript;
	    this.webView.getSettings().setJavaScriptEnabled(true);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches. The activity only finishes once the WebView has no
        // earlier page to return to.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
        	if (this.webView.canGoBack()) {
        		this.webView.goBack();
        	} else {
        		finish();
        	}

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
