/*
 * Runs a paged search against the server and accumulates the results. The constructor appends
 * filters from stored settings to the query and requests the first page. more requests the next
 * page while none is pending and no short page has arrived. onSuccess appends records, updates the
 * total and clusters, and tells the delegate; onError clears the pending state and tells the
 * delegate.
 */
package com.syvirex.ehost.app;

import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.mfplatform.MFRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchData implements MFRequest.MFRequestDelegate {

	public interface SearchDataDelegate
	{
		public abstract void onError();
		public abstract void onSuccess();
	}
	
	
	/**
	 * Builds a request with the enabled databases and profile id; the password is added only when
	 * user data holds one.
	 */
	static public MFRequest makeSearchRequest(MFRequest.MFRequestDelegate delegate, String action, String requestId)
	{
		MFRequest ret = new MFRequest(delegate, action, requestId);
		String dbstr = SearchData.getDatabaseList();
		ret.addToBody("db", dbstr);
		ret.addToBody("profileId", SearchData.getFullId());
		String profilePassword = SearchData.getProfilePassword();
		if (profilePassword != null) {
			ret.addToBody("profilePassword", profilePassword);
		}
		return ret;
	}
	
	MFRequest mRequest;
	public void cancel()
	{
		if (mRequest != null) {
			MFAPI.MFCancelRequest(mRequest);
		}
	}
	
	SearchDataDelegate mDelegate;
	String mQuery;
	String mSort;
	String mClusters;
	long mTotal;
	int mPerPage;
	JSONArray mData;
	JSONArray mClustersData;
	/**
	 * mbPending blocks overlapping page requests; mbDone is set once a page comes back short.
	 */
	boolean mbPending;
	boolean mbDone;
	
	public SearchData(SearchDataDelegate delegate, String query, boolean bSortDate)
	{
		query = addSettingsToQuery(query);
		mQuery = query;
		mSort = bSortDate ? "date" : "relevance";
		mPerPage = DataStore.getInt(DataStore.RESULTS_PER_PAGE);
		// A stored value of 0, which is also what a missing entry reads as, means 10 per page.
		if (mPerPage == 0) {
			mPerPage = 10;
		}
		mClusters = "true";
		
		mData = new JSONArray();
		mClustersData = new JSONArray();
		mDelegate = delegate;
		mbDone = false;
		mbPending = false;
		
		more();
	}
	
	public boolean isPending()
	{
		return mbPending;
	}
	
	public void more() 
	{
		if (!mbPending && !mbDone) {
			mbPending = true;
			// The start record is 1-based: after 20 records are held, the next request asks from
			// record 21.
			String startrec = "" + (mData.length() + 1);
			String numrec = "" + mPerPage;
			
			MFRequest request = makeSearchRequest(this, "eh_searchReq", "eh_searchRes");
			request.addToBody("startrec", startrec);
			request.addToBody("numrec", numrec);
			request.addToBody("query", mQuery);
			request.addToBody("sort", mSort);
			request.addToBody("includeClusters", mClusters);
			request.addToBody("format", "detailed");
			if (mRequest != null) {
				MFAPI.MFCancelRequest(mRequest);
			}
			mRequest = request;
			MFAPI.MFQueueRequest(request);
		}
	}
	public boolean hasMore() 
	{
		return !mbDone;
	}
	
	public int getCount() 
	{
		return mData.length();
	}
	public long getTotal() 
	{
		return mTotal;
	}
	public JSONObject record(int index) 
	{
		return mData.optJSONObject(index);
	}
	public int getClusterCount() 
	{
		return mClustersData.length();
	}
	public JSONObject getCluster(int index) 
	{
		return mClustersData.optJSONObject(index);
	}
	

	@Override
	public void onError(String string) 
	{
		mbPending = false;
		mRequest = null;
		if (mDelegate != null) {
			mDelegate.onError();
		}
	}
	
	/**
	 * Joins the short names of enabled databases with commas, e.g. "a,b"; empty when none are
	 * enabled.
	 */
	static public String getDatabaseList() 
	{
		JSONArray dbs = MFAPI.MFGetDatabases();
		String ret = "";
		int count = dbs.length();
		for (int pass = 0; pass < count; pass++) {
			JSONObject newobj = dbs.optJSONObject(pass);
			String sn = newobj.optString("sn");
			boolean bOn = DataStore.getDBBool(sn);
			if (bOn) {
				if (ret.length() > 0) {
					ret = ret + "," + sn;
				}
				else {
					ret = sn;
				}
			}
		}
		return ret;
	}
	
	static public String getProfilePassword() 
	{
		JSONObject userObj = MFAPI.MFGetUserData();
		// optString with a null fallback returns null when there is no password entry.
		String password = userObj.optString("profilePassword", null);
		return password;
	}
	
	static public String getFullId() 
	{
		JSONObject userObj = MFAPI.MFGetUserData();
		String cid = userObj.optString("customerId");
		String gid = userObj.optString("groupId");
		String pid = userObj.optString("profileId");
		// Missing fields become empty strings, so with none set the result is "..".
		String id = cid + "." + gid + "." + pid;
		return id;
	}
	
	
	public String addToQuery(String cur, String add)
	{
		if (cur.length() > 0) {
			return cur + " AND " + add;
		}
		else {
			return add;
		}
	}
	/**
	 * Adds "DT >= yyyyMMdd" for row 0 or "DT <= yyyyMMdd" for row 1, only when that date's switch
	 * is on.
	 */
	public String addDateToQuery(String cur, String op, int row)
	{
		boolean bOn = DataStore.getBool(DataStore.DATE_ON(row));
		long time = DataStore.getLong(DataStore.DATE(row));
		if (bOn) {
			String timestamp = Utils.formatTime("yyyyMMdd", time);
			
			return addToQuery(cur, "DT " + op + " " + timestamp);
		}
		else {
			return cur;
		}
	}
	
	/**
	 * Filters are joined with AND in a fixed order; for "cancer" with full text and peer reviewed
	 * on and no dates or publication set, the result is "cancer AND FT Y AND RV Y".
	 */
	public String addSettingsToQuery(String query) 
	{
		if (DataStore.getBool(DataStore.FULL_TEXT)) {
			query = addToQuery(query, "FT Y");
		}
		if (DataStore.getBool(DataStore.PEER_REVIEWED)) {
			query = addToQuery(query, "RV Y");
		}
		query = addDateToQuery(query, ">=", 0);
		query = addDateToQuery(query, "<=", 1);
		String so = DataStore.getString(DataStore.PUBLICATION_NAME);
		if (so.length() > 0) {
			query = addToQuery(query, "SO " + so);
		}
		
		return query;
	}

	@Override
	public void onSuccess(JSONObject map) 
	{
		mbPending = false;
		mRequest = null;
		String hits = map.optString("hits");
		mTotal = Long.parseLong(hits);
		JSONArray records = map.optJSONArray("records");
		int count = records.length();
		// A page shorter than the page size marks the end; when the last page is exactly full, one
		// more request is needed before mbDone is set.
		if (count < mPerPage) {
			mbDone = true;
		}
		for (int pass = 0; pass < count; pass++) {
			JSONObject newObj = records.optJSONObject(pass);
			mData.put(newObj);
		}
		
		// Clusters are replaced, not appended, by each page; without "cr" and its "categories"
		// they become empty.
		mClustersData = new JSONArray();
		JSONObject cr = map.optJSONObject("cr");
		if (cr != null) {
			JSONArray categories = cr.optJSONArray("categories");
			if (categories != null) {
				mClustersData = categories;
			}
		}
		
		if (mDelegate != null) {
			mDelegate.onSuccess();
		}
	}
	
}
