/*
 * Checks two rules on records built straight from JSON, with no server: the text that
 * ArticleView.createArticleBodyText writes for one article in a list, and the local HTML and PDF
 * file names that ArticleData derives. Robolectric runs it so that the storage folder resolves as
 * it would on a device.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvirex.ehost.views.ArticleView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules that article jobs rest on: the e-mail body text and safe file names
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest
{
	/**
	 * Only the accession term, title and page count vary; start page 12, volume 4 and issue 2 are
	 * fixed and feed the Source line. The values are spliced into the JSON text unescaped, so they
	 * must hold no quote.
	 */
	static ArticleData article(String term, String title, String pageCount) throws Exception
	{
		return new ArticleData(new JSONObject("{header:{uiTag:'AN',uiTerm:'" + term + "',shortDbName:'env',longDbName:'Environment Index',"
			+ "controlInfo:{artinfo:{formats:{T:'HTML'},subjects:{'':['Solar energy','Schools']},properties:{ab:'About panels.',ppf:'12',ppct:'" + pageCount + "'},pubtype:'Academic Journal'},"
			+ "publinfo:{vid:'4',iid:'2'}}},props:{title:'" + title + "',authors:['Chen, Wei','Berg, Anna'],pub:'J',date:'2013-01-05'},plink:'http://p/1'}"));
	}

	@Test
	public void bodyTextListsFieldsAndEndsLastArticleWithSupport() throws Exception
	{
		// Index 0 of a count of 1 is both first and last: no separator before it, and the closing
		// support text after it.
		String body = ArticleView.createArticleBodyText(article("1", "Solar Panels", "8"), 0, 1);
		assertTrue(body.startsWith("Title\nSolar Panels\n\nAuthors\nChen, Wei\nBerg, Anna\n\n"
			+ "Source:\nJ;2013-01-05, Vol. 4 Issue 2, p12, 8p\n\nSubject Terms:\nSolar energy\nSchools\n\n"
			+ "Abstract:\nAbout panels.\n\nDatabase:\nEnvironment Index\n\nAccession Number:\n1\n\n"
			+ "\n\nPersistent link to this record (Permalink):\nhttp://p/1\n\n"));
		assertTrue(body.endsWith("call 800‐555‐0100."));

		// Index 1 of 3 is a middle article: it opens with a separator line, the empty title drops
		// the Title block, and the empty page count drops the page-count part of Source.
		String middle = ArticleView.createArticleBodyText(article("2", "", ""), 1, 3);
		assertTrue(middle.startsWith("\n------------------------------------------------\nAuthors\n"));
		assertTrue(middle.contains("Source:\nJ;2013-01-05, Vol. 4 Issue 2, p12\n\n"));
		assertTrue(middle.endsWith("start of the article or citation.\n\n"));
	}

	@Test
	public void fileNamesStayInsideTheStorageFolder() throws Exception
	{
		String storage = ArticleData.getStorageDirectory();
		// The folder is tag_term_db; the name is the title cut to 24 characters, "Solar Panels on
		// Public S", with spaces turned into underscores.
		assertEquals(storage + "/AN_1001_env/Solar_Panels_on_Public_S.html", article("1001", "Solar Panels on Public Schools", "8").getHTMLLocalFilename());
		// A tag_term_db folder that would lead out is made safe
		String escaped = article("/../../x", "My Doc.pdf", "8").getPDFLocalFilename();
		// Each of the 7 slashes and dots in "/../../" becomes an underscore, so after "AN" come 8
		// underscores (one separator plus 7), and the folder stays one level under storage; the
		// dot in the title goes the same way.
		assertEquals(storage + "/AN________x_env/My_Doc_pdf.pdf", escaped);
		// By the time the name is returned, its folder exists on disk.
		assertTrue(new File(escaped).getParentFile().isDirectory());
	}
}
