/*
 * Implementations receive the progress messages one at a time through setText.
 */
package unnamed;

/**
 * Told the progress text of a request in flight.
 */
public interface StatusListener
{
	public void setText(String s);
}
