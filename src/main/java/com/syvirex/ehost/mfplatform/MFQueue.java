/*
 * Runs MFRequests one at a time in FIFO order. queue starts the head only when nothing is active.
 * onResult routes the parsed reply to the active request and then calls done, which clears the
 * active slot and starts the next request. Cancelling the active request aborts its HTTP call and
 * advances at once; cancelling a waiting one just removes it.
 */
package com.syvirex.ehost.mfplatform;

import com.syvirex.ehost.app.AsyncHttp;
import com.syvirex.ehost.app.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class MFQueue implements AsyncHttp.AsyncHttpHandler
{
	public MFQueue()
	{
		mQueue=new ArrayList<MFRequest>();
		mActiveRequest=null;
		mAsyncHttp=null;
	}
	
	
	public void dealloc()
	{
		if (mAsyncHttp!=null)
		{
			mAsyncHttp.Cancel();
		}
	}
	
	
	public void queue(MFRequest request)
	{
		mQueue.add(request);
		if (mActiveRequest==null)
		{
			next();
		}
	}
	
	
	public void cancel(MFRequest request)
	{
		request.clearDelegate();
		if (request==mActiveRequest)
		{
			mAsyncHttp.Cancel();
			mAsyncHttp=null;
			done();
		}
		else
		{
			int i=mQueue.indexOf(request);
			if (i!=-1)
			{
				mQueue.remove(i);
			}
			else
			{
				Utils.Log("cancelling NON-QUEUED request?!");
			}
		}
	}
	
	
	public void done()
	{
		mActiveRequest=null;
		next();
	}
	
	
	public void next()
	{
		if (mQueue.size()>0)
		{
			mActiveRequest=mQueue.remove(0);
			if (mAsyncHttp!=null)
			{
				mAsyncHttp.Cancel();
			}
			
			mAsyncHttp=mActiveRequest.request(this);
		}
	}
	
	
	public void onResult(String response)
	{
		Utils.Log("response: "+response);
		
		JSONObject root=null;
		try
		{
			root=new JSONObject(response);
		}
		catch(Exception e)
		{
		}
		
		JSONObject body=null;
		
		if (root!=null)
		{
			body=root.optJSONObject("body");
		}
		
		if (body!=null)
		{
			// A reply counts as success only if it parses as JSON with a body object. Anything
			// else goes to onError as the raw response text.
			mActiveRequest.onSuccess(body);
		}
		else
		{
			mActiveRequest.onError(response);
		}
		
		done();
	}

	
	ArrayList<MFRequest> mQueue;
	MFRequest mActiveRequest;
	AsyncHttp.Data mAsyncHttp;
}
