/*
 * Tests RegexMatcher, and twice the CharRecordParser that RegexCompiler builds, on character
 * classes, anchors, backtracking, captured groups, word boundaries and rejected patterns. The find
 * helper shows that matches searches the string for the leftmost match rather than requiring the
 * whole string to match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RegexMatcherTest {
    /** The leftmost match of pattern in s, or null. */
    private static String find(String pattern, String s) {
        RegexMatcher matcher = new RegexMatcher(pattern);
        // matches searches rather than anchoring at both ends, so "[a-c\\d]+" on "xx2b9c!" yields
        // "2b9c", and group(0) is the whole matched text.
        return matcher.matches(s) ? matcher.group(0) : null;
    }

    @Test
    public void classesRangesNegationAndShorthands() {
        assertEquals("2b9c", find("[a-c\\d]+", "xx2b9c!"));
        assertEquals("hi", find("[^\\s]+", "  hi there"));
        assertEquals("x_1", find("\\w+", "!x_1-"));
        assertEquals(" -", find("[\\W]+", "ab -cd"));
        // The removed range spans two of the ranges left by a-z: both are cut.
        assertNull(find("[^a-z`-|]", "{"));
        // '{' lies inside `-|, so it is cut as well, while '~', just above '|', is the first
        // character the class admits.
        assertEquals("~", find("[^a-z`-|]", "{~"));
    }

    @Test
    public void literalPrefixAndLineStartSkipStartPositions() {
        CharRecordParser program = new RegexCompiler("http://[^\\s]+").compile();
        // prefix holds the literal text every match must begin with, which the test name ties to
        // skipping start positions that cannot match.
        assertEquals("http://", new String(program.prefix));
        // A pattern opening with ^ compiles with flags equal to 2.
        assertEquals(2, new RegexCompiler("^ab").compile().flags);
        assertEquals("abbbc", find("ab+c", "xabab abbbc"));
        // ^ matches only at the start of the string or after a newline, so "^b" fails on "ab" but
        // finds the b after "\n" in the next case.
        assertNull(find("^b", "ab"));
        assertEquals("b", find("^b", "a\nb"));
        assertEquals("a", find("a$", "ab\na"));
    }

    @Test
    public void greedyRepeatsAndAlternativesBacktrack() {
        assertEquals("axxbyyb", find("a.*b", "axxbyyb"));
        // The first alternative takes 'a', then 'c' fails on 'b', so the matcher backtracks into
        // "ab" and then matches 'c'.
        assertEquals("abc", find("(a|ab)c", "abc"));
        assertEquals("xxx", find("x*x", "xxx"));
        assertEquals("color", find("colou?r", "color"));
        assertNull(find("a+b", "aaa"));
        // A star over a group that can match nothing must still end, here matching "xy" with no a
        // at all.
        assertEquals("xy", find("x(a*)*y", "xy"));
    }

    @Test
    public void groupsCaptureOrStayNull() {
        RegexMatcher matcher = new RegexMatcher("(\\w+)@(\\w+)");
        matcher.matches("mail bob@ex now");
        assertEquals("bob", matcher.group(1));
        assertEquals("ex", matcher.group(2));
        matcher = new RegexMatcher("(a)|b");
        matcher.matches("b");
        // A group inside an alternative that did not take part in the match stays null.
        assertNull(matcher.group(1));
        matcher = new RegexMatcher("(ab)+");
        matcher.matches("ababx");
        // A repeated group keeps the text of its last iteration, which is the second "ab".
        assertEquals("ab", matcher.group(1));
        assertFalse(matcher.matches("none"));
        // A failed match leaves group 0 null rather than keeping the earlier "abab" match.
        assertNull(matcher.group(0));
    }

    @Test
    public void wordBoundaries() {
        assertEquals("http://example.com/a?b=1", find("\\bhttp://[^\\s]+", "see http://example.com/a?b=1 now"));
        // No boundary lies between 'x' and 'h', both word characters, so the first link is passed
        // over and the match starts at the second.
        assertEquals("http://b", find("\\bhttp://[^\\s]+", "xhttp://a http://b"));
        assertNull(find("\\bhttp://", "no link here"));
        // Before the leading 'c' the string start makes a boundary, so \B fails there; between 'b'
        // and 'c' in "abcdy" there is none, giving "cdy".
        assertEquals("cdy", find("\\Bcd\\w*", "cdx abcdy"));
    }

    @Test
    public void malformedPatternsThrow() {
        // The patterns are, in order: an unclosed group, a stray ')', an unclosed class, a
        // quantifier with nothing before it, a doubled quantifier, a trailing backslash and a
        // reversed range. fail's AssertionError is not a RuntimeException, so the catch does not
        // swallow it.
        String[] bad = { "(", "a)", "[a", "*a", "a**", "\\", "[z-a]" };
        for (String pattern : bad) {
            try {
                new RegexMatcher(pattern);
                fail(pattern);
            } catch (RuntimeException expected) {
            }
        }
    }
}
