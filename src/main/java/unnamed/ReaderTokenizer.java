/*
 * Reads chars one at a time through peek and read, which keep a one-char lookahead along with the
 * line and column used in error messages, and nextEvent turns those chars into events. nextEvent
 * gathers character data until a '<' that opens a real tag. On the way, markupFollows consumes
 * comments, processing instructions, DOCTYPEs and CDATA. The gathered text is returned before the
 * tag, which tag() then reads on the next call. The tagFollows flag carries the '<' already
 * consumed from one call to the next, and pending holds the end event of an empty-element tag for
 * the call after its start.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads XML from a Reader as ParseEvents: 64 an element's start and 16 its end (getData() is the
 * element's name; an empty-element tag gives both), 128 character data (entities decoded, CDATA
 * as it stands; data that is only white space is dropped) and 8 the end of the input. The
 * declaration, processing instructions, comments, a DOCTYPE and attributes are read past.
 */
public class ReaderTokenizer extends EventReader
{
	public static final int END_DOCUMENT = 8;
	public static final int END_TAG = 16;
	public static final int START_TAG = 64;
	public static final int TEXT = 128;

	private final Reader reader;
	/**
	 * -2 means no char is held; -1 cannot serve for that because read() returns it at the end of
	 * the input.
	 */
	private int ahead = -2;
	private int line = 1;
	private int column = 0;
	private ParseEvent pending;
	private boolean tagFollows;
	/**
	 * Character data gathered across calls until a tag or the end; CDATA sections are appended
	 * here as well.
	 */
	private final StringBuffer text = new StringBuffer();

	public ReaderTokenizer(Reader reader)
	{
		this.reader = reader;
	}

	/** An element's start or end, named. */
	private static class TagEvent extends ParseEvent
	{
		private final String name;

		TagEvent(int type, String name)
		{
			super(type, null);
			this.name = name;
		}

		public String getData()
		{
			return name;
		}
	}

	private int peek() throws IOException
	{
		if (ahead == -2)
			ahead = reader.read();
		return ahead;
	}

	private int read() throws IOException
	{
		int c = peek();
		ahead = -2;
		// A newline starts the next line at column 0, so the column is that of the char just read,
		// counted from 1; the end of the input changes neither count.
		if (c == '\n')
		{
			line++;
			column = 0;
		}
		else if (c != -1)
		{
			column++;
		}
		return c;
	}

	/** Reads a char that must be there: the end of the input here is an error. */
	private char need(String inside) throws IOException
	{
		int c = read();
		if (c == -1)
			throw error("unexpected end of input in " + inside);
		return (char) c;
	}

	private ParseException error(String message)
	{
		return new ParseException(message, null, line, column);
	}

	public ParseEvent nextEvent() throws IOException
	{
		if (pending != null)
		{
			ParseEvent event = pending;
			pending = null;
			return event;
		}
		while (!tagFollows)
		{
			int c = read();
			if (c == -1)
				break;
			if (c == '<')
				tagFollows = !markupFollows();
			else
				text.append(c == '&' ? reference() : (char) c);
		}
		// A tag or the end follows: the text gathered before it comes first.
		String s = text.toString();
		text.setLength(0);
		// The buffer is already cleared, so blank text is dropped for good and never joins later
		// text.
		if (s.trim().length() > 0)
			return new ParseEvent(TEXT, s);
		if (tagFollows)
		{
			// tagFollows stays set when text is returned instead, so the next call skips the loop
			// and reads the tag.
			tagFollows = false;
			return tag();
		}
		hasMore = false;
		return new ParseEvent(END_DOCUMENT, null);
	}

	/**
	 * Called after a '<' in character data. Reads past a comment, processing instruction or
	 * DOCTYPE, and adds a CDATA section to the text; answers false when a tag follows.
	 */
	private boolean markupFollows() throws IOException
	{
		int c = peek();
		if (c == '?')
		{
			// The '?' is not consumed first, so skipPast sees it among the chars it reads.
			skipPast("?>", false);
		}
		else if (c == '!')
		{
			read();
			if (peek() == '-')
			{
				// expect reads both dashes, so '<!-x' fails with 'expected --'.
				expect("--");
				skipPast("-->", false);
			}
			else if (peek() == '[')
			{
				expect("[CDATA[");
				// keep is true, so the section's chars join the text undecoded, '<' and '&'
				// included: '<![CDATA[a&b]]>' adds 'a&b'.
				skipPast("]]>", true);
			}
			else
			{
				skipDoctype();
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	private void expect(String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (need("markup") != s.charAt(i))
				throw error("expected " + s);
		}
	}

	/** Reads up to and including end; keep adds what stood before end to the text. */
	private void skipPast(String end, boolean keep) throws IOException
	{
		StringBuffer read = new StringBuffer();
		while (!read.toString().endsWith(end))
			read.append(need("markup"));
		if (keep)
			text.append(read.toString().substring(0, read.length() - end.length()));
	}

	private void skipDoctype() throws IOException
	{
		// Brackets are counted so that a '>' inside an internal subset does not end the DOCTYPE:
		// in '<!DOCTYPE a [<!ENTITY b "c">]>' only the last '>' ends it.
		int depth = 0;
		while (true)
		{
			char c = need("DOCTYPE");
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (c == '>' && depth <= 0)
				return;
		}
	}

	/** Reads a tag after its '<' up to its '>'. */
	private ParseEvent tag() throws IOException
	{
		boolean end = peek() == '/';
		if (end)
			read();
		StringBuffer name = new StringBuffer();
		char c;
		// The name ends at '>', '/' or any char at or below space, and that char stays in c for
		// the attribute loop.
		while ((c = need("tag")) != '>' && c != '/' && c > ' ')
			name.append(c);
		if (name.length() == 0)
			throw error("tag without a name");
		boolean empty = false;
		char quote = 0;
		// Attributes are read past; a quoted value may hold '>' or '/'.
		while (c != '>' || quote != 0)
		{
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if (c == '"' || c == '\'')
			{
				quote = c;
			}
			// A '/' marks an empty element only outside quotes and right before '>'; '<a/>' leaves
			// the loop with empty set.
			if (c == '/' && quote == 0 && peek() == '>')
			{
				read();
				empty = true;
				break;
			}
			c = need("tag");
		}
		String s = name.toString();
		if (end)
			return new TagEvent(END_TAG, s);
		if (empty)
			pending = new TagEvent(END_TAG, s);
		return new TagEvent(START_TAG, s);
	}

	/** Decodes a reference after its '&'. */
	private char reference() throws IOException
	{
		StringBuffer name = new StringBuffer();
		char c;
		// Reads on to ';' with no length limit; a missing ';' ends in the end-of-input error.
		while ((c = need("reference")) != ';')
			name.append(c);
		String s = name.toString();
		try
		{
			// '&#x41;' parses the digits after '#x' in base 16 and '&#65;' those after '#' in base
			// 10; either value is cast to one char.
			if (s.startsWith("#x"))
				return (char) Integer.parseInt(s.substring(2), 16);
			if (s.startsWith("#"))
				return (char) Integer.parseInt(s.substring(1));
		}
		catch (NumberFormatException e)
		{
			throw error("bad character reference &" + s + ";");
		}
		// Only these five names are known, and the char at the same index of the string below is
		// returned; any other name ends in 'unknown entity'.
		String[] names = { "amp", "lt", "gt", "quot", "apos" };
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(s))
				return "&<>\"'".charAt(i);
		}
		throw error("unknown entity &" + s + ";");
	}
}
