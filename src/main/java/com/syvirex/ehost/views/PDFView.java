/*
 * Fetches an article's PDF and hands it to an external viewer. A cached file opens at once;
 * otherwise a link request is queued, and its reply starts a download to a temporary file that is
 * then renamed to the article's local filename. After that the file is either opened, or, when a
 * download-only delegate is given, the delegate is notified and the screen slides out. Download
 * percentages drive the progress bar, and onDestroy cancels whichever request or download is still
 * pending.
 */
package com.syvirex.ehost.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.ArticleData;
import com.syvirex.ehost.app.SearchData;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.mfplatform.MFDownloadFile;
import com.syvirex.ehost.mfplatform.MFRequest;

import java.io.File;

import org.json.JSONObject;

public class PDFView extends ScreenView implements MFDownloadFile.MFDownloadFileDelegate,
		MFRequest.MFRequestDelegate {

	/**
	 * Used in download-only mode; it is notified after a successful download, or after the failure
	 * alert is dismissed.
	 */
	public interface PDFDownloadOnlyDelegate {
		public void pdfDownloadOnlyComplete();
	}

	public PDFView(Context context, ArticleData ad, PDFDownloadOnlyDelegate delegate) {
		super(context, true, R.layout.pdf);

		mArticleData = ad;
		mDownloadOnlyDelegate = delegate;

		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar);
		TextView l = (TextView) findViewById(R.id.Label);

		pb.setIndeterminate(false);
		pb.setMax(100);
		pb.setProgress(0);

		// Eight radii give an x and y radius of 5 for each of the four corners.
		float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };

		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable pgDrawable = new ShapeDrawable(rr);
		pgDrawable.getPaint().setColor(Color.parseColor("#0000ff"));
		// The clip drawable reveals the bar from the left in proportion to the progress bar's
		// level.
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		pb.setProgressDrawable(progress);
		pb.setBackgroundDrawable(getResources().getDrawable(
				android.R.drawable.progress_horizontal));

		// The size is appended in parentheses only when non-empty; getPDFSize is dereferenced, so
		// it must not return null.
		String pdfSize = mArticleData.getPDFSize();
		String msg;
		if (pdfSize.length() > 0)
			msg = l.getText() + " (" + pdfSize + ")";
		else
			msg = "" + l.getText();
		l.setText(msg);

		mFilename = mArticleData.getPDFLocalFilename();

		if (mArticleData.isPDFCached()) {
			loadDocument();
		} else {
			MFRequest r = SearchData.makeSearchRequest(this, "eh_getPdfLinkReq",
					"eh_pdfLinkRes");
			r.addToBody("uiTerm", mArticleData.getUITerm());
			r.addToBody("uiTag", mArticleData.getUITag());

			String db = mArticleData.getDatabaseCode();
			if (db != null)
				r.addToBody("db", db);

			if (mRequest != null)
				MFAPI.MFCancelRequest(mRequest);

			mRequest = r;

			MFAPI.MFQueueRequest(r);
		}
	}

	/**
	 * Swaps the progress UI for the web view, then opens the local file with any app handling
	 * application/pdf; if the file does not exist, nothing more happens.
	 */
	void loadDocument() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar);
		pb.setVisibility(INVISIBLE);

		TextView l = (TextView) findViewById(R.id.Label);
		l.setVisibility(INVISIBLE);

		WebView wv = (WebView) findViewById(R.id.WebView);
		wv.setVisibility(VISIBLE);

		File file = new File(mArticleData.getPDFLocalFilename());
		if (file.exists()) {
			Uri path = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			try {
				getContext().startActivity(intent);

				final Handler handler = new Handler();
				// Posting the slide-out defers it until the current call finishes, taking this
				// screen off the tab stack once the viewer has been launched.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getTabView().slideOut();
					}
				}, 1);
			} catch (ActivityNotFoundException ex) {
				// With no viewer available, the screen stays open and only a toast is shown.
				Toast.makeText(getContext(),
						"No Application Available to View PDF",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDestroy() {

		if (mRequest != null) {
			MFAPI.MFCancelRequest(mRequest);
			mRequest = null;
		}

		if (mDownloadFile != null) {
			mDownloadFile.cancel();
			mDownloadFile = null;
		}
	}

	// ===== MFRequestDelegate implementation
	@Override
	public void onError(String errorMsg) {
		// Clearing the finished request keeps onDestroy from cancelling it again.
		mRequest = null;
		this.showOkAlert("", "PDF link download failed.", null);
	}

	@Override
	public void onSuccess(JSONObject body) {
		mRequest = null;

		// optString yields an empty string for a missing key, so the length test catches absent
		// links; they go to onError with a null message, which the alert ignores.
		String url = body.optString("pdfLink");
		if (url != null && url.length() > 0) {
			// Downloading to a fixed temp file and renaming it only on success means mFilename
			// receives only complete downloads.
			String temp = ArticleData.getStorageDirectory() + "/temp.pdf";
			mDownloadFile = new MFDownloadFile(this, url, temp);
		} else {
			this.onError(null);
		}
	}

	// ===== MFDownloadFileDelegate implementation
	@Override
	public void onDFError(String errorMsg) {
		String title = "";
		String message = "PDF download failed.";
		// The handler acts only in download-only mode; otherwise the user stays on this screen
		// after dismissing the alert.
		this.showOkAlert(title, message, new AlertItemHandler() {
			@Override
			public void onClick() {
				// Bail out on error
				if (mDownloadOnlyDelegate != null) {
					mDownloadOnlyDelegate.pdfDownloadOnlyComplete();
					getTabView().slideOut();
				}
			}
		});
	}

	@Override
	public void onDFProgress(float percent) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar);
		// Expects a fraction: 0.426 becomes 42 out of the maximum of 100, with truncation.
		pb.setProgress((int) (percent * 100));
	}

	@Override
	public void onDFSuccess(String fullFilename) {
		// Rename the file to the original filename
		File f = new File(fullFilename);
		// Moves the temp download onto the local name captured in the constructor.
		f.renameTo(new File(mFilename));

		if (mDownloadOnlyDelegate != null) {
			mDownloadOnlyDelegate.pdfDownloadOnlyComplete();
			getTabView().slideOut();
		} else {
			loadDocument();
		}

	}

	// ===== instance data ================
	ArticleData mArticleData;
	PDFDownloadOnlyDelegate mDownloadOnlyDelegate;

	MFRequest mRequest;
	MFDownloadFile mDownloadFile;

	/**
	 * The article's local PDF path, read once at construction and used as the rename target.
	 */
	String mFilename;

}
