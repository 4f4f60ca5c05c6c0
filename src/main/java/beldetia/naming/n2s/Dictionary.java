/*
 * Looks up chemical names in name-to-SMILES tables loaded lazily from the bundled traditional
 * resource or from user files, and converts hits to molecules. Each instance keeps a full
 * dictionary and a separate prefix dictionary keyed by the part of each name before its last
 * space, which prefix mode uses to report a partial name. Loading reads each ';'-separated path,
 * decodes .dat lines, and splits each tab-separated line into a SMILES string and ';'-separated
 * names. Static accessors hold one traditional instance and one user instance.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;
import beldetia.util.MultiMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dictionary implements NameConverter {

    /**
     * Classpath resource for the traditional table.
     */
    static final String TRADITIONAL_PATH = "/beldetia/naming/n2s/table1.dat";
    /**
     * Set by the static initializer below to the absolute path of the custom_names.smi dot file,
     * or null when it cannot be obtained.
     */
    static String USER_PATH;

    /**
     * A null value means not yet loaded. reloadDict resets only this field, not prefixDict, so the
     * next getDict rereads the files.
     */
    private HashMap<String, String> _dict = null;
    private HashMap<String, String> prefixDict = null;
    private boolean prefixMode = false;

    /**
     * Rebuilt by getUserDict whenever the requested paths differ from the cached instance's paths.
     */
    private static Dictionary userDictCache = null;
    private static Dictionary traditionalDict = null;

    enum Type {TRADITIONAL, USER};

    private Type type;
    private final String paths;

    @Override
    public String toString() {
        return "Dictionary("+ paths + ")";
    }

    Dictionary(String paths, Type type) {
        this.paths = paths;
        this.type = type;
    }

    public static Dictionary getTraditionalDict() {
        if (traditionalDict == null) {
            traditionalDict = new Dictionary(TRADITIONAL_PATH, Type.TRADITIONAL);
        }
        return traditionalDict;
    }

    public static Dictionary getUserDict() {
        return getUserDict(null);
    }

    /**
     * A null paths argument means USER_PATH. The cache is compared with != on the strings, so an
     * equal path held in a different String object still builds a fresh instance.
     */
    static synchronized Dictionary getUserDict(String paths) {
        if (paths == null) {
            paths = USER_PATH;
        }
        if (userDictCache == null || paths != userDictCache.paths) {
            userDictCache = new Dictionary(paths, Type.USER);
        }
        return userDictCache;
    }

    public void reloadDict() {
        _dict = null;
    }

    public static HashMap<String,String> getTraditionalDictionary() {
        // The license check runs before the table is exposed.
        N2S.checkLicense(null);
        return getTraditionalDict().getDict();
    }
    
    public static Set<String> getTraditionalNames() {
        N2S.checkLicense(null);
        return getTraditionalDict().getDict().keySet();
    }

    /**
     * If loading fails, _dict stays null, an empty map is returned, and the next call tries to
     * load again.
     */
    HashMap<String, String> getDict() {
        if (_dict == null) {
            loadDictionary(false);
        }
        return _dict != null ? _dict : new HashMap<String, String>();
    }

    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode = prefixMode;
        return true;
    }
    
    public Molecule convert(String name) throws NameFormatException {
        Options options = N2S.getOptions();
        // Dictionary lookup is switched off entirely when the common option is false.
        if (!options.common) {
            return null;
        }
        Molecule res = find(name);
        if (res != null) {
            // When elements are not to be converted, the match is handed to
            // ElementConverter.reportNonConversionIfElement.
            if (!shouldConvertElements(options)) {
                ElementConverter.reportNonConversionIfElement(res, name);
            }
            // Records in the shared state which kind of dictionary produced the match.
            if (type == Type.USER) {
                N2S.getState().custom = true;
            } else {
                N2S.getState().common = true;
            }
            return res;
        }
        // Only reached when there is no exact hit. A known prefix is raised as NamePrefixException
        // so that the caller can treat the input as an incomplete name.
        if (prefixMode) {
            String prefix = findPrefix(name);
            if (prefix != null) {                
                throw new NamePrefixException(prefix);
            }
        }
        return null;
    }
    
    private boolean shouldConvertElements(Options options) {
        // Off and On decide outright. Any other setting converts elements only for user
        // dictionaries.
        switch (options.convertElements) {
            case Off:
                return false;
            case On:
                return true;
            default:
                return type == Type.USER;
        }
    }

    private String getStructure(String name) {
        HashMap<String, String> dict = getDict();
        // The guard avoids building the message unless FINEST logging is on.
        if (type == Type.USER && logger.isLoggable(Level.FINEST)) {
            logger.finest("Looking for '" + name + "' in " + paths + " [thread=" + Thread.currentThread().getName() + "]");
        }
        return dict.get(name);
    }

    /**
     * Tries the name as given, then its LanguageRewriter form with whitespace trimmed. User keys
     * were standardized at load time, while traditional keys are stored as read.
     */
    private Molecule find(String name) {
        String smiles = getStructure(name);
        if (smiles == null) {
            smiles = getStructure(LanguageRewriter.rewrite(name).trim());
        }
        if (smiles == null) {
            return null;
        }
        try {
            return Util.parseSmilesOrAny(smiles);
        } catch (MolFormatException e) {
            // A SMILES string that cannot be parsed is raised as NameImportException.Failure
            // rather than returning null.
            throw new NameImportException.Failure(e);
        }
    }

    public static boolean isTraditionalName(String name) {
        // Standardizes the name before looking it up in the traditional table.
        return getTraditionalDict().containsStandardizedName(Standardize.get(name));
    }

    public boolean containsStandardizedName(String name) {
        return getStructure(name) != null;
    }

    public boolean isPrefixOfName(String prefix) {
        return findPrefix(prefix) != null;
    }

    /**
     * Uses the part of the name before its last space, or the whole name if it has none. For
     * example, "acetic acid" is looked up as "acetic". The prefix table is loaded on first use.
     */
    private String findPrefix(String name) {
        String namePrefix = getPrefix(name);
        if (namePrefix == null) {
            namePrefix = name;
        }
        if (prefixDict == null) {
            loadDictionary(true);
        }
        // prefixDict is still null here if loading failed.
        if (prefixDict != null && prefixDict.get(namePrefix) != null) {
            // prefixDict.get(namePrefix) returns non-null only when
            // namePrefix is in the prefixDict.
            return namePrefix;
        }
        return null;
    }

    private void loadDictionary(boolean prefix) {
        // Preallocated at 40000 entries. The table fields are replaced only after a complete load,
        // so a failed load leaves them as they were.
        HashMap<String, String> newDict = new HashMap<>(40000);
        try {
            loadDictionary(newDict, prefix);
            if (prefix) {
                prefixDict = newDict;
            } else {
                _dict = newDict;
            }
        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }
    }

    void loadDictionary(HashMap<String, String> targetDict, boolean prefix) throws IOException {
        // Paths are read in order into the same map, and clashing names are resolved by loadEntry.
        String[] pathArray = TextUtils.split(paths, ';');
        for (String path: pathArray) {
            loadDictionary(targetDict, path, prefix);
        }
    }

    private void loadDictionary(HashMap<String, String> targetDict, String path, boolean prefix) throws IOException {
        BufferedReader reader = createReader(path);
        // A path that cannot be opened is skipped, and the remaining paths still load.
        if (reader == null) {
            return;
        }
        // Lines from .dat files go through NamingDataLoader.read before being parsed.
        boolean decrypt = path.endsWith(".dat");
        // Resets the name column for each file, so a header in one file does not carry over to the
        // next.
        namePropertyIndex = 1;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (decrypt) {
                    line = NamingDataLoader.read(line);
                }
                loadDictionaryEntry(targetDict, line, prefix);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * The traditional table is read from the classpath as UTF-8. User files are opened from disk
     * with BOM detection. A missing user file gives null, with a warning unless it is the default
     * USER_PATH.
     */
    private BufferedReader createReader(String path) throws IOException {
        BufferedReader reader = null;
        switch (type) {
        case TRADITIONAL:
            InputStream dictData = Dictionary.class.getResourceAsStream(path);
            if (dictData == null) {
                System.err.println("Warning: import dictionary file not found");
            } else {
                try {
                    reader = new BufferedReader(new InputStreamReader(dictData, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // can not happen as utf-8 is supported by the JVM
                    return null;
                }
            }
            break;
        case USER:
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Loading dictionary from " + path);
            }
            try {
                dictData = IO.fileInputStream(new File(path));
            } catch (FileNotFoundException e) {
                // a missing default user dictionary is not reported
                if (!path.equals(USER_PATH)) {
                    logger.warning("Custom dictionary not found: " + path);
                }
                return null;
            } catch (SecurityException e) {
                // ignored
                return null;
            }
            if (dictData != null) {
                reader = new BufferedReader(IO.readerDetectingBOM(dictData));
            }
            break;
        }
        return reader;
    }

    /**
     * For example, "sodium acetate trihydrate" gives "sodium acetate". Returns null if the name
     * has no space.
     */
    static String getPrefix(String name) {
        int space = name.lastIndexOf(' ');
        if (space == -1) {
            return null;
        }
        return name.substring(0, space);
    }

    /**
     * Index of the tab-separated column that holds names. It defaults to 1 and is changed by a
     * #SMILES header line.
     */
    private int namePropertyIndex = 1;

    static {
        File df = null;
        try {
            // SecurityException is caught here because the user directory may not be accessible.
            df = DotfileUtil.getDotFile("/custom_names.smi");
        } catch (SecurityException sex) {
            // logger may not be set up ...
            System.err.println("Cannot access user dir");
        }

        if (df != null) {
            USER_PATH = df.getAbsolutePath();
        } else {
            USER_PATH = null;
        }
    }

    void loadDictionaryEntry(HashMap<String, String> targetDict,
            String line, boolean prefix) throws IOException {
        // A header line sets the name column for the rest of the current file.
        if (line.startsWith("#SMILES")) {
            namePropertyIndex = getNamePropertyIndex(line);
        }

        String[] fields = TextUtils.split(line, '\t');
        // Lines with too few columns, including blank lines, are skipped.
        if (fields.length <= namePropertyIndex) {
            return;
        }
        String smiles = fields[0];
        // Several names for one structure are separated by ';' and are loaded last to first.
        String[] names = TextUtils.split(fields[namePropertyIndex], ';');
        for (int i=names.length; --i>=0;) {
            loadEntry(names[i], smiles, prefix, targetDict);
        }
    }

    void loadEntry(String name, String smiles, boolean prefix, HashMap<String, String> targetDict) {
        // User names are standardized here so that they match the standardized lookups.
        if (type == Type.USER) {
            name = Standardize.get(name);
        }

        // In prefix mode the key becomes the part before the last space, and names without a space
        // are dropped.
        if (prefix) {
            // for tables
            name = getPrefix(name);
            if (name == null) {
                return;
            }
        }

        String old = targetDict.put(name, smiles);
        // On a clash the shorter SMILES wins, and on equal length the later entry wins. For
        // example, an old value "OCC" (3 characters) against a new "C(C)O" (5) restores "OCC".
        if (old != null && old.length() < smiles.length()) {
            // make sure to keep the shorter smiles
            targetDict.put(name, old);
        }
    }

    /**
     * Returns the position of the NAME column in the header, or 1 if there is none. For example,
     * "#SMILES\tID\tNAME" gives 2.
     */
    private static int getNamePropertyIndex(String line) {
        if (!line.startsWith("#SMILES")) {
            return 1;
        }
        String[] fields = TextUtils.split(line, '\t');
        for (int i=0; i<fields.length; i++) {
            if (fields[i].equals("NAME")) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Reverse index from SMILES to names, built once from the traditional table only.
     */
    private static MultiMap<String, String> smilesToNames;

    private static MultiMap<String, String> getSmilesToNames() {
        if (smilesToNames == null) {
            smilesToNames = new MultiMap<String, String>();
            Dictionary n2s = getTraditionalDict();
            for (Map.Entry<String,String> e : n2s.getDict().entrySet()) {
                String name = e.getKey();
                String smiles = e.getValue();
                smilesToNames.put(smiles, name);
            }
        }
        return smilesToNames;
    }

    /**
     * Always answers from the traditional table, whatever dictionary this instance holds.
     */
    public List<String> smilesToNames(String smiles) {
        return getSmilesToNames().get(smiles);
    }

    private final static Logger logger = LoggingUtil.getLogger(Dictionary.class);

}
