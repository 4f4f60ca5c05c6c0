package beldetia.util.abbrevgroup;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The abbreviated groups (Boc, Ph, COOH, amino acid residues, ...) known by name. The built-in
 * list is the resource {@value #DEFAULT_RESOURCE}; further lists can be added from files. Each
 * line of a list holds a name, the SMILES of the group, the numbers (1-based, in SMILES atom
 * order) of its attachment atoms, and optionally {@code leftName=...}, the name written when the
 * group is attached on its right side. Comment lines start with {@code #}.
 * <p>
 * {@link #getAbbrevGroup(String)} gives the group as a molecule holding one expanded superatom
 * S-group whose subscript is the name, with the attachment points set and 2D coordinates.
 */
public class AbbrevGroupStorage {

    /** Class path resource of the built-in groups. */
    public static final String DEFAULT_RESOURCE = "/beldetia/util/abbrevgroup/default.abbrevgroup";

    private static final Logger LOGGER = Logger.getLogger(AbbrevGroupStorage.class.getName());

    /** Group lines by name, in reading order; later lists override earlier ones. */
    private final Map<String, String[]> definitions = new LinkedHashMap<String, String[]>();
    private final Map<String, Molecule> cache = new LinkedHashMap<String, Molecule>();

    /** Reads the built-in groups. */
    public AbbrevGroupStorage() {
        InputStream in = AbbrevGroupStorage.class.getResourceAsStream(DEFAULT_RESOURCE);
        if (in == null) {
            LOGGER.log(Level.WARNING, "Abbreviated group resource is missing: " + DEFAULT_RESOURCE);
        } else {
            read(in);
        }
    }

    /** Reads the built-in groups and then those of the given file or class path resource. */
    public AbbrevGroupStorage(String path) {
        this();
        addCustomFile(path);
    }

    /** Adds the groups of a file (or class path resource); an unreadable one is logged. */
    public void addCustomFile(String path) {
        try {
            InputStream in = AbbrevGroupStorage.class.getResourceAsStream(path);
            read(in != null ? in : new FileInputStream(path));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Abbreviated groups can not be read: " + path, e);
        }
    }

    private void read(InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                if (fields.length >= 2) {
                    synchronized (this) {
                        definitions.put(fields[0], fields);
                        cache.remove(fields[0]);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Abbreviated groups can not be read", e);
        }
    }

    /** The names of the known groups, in reading order. */
    public synchronized List<String> getAbbreviationNames() {
        return new ArrayList<String>(definitions.keySet());
    }

    /**
     * Returns a new molecule of the named group (the name is matched exactly first, then ignoring
     * case), or null if no group has that name or its line can not be read.
     */
    public synchronized Molecule getAbbrevGroup(String name) {
        if (name == null) {
            return null;
        }
        String key = definitions.containsKey(name) ? name : null;
        if (key == null) {
            for (String n : definitions.keySet()) {
                if (n.equalsIgnoreCase(name)) {
                    key = n;
                    break;
                }
            }
        }
        if (key == null) {
            return null;
        }
        Molecule mol = cache.get(key);
        if (mol == null) {
            mol = build(definitions.get(key));
            if (mol == null) {
                return null;
            }
            cache.put(key, mol);
        }
        return mol.cloneMolecule();
    }

    /**
     * Builds the group of one line of an abbreviated group list ({@code name<TAB>SMILES<TAB>
     * attachment atom numbers...}), or returns null if the line can not be read.
     */
    public static Molecule readGroup(String line) {
        String[] fields = line.trim().split("\t");
        return fields.length >= 2 ? build(fields) : null;
    }

    private static Molecule build(String[] fields) {
        try {
            Molecule mol = MolImporter.importMol(fields[1], "smiles");
            SuperatomSgroup sg = new SuperatomSgroup(mol);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                sg.add(mol.getAtom(i));
            }
            sg.setSubscript(fields[0]);
            int order = 1;
            for (int i = 2; i < fields.length; i++) {
                if (fields[i].matches("\\d+")) {
                    MolAtom atom = mol.getAtom(Integer.parseInt(fields[i]) - 1);
                    atom.setAttach(atom.getAttach() | (order == 1 ? 1 : 2));
                    sg.addAttachmentPoint(atom, order++);
                }
            }
            mol.addSgroup(sg, true);
            mol.clean(2, null);
            return mol;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Abbreviated group can not be built: " + fields[0], e);
            return null;
        }
    }
}
