/*
 * Static client state for a JSON platform server. MFStartup records the app id, builds the request
 * queue and sends a services request to the master URL. When the reply arrives, MFStartupDelegate
 * stores the returned base URL and tells the bootstrap delegate, and later requests go to that
 * URL. The request factory methods build MFRequest envelopes that callers hand to MFQueueRequest,
 * which runs them one at a time. User data is cached in memory and mirrored to DataStore.
 */
package com.syvirex.ehost.mfplatform;

import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.app.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

// Basic API for managing server interaction
//
// static class for communicating with a REST API server
public class MFAPI
{

	//
	// INTERFACE
	//
	
	// delegate interface for a successful bootstrap
	public interface MFBootstrapDelegate
	{
		public abstract void onBootstrap(boolean bSuccess);
	}

	/**
	 * App id sent in each appInstance block and event. MFRequest reads it directly, so MFStartup
	 * must set it before those requests are built.
	 */
	public static int gAppId=0;



	//
	// METHODS
	//
	public static void MFStartup(int appId,MFBootstrapDelegate bootstrapdelegate)
	{
		gAppId=appId;
		gRequestQueue=new MFQueue();
		gStartupDelegate=new MFStartupDelegate();
		gBootstrapDelegate=bootstrapdelegate;
		// Clearing the URL makes any request sent before the services reply fall back to the
		// master URL.
		gServerURL=null;
		
		MFRequest request=MFServicesRequest(gStartupDelegate,"all");
		MFQueueRequest(request);
	}
	
	
	/**
	 * Leaves gAppId, gBootstrapDelegate and the cached user data in place, so MFGetUserData keeps
	 * working after shutdown.
	 */
	public static void MFShutdown()
	{
		gRequestQueue=null;
		gStartupDelegate=null;
		gServerURL=null;
	}
	
	
	public static String MFGetServerURL()
	{
		return(gServerURL);
	}
	
	
	/**
	 * MFStartup must run first. Before it, or after MFShutdown, gRequestQueue is null and this
	 * call, like MFCancelRequest, throws NullPointerException.
	 */
	public static void MFQueueRequest(MFRequest request)
	{
		gRequestQueue.queue(request);
	}
	
	
	public static void MFCancelRequest(MFRequest request)
	{
		gRequestQueue.cancel(request);
	}
	
	
	public static void MFSetUserData(JSONObject data)
	{
		gUserData=data;
		DataStore.setDictionary(DataStore.USERDATA,data);
	}
	
	/**
	 * Loads lazily: the first call reads DataStore and later calls return the cached object. With
	 * nothing stored it returns a new empty object, so it never returns null.
	 */
	public static JSONObject MFGetUserData()
	{
		if (gUserData==null)
		{
			gUserData=DataStore.getDictionary(DataStore.USERDATA);
			if (gUserData==null)
			{
				gUserData=new JSONObject();
			}
		}
		
		return(gUserData);
	}
	
	
	/**
	 * Returns the dbinfo.databases array from user data, or a new empty array when either key is
	 * missing.
	 */
	public static JSONArray MFGetDatabases()
	{
		JSONArray databases=new JSONArray();
		
		JSONObject userdata=MFGetUserData();
		if (userdata!=null)
		{
			JSONObject dbinfo=userdata.optJSONObject("dbinfo");
			if ((dbinfo!=null) && (dbinfo.optJSONArray("databases")!=null))
			{
				databases=dbinfo.optJSONArray("databases");
			}
		}
		
		return(databases);
	}
	
	
	/**
	 * The factory methods only build the request; callers pass it to MFQueueRequest. A reply of
	 * any type other than the expected one reaches the delegate as onError.
	 */
	public static MFRequest MFGuestAuthenticateRequest(MFRequest.MFRequestDelegate delegate)
	{
		MFRequest request=new MFRequest(delegate,"eh_authAsGuestReq","sf_authRes");
		return(request);
	}
	
	public static MFRequest MFWebAuthenticateRequest(MFRequest.MFRequestDelegate delegate,String token)
	{
		MFRequest request=new MFRequest(delegate,"eh_authByTokenReq","sf_authRes");
		request.addToBody("token",token);
		return(request);
	}
	
	
	public static MFRequest MFServicesRequest(MFRequest.MFRequestDelegate delegate,String services)
	{
		MFRequest request=new MFRequest(delegate,"getServicesReq","getServicesRes");
		// Sent to the master URL because this request is what discovers the server URL.
		request.useMasterURL();
		request.addToBody("services",services);
		request.addAppInstance();
		return(request);
	}
	
	public static MFRequest MFServiceRequestApp(MFRequest.MFRequestDelegate delegate,String service)
	{
		MFRequest request=new MFRequest(delegate,"getServiceReq","getServiceRes");
		request.addToBody("service",service);
		request.addAppInstance();
		return(request);
	}
	
	
	public static void MFSimpleEvent(String type)
	{
		// With no delegate, the reply is parsed but no one is told of success or failure.
		MFRequest request=new MFRequest(null,"postEventReq","postEventRes");
		JSONObject event=new JSONObject();
		try
		{
			event.putOpt("t","event");
			event.putOpt("type",type);
			event.putOpt("aid",gAppId);
		}
		catch(Exception e)
		{
		}
		
		request.addToBody("event",event);
		MFQueueRequest(request);
	}
	
	
	
	//
	// INTERNAL STUFF
	//
	static String gServerURL;
	static MFStartupDelegate gStartupDelegate;
	static MFBootstrapDelegate gBootstrapDelegate;
	static MFQueue gRequestQueue;
	static JSONObject gUserData;
	
	// startup delegate
	public static class MFStartupDelegate implements MFRequest.MFRequestDelegate
	{
		public void onError(String error)
		{
			gBootstrapDelegate.onBootstrap(false);
		}
		
		public void onSuccess(JSONObject body)
		{
			// Reached only after MFRequest has checked that the body type is getServicesRes. The
			// string under mappings.all becomes the base URL for later requests.
			JSONObject mappings=body.optJSONObject("mappings");
			String url=mappings.optString("all");
			
			gServerURL=url;
			gBootstrapDelegate.onBootstrap(true);
			
			Utils.Log("server url: "+gServerURL);
		}
	}
}
