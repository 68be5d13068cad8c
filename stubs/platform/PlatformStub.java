/*
 * Stand-in for the platform server (not the real one): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's JSON requests from the records in data.json
 * beside this file. It serves as both the master URL and the server URL that getServicesReq
 * maps, searches the records in the app's query language, serves full text, PDFs, link icons,
 * help and legal pages, keeps the requests and events it is sent, and refuses every
 * authorization key. The tests start it in-process on a free localhost port.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformStub
{
	final HttpServer mServer;
	final JSONObject mData;
	final String mBase;
	final List<JSONObject> mRequests = Collections.synchronizedList(new ArrayList<JSONObject>());

	public PlatformStub() throws Exception
	{
		mData = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/platform/data.json")), StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	// The master URL: the app's mfplatform.master setting
	public String getURL()
	{
		return mBase + "/api";
	}

	// The data it answers from, which a test may change
	public JSONObject getData()
	{
		return mData;
	}

	// The bodies of the requests it got, events among them
	public List<JSONObject> getRequests()
	{
		return mRequests;
	}

	void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		byte[] out;
		String type = "text/html";
		int status = 200;
		try
		{
			if (path.equals("/api"))
			{
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				JSONObject payload = new JSONObject(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
				out = answer(payload.optJSONObject("body")).toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			}
			else if (path.startsWith("/pdf/"))
			{
				out = pdf(find(path.substring(5)));
				type = "application/pdf";
			}
			else if (path.startsWith("/icons/"))
			{
				// Sent as plain bytes: the JDK's URL.getContent, which the app calls, answers image
				// types with an image producer where Android gives the stream
				out = icon(path.substring(7, path.indexOf('.')));
				type = "application/octet-stream";
			}
			else if (path.startsWith("/pages/"))
			{
				out = mData.optJSONObject("pages").getString(path.substring(7)).getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				throw new IllegalArgumentException("not found");
			}
		}
		catch (Exception e)
		{
			status = 404;
			out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	JSONObject answer(JSONObject req) throws Exception
	{
		String t = req.optString("_t");
		mRequests.add(req);
		JSONObject body = new JSONObject();
		// The record that an article request names
		String record = req.optString("db") + "/" + req.optString("uiTerm");
		switch (t)
		{
			case "getServicesReq":
				body.put("_t", "getServicesRes");
				body.put("mappings", new JSONObject().put("all", getURL()));
				break;
			case "getServiceReq":
				String service = req.optString("service");
				if (!mData.optJSONObject("pages").has(service))
					return error("Unknown service: " + service);
				body.put("_t", "getServiceRes");
				body.put("url", mBase + "/pages/" + service);
				break;
			case "eh_authAsGuestReq":
				body.put("_t", "sf_authRes");
				for (String key : new String[] { "customerId", "groupId", "profileId", "library" })
					body.put(key, mData.optString(key));
				JSONArray guest = new JSONArray();
				for (JSONObject db : list(mData.optJSONArray("databases")))
					if (mData.optJSONArray("guestDatabases").toString().contains("\"" + db.optString("sn") + "\""))
						guest.put(db);
				body.put("dbinfo", new JSONObject().put("databases", guest));
				break;
			case "eh_authByTokenReq":
			case "eh_getInfoReq":
				// No key is valid here
				return error(mData.optString("keyRefusal"));
			case "eh_searchReq":
				return search(req);
			case "eh_getHtmlReq":
				JSONObject rec = find(record);
				if (rec == null || !rec.has("fulltext"))
					return error("No full text is available for this record.");
				body.put("_t", "eh_htmlRes");
				body.put("html", rec.optString("fulltext"));
				break;
			case "eh_getPdfLinkReq":
				JSONObject prec = find(record);
				if (prec == null || !formats(prec).has("P"))
					return error("No PDF is available for this record.");
				body.put("_t", "eh_pdfLinkRes");
				body.put("pdfLink", mBase + "/pdf/" + record);
				break;
			case "postEventReq":
				body.put("_t", "postEventRes");
				break;
			default:
				return error("Unknown request: " + t);
		}
		return new JSONObject().put("_t", "mfmessage").put("body", body);
	}

	static JSONObject error(String message) throws Exception
	{
		JSONObject body = new JSONObject().put("_t", "mferror").put("props", new JSONObject().put("emsg", message));
		return new JSONObject().put("_t", "mfmessage").put("body", body);
	}

	static List<JSONObject> list(JSONArray arr)
	{
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.length(); i++)
			objects.add(arr.optJSONObject(i));
		return objects;
	}

	static JSONObject artinfo(JSONObject rec)
	{
		return rec.optJSONObject("header").optJSONObject("controlInfo").optJSONObject("artinfo");
	}

	static JSONObject formats(JSONObject rec)
	{
		return artinfo(rec).optJSONObject("formats");
	}

	// A record by "db/uiTerm"
	JSONObject find(String key)
	{
		for (JSONObject rec : list(mData.optJSONArray("records")))
		{
			JSONObject header = rec.optJSONObject("header");
			if (key.equals(header.optString("shortDbName") + "/" + header.optString("uiTerm")))
				return rec;
		}
		return null;
	}

	// The record as the app gets it: stub-only fields dropped, this server's URL filled in
	JSONObject present(JSONObject rec) throws Exception
	{
		JSONObject copy = new JSONObject(rec.toString().replace("$BASE", mBase));
		copy.remove("fulltext");
		copy.remove("peerReviewed");
		return copy;
	}

	JSONObject search(JSONObject req) throws Exception
	{
		List<String> dbs = List.of(req.optString("db").split(","));
		Query.Node query;
		try
		{
			query = new Query(req.optString("query")).parse();
		}
		catch (IllegalArgumentException e)
		{
			return error("Invalid query: " + e.getMessage());
		}

		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject rec : list(mData.optJSONArray("records")))
		{
			if (dbs.contains(rec.optJSONObject("header").optString("shortDbName")) && query.matches(rec))
				hits.add(rec);
		}
		if (req.optString("sort").equals("date"))
			hits.sort((a, b) -> Query.date(b).compareTo(Query.date(a)));
		else
			hits.sort((a, b) -> query.score(b) - query.score(a));

		int start = Math.max(1, req.optInt("startrec", 1));
		int count = req.optInt("numrec", 10);
		JSONArray records = new JSONArray();
		for (int i = start - 1; i < Math.min(hits.size(), start - 1 + count); i++)
			records.put(present(hits.get(i)));

		JSONObject body = new JSONObject().put("_t", "eh_searchRes").put("hits", hits.size()).put("records", records);
		if (req.optBoolean("includeClusters"))
		{
			JSONArray categories = new JSONArray();
			categories.put(cluster("Subjects", "SU", hits));
			categories.put(cluster("Authors", "AU", hits));
			categories.put(cluster("Sources", "SO", hits));
			body.put("cr", new JSONObject().put("categories", categories));
		}
		return new JSONObject().put("_t", "mfmessage").put("body", body);
	}

	// The most frequent values of a field over all matches, at most five
	static JSONObject cluster(String id, String tag, List<JSONObject> hits) throws Exception
	{
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (JSONObject rec : hits)
			for (String value : Query.field(rec, tag))
				counts.merge(value, 1, Integer::sum);
		List<String> terms = new ArrayList<String>(counts.keySet());
		terms.sort((a, b) -> counts.get(b) - counts.get(a));
		return new JSONObject().put("id", id).put("tag", tag).put("clusters", new JSONArray(terms.subList(0, Math.min(5, terms.size()))));
	}

	// A one-page PDF that carries the record's title
	static byte[] pdf(JSONObject rec)
	{
		String title = rec.optJSONObject("props").optString("title").replaceAll("[()\\\\]", "");
		String stream = "BT /F1 18 Tf 72 720 Td (" + title + ") Tj ET";
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// A square link icon in the colour its name gives, e.g. /icons/2e7d32.png
	static byte[] icon(String hex) throws IOException
	{
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(Integer.parseInt(hex, 16)));
		g.fillRect(0, 0, 24, 24);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
