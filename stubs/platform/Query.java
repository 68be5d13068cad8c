/*
 * Part of the platform stand-in (see PlatformStub): parses and runs the search language that
 * the app builds. Words (each must be in the title, abstract, authors, subjects or source),
 * AU/SO/SU with a quoted or plain value, FT Y, RV Y, DT >= or <= yyyyMMdd, joined by AND (or
 * nothing) and OR, with parentheses. AND binds tighter than OR.
 */
package platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Query
{
	interface Node
	{
		boolean matches(JSONObject rec);

		// Higher ranks first under relevance: a word in the title counts twice
		int score(JSONObject rec);
	}

	static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"[^\"]*\"|>=|<=|[^\\s()\"]+)");

	final List<String> mTokens = new ArrayList<String>();
	int mPos = 0;

	Query(String text)
	{
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.lookingAt())
		{
			mTokens.add(m.group(1));
			end = m.end();
			m.region(end, text.length());
		}
		if (text.substring(end).trim().length() > 0)
			throw new IllegalArgumentException("unclosed quote");
	}

	Node parse()
	{
		if (mTokens.isEmpty())
			throw new IllegalArgumentException("empty query");
		Node n = or();
		if (mPos < mTokens.size())
			throw new IllegalArgumentException("unexpected " + mTokens.get(mPos));
		return n;
	}

	String peek()
	{
		return mPos < mTokens.size() ? mTokens.get(mPos) : null;
	}

	String next()
	{
		if (mPos >= mTokens.size())
			throw new IllegalArgumentException("unexpected end");
		return mTokens.get(mPos++);
	}

	boolean isStop(String t)
	{
		return t == null || t.equals(")") || t.equals("AND") || t.equals("OR");
	}

	Node or()
	{
		List<Node> parts = new ArrayList<Node>();
		parts.add(and());
		while ("OR".equals(peek()))
		{
			next();
			parts.add(and());
		}
		return parts.size() == 1 ? parts.get(0) : combine(parts, false);
	}

	Node and()
	{
		List<Node> parts = new ArrayList<Node>();
		parts.add(unary());
		while (peek() != null && !peek().equals(")") && !peek().equals("OR"))
		{
			if (peek().equals("AND"))
				next();
			parts.add(unary());
		}
		return parts.size() == 1 ? parts.get(0) : combine(parts, true);
	}

	static Node combine(final List<Node> parts, final boolean bAll)
	{
		return new Node()
		{
			public boolean matches(JSONObject rec)
			{
				for (Node n : parts)
					if (n.matches(rec) != bAll)
						return !bAll;
				return bAll;
			}

			public int score(JSONObject rec)
			{
				int s = 0;
				for (Node n : parts)
					if (n.matches(rec))
						s += n.score(rec);
				return s;
			}
		};
	}

	Node unary()
	{
		String t = next();
		if (t.equals("("))
		{
			Node n = or();
			if (!")".equals(next()))
				throw new IllegalArgumentException("missing )");
			return n;
		}
		if (isStop(t))
			throw new IllegalArgumentException("unexpected " + t);
		switch (t)
		{
			case "AU":
			case "SO":
			case "SU":
				return field(t, value());
			case "FT":
			case "RV":
				return flag(t, value().equalsIgnoreCase("Y"));
			case "DT":
				return date(next(), next());
			default:
				return word(unquote(t).toLowerCase(Locale.US));
		}
	}

	// A word must be one of the words of the record's title, abstract, authors, subjects or source
	static Node word(final String w)
	{
		return new Node()
		{
			public boolean matches(JSONObject rec)
			{
				return words(text(rec)).contains(w);
			}

			public int score(JSONObject rec)
			{
				return words(rec.optJSONObject("props").optString("title")).contains(w) ? 2 : 1;
			}
		};
	}

	// AU, SO or SU: one of the field's values contains the text
	static Node field(final String tag, final String value)
	{
		return leaf(new Test()
		{
			public boolean test(JSONObject rec)
			{
				for (String v : field(rec, tag))
					if (v.toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US)))
						return true;
				return false;
			}
		});
	}

	// FT: has full text; RV: peer reviewed
	static Node flag(final String tag, final boolean bOn)
	{
		return leaf(new Test()
		{
			public boolean test(JSONObject rec)
			{
				boolean has = tag.equals("FT") ? PlatformStub.formats(rec).has("T") : rec.optBoolean("peerReviewed");
				return has == bOn;
			}
		});
	}

	// DT >= yyyyMMdd or DT <= yyyyMMdd
	static Node date(final String op, final String when)
	{
		if (!when.matches("\\d{8}") || !(op.equals(">=") || op.equals("<=")))
			throw new IllegalArgumentException("bad date " + op + " " + when);
		return leaf(new Test()
		{
			public boolean test(JSONObject rec)
			{
				int c = date(rec).compareTo(when);
				return op.equals(">=") ? c >= 0 : c <= 0;
			}
		});
	}

	interface Test
	{
		boolean test(JSONObject rec);
	}

	static Node leaf(final Test test)
	{
		return new Node()
		{
			public boolean matches(JSONObject rec)
			{
				return test.test(rec);
			}

			public int score(JSONObject rec)
			{
				return 1;
			}
		};
	}

	static List<String> words(String text)
	{
		return List.of(text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+"));
	}

	static String text(JSONObject rec)
	{
		StringBuilder b = new StringBuilder(rec.optJSONObject("props").optString("title"));
		b.append(' ').append(PlatformStub.artinfo(rec).optJSONObject("properties").optString("ab"));
		for (String tag : new String[] { "AU", "SU", "SO" })
			for (String v : field(rec, tag))
				b.append(' ').append(v);
		return b.toString();
	}

	// The values of AU (authors), SU (subjects) or SO (source)
	static List<String> field(JSONObject rec, String tag)
	{
		List<String> values = new ArrayList<String>();
		JSONArray arr;
		if (tag.equals("AU"))
			arr = rec.optJSONObject("props").optJSONArray("authors");
		else if (tag.equals("SU"))
			arr = PlatformStub.artinfo(rec).optJSONObject("subjects").optJSONArray("");
		else
			arr = new JSONArray().put(rec.optJSONObject("props").optString("pub"));
		for (int i = 0; arr != null && i < arr.length(); i++)
			values.add(arr.optString(i));
		return values;
	}

	// yyyyMMdd of the record's yyyy-MM-dd date
	static String date(JSONObject rec)
	{
		return rec.optJSONObject("props").optString("date").replace("-", "");
	}

	// A quoted value, or plain words up to the next AND, OR or )
	String value()
	{
		String t = next();
		if (t.startsWith("\""))
			return unquote(t);
		StringBuilder v = new StringBuilder(t);
		while (!isStop(peek()) && !peek().startsWith("\"") && !peek().equals("("))
			v.append(' ').append(next());
		return v.toString();
	}

	static String unquote(String t)
	{
		return t.startsWith("\"") ? t.substring(1, t.length() - 1) : t;
	}
}
