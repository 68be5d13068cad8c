/*
 * Wraps one article's JSON record and reads fields from its nested header, props, controlInfo,
 * artinfo and properties objects. It also fetches the article's full-text HTML through the MF
 * platform request queue and caches it in memory and in a per-article folder on external storage.
 * requestHTML queues the request, and onSuccess or onError stores the result and notifies the
 * caller's ArticleDataDelegate once. getHTML reads the cached file back when nothing is held in
 * memory.
 */
package com.syvirex.ehost.app;

import android.os.Environment;

import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.mfplatform.MFRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleData implements MFRequest.MFRequestDelegate {
	/**
	 * The raw article record; every getter reads from it and nothing here changes it.
	 */
	JSONObject mData;
	/**
	 * The request in flight, or null once it finishes or is cancelled.
	 */
	MFRequest mRequest;
	/**
	 * HTML held in memory, filled by onSuccess or by getHTML reading the cached file.
	 */
	String mHTML;
	/**
	 * Caller to notify about the current request; cleared after each reply or cancel.
	 */
	ArticleDataDelegate mDelegate;
	
	public ArticleData(JSONObject data) {
		mData = data;
	}
	
	public JSONObject getData() {
		return mData;
	}
	
	public JSONObject getHeader() {
		JSONObject header = mData.optJSONObject("header");
		return header;
	}
	
	public JSONObject getProps() {
		JSONObject props = mData.optJSONObject("props");
		return props;
	}
	
	public JSONObject getControlInfo() {
		JSONObject controlInfo = getHeader().optJSONObject("controlInfo");
		return controlInfo;
	}
	
	public JSONObject getArtInfo() {
		JSONObject artInfo = getControlInfo().optJSONObject("artinfo");
		return artInfo;
	}
	
	public JSONObject getProperties() {
		JSONObject properties = getArtInfo().optJSONObject("properties");
		return properties;
	}
	
	public String getTitle() {
		String title = getProps().optString("title");
		return title;
	}
	
	/**
	 * A blank abstract becomes null, so "   " gives null while " x " is returned untrimmed.
	 */
	public String getAbstractText() {
		String abstractText = getProperties().optString("ab");
		String trimmed = abstractText.trim();
		if (trimmed.length()==0) {
			abstractText=null;
		}
		return abstractText;
	}
	
	public JSONArray getCustomLinks() {
		return getHeader().optJSONArray("externalLinks");
	}
	
	public JSONArray getAuthors() {
		return getProps().optJSONArray("authors");
	}
	
	/**
	 * Joins the array's entries with sep and adds no trailing separator: ["A","B","C"] with ","
	 * gives "A,B,C". A null or empty array gives "".
	 */
	public static String getCommaList(JSONArray array, String sep) {
		String result="";
		if (array!=null) {
			int count = array.length();
			for (int i=0; i<count; i++) {
				result+=array.optString(i);
				if (i!=count-1) {
					result+=sep;
				}
			}
		}
		return result;
	}
	
	public JSONObject getFormats() {
		return getArtInfo().optJSONObject("formats");
	}

	/**
	 * An article counts as a citation when its formats object has no "T" entry.
	 */
	public boolean isCitation() {
		String format = getFormats().optString("T",null);
		return (format==null);
	}

	public boolean hasPDF() {
		String format = getFormats().optString("P",null);
		return (format!=null);
	}
	
	public String getPDFLink() {
		return mData.optString("pdflink",null);
	}
	
	/**
	 * Returns the same "P" format entry whose presence hasPDF checks.
	 */
	public String getPDFSize() {
		String size = getFormats().optString("P");
		return size;
	}
	
	/**
	 * Returns a new empty array when the subjects object or its term list is absent, never null.
	 */
	public JSONArray getSubjects() {
		JSONArray result = new JSONArray();
		JSONObject subjects = getArtInfo().optJSONObject("subjects");
		if (subjects!=null) {
			JSONArray terms = subjects.optJSONArray("");
			if (terms!=null) {
				result = terms;
			}
		}
		return result;
	}
	
	public String getDatabaseCode() {
		return getHeader().optString("shortDbName");
	}
	
	public String getDatabase() {
		return getHeader().optString("longDbName");
	}
	
	public String getUITag() {
		return getHeader().optString("uiTag");
	}
	
	public String getUITerm() {
		return getHeader().optString("uiTerm");
	}
	
	public String getPublication() {
		return getProps().optString("pub");
	}
	
	public String getDate() {
		return getProps().optString("date");
	}
	
	public String getPage() {
		return getProperties().optString("ppf");
	}
	
	public String getPageCount() {
		return getProperties().optString("ppct");
	}
	
	public String getVolume() {
		return getControlInfo().optJSONObject("publinfo").optString("vid");
	}
	
	public String getIssue() {
		return getControlInfo().optJSONObject("publinfo").optString("iid");
	}
	
	public String getPubType() {
		return getArtInfo().optString("pubtype");
	}

	public String getPLink() {
		return mData.optString("plink");
	}
	
	public interface ArticleDataDelegate {
		public void onHTMLError();
		public void onHTMLSuccess();
	}
	
	/**
	 * Builds the HTML request with this object as its MFRequestDelegate, sending uiTerm, uiTag and
	 * the database code.
	 */
	public void requestHTML(ArticleDataDelegate delegate) {
		mDelegate = delegate;
    	MFRequest r = SearchData.makeSearchRequest(this,"eh_getHtmlReq","eh_htmlRes");
    	r.addToBody("uiTerm", getUITerm());
    	r.addToBody("uiTag", getUITag());
    	String db = getDatabaseCode();
    	if (db!=null) {
    		r.addToBody("db", db);
    	}
    	
    	// Cancels any earlier request first, so only the newest request is tracked in mRequest.
    	if (mRequest!=null) {
    		MFAPI.MFCancelRequest(mRequest);
    	}
    	mRequest = r;
    	MFAPI.MFQueueRequest(r);
	}
	
	public void cancelHTML() {
		if (mRequest!=null) {
			// Clears the delegate before cancelling, so any callback that arrives after this point
			// reaches no caller.
			mDelegate=null;
			MFAPI.MFCancelRequest(mRequest);
			mRequest=null;
		}
	}

	
	/**
	 * Builds a folder name under external storage that carries DataStore.DATA_VERSION_STR. mkdir
	 * creates only that last folder, and its result is ignored.
	 */
	public static String getStorageDirectory() {
		File external = Environment.getExternalStorageDirectory();
		String extStr = external.toString();
		String dir = extStr + File.separator + "syvirex_ehost."+DataStore.DATA_VERSION_STR;
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		return dir;
	}
	
	/**
	 * Each article gets a subfolder named uiTag_uiTerm_dbCode and a file named after its sanitised
	 * title plus the suffix. The folder is created if it is missing.
	 */
	public String makeSafeFilename(String suffix) {
		String subDir = getUITag()+"_"+getUITerm()+"_"+getDatabaseCode();
		String s = getTitle();
		String basename = Utils.makeSafeFilename(s);
		String filename = basename+"."+suffix;
		String storageDirectory = getStorageDirectory();
		// If the raw subfolder would resolve outside the storage folder, as "../x" would, the
		// subfolder name is sanitised too.
		if (!isWithinDirectory(storageDirectory, storageDirectory+"/"+subDir)) {
			subDir = Utils.makeSafeFilename(subDir);
		}
		String articleDirectory = storageDirectory+"/"+subDir;
		File articleDirectoryFile = new File(articleDirectory);
		if (!articleDirectoryFile.exists()) {
			articleDirectoryFile.mkdir();
		}
		String realFilename = articleDirectory+"/"+filename;
		return realFilename;
	}
	
	private static boolean isWithinDirectory(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The separator is appended so that a sibling such as "base2" does not pass as being
			// inside "base". An IOException counts as outside.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public String getPDFLocalFilename() {
		String realFilename = makeSafeFilename("pdf");
		return realFilename;
	}
	
	public boolean isPDFCached() {
		String path = getPDFLocalFilename();
		File file = new File(path);
		return file.exists();
	}
	
	public String getHTMLLocalFilename() {
		String realFilename = makeSafeFilename("html");
		return realFilename;
	}
	
    /**
     * Reads the cached file only while nothing is in memory. Each line gets a '\n', so CRLF
     * endings become '\n' and a trailing newline is added. A read error keeps whatever was read,
     * and a missing file leaves null.
     */
    public String getHTML() {
    	if (mHTML==null) {
    		String path = getHTMLLocalFilename();
    		File file = new File(path);
    		if (file.exists()) {
    			StringBuilder text = new StringBuilder();
    			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
    				String line;
    				while ((line=br.readLine())!=null) {
    					text.append(line);
    					text.append('\n');
    				}
    			} catch (IOException e) {
    			}
    			mHTML = text.toString();
    		}
    	}
    	return mHTML;
    }
    
    /**
     * Writes only when HTML is held, and write errors are ignored.
     */
    public void saveHTML() {
    	if (mHTML!=null) {
			String path = getHTMLLocalFilename();
			// Plain text at the full path, as getHTML reads it back
			try (FileWriter out = new FileWriter(path)) {
				out.write(mHTML);
			} catch (Exception e) {
			}
    	}
    }

	@Override
	public void onError(String errorMsg) {
		if (mDelegate!=null) {
			mDelegate.onHTMLError();
		}
		// Clearing the request means a later requestHTML will not cancel a request that has
		// already finished.
		mRequest = null;
		mDelegate = null;
	}



	@Override
	public void onSuccess(JSONObject body) {
		// A reply without "html" stores "" rather than null.
		mHTML = body.optString("html");
		if (mDelegate!=null) {
			mDelegate.onHTMLSuccess();
		}
		mRequest = null;
		mDelegate = null;
	}
}
