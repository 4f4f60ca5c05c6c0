/*
 * Turns strings shaped like CAS registry numbers into molecules. It looks up a SMILES string in a
 * file-backed cache whose values come from the Cactus resolver, with PubChem's E-utilities as a
 * fallback. convert only acts when the casNumbers option is on, while convertCasNumber can be
 * called directly. Failures in lookup or parsing surface as NameFormatException.FilteredCase, and
 * a successful molecule is tagged with the "type" property "CAS#".
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.CachedMap;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CASNumberConverter implements NameConverter {
    private static final Logger log = LoggingUtil.getLogger(CASNumberConverter.class);

    /**
     * The cache and its dot file are set up on first access to CAScache, through class
     * initialization. If the dot file cannot be obtained, CAScache stays null and every number
     * converts to null.
     */
    private static final class CacheHolder {
        private static CachedMap.CachedStringMap<IOException> CAScache;
        static {
            File cacheFile = null;
            try {
                cacheFile = DotfileUtil.getDotFileWithEnsuredPath("naming/cas.cache");
            } catch (IOException e) {
                log.log(Level.WARNING, "Exception while loding cache", e);
            }
            if (cacheFile == null) {
                CAScache = null;
            } else {
                // Supplies getSmiles as the way to compute the value for a CAS number.
                CAScache = new CachedMap.CachedStringMap<IOException>(cacheFile) {
                    @Override
                    public String compute(String casNumber) throws IOException {
                        return getSmiles(casNumber);
                    }
                };
            }
        }
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (!N2S.getOptions().casNumbers) {
            return null;
        }
        return convertCasNumber(name);
    }

    public static Molecule convertCasNumber(String name) throws NameFormatException {
        name = name.trim();
        if (!isCASNumber(name)) {
            return null;
        }
        Molecule res = convert0(name);
        if (res != null) {
            res.properties().setString("type", "CAS#");
        }
        return res;
    }


    private static Molecule convert0(String name) throws NameFormatException {
        // A missing cache is not an error; the number simply does not convert.
        if (CacheHolder.CAScache == null) {
            return null;
        }
        try {
            String representation = CacheHolder.CAScache.get(name);
            Molecule res = getStructure(representation);
            // A null molecule is turned into an IOException so that it takes the same FilteredCase
            // path as a failed lookup.
            if (res == null) {
                throw new IOException("Null molecule object for structure: " + representation);
            }
            return res;
        } catch (IOException e) {
            throw new NameFormatException.FilteredCase("This CAS registry number cannot be converted: " + name, e);
        }
    }

    /**
     * Only the shape is checked: at least six characters, hyphens at the second and fifth
     * positions from the right, and digits everywhere else. For example, "50-00-0" passes;
     * "5000-0" fails because it is too short.
     */
    public static boolean isCASNumber(String name) {
        int len = name.length();
        /* n-nn-x */
        if (len < 6) {
            return false;
        }

        // Scans from the right end, so the hyphen positions are fixed relative to the last
        // character.
        for (int i = len; --i >= 0;) {
            char c = name.charAt(i);
            if (i == len - 2 || i == len - 5) { // 2nd and 5th character from right must be a hyphen
                if (c != '-') {
                    return false;
                }
            } else {
                if (!(c >= '0' && c <= '9')) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Tries Cactus first. Any IOException from it falls through to PubChem, and PubChem's own
     * exception reaches the caller.
     */
    static String getSmiles(String casNumber) throws IOException {
        try {
            return getCactusSmiles(casNumber);
        } catch (IOException e) {
            return getPubchemSmiles(casNumber);
        }
    }

    static String getCactusSmiles(String casNumber) throws IOException {
        String res = readURL("https://cactus.nci.nih.gov/chemical/structure/"+casNumber+"/smiles");
        // Trims surrounding whitespace such as a trailing newline; a null result passes through as
        // null.
        if (res != null) res = res.trim();
        return res;
    }
    
    private static String getChemicalBookSmiles(String casNumber) throws IOException {
        String res = readURL("http://www.chemicalbook.com/CAS%5Cmol%5C"+casNumber+".mol");
        if (res != null) res = res.trim();
        return res;
    }

    /**
     * Uses two requests: esearch maps the number to the first compound ID, then esummary for that
     * ID yields the CanonicalSmiles item. Returns null if that item is absent.
     */
    static String getPubchemSmiles(String casNumber) throws IOException {
        // format is "n-nn-x"
        String search = readURL("http://www.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?"+
                "db=pccompound&retmax=1&"+
                "term="+casNumber);
        
        String id = getElement(search, "<Id>");
        // A missing <Id> or a PhraseNotFound marker in the search response means the number is
        // unknown.
        if (id == null || search.contains("PhraseNotFound")) {
            throw new IOException("PubChem does not know CAS number "+casNumber);
        }
        String compound = readURL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esummary.fcgi?"+
                "db=pccompound&"+
                "retmode=XML&"+
                "id="+id);
        
        return getElement(compound, "<Item Name=\"CanonicalSmiles\" Type=\"String\">");
    }

    /**
     * Logs at FINER and rethrows, so getSmiles still sees the failure and can fall back.
     */
    private static String readURL(String url) throws IOException {
        try {
            return HTTP.readURL(url);
        } catch (IOException e) {
            log.log(Level.FINER, "Exception while accessing " + url, e);
            throw(e);
        }
    }

    /**
     * Returns the text from the end of the first occurrence of tag up to the next '<'. For
     * example, "<Id>123</Id>" with tag "<Id>" gives start 4, end 7 and the result "123". Returns
     * null if the tag or a following '<' is missing.
     */
    private static String getElement(String xml, String tag) {
        int start = xml.indexOf(tag);
        if (start < 0) {
            return null;
        }
        start += tag.length();
        int end = xml.indexOf('<', start);
        if (end < 0) {
            return null;
        }
        return xml.substring(start, end);
    }

    private static Molecule getStructure(String smiles) throws MolFormatException {
        return MolImporter.importMol(smiles, "smiles");
    }
    
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
