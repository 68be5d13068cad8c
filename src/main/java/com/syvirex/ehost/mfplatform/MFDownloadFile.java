package com.syvirex.ehost.mfplatform;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

// download a file from url and store in filename
public class MFDownloadFile extends AsyncTask<MFDownloadFile.Data,Integer,MFDownloadFile.Data>
{
	//
	// CLASSES
	//
	
	// Async task parameter
	public static class Data
	{
		// input
		private String mUrl;
		private String mFilename;
		
		// output
		private boolean mbSuccess;
	}
	
	// callback from this class...
	public interface MFDownloadFileDelegate
	{
		public void onDFError(String msg);
		public void onDFSuccess(String filename);
		public void onDFProgress(float value);			// range 0.0 - 1.0
	}
	
	
	
	//
	// MEMBERS
	//
	private MFDownloadFileDelegate mDelegate;
	private AtomicBoolean mbCancel;
	
	
	
	//
	// METHODS
	//
	public MFDownloadFile(MFDownloadFileDelegate delegate,String url,String filename)
	{
		mDelegate=delegate;
		mbCancel=new AtomicBoolean(false);
		Data data=new Data();
		data.mUrl=url;
		data.mFilename=filename;
		execute(data);
	}
	
	
	// cancel the download... sets the delegate to null so you will not get a response from this guy
	public void cancel()
	{
		mbCancel.set(true);
		mDelegate=null;
	}
	
	
	
	//
	// ASYNC TASK OVERRIDES
	//
	protected Data doInBackground(Data... params)
	{
		Data data=params[0];
		data.mbSuccess=false;
		
		try
		{
			InputStream input=null;
        	FileOutputStream output =new FileOutputStream(new File(data.mFilename));
        	URL url=new URL(data.mUrl);
        	HttpURLConnection conn=(HttpURLConnection)url.openConnection();
        	String lengthStr=conn.getHeaderField("content-length");
			
			Integer contentLength=new Integer(1);	// so we don't divide by zero
			if (lengthStr!=null)
			{
				int len=Integer.parseInt(lengthStr);
				if (len>0)
				{
					contentLength=new Integer(len);
				}
			}
			
			input=conn.getInputStream();
			
			int totalRead=0;
			byte buffer[]=new byte[16384];
			int numRead;
			
			while((numRead=input.read(buffer))>=0)
			{
				output.write(buffer,0,numRead);
				totalRead+=numRead;
				
				publishProgress(new Integer(totalRead),contentLength);
				
				if (mbCancel.get())
				{
					break;
				}
			}
			
			output.close();
			input.close();
			
			// success unless the download was cancelled
			if (!mbCancel.get())
			{
				data.mbSuccess=true;
			}
		}
		catch(Exception e)
		{
        }
		
		return(data);
	}
	
	
	protected void onProgressUpdate(Integer... progress)
	{
		if (mDelegate!=null)
		{
			Integer current=progress[0];
			Integer total=progress[1];
			
			float fValue=((float)current.intValue())/((float)total.intValue());
			
			mDelegate.onDFProgress(fValue);
		}
	}
	
	
	protected void onPostExecute(Data result)
	{
		if (mDelegate!=null)
		{
			if (result.mbSuccess)
			{
				mDelegate.onDFSuccess(result.mFilename);
			}
			else
			{
				mDelegate.onDFError("failed to download");
			}
		}
	}
}
