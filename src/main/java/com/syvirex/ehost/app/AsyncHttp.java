/*
 * Sends a POST on a background thread through AsyncTask and collects the response text line by
 * line. The text is then passed to a handler on the main thread. The Data object returned by Get
 * lets the caller drop the result.
 */
package com.syvirex.ehost.app;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttp extends AsyncTask<AsyncHttp.Data, Void, AsyncHttp.Data> {
	
	public static class Data {
		private String mUrl;
		private String mPostData;
		private String mResult;
		private AsyncHttpHandler mHandler;
		/**
		 * Only stops delivery of the result; the HTTP exchange still runs.
		 */
		public void Cancel() {
			mHandler=null;
		}
	}
	
	public interface AsyncHttpHandler {
		public void onResult(String result);
	}
	
	public static Data Get(String url, String postData, AsyncHttpHandler handler) {
		Data d = new Data();
		d.mUrl = url;
		d.mPostData = postData;
		d.mHandler = handler;
		new AsyncHttp().execute(d);
		return d;
	}
	
	@Override
	protected Data doInBackground(Data... params) {
		// should only be one
		Data data = params[0];

		// Starts empty, so a failure yields "" or whatever part of the response was read.
		data.mResult = "";
		
		try {
			URL url = new URL(data.mUrl);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Enabling output makes HttpURLConnection send a POST with mPostData as the body.
			conn.setDoOutput(true);
		    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		    wr.write(data.mPostData);
		    wr.flush();

		    // Get the response
		    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    String line;
		    while ((line = rd.readLine()) != null) {
		    	data.mResult+=line+"\n";
		    }
		} catch (Exception e) {
			Utils.Log(e.toString());
		}
		
		return data;
	}
	
	@Override
	protected void onPostExecute(Data data) {
		// Skipped after Cancel, so a cancelled caller never sees the result.
		if (data.mHandler!=null) {
			data.mHandler.onResult(data.mResult);
		}
	}

}
