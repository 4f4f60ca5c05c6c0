/*
 * Represents one named source of templates, given either as a path or URL or, when the location is
 * empty, as a dictionary, and turns it into a TemplateSet when first asked. getTemplateSet builds
 * the set lazily through the nested TemplateSetLoader. The loader first tries the location as an
 * absolute URL, then as a classpath or codebase resource, then as a file in the user's dot-file
 * directory, which it creates if absent. For file URLs, a directory is walked recursively into
 * nested sets that keep only files with a known molecule extension. Static helpers read templates
 * from a URL or a string. Editable locations can replace their templates and save them as mrv.
 * Locations sort by index, with unindexed ones last, and then by name.
 */
package beldetia.marvin.sketch.templates;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

public class TemplateSetLocation implements Comparable<TemplateSetLocation>{

    /**
     * The value -1 means no index has been assigned, and compareTo orders such locations after all
     * indexed ones.
     */
    private int index = -1;
    private String name;
    private String location;
    /**
     * Never null: the constructor and setDictionary both reject null. A non-empty value with an
     * empty location makes the loader treat this location as a dictionary.
     */
    private String dictionary = "";
    /**
     * Passed unchanged to TemplateSetFactory and to Template.createTemplate.
     */
    private int behaviour = 0;
    /**
     * Cache filled by getTemplateSet, or by initTemplateSet with an empty set created by the
     * factory.
     */
    private TemplateSet templateSet = null;
    // it determines whether this template set supposed to be edited or just used
    private boolean editable = false;

    // TODO: Use MolImporter FileFormatFactory maybe
    // to determine if the file format is supported?
    private static ArrayList<String> knownMoleculeExtensions = new ArrayList(Arrays.asList(
        MFileFormatUtil.getMolfileFormats()));

    static {
        // Adding "t" lets directory scans keep .t files, which importTemplates reads as csmol.
        knownMoleculeExtensions.add("t");
    }

    public TemplateSetLocation(String name, String location, String dictionary) {
        this(name, location, dictionary, false);
    }
    
    public TemplateSetLocation(String name, String location, String dictionary, boolean editable) {
        this(name, location, dictionary, editable,0);
        
    }

    /**
     * Only the dictionary is checked. The location must also be non-null before getTemplateSet or
     * isValidTemplateSet, because the loader calls equals on it.
     */
    public TemplateSetLocation(String name, String location, String dictionary, boolean editable,
        int behaviour) {
        if (null == dictionary) {
            throw new IllegalArgumentException("Dictionarry should never been null");
        }
        this.name = name;
        this.location = location;
        this.dictionary = dictionary;
        this.editable = editable;
        this.behaviour = behaviour;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }    
    
    /**
     *
     * @param path  path or URL of the file containing the templates 
     * @param macCount  the maximum number of templates read from the input.
     * @return the list of template molecules extracted from the file given by path 
     */
    public static ArrayList<Template> importTemplates(String path, int macCount) {
        return importTemplates(path, macCount, 0);
    }
    
    
    /**
     * The reader is chosen by suffix. For example, "marvin.mytemplates" ends with "mytemplates"
     * and is read as mrv, the format save writes. An unresolvable path gives an empty list.
     * FileNotFoundException is swallowed, other IOExceptions are printed, and in both cases the
     * templates read so far are returned.
     */
    public static ArrayList<Template> importTemplates(String path, int maxCount, int behaviour) throws TemplateIOException {
        ArrayList<Template> mols = new ArrayList();
        try {
            URL url = TemplateSetLoader.getURL(path);
            if (url == null) {
                return mols;
            } else {
                // The "mytemplates" test has no leading dot, so any path ending in those letters
                // takes the mrv branch.
                if (path.endsWith(".csmol") || path.endsWith(".t")) {
                    readMoleculeStream("csmol", maxCount, mols, url, behaviour);
                } else if (path.endsWith(".mrv") || path.endsWith("mytemplates")) {
                    readMoleculeStream("mrv", maxCount, mols, url, behaviour);
                } else {
                    readMoleculeStream(maxCount, mols, url, behaviour);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mols;
    }    
    
    /**
     * If the importer cannot be built for the format, the method returns and leaves the list
     * unchanged.
     */
    private static void readMoleculeStream(String format, int maxCount, ArrayList<Template> mols,URL url, int behaviour) throws IOException  {
        MRecordImporter importer;
        Molecule mol;
        try {
            importer = new MRecordImporter(new MolInputStream(url.openStream(),format),null);
            mol = null;
        } catch (MolFormatException ex) {
            return;
        }
        // i counts only templates actually added, so it is compared with maxCount.
        int i = 0;
        while (i < maxCount) {
            try {
                // A record that fails to parse is skipped. The loop ends only on a null read or
                // once maxCount templates have been taken.
                mol = importer.readMol(null);
            } catch (MRecordParseException e) {
                e.printStackTrace();
                continue;
            }
            if (mol != null) {
                mols.add(Template.createTemplate(mol, behaviour));
            } else {
                break;
            }
            ++i;
        }
        
    }
    
    /**
     * MolImporter detects the format itself. A molecule is read before i is tested, so with
     * maxCount 2 and more records present, three are read and two are added.
     */
    private static void readMoleculeStream(int maxCount, ArrayList<Template> mols, URL url, int behaviour)
        throws IOException {
        MolImporter importer = new MolImporter(url.openStream());
        Molecule mol;
        for (int i = 0; (mol = importer.read()) != null && i < maxCount; i++) {
            mols.add(Template.createTemplate(mol,behaviour));
        }
        importer.close();
    }

    /**
     *
     * @param molString A molecule string in template format. For instance .mrv, .sdf
     * @return The list of template molecules
     */
    public static ArrayList<Template> convertToTemplates(String molString, int behaviour) throws TemplateIOException {
        ArrayList<Template> mols = new ArrayList();
        // The empty check uses "".equals, so a null string is not caught here and fails at
        // getBytes.
        if ("".equals(molString)) {
            return mols;
        }
        try {
            // getBytes uses the platform default charset.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(molString.getBytes());
            MolInputStream mis = new MolInputStream(inputStream, null, null, null);
            String options = "Xsg,S";
            MRecordImporter importer = new MRecordImporter(mis, options);
            MDocument mDocument;
            // Each document contributes only its main molecule graph. A parse or IO error ends the
            // loop and keeps the templates collected so far.
            while ((mDocument = importer.readDoc()) != null) {
                //TODO:check if possible more than one molecule
                Molecule m = (Molecule) mDocument.getMainMoleculeGraph();
                mols.add(Template.createTemplate(m,behaviour));
                           
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MRecordParseException re) {
            re.printStackTrace();
        }
        return mols;
    }

    /**
     * 
     * @param path absolute path with protocol
     * @return protocol:path
     */
    public static String getValidPath(String path) {
        try {
            URL url = new URL(path);
            File f = new File(url.getFile());
            return url.getProtocol() + ":" + f.getPath();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * The editable flag is copied only when the set is loaded here. If createTemplateSet throws,
     * it leaves the empty placeholder from initTemplateSet cached, so later calls return that
     * placeholder without retrying or copying the flag.
     */
    public TemplateSet getTemplateSet() {
        if (templateSet == null) {
            createTemplateSet();
            templateSet.setEditable(editable);
        }
        return templateSet;
    }

    public String getName() {
        return name;
    }



    public String getLocation() {
        return location;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isValidTemplateSet() {
        // This may create a cached set as a side effect, so a set created here is reset to null
        // afterwards. The next getTemplateSet then performs a full load.
        boolean hadSet = templateSet != null;
        initTemplateSet();
        // Building a loader resolves the location, and an unresolved relative path makes
        // getDotFileURL create an empty file, so this check can write to disk.
        TemplateSetLoader loader = new TemplateSetLoader(location,dictionary,behaviour);
        boolean b = loader.isValidURLorDictionary();
        if (!hadSet) {
            templateSet = null;
        }
        return b;
    }

    /**
     * Loads the template set. Throws a TemplateIOException if the location
     * is neither a valid URL nor a dictionary.
     */
    private void createTemplateSet() {
                
        // Validity is checked before load, so load never runs for a location without either a URL
        // or a dictionary.
        TemplateSetLoader loader = new TemplateSetLoader(location,dictionary,behaviour);
        if (!loader.isValidURLorDictionary()) {
            // The placeholder is cached before throwing, so the caller still finds a non-null set
            // afterwards.
            initTemplateSet();
            throw new TemplateIOException(null,location);
        }        
        // For non-file URLs, load only sets the name and location; no templates are read at this
        // point.
        loader.load();
        templateSet = loader.getSet();
        // Replaces the name that load derived from the file or URL with this location's own name.
        templateSet.setName(name);        
    }

    private void initTemplateSet() {
        if (templateSet == null) {
            // A no-op when a set already exists, so templates set earlier are kept.
            templateSet = TemplateSetFactory.createTemplateSet(location,dictionary,behaviour);
            templateSet.setName(name);
            templateSet.setLocation(location);
        }        
    }

    /**
     * Silently ignored when not editable. Otherwise it replaces the templates on the cached or
     * placeholder set without loading from the location.
     */
    public void setTemplates(ArrayList<Template> templates) {
        if (!editable) {
            return;
        }

        initTemplateSet();
        templateSet.setTemplates(templates);
    }

    /**
     * Always writes to the dot file "marvin.mytemplates", whatever the location, in mrv format.
     * Paths ending in "mytemplates" are read back as mrv by importTemplates. getTemplateSet may
     * load or throw after the output stream is already created.
     */
    public void save() throws IOException {
        if (!editable) {
            return;
        }
        OutputStream os = DotfileUtil.create("marvin.mytemplates");
        TemplateSet set = getTemplateSet();
        MolExporter molExporter = new MolExporter(os, "mrv");
        for (Template t : set.getTemplates()) {
            molExporter.write(t.getMolecule());
        }
        molExporter.close();
        os.close();
    }

    /**
     * Example: indices 2 and 5 give -3, and index -1 against index 0 gives 1. Equal indices,
     * including two -1 values, fall back to comparing names.
     */
    public int compareTo(TemplateSetLocation o) {
        int result;
        if (index == o.index) {
            result = getName().compareTo(o.getName());
        } else {
            if (index == -1) {
                result = 1;
            } else if (o.index == -1) {
                result = -1;
            } else {
                result = index - o.index;
            }
        }
        return result;
    }

    private static class TemplateSetLoader {
        private URL url;
        private TemplateSet set;
        private boolean isDictionary = false;
        /**
         *
         * @param path URL of the Template set location or an empty string.
         * @param dictionary The value of the dictionary, or an epty string
         */
        TemplateSetLoader(String path, String dictionary, int behaviour) {
            // Dictionary mode applies only when the path is empty and the dictionary is not. Every
            // other combination goes through URL resolution.
            if (path.equals("") && ! dictionary.equals("")) {
                isDictionary = true;
                url = null;
            } else {
                url = getURL(path);
                isDictionary = false;
            }
            // The set is created whether or not the location turned out to be valid.
            set = TemplateSetFactory.createTemplateSet(path,dictionary,behaviour);
        }

        public TemplateSet getSet() {
            return set;
        }

        /**
         *
         * @param path pathname or URL
         * @return a URL that can point to a local resources
         */
        private static URL getURL(String path) {
            // Resolution order: absolute URL, then classpath or codebase resource checked over
            // HTTP, then a dot file.
            URL url;
            try {

                // if path is a relative path MalformedURLException is thrown
                url = new URL(path);
            } catch (MalformedURLException e) {
                // inside jar

                url = getResourceURL(path);
                if (url != null) {
                    try {
                        URLConnection conn = url.openConnection();

                        if (conn instanceof HttpURLConnection) {
                            HttpURLConnection connection = (HttpURLConnection) conn;
                            int responseCode = connection.getResponseCode();
                            // Any status outside 200 to 399 counts as missing. For example, 404 is
                            // rejected and 302 is kept.
                            if (responseCode >= 400 || responseCode <= 199) {
                                url = null;
                            }
                        }
                    } catch (IOException e1) {
                        url = null;
                    }
                }
                // inside userhome?
                if (url == null) {
                    // Also reached when no resource exists at all, so a dot file becomes the last
                    // resort.
                    url = getDotFileURL(path);
                }
            }
            return url;
        }

        private static URL getResourceURL(String path) {
            URL url = null;
            // Class.getResource needs a leading slash to search from the classpath root, so
            // "templates/a.t" is looked up as "/templates/a.t".
            url = TemplateSetLoader.class.getResource(path.startsWith("/") ? path : ("/".concat(path))); 
            
            if (url == null) {
                URL codebase = BasicEnvironment.getCodeBase();
                if (codebase != null) {
                    try {
                        url = new URL(codebase, path.startsWith("/") ? path.substring(1) : path);
                    } catch (MalformedURLException e) {
                    }
                }
            }

            return url;
        }

        /**
         * An existing file is returned as a URL. Otherwise its directories and an empty file are
         * created so the location resolves, and null is returned only if creation fails.
         */
        private static URL getDotFileURL(String path) {
            File file = DotfileUtil.getDotFile(path);
            if (file.exists()) {
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            } else {
                // we should create the files because the list
                // do only show the valid template sets
                try {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    return file.toURI().toURL();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        /**
         * A dictionary counts as valid even though it has no URL.
         */
        public boolean isValidURLorDictionary() {
            return url != null || isDictionary;
        }
        
        public boolean isValidURL() {
            return url != null;
        }
        

        /**
         * Without a URL this does nothing, so a dictionary set stays as the factory created it.
         */
        public void load() {
            if (!isValidURL()) {
                return;
            }

            // if its a file maybe a directory
            if (url.getProtocol().equals("file")) {
                // what if the template loader gets a URL like htp://localhost/home/... ?
                // The best is if URL just handle the 'file' protocol
                File f = new File(url.getFile());
                processFile(f,set);
            } else {
                set.setName(url.getFile());
                set.setLocation(url.toString());
            }
        }

        /**
         * Returns whether the caller should keep the set. A directory is always kept, even if
         * empty, while a file is kept only when its extension is known. Child sets take their
         * identifier, dictionary and behaviour from the loader's root set, not from templateSet.
         */
        private boolean processFile(File f, TemplateSet templateSet) {
            if (f.isDirectory()) {
                templateSet.setName(f.getName());
                templateSet.setLocation(url.getProtocol() + ":" + f.getPath());
                templateSet.setContainsTemplates(false);
                ArrayList<TemplateSet> templateSets = new ArrayList();
                templateSet.setTemplateSets(templateSets);
                File[] files = f.listFiles();
                for (File fi : files) {
                    TemplateSet newSet = TemplateSetFactory.createTemplateSet(set.getIdentifier(),set.getDictionary(),set.getBehaviour());
                    if (processFile(fi,newSet)) {
                        templateSets.add(newSet);
                    }
                }
                return true;
            } else {
                templateSet.setName(f.getName());
                templateSet.setLocation(url.getProtocol() + ":" + f.getPath());
                //ignore the file that is not molfile
                //TODO:They could be part of a docfile.
                return isKnownFormat(f);
            }
        }

    }

    /**
     * Compares the text after the last dot in the whole path with the list, case-sensitively. A
     * path with no dot returns false.
     */
    private static boolean isKnownFormat(File f) {
        int extIndex = f.getPath().lastIndexOf(".");
        if (extIndex != -1 && knownMoleculeExtensions.contains(f.getPath().substring(extIndex + 1))) {
            return true;
        }
        return false;
    }
    
    public String getDictionary() {
        return dictionary;
    }
    
    /**
     * Changing the dictionary does not affect a TemplateSet that is already cached.
     */
    public void setDictionary(String dictionary) {
        if (null == dictionary) {
            throw new IllegalArgumentException("Dictionarry should never been null");
        }
        this.dictionary = dictionary;
    }
    
}
