/*
 * Shows help or legal content in a WebView. It asks the platform service for a page URL and shows
 * "Loading..." while it waits. When the request finishes, it loads the returned URL or an error
 * page. Touching the mode label reloads the last URL received.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.mfplatform.MFRequest;

import org.json.JSONObject;

public class HelpView extends ScreenView implements MFRequest.MFRequestDelegate
{
	
	/**
	 * Slides this screen out of its tab view when run.
	 */
	public ClickListener mBackHandler = new ClickListener(){
		public void onClick(){
			getTabView().slideOut();
		}
	};
	
	String mURL=null;
	MFRequest mRequest;
	
	public void onError(String errorMsg) {
		// mRequest is set to null on both outcomes, once the request has completed.
		mRequest=null;
		WebView wv=(WebView)findViewById(R.id.WebView);
		wv.loadData(errorMsg, "text/html", "utf-8");
	}

	public void onSuccess(JSONObject body) {
		mRequest=null;
		// optString gives an empty string for a missing key, so the length check catches both
		// cases and shows an error page instead.
		mURL=body.optString("url");
		if ((mURL==null) || (mURL.length()==0))
			onError("MFPlatform failed to supply URL");
		else {
			WebView wv=(WebView)findViewById(R.id.WebView);
			wv.loadUrl(mURL);	
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Returning false keeps every link navigation inside this WebView instead of handing
	        // it to another app.
	        return false;
	    }
	}

	public HelpView(Context context, boolean bLegal) {
		super(context, true, R.layout.help_and_legal);
        WebView wv=(WebView)findViewById(R.id.WebView);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
		wv.setWebViewClient(new MyWebViewClient());
		wv.loadData("Loading...", "text/html", "utf-8");
		setText(R.id.mode, (bLegal?"Legal ":"Help"));

		String version="";
		try {
			// Shows the app's version name; if the package lookup throws, the version label stays
			// empty.
			version=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e) {			
		}
		
		setText(R.id.version, version);
				
		// bLegal chooses between the "legal" and "help" service, and this view gets the success or
		// error callback.
		mRequest=MFAPI.MFServiceRequestApp(this, (bLegal?"legal":"help"));
		MFAPI.MFQueueRequest(mRequest);
		
		TextView v=(TextView)findViewById(R.id.mode);
		v.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	// Touches before a URL arrives do nothing, and returning true consumes every
	            	// touch event on the label.
	            	if (mURL!=null) {
	            		WebView wv=(WebView)findViewById(R.id.WebView);
	            		wv.loadUrl(mURL);	
	            	}
	            }
	            return true;
	        }
	    });		
	}	
}
