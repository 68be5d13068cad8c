/*
 * Shows one search result or saved article with its title, date, abstract, full-text HTML, links
 * to related searches and save, PDF, citation and e-mail actions. When built with a SearchData,
 * mIndex picks the record and the prev/next buttons step through the results, rebuilding
 * mArticleData each time; without one, the given ArticleData is shown as is. loadArticle picks the
 * record and logs it to item history, reloadArticle repaints every section for the current mode,
 * and loadHTML fills the WebView or asks ArticleData for the HTML, which comes back through
 * onHTMLSuccess or onHTMLError. Save and e-mail may first slide in a PDFView to download the PDF;
 * mPDFDownloadIndex records which of the two resumes in pdfDownloadOnlyComplete.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.ArticleData;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.app.SearchData;
import com.syvirex.ehost.app.Utils;
import com.syvirex.ehost.mfplatform.MFAPI;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleView extends ScreenView implements ArticleData.ArticleDataDelegate, PDFView.PDFDownloadOnlyDelegate
{ 
    
    /**
     * Keeps links inside the article HTML from opening search pages.
     */
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true cancels loading, so any URL that starts with "search?" is ignored and
            // every other URL loads in this WebView.
            return (url.indexOf("search?") == 0);
        }
    }

    // construction data
    ArticleData mArticleData;
    /**
     * Null when the view shows a single ArticleData; onNext then has no result count to read.
     */
    SearchData mSearchData;
    /**
     * Position of the shown record in mSearchData; onPrev and onNext keep it between 0 and
     * getCount() - 1.
     */
    int mIndex;
    /**
     * Chooses in goSearch whether a follow-up search is pushed onto this tab or run in the search
     * tab.
     */
    boolean mbFromSearch;
    
    // data entered using this view
    boolean mbForceCitationMode;

	/**
	 * Logs the query, then runs it either in a new SearchView slid onto the current tab or in the
	 * root SearchView of tab 1, after the tab's stack is popped back to that root.
	 */
	void goSearch(String s)
	{
		SearchView.logHistory(s);
		if(mbFromSearch)
		{
			SearchView sv = new SearchView(getContext());
			getTabView().slideIn(sv);
			sv.goSearch(s);
		} else {
			SearchView sv = (SearchView)goTabAndPopToRootScreen(1);	// search tab
			sv.goSearch(s);
		}
	}

    /**
     * The buttons are wired before the data is set, and mSearchData and mIndex must be assigned
     * before loadArticle, because loadArticle builds the article from them.
     */
    public ArticleView(Context context, SearchData searchData, int index, ArticleData articleData, boolean bFromSearch)
    {
        super(context, true, R.layout.article);
        
        mbFromSearch = bFromSearch;
        
        LinearLayout ll = (LinearLayout)findViewById(R.id.article);
       
        WebView wv = (WebView)ll.findViewById(R.id.full_html);
        // Lets the custom client decide which links inside the article HTML are loaded.
        wv.setWebViewClient(new MyWebViewClient());

        Button saveButton = (Button)findViewById(R.id.save_button);
        saveButton.setOnClickListener(new ClickListener() {
            @Override public void onClick() { onSave(); }
        });

        Button pdfButton = (Button)findViewById(R.id.pdfButton);
        pdfButton.setOnClickListener(new ClickListener() {
        	@Override public void onClick() {
                onViewPDF();
        	}
        });

        Button customLinksButton = (Button)findViewById(R.id.custom_links_button);
        customLinksButton.setOnClickListener(new ClickListener() {
            @Override public void onClick() {
                getMainView().addViewSlideUp(new CustomLinksView(getContext(), mArticleData));
            }
        });

        Button citationButton = (Button)findViewById(R.id.citationButton);
        citationButton.setOnClickListener(new ClickListener() {
            @Override public void onClick() {
                onForceCitation();
            }
        });

        Button emailButton = (Button)findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new ClickListener() {
        	@Override public void onClick() {
                onEmail();
        	}
        });
        
        mSearchData = searchData;
        mIndex = index;
        mArticleData = articleData;
        // Shows the first article and sets the prev/next enabled state; the lines below only make
        // those buttons visible and attach their handlers.
        loadArticle();
        
        // show prev/next buttons
        Button prevButton = (Button)findViewById(R.id.prev_button);
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setOnClickListener(new ClickListener() {
            @Override public void onClick() { onPrev(); }
        });
        Button nextButton = (Button)findViewById(R.id.next_button);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new ClickListener() {
            @Override public void onClick() { onNext(); }
        });

    }

    /**
     * Does nothing on the first record, so mIndex never goes below 0.
     */
    void onPrev()
    {
        if(mIndex > 0)
        {
            mIndex--;
            loadArticle();
        }
    }
    /**
     * Does nothing on the last record; for 10 results mIndex stops at 9.
     */
    void onNext()
    {
        if(mIndex < mSearchData.getCount() - 1)
        {
            mIndex++;
            loadArticle();
        }
    }
   
    /**
     * Replaces mArticleData with the record at mIndex when browsing results, repaints, and then
     * records the article in item history.
     */
    void loadArticle()
    {
        // Cancels the previous article's pending HTML request, so its late reply cannot call back
        // into this view after the article has changed.
        if(mSearchData != null && mArticleData != null)
        {
            mArticleData.cancelHTML();
            mArticleData = null;
        }

        // With no SearchData, the ArticleData given to the constructor is kept and shown.
        if(mSearchData != null)
        {
            mArticleData = new ArticleData(mSearchData.record(mIndex));
        }
        
        reloadArticle(false);
        
        // Entries go in at the front of item history unless the front entry is already this
        // article, so viewing A, then A again, then B leaves B and A, not B, A and A.
        DataStore itemHistory = DataStore.getItemHistory();
        JSONObject o = null;
        if(itemHistory.getCount() > 0) o = itemHistory.getObj(0);
        if((o == null) || !isSameArticle(o))
        {
        	itemHistory.insertAt(0, mArticleData.getData());
        }
    }
    
    /**
     * Repaints every part of the screen for the current article; bForceCitation shows a full-text
     * article as a citation, and it has no effect on an article that is itself a citation.
     */
    void reloadArticle(boolean bForceCitation)
    {
        mbForceCitationMode = bForceCitation;
        // Citation mode covers both the forced view and articles that have no full text.
        final boolean bCitation = mbForceCitationMode || mArticleData.isCitation();
        
        if(bCitation) MFAPI.MFSimpleEvent("citation");

        LinearLayout ll = (LinearLayout)findViewById(R.id.article);

        // set the title
        String tt = "      " + mArticleData.getTitle(); 
        ((TextView)ll.findViewById(R.id.title)).setText(tt);
        
        // set the publication date
        String pd = "Publication Date: " + mArticleData.getDate(); 
        ((TextView)ll.findViewById(R.id.publication)).setText(pd);
        
        // show article or citation icon in header
        ll.findViewById(R.id.articleIcon).setVisibility(bCitation ? View.INVISIBLE : View.VISIBLE);
        ll.findViewById(R.id.citationIcon).setVisibility(bCitation ? View.VISIBLE : View.INVISIBLE);
        
        // hide citation pdf button if none
        boolean bhasPDF = mArticleData.hasPDF(); 
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        ll.findViewById(R.id.pdfButtonLayout).setVisibility(bhasPDF ? View.VISIBLE : View.INVISIBLE);

        // change icon in citation button to suggest switching
        ViewGroup citationButtonLayout = (ViewGroup)ll.findViewById(R.id.citationButtonLayout);
        // A real citation has no full text to switch to, so the toggle is hidden; otherwise its
        // icons show the mode a tap would switch to, the article icon while in citation mode and
        // the citation icon otherwise.
        if(mArticleData.isCitation())
        {
            citationButtonLayout.setVisibility(View.INVISIBLE);
        } else {
            citationButtonLayout.setVisibility(View.VISIBLE);
            ImageView cicon = (ImageView)citationButtonLayout.findViewById(R.id.citationIcon2);
            ImageView aicon = (ImageView)citationButtonLayout.findViewById(R.id.articleIcon2);
            cicon.setVisibility(bCitation ? View.INVISIBLE : View.VISIBLE);
            aicon.setVisibility(bCitation ? View.VISIBLE : View.INVISIBLE);
        }
        
        // disable the Save button if we've saved the current article
        Button saveButton = (Button)ll.findViewById(R.id.save_button);
        // isSaved matches this article against the saved list by UI tag and term.
        if (isSaved()) {
            saveButton.setEnabled(false);
            saveButton.setText("Saved");
        } else {
            saveButton.setEnabled(true);
            saveButton.setText("Save");
        }
        
        // hide/show custom links button
        Button custom_links_button = (Button)findViewById(R.id.custom_links_button);
        boolean bShowCustomLinks = false;
        // Custom links stay hidden when offline, and also when the list is null or empty.
        if(!Utils.IsOffline())
        {
        	JSONArray ja = mArticleData.getCustomLinks();
    		if(ja != null && ja.length() > 0) bShowCustomLinks = true;
        }
        custom_links_button.setVisibility(bShowCustomLinks ? View.VISIBLE : View.INVISIBLE);
        
        // disable appropriate prev/next buttons
        Button prevButton = (Button)findViewById(R.id.prev_button);
        prevButton.setEnabled(mIndex > 0);
        Button nextButton = (Button)findViewById(R.id.next_button);
        // Unlike prev, next also needs mSearchData, so a single article gets both buttons
        // disabled: mIndex is 0 and there is no result count.
        nextButton.setEnabled(mSearchData != null && mIndex < mSearchData.getCount() - 1);
        
        // fill the abstract text
        String absText = null;
        // The abstract only shows in citation mode; in full-text mode the HTML takes its place.
        if(bCitation || mArticleData.isCitation())
        {
            String text = mArticleData.getAbstractText();
            if(text != null && text.length() > 0) absText = text;
        }
        if(absText != null)
        {
            ll.findViewById(R.id.abstract_pod).setVisibility(View.VISIBLE);
            ((TextView)ll.findViewById(R.id.abstract_text)).setText(absText);
        } else {
            ll.findViewById(R.id.abstract_pod).setVisibility(View.GONE);
        }
        
        // hide the html view as necessary
        ll.findViewById(R.id.html_pod).setVisibility(bCitation ? View.GONE : View.VISIBLE);
        // The placeholder is shown first so the old article's HTML is not visible while loadHTML
        // waits for a download.
        if(!bCitation)
        {
	        WebView wv = (WebView)ll.findViewById(R.id.full_html);
	        wv.loadData("loading...", "text/html", "UTF-8");
	        loadHTML();
        }

        // set up the subject terms, authors, and publication boxes
        LinearLayout others = (LinearLayout)ll.findViewById(R.id.others_pod);
        // Cleared first because reloadArticle runs again on every toggle and navigation; without
        // this the sections would pile up.
        others.removeAllViews();
        
        JSONArray authors = mArticleData.getAuthors();
        if(authors != null && authors.length() > 0)
        {
        	LinearLayout tll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.article_section, ll, false);
        	((TextView)tll.findViewById(R.id.section_name)).setText("Authors");
        	int count = authors.length();
        	for(int i = 0; i < count; ++i)
        	{
        		// The section numbers given to createButton, 0 for authors, 1 for source and 2 for
        		// subjects, are the ones onClickListItem decodes to build a search.
        		createButton(tll, authors.optString(i), 0, i, count, true);
        	}
        	others.addView(tll);
        }
        
        String publication = mArticleData.getPublication();
        if(publication != null && publication.length() > 0)
        {
        	LinearLayout tll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.article_section, ll, false);
        	((TextView)tll.findViewById(R.id.section_name)).setText("Source");
        	// The source is one button, so it always has index 0 and count 1.
        	createButton(tll, publication, 1, 0, 1, true);
        	others.addView(tll);
        }
        
        JSONArray subjects = mArticleData.getSubjects();
        if(subjects != null && subjects.length() > 0)
        {
        	LinearLayout tll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.article_section, ll, false);
        	((TextView)tll.findViewById(R.id.section_name)).setText("Subjects");
        	int count = subjects.length();
        	for(int i = 0; i < count; ++i)
        	{
        		createButton(tll, subjects.optString(i), 2, i, count, true);
        	}
        	others.addView(tll);
        }
        
        // Uses GONE, so an empty database row takes no space.
        String database = mArticleData.getDatabase();
        if(database != null && database.length() > 0)
        {
            ((TextView)ll.findViewById(R.id.database)).setText(database);
            ll.findViewById(R.id.database_pod).setVisibility(View.VISIBLE);
        } else {
            ll.findViewById(R.id.database_pod).setVisibility(View.GONE);
        }
    }
    
    @Override
	public void onDestroy()
    {
        // Stops any outstanding HTML request so its callbacks do not run once the view is
        // destroyed.
        mArticleData.cancelHTML();
    }
    
    void onViewPDF()
    {
    	// A null delegate opens the PDF viewer for reading only, with no callback to this view.
    	getTabView().slideIn(new PDFView(getContext(), mArticleData, null));
    }
    
    void onForceCitation()
    {
        // Each tap flips between the forced citation view and the article's normal view.
        reloadArticle(!mbForceCitationMode);
    }
    
    /**
     * Two records count as the same article when both the UI tag and the UI term match exactly;
     * the record is wrapped in an ArticleData only to read those two fields.
     */
    boolean isSameArticle(JSONObject o)
    {
    	boolean bSame = false;
    	String uiTag = mArticleData.getUITag();
    	String uiTerm = mArticleData.getUITerm();
        ArticleData adTest = new ArticleData(o);
        String uiTagTest = adTest.getUITag();
        String uiTermTest = adTest.getUITerm();
        // compareTo throws if this article's tag or term is null, so both must be present.
        if((uiTag.compareTo(uiTagTest) == 0) && (uiTerm.compareTo(uiTermTest) == 0)) bSame = true;
        return bSame;
    }
    
    // return true if the currently-displayed article is already saved
    boolean isSaved()
    {
        // Scans the whole saved list linearly and stops at the first match.
        boolean bSaved = false;
        DataStore savedArticles = DataStore.getSavedItems();
        int count = savedArticles.getCount();
        for(int i = 0; i < count; ++i)
        {
            JSONObject o = savedArticles.getObj(i);
            if(isSameArticle(o))
            {
                bSaved = true;
                break;
            }
        }
        return bSaved;
    }
    
    /**
     * Saving only starts after the user confirms; cancelling leaves everything unchanged.
     */
    void onSave()
    {
        String title = mArticleData.getTitle();
        String msg = "Do you want to save this article?";
        showCancelAlert(title, msg, new AlertItemHandler(){ public void onClick() {
            savePhase1();
        }}, null);
    }
    
    /**
     * Saves local copies before recording the article, so the saved entry has its content on disk.
     */
    void savePhase1()
    {
    	// Citations have no full-text HTML to save.
    	if(!mArticleData.isCitation()) mArticleData.saveHTML();
        
        // A PDF that still needs downloading delays the save: the PDFView calls back
        // pdfDownloadOnlyComplete when it is done.
        if(mArticleData.hasPDF() && !mArticleData.isPDFCached())
        {
        	// 2 means save; pdfDownloadOnlyComplete treats any value other than 1 this way.
        	mPDFDownloadIndex = 2;
        	getTabView().slideIn(new PDFView(getContext(), mArticleData, this));
        } else {
        	savePhase2();
        }
    }
    
    /**
     * Set just before a PDFView download is started: 1 resumes e-mail, any other value resumes
     * saving.
     */
    int mPDFDownloadIndex;
	/**
	 * Called by the PDFView after a download started from onEmail or savePhase1.
	 */
	@Override public void pdfDownloadOnlyComplete()
	{
		// Value 1 is set only by the Download choice in onEmail.
		if(mPDFDownloadIndex == 1)
		{
			doEmail();
		} else {
			savePhase2();
		}
	}
    
    /**
     * Finishes a save once any PDF download has ended, whether it worked or not.
     */
    void savePhase2()
    {
        // Checked again because the download may have failed or been left; if so, nothing is
        // written to the saved list.
        if(mArticleData.hasPDF() && !mArticleData.isPDFCached())
        {
        	String t = "";
        	String m = "Article not saved.";
        	showOkAlert(t, m, null);
        } else {
            // disable the save button and note the article's been saved
            Button saveButton = (Button)findViewById(R.id.article).findViewById(R.id.save_button);
            saveButton.setEnabled(false);
            saveButton.setText("Saved");
            // New saves go at the front, so the saved list runs from newest to oldest.
            DataStore.getSavedItems().insertAt(0, mArticleData.getData());
            MFAPI.MFSimpleEvent("savearticle");
        }
    }
    
    /**
     * Shows an HTML string, or the error text, in the article WebView.
     */
    void loadHTMLData(String htmlData)
    {
        LinearLayout ll = (LinearLayout)findViewById(R.id.article);
        WebView wv = (WebView)ll.findViewById(R.id.full_html);
        try {
            // WebView.loadData reads its data as URL-encoded, so the HTML is percent-encoded
            // first. URLEncoder turns spaces into '+', and those are changed back to literal
            // spaces, while a real '+' is already %2B: "a b+c" becomes "a+b%2Bc", then "a b%2Bc".
            // If encoding throws, the raw text is loaded.
            htmlData = URLEncoder.encode(htmlData, "UTF-8").replaceAll("\\+", " ");
        } catch(Exception e) {
        }
        wv.loadData(htmlData, "text/html", "UTF-8");  
        
    }

    /**
     * Uses cached HTML when there is some; otherwise starts a request whose callback comes back
     * through onHTMLSuccess or onHTMLError.
     */
    void loadHTML()
    {
        // keep the save button disabled until the HTML's loaded
        Button saveButton = (Button)findViewById(R.id.save_button);
        
        // load the html, or request it if necessary
        String htmlData = mArticleData.getHTML();
        // Save is enabled only once the HTML is there, and then only if this article is not saved
        // yet.
        if(htmlData != null)
        {
            if(!isSaved()) saveButton.setEnabled(true);
        	loadHTMLData(htmlData);
        	
        } else {
            saveButton.setEnabled(false);
            // This view is the delegate, so the result comes back through onHTMLSuccess or
            // onHTMLError.
            mArticleData.requestHTML(this);
        }
    }
    
    /**
     * The error text is shown in the web view in place of the article, and Save stays disabled.
     */
    @Override public void onHTMLError()
    {
        String err = "HTML download failed.";
        loadHTMLData(err);
    }
    /**
     * Runs loadHTML again so it now shows the HTML that has arrived.
     */
    @Override public void onHTMLSuccess()
    {
        loadHTML();
    }
    
    /**
     * Turns a tapped author, source or subject button into a field search. For example, author
     * Smith in section 0 becomes the query AU "Smith", which is then run by goSearch. Any other
     * section leaves both field and term empty.
     */
    @Override void onClickListItem(int section, int index)
    {
    	String term = "";
    	String field = "";
    	if(section == 0)
    	{
            // authors
            JSONArray authors = mArticleData.getAuthors();
            term = authors.optString(index);
            field = "AU";
    	} else if(section == 1) {
        	// source
    		term = mArticleData.getPublication();
    		field = "SO";
    	} else if(section == 2) {
        	// subjects
            JSONArray subjects = mArticleData.getSubjects();
            term = subjects.optString(index);
            field = "SU";
    	}
        term = field + " \"" + term + "\"";
        goSearch(term);
    }
    
    /**
     * Adds a titled block followed by a blank line, or nothing when s is null or empty.
     */
    static String appendIfValid(String bt, String title, String s)
    {
    	String tb = "";
    	if(s != null && s.length() > 0) tb = title + "\n" + s + "\n\n";
    	return bt + tb;
    }
    
    /**
     * Adds the prefix and value with no line break, or nothing when s is null or empty, so a
     * missing value also drops its prefix.
     */
    static String appendInlineIfValid(String bt, String title, String s)
    {
    	String tb = "";
    	if(s != null && s.length() > 0) tb = title + s;
    	return bt + tb;
    }
    
    /**
     * Builds the plain-text e-mail body for one article in a list of count. Entries after the
     * first start with a separator line, and only the last entry, index count - 1, ends with the
     * support notice.
     */
    public static String createArticleBodyText(ArticleData articleData, int index, int count)
    {
        String bt = "";
        if(index > 0) bt += "\n------------------------------------------------\n";     
        bt = appendIfValid(bt, "Title", articleData.getTitle());
        bt = appendIfValid(bt, "Authors", ArticleData.getCommaList(articleData.getAuthors(), "\n"));
        String source = "";
        // Builds one source line. Publication J, date D, volume 12, issue 3, page 45 and 6 pages
        // give "J;D, Vol. 12 Issue 3, p45, 6p".
        source = appendInlineIfValid(source, "", articleData.getPublication());
        source = appendInlineIfValid(source, ";", articleData.getDate());
        source = appendInlineIfValid(source, ", Vol. ", articleData.getVolume());
        source = appendInlineIfValid(source, " Issue ", articleData.getIssue());
        source = appendInlineIfValid(source, ", p", articleData.getPage());
        source = appendInlineIfValid(source, ", ", articleData.getPageCount());
        // getPageCount is read without a null check, so it must return a string; an empty one adds
        // no trailing "p".
        if(articleData.getPageCount().length() > 0) source += "p";
        bt = appendIfValid(bt, "Source:", source);
        bt = appendIfValid(bt, "Subject Terms:", ArticleData.getCommaList(articleData.getSubjects(), "\n"));
        bt = appendIfValid(bt, "Abstract:", articleData.getAbstractText());
        bt = appendIfValid(bt, "Database:", articleData.getDatabase());
        bt = appendIfValid(bt, "Accession Number:", articleData.getUITerm());
        
        // The permalink block is added only when a link exists, though an empty link string still
        // adds it.
        String plink = articleData.getPLink();
        if(plink != null)
        {
	        bt += "\n\nPersistent link to this record (Permalink):\n";
	        bt += plink;
	        bt += "\n\nThe link information above provides a persistent link to the article you've requested.\n\n";
	        bt += "Persistent link to this record: Following the link above will bring you to the start of the article or citation.\n\n";       
        }
        
        // Called with index 0 and count 1, an entry is both first and last: no separator, and it
        // ends with the support notice.
        if(index == count - 1)
        {
            bt += "If you have any problems or questions, contact Technical Support at http://support.example/contact/askus.php or call 800‐555‐0100.";
        }
        
        return bt;
    }
    
    /**
     * Sends the article through any app that handles ACTION_SEND_MULTIPLE, with the cached PDF and
     * saved HTML attached when they exist.
     */
    void doEmail()
    {
    	MFAPI.MFSimpleEvent("email");
        
        String title = mArticleData.getTitle();
        if(title == null) title = "";
        String subject = "EBSCOhost: " + title;
        
        // Index 0 of 1 gives a single entry with no separator, ending with the support notice.
        String body = createArticleBodyText(mArticleData, 0, 1);
        
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Only files already on disk are attached; an uncached PDF is left off here.
        if(mArticleData.isPDFCached())
        {
        	String name = mArticleData.getPDFLocalFilename();
        	uris.add(Uri.fromFile(new File(name)));
        }
        
        String html = mArticleData.getHTML();
        if(html != null)
        {
        	String name = mArticleData.getHTMLLocalFilename();
            uris.add(Uri.fromFile(new File(name)));
        }

        // Sent as a multi-item share because up to two files may be attached.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        if(uris.size() > 0)
        {
        	emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        }
        getContext().startActivity(emailIntent);
    }
    
    /**
     * Returns true when at least one activity resolves a sample ACTION_SEND intent of type
     * "plain/text".
     */
    public static boolean canSendEmail(Context ctx)
    {
    	boolean bCanSendMail = false;
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "body");

    	// MATCH_DEFAULT_ONLY counts only activities that accept the default category, the ones
    	// startActivity could pick.
    	List<ResolveInfo> cll = ctx.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(cll.size() > 0) bCanSendMail = true;
    	return bCanSendMail;
    }
    
    /**
     * Has three outcomes: an alert when nothing can send mail, a choice to download first when the
     * PDF is missing, or sending right away.
     */
    void onEmail()
    {
    	boolean bCanSendMail = canSendEmail(getContext());
    	 
    	// Checked first so the user is never asked to download a PDF that could not then be sent.
    	if(!bCanSendMail)
    	{
        	String t = "";
        	String m = "Device not configured to send e-mail.";
        	showOkAlert(t, m, null);
        	
    	} else if(mArticleData.hasPDF() && !mArticleData.isPDFCached())
        {
            String title = mArticleData.getTitle();
            String msg = "The PDF for this article has not been downloaded.  Would you like to download it now, "
            				+ "or send the e-mail without it?";
            // Skip sends the e-mail at once without the PDF; Download opens the PDF downloader and
            // sends once it reports back.
            showTwoButtonAlert(title, msg, "Skip", new AlertItemHandler(){ public void onClick() {
            	doEmail();
            }}, "Download", new AlertItemHandler(){ public void onClick() {
                // Makes pdfDownloadOnlyComplete call doEmail instead of finishing a save.
                mPDFDownloadIndex = 1;
                
            	getTabView().slideIn(new PDFView(getContext(), mArticleData, ArticleView.this));
            }});
        } else {
            doEmail();
        }
    }
}
