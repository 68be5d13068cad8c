/*
 * Drives the article screen end to end through Harness against the PlatformStub server: a guest
 * search, then a tap on a result. It covers full text and the citation toggle, prev and next with
 * item history, the field searches behind the author, source and subject buttons, saving the PDF
 * and HTML and reading them back offline, PDF viewing, custom links, and e-mail with attachments.
 * Each flow also checks what the stub recorded, both the requests and the usage events. install
 * registers apps with the shadow package manager so that the app's intents resolve to them.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.ArticleView;
import com.syvirex.ehost.views.PDFView;
import com.syvirex.ehost.views.SearchView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

// Article, save article, PDF, custom links and e-mail, and the events they post
public class ArticleTest extends Harness
{
	// Guest search, then a tap on result i
	ArticleView open(String query, int i)
	{
		// Each call starts a new guest session; search waits for the result count, so row i exists
		// by the tap.
		guest();
		tapRow(search(query), i);
		// The tap pushes the article onto the Search tab, so the active tab's top screen is the
		// ArticleView.
		return (ArticleView) screen();
	}

	// The text that the article's WebView was last given
	static String html(ArticleView a)
	{
		// The WebView shadow keeps the last loadData text; spaces are made '+' so the decoder
		// turns them back into spaces, and the rest is percent-decoded as UTF-8.
		String data = shadowOf((WebView) a.findViewById(R.id.full_html)).getLastLoadData().data;
		return URLDecoder.decode(data.replace(" ", "+"), StandardCharsets.UTF_8);
	}

	static void waitForFullText(final ArticleView a)
	{
		// Polls until the loaded HTML begins with the h1 title that the full text carries.
		waitFor(() -> html(a).startsWith("<h1>"));
	}

	// Registers an app of the host for intents like this one
	static void install(String name, String action, String type, String scheme)
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The package and class names come from name alone; only the filter below decides which
		// intents match.
		ComponentName c = new ComponentName("host." + name, "host." + name + ".Main");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		// startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
		// match none.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			// With no type the filter matches only intents that carry none; a malformed MIME
			// string is rethrown as unchecked.
			if (type != null)
				f.addDataType(type);
		}
		catch (IntentFilter.MalformedMimeTypeException e)
		{
			throw new RuntimeException(e);
		}
		if (scheme != null)
			f.addDataScheme(scheme);
		pm.addIntentFilterForActivity(c, f);
	}

	@Test
	public void articleShowsFullTextFieldsAndSteps() throws Exception
	{
		ArticleView a = open("solar", 0);
		assertEquals("Solar Energy Adoption in Rural Towns", text(a, R.id.title).trim());
		assertEquals("Publication Date: 2011-03-15", text(a, R.id.publication));
		assertEquals("Environment Index", text(a, R.id.database));
		assertTrue(a.findViewById(R.id.articleIcon).isShown());
		assertTrue(a.findViewById(R.id.pdfButtonLayout).isShown());
		waitForFullText(a);
		assertTrue(html(a).contains("<h1>Solar Energy Adoption in Rural Towns</h1>"));
		// The first result has none before it, so prev is disabled.
		assertFalse(a.findViewById(R.id.prev_button).isEnabled());
		// Opening an article adds it to the item history.
		assertEquals(1, DataStore.getItemHistory().getCount());

		// Citation toggle: abstract instead of full text
		click(a.findViewById(R.id.citationButton));
		// The citation toggle hides the HTML pod, shows the abstract and posts one citation event.
		assertFalse(a.findViewById(R.id.html_pod).isShown());
		assertTrue(text(a, R.id.abstract_text).startsWith("This study looks at solar energy adoption"));
		waitFor(() -> events("citation") == 1);

		// Next twice reaches the citation-only record; history gains each, with no adjacent repeat
		click(a.findViewById(R.id.next_button));
		click(a.findViewById(R.id.next_button));
		assertEquals("Solar Cooking Stoves in Practice", text(a, R.id.title).trim());
		assertFalse(a.findViewById(R.id.next_button).isEnabled());
		assertFalse(a.findViewById(R.id.citationButtonLayout).isShown());
		assertTrue(a.findViewById(R.id.abstract_pod).isShown());
		click(a.findViewById(R.id.prev_button));
		assertEquals("Solar Panels on Public Schools", text(a, R.id.title).trim());
		assertEquals(4, DataStore.getItemHistory().getCount());
		// The newest entry is at index 0.
		assertEquals("Solar Panels on Public Schools", new ArticleData(DataStore.getItemHistory().getObj(0)).getTitle());
	}

	@Test
	public void authorSourceAndSubjectButtonsRunFieldSearches()
	{
		ArticleView a = open("solar", 0);
		ViewGroup others = (ViewGroup) a.findViewById(R.id.others_pod);
		// One section each for authors, source and subjects.
		assertEquals(3, others.getChildCount());
		String[] expected = { "AU \"Chen, Wei\"", "SO \"Journal of Renewable Energy\"", "SU \"Rural development\"" };
		// The button tapped in each section: the second author, the first source, the second
		// subject.
		int[] pick = { 1, 0, 1 };
		for (int section = 0; section < 3; section++)
		{
			ViewGroup buttons = (ViewGroup) others.getChildAt(section).findViewById(R.id.buttons);
			click(buttons.getChildAt(pick[section]).findViewById(R.id.button));
			assertTrue(screen() instanceof SearchView);
			// The search made by open is request 1, so section s gives request s + 2.
			final int n = section + 2;
			waitFor(() -> requests("eh_searchReq").size() == n);
			// The query is the field code plus the quoted term, and the same text heads the search
			// history.
			assertEquals(expected[section], requests("eh_searchReq").get(n - 1).optString("query"));
			assertEquals(expected[section], DataStore.getSearchHistory().getObj(0).optString("search"));
			// Back pops the search, so the next pass reaches the same article view.
			main.onBackPressed();
		}
	}

	@Test
	public void saveFetchesPdfFirstThenFullTextReadsBackOffline() throws Exception
	{
		ArticleView a = open("solar", 0);
		waitForFullText(a);
		ArticleData ad = new ArticleData(DataStore.getItemHistory().getObj(0));
		assertFalse(ad.isPDFCached());
		click(a.findViewById(R.id.save_button));
		// Save first asks for confirmation under the article's title; OK starts the PDF link
		// request and the download.
		ok("Solar Energy Adoption in Rural Towns");
		assertEquals(1, requests("eh_getPdfLinkReq").size());
		// The saved list gains the item only once the work is done, so this is polled.
		waitFor(() -> DataStore.getSavedItems().getCount() == 1);
		assertTrue(ad.isPDFCached());
		// The PDF file starts with the %PDF marker, and the HTML file holds the full text.
		assertTrue(new String(Files.readAllBytes(new File(ad.getPDFLocalFilename()).toPath())).startsWith("%PDF"));
		assertTrue(new String(Files.readAllBytes(new File(ad.getHTMLLocalFilename()).toPath())).contains("<h1>Solar Energy Adoption"));
		assertEquals("Saved", ((Button) a.findViewById(R.id.save_button)).getText().toString());
		waitFor(() -> events("savearticle") == 1);

		// Offline, the saved article opens with its saved full text
		resetState();
		// Every request now fails on the closed port, and the app announces Offline Mode.
		goOffline();
		start(null);
		ok("Offline Mode");
		// Tab 4 is the saved tab; r2 switches it to articles.
		click(tabs().getChildAt(4));
		click(screen().findViewById(R.id.r2));
		tapRow(screen(), 0);
		ArticleView saved = (ArticleView) screen();
		assertTrue(html(saved).contains("<h1>Solar Energy Adoption in Rural Towns</h1>"));
		// With no connection, the custom links button is not shown.
		assertFalse(saved.findViewById(R.id.custom_links_button).isShown());
	}

	@Test
	public void saveWithoutItsPdfIsRefused() throws Exception
	{
		ArticleView a = open("solar", 0);
		waitForFullText(a);
		// The download can't be written
		new File(ArticleData.getStorageDirectory(), "temp.pdf").mkdirs();
		click(a.findViewById(R.id.save_button));
		ok("Solar Energy Adoption in Rural Towns");
		// The first untitled alert is dismissed; the refusal comes in another one.
		ok("");
		assertEquals("Article not saved.", shadowOf(waitForAlert("")).getMessage().toString());
		assertEquals(0, DataStore.getSavedItems().getCount());
	}

	@Test
	public void pdfDownloadsWithProgressThenOpensCachedAtOnce()
	{
		install("pdfviewer", Intent.ACTION_VIEW, "application/pdf", null);
		ArticleView a = open("solar", 0);
		click(a.findViewById(R.id.pdfButton));
		// PDFView shows progress while it downloads and is gone once the viewer starts, which
		// leaves the article on top.
		PDFView pdf = (PDFView) screen();
		final ProgressBar pb = (ProgressBar) pdf.findViewById(R.id.ProgressBar);
		waitFor(() -> screen() == a);
		assertEquals(100, pb.getProgress());
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		ArticleData ad = new ArticleData(DataStore.getItemHistory().getObj(0));
		assertEquals(Uri.fromFile(new File(ad.getPDFLocalFilename())), view.getData());
		// The intent opens the local copy by file URI, inside the storage folder.
		assertTrue(ad.getPDFLocalFilename().startsWith(ArticleData.getStorageDirectory() + "/"));

		// The second tap finds the PDF cached, so the viewer starts with no new link request.
		click(a.findViewById(R.id.pdfButton));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, requests("eh_getPdfLinkReq").size());
	}

	@Test
	public void pdfLinkFailureAlerts() throws Exception
	{
		ArticleView a = open("solar", 0);
		// Removing the record's P format makes the stub fail the PDF link; finally puts it back
		// because gStub is shared by all tests.
		Object formats = gStub.getData().optJSONArray("records").optJSONObject(0).optJSONObject("header")
			.optJSONObject("controlInfo").optJSONObject("artinfo").optJSONObject("formats").remove("P");
		try
		{
			click(a.findViewById(R.id.pdfButton));
			assertEquals("PDF link download failed.", shadowOf(waitForAlert("")).getMessage().toString());
		}
		finally
		{
			gStub.getData().optJSONArray("records").optJSONObject(0).optJSONObject("header")
				.optJSONObject("controlInfo").optJSONObject("artinfo").optJSONObject("formats").put("P", formats);
		}
	}

	@Test
	public void customLinksShowIconsAndOpenTheirUrls()
	{
		install("browser", Intent.ACTION_VIEW, null, "https");
		// startActivity now throws when no activity matches, as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ArticleView a = open("solar", 0);
		click(a.findViewById(R.id.custom_links_button));
		final ViewGroup buttons = (ViewGroup) overlay().findViewById(R.id.buttons);
		assertEquals(2, buttons.getChildCount());
		final ViewGroup first = (ViewGroup) buttons.getChildAt(0);
		// The first link's icon loads in the background; once it is there, the activity spinner is
		// hidden.
		waitFor(() -> ((ImageView) first.findViewById(R.id.loader_image)).getDrawable() != null);
		assertEquals(View.INVISIBLE, first.findViewById(R.id.activity).getVisibility());
		// The second link has no icon view at all.
		assertNull(buttons.getChildAt(1).findViewById(R.id.loader_image));

		click(first.findViewById(R.id.button));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://publisher.example/article/1001", opened.getDataString());
		click(buttons.getChildAt(1).findViewById(R.id.button));
		// The second link's URL can't be opened, so an Error alert shows.
		ok("Error");
		assertEquals("Unable to open. Invalid URL.", shadowOf(alert()).getMessage().toString());
	}

	@Test
	public void emailNeedsMailAppThenOffersPdfAndSendsCitation()
	{
		ArticleView a = open("solar", 0);
		click(a.findViewById(R.id.emailButton));
		// No app handles SEND yet, so e-mail is refused.
		assertEquals("Device not configured to send e-mail.", shadowOf(waitForAlert("")).getMessage().toString());
		press(alert(), DialogInterface.BUTTON_POSITIVE);

		install("mail", Intent.ACTION_SEND, "plain/text", null);
		click(a.findViewById(R.id.emailButton));
		// Without a cached PDF, a dialog titled with the article comes first; after its negative
		// button, the mail intent carries the PDF plus a second file.
		press(waitForAlert("Solar Energy Adoption in Rural Towns"), DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Solar Energy Adoption in Rural Towns"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Title\nSolar Energy Adoption in Rural Towns\n\n"));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		ArticleData ad = new ArticleData(DataStore.getItemHistory().getObj(0));
		assertEquals(Uri.fromFile(new File(ad.getPDFLocalFilename())), files.get(0));
		assertEquals(2, files.size());
		waitFor(() -> events("email") == 1);

		// With the PDF cached, no question
		click(a.findViewById(R.id.emailButton));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
