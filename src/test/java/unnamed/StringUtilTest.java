/*
 * Checks StringUtil's Base64 padding, its lower-case percent-encoding of UTF-8 bytes, and split
 * called with 1 as its last argument.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {
    @Test
    public void base64PadsOneAndTwoBytesLeftOver() {
        // Six bytes fill two 3-byte groups with no padding; seven leave one byte, padded "==", and
        // eight leave two, padded "=".
        assertEquals("Ym9iOnB3", StringUtil.encodeBase64("bob:pw"));
        assertEquals("Ym9iOnB3eA==", StringUtil.encodeBase64("bob:pwx"));
        assertEquals("Ym9iOnB3eHk=", StringUtil.encodeBase64("bob:pwxy"));
    }

    @Test
    public void urlEncodeEscapesAllButLettersAndDigits() {
        assertEquals("Hi%20there%2c%20it%27s%20100%25%21%0a", StringUtil.urlEncode("Hi there, it's 100%!\n"));
        // é becomes two UTF-8 bytes, %c3%a9, and € three, %e2%82%ac.
        assertEquals("caf%c3%a9%20%e2%82%ac", StringUtil.urlEncode("caf\u00e9 \u20ac"));
    }

    @Test
    public void splitKeepsEmptyPiecesTrimmed() {
        // The middle piece " " trims to an empty string that is still kept, as is the empty piece
        // after the trailing "-" in "a-".
        assertArrayEquals(new String[] { "Login", "", "Help" }, StringUtil.split("Login- -Help", "-", 1));
        assertArrayEquals(new String[] { "a", "" }, StringUtil.split("a-", "-", 1));
    }
}
