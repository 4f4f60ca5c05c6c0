package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Superscripts of displayed property texts. */
public class NameConverterTest {

    @Test
    public void caretRunsBecomeSuperscriptsAndOtherCaretsStay() {
        // A caret followed by digits or signs turns that run into superscripts. A caret before a
        // letter, or at the end, stays as it is.
        assertEquals("10\u207b\u00b3 M", NameConverter.convertToSuperscriptedString("10^-3 M"));
        assertEquals("Fe\u00b3\u207a", NameConverter.convertToSuperscriptedString("Fe^3+"));
        assertEquals("a^b", NameConverter.convertToSuperscriptedString("a^b"));
        assertEquals("x^", NameConverter.convertToSuperscriptedString("x^"));
    }
}
