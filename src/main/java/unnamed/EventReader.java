package unnamed;

import java.io.IOException;

/**
 * Base for readers that return ParseEvents one call at a time.
 */
public abstract class EventReader {
    protected boolean hasMore = true;
    /**
     * Returns the next ParseEvent in the parse stream.
     * @return The next ParseEvent in the parse stream.
     * @throws IOException If parse error. 
     */
    public abstract ParseEvent nextEvent() throws IOException ;
}
