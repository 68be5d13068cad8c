/*
 * Persists app state as versioned JSON files: named lists (saved searches, saved items, search and
 * item history) and one static settings object. Each list is loaded once by load and cached in
 * gData by name. It is edited in memory through insertAt and remove, then written back whole by
 * save, which notifies the registered delegates. Settings are loaded lazily into gSettings on the
 * first get or set, and each setter writes the whole object back after notifying the settings and
 * search delegates. Stored data whose "v" entry differs from DATA_VERSION is discarded and started
 * empty.
 */
package com.syvirex.ehost.app;

import com.syvirex.ehost.mfplatform.MFAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataStore {
	
	/**
	 * Keys into the settings object; the trailing notes give the type each value is read with.
	 */
	public static String FULL_TEXT 			= "fulltext"; 			// BOOL
	public static String PEER_REVIEWED      = "peerreviewed"; 		// BOOL
	public static String AUTOCOMPLETE       = "autocomplete"; 		// BOOL
	public static String PUBLICATION_NAME   = "publicationname";	// STRING KEY
	public static String DATE_FROM          = "datefrom"; 			// number
	public static String DATE_TO         	= "dateto";  			// number
	public static String DATE_FROM_ON       = "datefromon"; 		// BOOL
	public static String DATE_TO_ON         = "datetoon"; 			// BOOL
	public static String RESULTS_PER_PAGE   = "resultsperpage";		// NUMBER
	
	public static String USERDATA           = "userdata";
	public static String HASTOKENAUTH       = "tokenauth"; 			// BOOL
	public static String TOKENAUTHDATE      = "tokenauthdate";
	public static String TESTTOKENPERIOD    = "testokenperiod";
	
	/**
	 * Written into every file under DATA_VERSION_KEY and also appended to file names by Utils; a
	 * stored file whose version differs is replaced by an empty one on load.
	 */
	static int DATA_VERSION = 12;
	static String DATA_VERSION_KEY = "v";
	static String DATA_ARRAY_KEY   = "a";
	
	static String SAVED_SEARCHES      = "savedsearched";
	static String SAVED_ITEMS         = "saveditems";
	static String SEARCH_HISTORY      = "searchhistory";
	static String ARTICLE_HISTORY     = "itemHistory";
	static String SETTINGS            = "settings";
	
	/**
	 * Maps a date row to its key: row 0 is the start date, any other row the end date; DATE_ON
	 * does the same for the on/off flags.
	 */
	public static String DATE(int row) { return (row == 0) ? DataStore.DATE_FROM : DataStore.DATE_TO; }
	public static String DATE_ON(int row) { return (row == 0) ? DataStore.DATE_FROM_ON : DataStore.DATE_TO_ON; }
	/**
	 * Row 0 gives FULL_TEXT, row 1 PEER_REVIEWED, and any other row AUTOCOMPLETE.
	 */
	public static String OPTION(int row) { return (row == 0) ? FULL_TEXT : ((row == 1) ? PEER_REVIEWED : AUTOCOMPLETE); }
	
	public static String DATA_VERSION_STR = "" + DataStore.DATA_VERSION;
	
	/**
	 * The cap is set after load because load resets mMaxLength to zero on the cached instance;
	 * search history keeps at most 100 entries, item history 50.
	 */
	public static DataStore getSearchHistory() { DataStore s = load(SEARCH_HISTORY); s.mMaxLength = 100; return s; }
	public static DataStore getItemHistory() { DataStore s = load(ARTICLE_HISTORY); s.mMaxLength = 50; return s; }
	public static DataStore getSavedSearches() { return load(SAVED_SEARCHES); }
	public static DataStore getSavedItems()    { return load(SAVED_ITEMS); }
	
	public static void initData()
	{
		if (gData == null) {
			gData = new HashMap<String, DataStore>();
		}
	}
	public static void shutdown()
	{
	}

	/**
	 * mName is the file name; mData is the stored JSON with the list under DATA_ARRAY_KEY, and
	 * mArray is the working copy that save writes back into mData.
	 */
	String mName;
	JSONObject mData;
	ArrayList<Object> mArray;
	/**
	 * Cache of loaded lists keyed by name, so each name maps to one shared instance with one set
	 * of delegates.
	 */
	static HashMap<String, DataStore> gData = new HashMap<String, DataStore>();
	ArrayList<DataStoreDelegate> mDelegates;
	/**
	 * Zero means no cap; insertAt only trims when it is positive.
	 */
	int mMaxLength;
	
	public interface DataStoreDelegate
	{
		public abstract void dataStoreUpdate();
	};
	
	/**
	 * Rebuilds the JSON array from mArray, writes the whole object to storage, then calls every
	 * delegate, so listeners run after the write.
	 */
	void save() 
	{
		JSONArray arr = new JSONArray();
		int nelm = mArray.size();
		for (int pass = 0; pass < nelm; pass++) {
			Object obj = mArray.get(pass);
			arr.put(obj);
		}
		try {
			mData.put(DataStore.DATA_ARRAY_KEY, arr);
		} catch (Exception e) { } // this can't actually throw
		Utils.saveJSONObject(mName, mData);
		
		
		// CALL DELEGATES!
		int ndel = mDelegates.size();
		for (int pass = 0; pass < ndel; pass++) {
			DataStoreDelegate del = mDelegates.get(pass);
			del.dataStoreUpdate();
		}
	}
	
	/**
	 * Returns the cached instance for a name, or builds one: it reads the file and drops it if the
	 * version is missing or different (optInt gives 0 for a missing key). It then seeds an empty
	 * versioned object if needed and copies the stored array into mArray.
	 */
	static DataStore load(String name) 
	{
		DataStore ret = gData.get(name);
		if (ret == null) {
			ret = new DataStore();
			ret.mName = name;
			ret.mDelegates = new ArrayList<DataStore.DataStoreDelegate>();
			
			ret.mData = Utils.loadJSONObject(name);
			if (ret.mData != null) {
				int version = ret.mData.optInt(DataStore.DATA_VERSION_KEY);
				if (version != DataStore.DATA_VERSION) {
					ret.mData = null;
				}
			}
			if (ret.mData == null) {
				ret.mData = new JSONObject();
				try {
					ret.mData.put(DataStore.DATA_VERSION_KEY, DataStore.DATA_VERSION);
					ret.mData.put(DataStore.DATA_ARRAY_KEY, new JSONArray());
				} catch (Exception e) { } // it can't
			}
			
			JSONArray arr = ret.mData.optJSONArray(DataStore.DATA_ARRAY_KEY);
			ret.mArray = new ArrayList<Object>();
			int nelm = arr.length();
			for (int pass = 0; pass < nelm; pass++) {
				Object obj = arr.opt(pass);
				ret.mArray.add(obj);
			}
			
			gData.put(name, ret);
		}
		// Runs for cached instances too, so every call resets the cap on the shared object.
		ret.mMaxLength = 0;
		return ret;
	}
	
	public void registerDelegate(DataStoreDelegate del)
	{
		mDelegates.add(del);
	}
	public void unregisterDelegate(DataStoreDelegate del)
	{
		mDelegates.remove(del);
	}
	
	/**
	 * Inserts, then trims from the end while over a positive cap; with a cap of 100 and 100
	 * entries, inserting at 0 removes the entry that was last. The list is saved after every
	 * insert.
	 */
	public void insertAt(int index, Object obj) 
	{
		mArray.add(index, obj);
		if (mMaxLength > 0) {
			while (mArray.size() > mMaxLength) {
				mArray.remove(mArray.size() - 1);
			}
		}
		save();
	}
	
	public int getCount()
	{
		return mArray.size();
	}
	public void remove(int index)
	{
		mArray.remove(index);
		save();
	}
	/**
	 * get casts to String and getObj to JSONObject, so callers must know which kind of element a
	 * list holds.
	 */
	public String get(int index)
	{
		return (String)mArray.get(index);
	}
	public JSONObject getObj(int index)
	{
		return (JSONObject)mArray.get(index);
	}
	
	// SETTINGS
	
	static DataStoreDelegate gSettingsDelegate;
	static DataStoreDelegate gSearchDelegate;
	/**
	 * Loaded lazily by loadSettings and shared by all static getters and setters.
	 */
	static JSONObject gSettings;
	public static void setSettingsDelegate(DataStoreDelegate settingsDel)
	{
		gSettingsDelegate = settingsDel;
	}
	public static void setSearchDelegate(DataStoreDelegate searchDel)
	{
		gSearchDelegate = searchDel;
	}
	
	/**
	 * Reads the settings file only while gSettings is null; a missing file or a version mismatch
	 * yields a fresh object holding only the version entry.
	 */
	static JSONObject loadSettings()
	{
		if (gSettings == null) {
			gSettings = Utils.loadJSONObject(SETTINGS);
			if (gSettings != null) {
				int version = gSettings.optInt(DataStore.DATA_VERSION_KEY);
				if (version != DataStore.DATA_VERSION) {
					gSettings = null;
				}
			}
			if (gSettings == null) {
				gSettings = new JSONObject();
				try {
					gSettings.put(DataStore.DATA_VERSION_KEY, DataStore.DATA_VERSION);
				} catch (Exception e) { } // it can't
			}
		}
		return gSettings;
	}
	
	/**
	 * Notifies both delegates before writing the file; either delegate may be unset.
	 */
	static void saveSettings()
	{
		// CALL DELEGATES!
		if (gSettingsDelegate != null) {
			gSettingsDelegate.dataStoreUpdate();
		}
		if (gSearchDelegate != null) {
			gSearchDelegate.dataStoreUpdate();
		}
		
		Utils.saveJSONObject(SETTINGS, gSettings);
	}
	/**
	 * Database keys are prefixed, so a short name "abc" is stored as "database_abc".
	 */
	static String getDatabaseKey(String id)
	{
		String ret = "database_" + id;
		return ret;
	}
	public static boolean getBool(String key)
	{
		loadSettings();
		boolean ret = gSettings.optBoolean(key);
		return ret;
	}
	/**
	 * Defaults to true, so a database with no stored entry counts as enabled.
	 */
	public static boolean getDBBool(String key)
	{
		loadSettings();
		key = DataStore.getDatabaseKey(key);
		boolean ret = gSettings.optBoolean(key, true);
		return ret;
	}
	public static String getString(String key)
	{
		loadSettings();
		String ret = gSettings.optString(key);
		return ret;
	}
	public static int getInt(String key)
	{
		loadSettings();
		int ret = gSettings.optInt(key);
		return ret;
	}
	public static long getLong(String key)
	{
		loadSettings();
		long ret = gSettings.optLong(key);
		return ret;
	}
	public static JSONObject getDictionary(String key)
	{
		loadSettings();
		JSONObject ret = gSettings.optJSONObject(key);
		return ret;
	}
	
	/**
	 * Each setter loads settings, stores the value and saves; if put throws, the exception is
	 * caught and the save is skipped.
	 */
	public static void setBool(String key, boolean value) 
	{
		try {
			loadSettings();
			gSettings.put(key, value);
			saveSettings(); 
		} catch (Exception e) { }
	}
	public static void setDBBool(String key, boolean value) 
	{
		try {
			loadSettings();
			key = DataStore.getDatabaseKey(key);
			gSettings.put(key, value);
			saveSettings(); 
		} catch (Exception e) { }
	}
	public static void setString(String key, String value) 
	{
		try {
			loadSettings();
			gSettings.put(key, value);
			saveSettings(); 
		} catch (Exception e) { }
	}
	public static void setInt(String key, int value) 
	{
		try {
			loadSettings();
			gSettings.put(key, value);
			saveSettings(); 
		} catch (Exception e) { }
	}
	public static void setLong(String key, long value) 
	{
		try {
			loadSettings();
			gSettings.put(key, value);
			saveSettings(); 
		} catch (Exception e) { }
	}
	public static void setDictionary(String key, JSONObject value) 
	{
		try {
			loadSettings();
			gSettings.put(key, value);
			saveSettings(); 
		} catch (Exception e) { }
	}
	
	/**
	 * Sets the flag for every database that MFGetDatabases lists, keyed by its "sn" entry, and
	 * saves once after the loop.
	 */
	public static void setAllDBBool(boolean value) 
	{
		try {
			loadSettings();
			int count = MFAPI.MFGetDatabases().length();
			for (int pass = 0; pass < count; pass++) {
				JSONObject newobj = MFAPI.MFGetDatabases().optJSONObject(pass);
				String sn = newobj.optString("sn");
				String key = DataStore.getDatabaseKey(sn);
				gSettings.put(key, value);
			}
			saveSettings(); 
		} catch (Exception e) { }
	}
	
	
};
