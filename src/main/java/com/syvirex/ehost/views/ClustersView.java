/*
 * Lists each cluster of the search results as a titled group of checkable options and turns the
 * checked ones into a filter string. mbOn holds one array of booleans for each cluster, with one
 * flag for each term, all false at first; onCheckedOption updates those flags as the user taps.
 * onOK joins the checked terms of each cluster with OR, joins the clusters with AND, hands the
 * string to the delegate and slides this view down.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.SearchData;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClustersView extends ScreenView
{
    public interface ClustersDelegate {
        void onClusters(String filter);
    };

    SearchData mSearchData;
    ClustersDelegate mDelegate;
    /**
     * Indexed as mbOn[section][index], the same numbering passed to createOption and returned
     * through onCheckedOption.
     */
    JSONArray mbOn;         // array of arrays of booleans, mirroring clusters
    
    public ClustersView(Context context, SearchData searchData, ClustersDelegate delegate)
    {
        super(context, true, R.layout.clusters);
        
        mSearchData = searchData;
        mDelegate = delegate;
        
        LinearLayout ll = (LinearLayout)findViewById(R.id.clusters);
        LinearLayout pod = (LinearLayout)ll.findViewById(R.id.clusters_pod);

        int clusterCount = mSearchData.getClusterCount();

        // array of arrays of booleans, initialized to false
        mbOn = new JSONArray();
        for(int s = 0; s < clusterCount; ++s)
        {
            JSONObject cluster = mSearchData.getCluster(s);
            
            String name = cluster.optString("id");
            JSONArray clusterList = cluster.optJSONArray("clusters");
            // Each cluster must have a "clusters" array, since its length is read without a null
            // check.
            int count = clusterList.length();

            JSONArray on = new JSONArray();
            
            LinearLayout tll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.clusters_section, ll, false);
            ((TextView)tll.findViewById(R.id.section_name)).setText(name);
            for(int i = 0; i < count; ++i)
            {
                on.put(false);
                String label = clusterList.optString(i);
                // Each option is created unchecked, so the all-false flags above match what is
                // shown.
                createOption(tll, label, s, i, count, true, false);
            }
            
            pod.addView(tll);
            mbOn.put(on);
        }

        // enable the OK button
        Button okButton = (Button)getRootView().findViewById(R.id.right_button);
        okButton.setText("OK");
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new ClickListener() {
            @Override public void onClick() { onOK(); }
        });


    }
    
    /**
     * Records a checkbox change in the flag for that cluster and term.
     */
    @Override void onCheckedOption(int section, int index, boolean bChecked)
    {
        JSONArray onSection = mbOn.optJSONArray(section);
        try {
            // An error from JSONArray.put is ignored, and the flag then stays as it was.
            onSection.put(index, bChecked);
        } catch(Exception e) {
        }
    }

    
    /**
     * For a cluster with tag SU and the terms A and B checked, the result gains: AND (SU "A" OR SU
     * "B"). A cluster with nothing checked adds nothing, so with no checks the delegate gets an
     * empty string.
     */
    public void onOK()
    {
        String result = "";

        int count = mSearchData.getClusterCount();
        for(int i = 0; i < count; ++i)
        {
            String expr = " AND (";
            boolean bFirst = true;
            
            JSONObject cluster = mSearchData.getCluster(i);
            JSONArray clusterList = cluster.optJSONArray("clusters");
            String tag = cluster.optString("tag");
            
            int termCount = clusterList.length();
            JSONArray onSection = mbOn.optJSONArray(i);
            for(int j = 0; j < termCount; ++j)
            {
                String term = clusterList.optString(j);
                boolean bOn = onSection.optBoolean(j);
                if(bOn)
                {
                    if(!bFirst) expr += " OR ";
                    bFirst = false;
                    
                    String add = tag + " \"" + term + "\"";
                    expr = expr + add;
                }
            }
            expr += ")";
            
            // bFirst still true means no term in this cluster was checked, so its empty " AND ()"
            // is left out.
            if(!bFirst) result += expr;
        }
        
        // The delegate may be null; the view is removed in either case.
        if(mDelegate != null) mDelegate.onClusters(result);
        getMainView().removeViewSlideDown();
    }
}
