package beldetia.jchem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;

import org.junit.Test;

/** The search options of the jcsearch command line read by SearchBase. */
public class SearchBaseTest {

    /** Holds its options as Search does through its MolSearch. */
    private static class TestSearch extends SearchBase {
        /**
         * Starts as SUBSTRUCTURE, so the tests can see what setParameters changed.
         */
        private final MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);

        @Override
        protected MolSearchOptions getSearchOptions() {
            return options;
        }

        @Override
        protected void setSearchOptions(MolSearchOptions o) {
            o.clonecopy(options);
        }
    }

    @Test
    public void searchTypesAndTheirArgumentsAreConsumed() throws Exception {
        TestSearch s = new TestSearch();
        // Consumed arguments are set to null in place rather than removed, so the remaining ones
        // keep their positions.
        String[] rest = s.setParameters(new String[] {"-q", "c1ccccc1", "-t:f", "in.sdf"});
        assertArrayEquals(new String[] {"-q", "c1ccccc1", null, "in.sdf"}, rest);
        assertEquals(SearchConstants.FULL, s.searchType);
        assertTrue(s.searchTypeSet);
        assertEquals(SearchConstants.FULL, s.getSearchOptions().getSearchType());

        s = new TestSearch();
        // The third colon-separated part is the threshold, kept as a float in
        // dissimilarityThreshold.
        s.setParameters(new String[] {"-t:i:0.3"});
        assertEquals(SearchConstants.SIMILARITY, s.searchType);
        assertEquals(0.3f, s.dissimilarityThreshold, 1e-6);

        s = new TestSearch();
        s.setParameters(new String[] {"-t:ff"});
        assertEquals(SearchConstants.FULL_FRAGMENT, s.getSearchOptions().getSearchType());

        s = new TestSearch();
        s.setParameters(new String[] {"-t:c"});
        // COUNT is SearchBase's own type; the option object keeps its SUBSTRUCTURE setting.
        assertEquals(SearchBase.COUNT, s.searchType);
        assertEquals(SearchConstants.SUBSTRUCTURE, s.getSearchOptions().getSearchType());
    }

    @Test
    public void searchOptionsAreSetAndTheSubclassOptionsKept() throws Exception {
        TestSearch s = new TestSearch();
        // Only --stereoSearchType is consumed; -g sets ignoreError but still stays in the array
        // for the subclass.
        String[] rest = s.setParameters(new String[] {"--stereoSearchType:e", "--maxResults:5", "-g", "--and"});
        assertNull(rest[0]);
        assertEquals(SearchConstants.STEREO_EXACT, s.getSearchOptions().getStereoSearchType());
        assertEquals("--maxResults:5", rest[1]);
        assertEquals("-g", rest[2]);
        assertEquals("--and", rest[3]);
        assertTrue(s.ignoreError);
        // With no standardizer option given, none is set.
        assertNull(s.targetStandardizer);
    }

    @Test
    public void wrongSearchTypesAreRefused() throws Exception {
        // An unknown type letter, a threshold above 1, and -t with no type must all throw
        // IllegalArgumentException.
        for (String bad : new String[] {"-t:x", "-t:i:1.5", "-t"}) {
            try {
                new TestSearch().setParameters(new String[] {bad});
                // AssertionError is not an IllegalArgumentException, so the catch below does not
                // swallow it.
                throw new AssertionError(bad + " accepted");
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }
}
