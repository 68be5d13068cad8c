/*
 * Shared helpers for logging, a global offline flag, time formatting and elapsed time, JSON
 * persistence to app-private files, and file name cleaning.
 */
package com.syvirex.ehost.app;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Utils 
{
	public static void Log(String s)
	{
		Log.i("eHOST.log", s);
	}
	
	static boolean gbOffline = false;
	public static void SetOffline(boolean bOffline) 
	{
		gbOffline = bOffline;
	}
	public static boolean IsOffline() 
	{
		return gbOffline;
	}
	
	public static String formatTime(String format, long time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		return sdf.format(new Date(time));
	}
	public static long getTime() 
	{
		return (new Date()).getTime();
	}
	
	/**
	 * Set on the first time() call; time() then returns 60 plus seconds since then, so the first
	 * call returns 60.0.
	 */
	public static Long gFirstTime = null;
	public static float time()
	{
		long rt = System.currentTimeMillis();
		if (gFirstTime == null) {
			gFirstTime = new Long(rt);
		}
		long dt = rt - gFirstTime;
		return (60.0f + (dt / 1000.0f));
	}
	
	
	public static Color GetHexColor(String value)
	{
		return new Color();
	}
	
	
	/**
	 * File names get ". " plus the data version, so "settings" becomes "settings. 12". Any read or
	 * parse failure returns null, which DataStore treats as no stored data.
	 */
	static JSONObject loadJSONObject(String name) 
	{
		JSONObject ret = null;
		name = name + ". " + DataStore.DATA_VERSION_STR;
		try (FileInputStream fin = Application.gContext.openFileInput(name);
				ObjectInputStream oin = new ObjectInputStream(fin)) {
			String str = oin.readUTF();
			ret = new JSONObject(str);
		} catch (Exception e) 
		{ }
		return ret;
	}
	/**
	 * Writes the object's string form as one UTF string under the same versioned name; failures
	 * are ignored.
	 */
	public static void saveJSONObject(String name, Object obj)
	{
		name = name + ". " + DataStore.DATA_VERSION_STR;
		try (FileOutputStream fout = Application.gContext.openFileOutput(name, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fout)) {
			oos.writeUTF(obj.toString());
		} catch (Exception e) 
		{ }
	}
	
	/**
	 * Keeps at most 24 characters and replaces anything but ASCII letters and digits with '_', so
	 * "a b/c" becomes "a_b_c".
	 */
	public static String makeSafeFilename(String str)
	{
		byte[] bytes = new byte[25];
		int len = str.length();
		if (len > 24) { len = 24; }
		for (int pass = 0; pass < len; pass++) {
			char ch = str.charAt(pass);
			boolean bPass = false;
			if (ch >= '0' && ch <= '9') {
				bPass = true;
			}
			else if (ch >= 'A' && ch <= 'Z') {
				bPass = true;
			}
			else if (ch >= 'a' && ch <= 'z') {
				bPass = true;
			}
			if (!bPass) {
				ch = '_';
			}
			bytes[pass] = (byte)ch;
		}
		String ret = new String(bytes, 0, len);
		return ret;
	}
}
