/*
 * Runs ReaderTokenizer over small XML strings through its EventReader interface and flattens the
 * events into one string per input. The tests check that references are decoded, that text made
 * only of white space is dropped, and how empty elements and CDATA are handled. They also check
 * that prolog markup is skipped and that error messages carry line and column.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class ReaderTokenizerTest {
    /** The events of xml as "type:name" or "type:text", space-separated. */
    private static String events(String xml) throws Exception {
        EventReader reader = new ReaderTokenizer(new StringReader(xml));
        StringBuilder out = new StringBuilder();
        // The loop has no exit test. It ends only by returning at the END_DOCUMENT event, which
        // closes the string with no name and no trailing space, or when nextEvent throws.
        for (ParseEvent e = reader.nextEvent();; e = reader.nextEvent()) {
            out.append(e.getType());
            if (e.getType() == ReaderTokenizer.END_DOCUMENT) {
                return out.toString();
            }
            // TEXT events show their text and all other events show their data, which here is the
            // tag name, so "<a/>" becomes "64:a 16:a 8".
            out.append(':').append(e.getType() == ReaderTokenizer.TEXT ? e.getText() : e.getData()).append(' ');
        }
    }

    @Test
    public void entitiesAndCharacterReferencesAreDecoded() throws Exception {
        // In these expected strings 64 marks a start tag, 128 text, 16 an end tag and 8 the end of
        // the document. Both decimal and hexadecimal character references decode: &#65; gives A
        // and &#x42; gives B.
        assertEquals("64:t 128:a & b <c> \"' AB 16:t 8",
                events("<t>a &amp; b &lt;c&gt; &quot;&apos; &#65;&#x42;</t>"));
    }

    @Test
    public void whiteSpaceOnlyDataIsDropped() throws Exception {
        // The spaces around x survive, which is why "128:" is followed by " x " before the next
        // event, while the newline-and-indent runs between tags give no event at all.
        assertEquals("64:a 64:b 128: x  16:b 16:a 8", events("<a>\n  <b> x </b>\n</a>\n"));
    }

    @Test
    public void emptyElementsGiveStartAndEndAndAttributesAreReadPast() throws Exception {
        // The '/' and '>' inside the quoted attribute value must not end the tag, and attributes
        // produce no events of their own.
        assertEquals("64:a 16:a 64:b 16:b 64:c 16:c 8", events("<a type=\"x/>y\"/><b/><c k='1'></c>"));
    }

    @Test
    public void cdataStandsAsItIs() throws Exception {
        assertEquals("64:t 128:x <b>&amp;</b> y 16:t 8", events("<t>x <![CDATA[<b>&amp;</b>]]> y</t>"));
    }

    @Test
    public void declarationDoctypeCommentsAndInstructionsArePassedOver() throws Exception {
        assertEquals("64:s 16:s 8",
                events("<?xml version=\"1.0\"?>\n<!DOCTYPE s [<!ELEMENT s ANY>]>\n<!-- c -->\n<s><?pi x?></s>"));
    }

    @Test
    public void errorsTellTheirPosition() throws Exception {
        String[][] cases = { { "<a>\n &bogus;</a>", "unknown entity &bogus; @2:8" },
                { "<a>\n<b", "unexpected end of input in tag @2:2" },
                { "<a>&amp", "unexpected end of input in reference @1:7" },
                { "<!-- x", "unexpected end of input in markup @1:6" } };
        // fail throws an AssertionError, which the ParseException catch lets through, so any input
        // that parses without error is reported by its text.
        for (String[] c : cases) {
            try {
                events(c[0]);
                fail(c[0]);
            } catch (ParseException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
