package beldetia.formats.recognizer;

import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.Token;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Recognition of chemical names (which sends names to the licensed name import) and the lexer
 * rules it rests on: locant lists, indicated hydrogen, stereo descriptors, ortho/meta/para,
 * mixture ratios and unknown words.
 */
public class NameRecognizerTest {

    @Test
    public void recognizesNames() {
        assertTrue(NameRecognizer.isName("2-methylpropan-1-ol"));
        assertTrue(NameRecognizer.isName("benzene"));
        // A CAS registry number counts as a name.
        assertTrue(NameRecognizer.isName("50-00-0"));
        assertFalse(NameRecognizer.isName("hello world"));
        // A SMILES string is not a name.
        assertFalse(NameRecognizer.isName("CCO"));
        assertFalse(NameRecognizer.isName("<molecule>"));
    }

    @Test
    public void lexerRules() throws Exception {
        // Tokens: 0 is the stereo list "(2R,3S)", 1 is "-", 2 is the locants "2,3" and 3 is "-".
        List<Token> t = NameLexer.parse("(2R,3S)-2,3-dichlorobutane", false);
        LocantList stereo = (LocantList) t.get(0);
        assertTrue(stereo.isStereo());
        // toString keeps the parentheses.
        assertEquals("(2R,3S)", stereo.toString());
        LocantList pos = (LocantList) t.get(2);
        assertEquals(LocantList.SIMPLE_LOCANTS, pos.getType());
        assertEquals(2, pos.size());
        assertEquals("-", t.get(3).getName());

        t = NameLexer.parse("2H-pyran", false);
        assertTrue(t.get(0) instanceof Hydro);

        t = NameLexer.parse("o-xylene", false);
        assertTrue(((LocantList) t.get(0)).isOrthoMetaPara());
        // Ortho gives the simple locant value 2.
        assertEquals(2, ((LocantList) t.get(0)).getSimpleLocantValue());

        t = NameLexer.parse("1,2-dimethylbenzene (1:1)", false);
        // A mixture ratio in parentheses is the last token.
        assertTrue(t.get(t.size() - 1) instanceof RatioToken);

        try {
            NameLexer.parse("hello world", false);
            fail("an unknown word must be reported");
        } catch (UnknownTokenException e) {
            // The whole text "hello world" is reported as the unknown token.
            assertEquals("hello world", e.getToken());
        }
    }
}
