/*
 * Builds one platform message and sends it. The payload is an mfmessage envelope with an mfheader
 * header and a body whose _t is the request type, and callers add fields to that body. request
 * URL-encodes the JSON as a json= parameter for AsyncHttp.Get, sent to the bootstrapped server URL
 * or the master URL. Each reply's body type is checked against the expected type before the
 * delegate hears of it.
 */
package com.syvirex.ehost.mfplatform;

import com.syvirex.ehost.app.AsyncHttp;

import java.net.URLEncoder;

import org.json.JSONObject;

public class MFRequest
{
	static String MASTER_SERVER_URL="http://api.platform.example/api/json/v1";
	
	// public delegate interface for listening on this request to occur/suceed/etc
	public interface MFRequestDelegate
	{
		public abstract void onError(String errorMsg);
		public abstract void onSuccess(JSONObject success);
	}

	public MFRequest(MFRequestDelegate delegate,String requestType,String expectedResponse)
	{
		try
		{
			mDelegate=delegate;
			mbUseMasterURL=false;
			mExpectedResponse=expectedResponse;
			mPayload=new JSONObject();
			mJSONResponse=null;
			
			// setup the basic blank message type
			mPayload.putOpt("_t","mfmessage");
			
			// add a blank header
			JSONObject header=new JSONObject();
			header.putOpt("_t","mfheader");
			mPayload.putOpt("header",header);
			
			// add a body carrying the request type
			JSONObject body=new JSONObject();
			body.putOpt("_t",requestType);
			mPayload.putOpt("body",body);
		}
		
		catch(Exception e)
		{
		}
	}
	
	
	public void useMasterURL()
	{
		mbUseMasterURL=true;
	}
	
	
	public void addToBody(String name,Object value)
	{
		try
		{
			JSONObject body=mPayload.optJSONObject("body");
			body.putOpt(name,value);
		}
		catch(Exception e)
		{
		}
	}
	
	
	public void addAppInstance()
	{
		try
		{
			JSONObject appInstanceObj=new JSONObject();
			appInstanceObj.putOpt("_t","appInstance");
			appInstanceObj.putOpt("appId",MFAPI.gAppId);
			appInstanceObj.putOpt("variant","android");
			appInstanceObj.putOpt("locale","en");
			
			JSONObject body=mPayload.getJSONObject("body");
			body.putOpt("appInstance",appInstanceObj);
		}
		catch(Exception e)
		{
		}
	}
	
	
	/**
	 * MFQueue.cancel uses this so a reply already in flight reaches no listener; onError, and
	 * through it every failed onSuccess path, skips a null delegate.
	 */
	public void clearDelegate()
	{
		mDelegate=null;
	}
	
	
	AsyncHttp.Data request(AsyncHttp.AsyncHttpHandler handler)
	{
		String server=MFAPI.MFGetServerURL();
		// Until startup stores a server URL, every request goes to the master URL.
		if ((server==null) || (mbUseMasterURL==true))
		{
			// The setting mfplatform.master points runs and tests at another platform server
			server=System.getProperty("mfplatform.master",MASTER_SERVER_URL);
		}
		
		String jsonString=mPayload.toString();
		String encoded="";
		try
		{
			encoded=URLEncoder.encode(jsonString,"UTF-8");
		}
		catch(Exception e)
		{
		}
		
		// For example, a payload of {"a":1} is sent as json=%7B%22a%22%3A1%7D.
		String body="json="+encoded;
		
		AsyncHttp.Data data;
		
		data=AsyncHttp.Get(server,body,handler);
		
		
		return(data);
	}
	
	
	
	void onError(String error)
	{
		if (mDelegate!=null)
		{
			mDelegate.onError(error);
		}
	}
	
	
	void onSuccess(JSONObject response)
	{
		// optString gives an empty string when _t is absent, so such a body fails the match and
		// reports invalid server response.
		String respType=response.optString("_t");
		
		// non-matching cases
		if (0!=respType.compareTo(mExpectedResponse))
		{
			// mferror bodies carry their message under props.emsg, which is passed on as the error
			// text.
			if (0==respType.compareTo("mferror"))
			{
				JSONObject props=response.optJSONObject("props");
				String msg=props.optString("emsg");
				onError(msg);
			}
			else
			{
				onError("invalid server response");
			}
		}
		else if (mDelegate!=null)
		{
			mDelegate.onSuccess(response);
		}
	}
	
	
	boolean mbUseMasterURL;
	String mExpectedResponse;
	MFRequestDelegate mDelegate;
	
	JSONObject mPayload;
	JSONObject mJSONResponse;
}
