/*
 * Reads a character sequence by position, with a mark test per position.
 */
package unnamed;

public interface CharSource
{
	public String substring(int start, int end);
	public char charAt(int pos);
	public boolean isMarked(int pos);
}
