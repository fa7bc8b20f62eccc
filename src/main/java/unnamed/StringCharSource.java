/*
 * Adapts a String to CharSource, passing substring and charAt straight through and reporting every
 * offset at or past the end as marked.
 */
package unnamed;

/**
 * Returns values from a String.
 */
public final class StringCharSource implements CharSource
{
	private final String text;
	
	public StringCharSource(String text)
	{
		this.text = text;
	}
	
	public String substring(int begin, int end)
	{
		return text.substring(begin, end);
	}
	
	public char charAt(int index)
	{
		return text.charAt(index);
	}
	
	public boolean isMarked(int offset)
	{
		return offset >= text.length();
	}
}
