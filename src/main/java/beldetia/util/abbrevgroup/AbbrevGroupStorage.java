package beldetia.util.abbrevgroup;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.storage.ProgressAdapter;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
    /**
     * Concurrent because the preload thread reads and fills it without the lock. All other users
     * hold the lock.
     */
    private final Map<String, Molecule> cache = new ConcurrentHashMap<String, Molecule>();
    /** Groups added by the user (e.g. abbreviations of My Templates), by name. */
    private final Map<String, Molecule> userGroups = new LinkedHashMap<String, Molecule>();
    private final List<ProgressAdapter> progressListeners = new CopyOnWriteArrayList<ProgressAdapter>();
    private boolean userAbbreviationsAllowed = true;
    private Thread preloader;
    /**
     * volatile because isPreloadingStarted() reads it without the lock.
     */
    private volatile boolean preloadingStarted;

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
            // A class path resource of that name is preferred over a file. A missing file throws
            // FileNotFoundException, which is logged.
            read(in != null ? in : new FileInputStream(path));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Abbreviated groups can not be read: " + path, e);
        }
    }

    private void read(InputStream in) {
        // try-with-resources closes the stream even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only a # in the first column starts a comment. Blank lines are skipped.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                // Lines without a SMILES field are skipped.
                if (fields.length >= 2) {
                    synchronized (this) {
                        // Putting an existing name replaces its line but keeps its first position
                        // in the order. Dropping the cached group makes the new line the one
                        // built.
                        definitions.put(fields[0], fields);
                        cache.remove(fields[0]);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Abbreviated groups can not be read", e);
        }
    }

    /** The names of the known groups, in reading order, then the user's groups. */
    public synchronized List<String> getAbbreviationNames() {
        List<String> names = new ArrayList<String>(definitions.keySet());
        for (String n : userGroups.keySet()) {
            // A user group with a built-in name is listed once, at the built-in position.
            if (!names.contains(n)) {
                names.add(n);
            }
        }
        return names;
    }

    /** Whether {@link #addMolecule(Molecule)} takes groups of the user. */
    public synchronized void setUserAbbreviationsAllowed(boolean b) {
        userAbbreviationsAllowed = b;
    }

    /**
     * Adds a group of the user: a molecule holding one abbreviation (superatom S-group), known by
     * the S-group's name; it hides a built-in group of the same name. Other molecules, and every
     * molecule while user groups are not allowed, are ignored.
     */
    public synchronized void addMolecule(Molecule m) {
        if (!userAbbreviationsAllowed || m == null || m.getSgroupCount() != 1) {
            return;
        }
        Sgroup sg = m.getSgroup(0);
        String name = sg.getSubscript();
        if (sg instanceof SuperatomSgroup && name != null && !name.isEmpty()) {
            // Stored as a copy, so later edits of the caller's molecule do not change the group.
            userGroups.put(name, m.cloneMolecule());
        }
    }

    /** Forgets the user's group of that name. */
    public synchronized void remove(String name) {
        userGroups.remove(name);
    }

    /**
     * Makes ready to build every built-in group in the background (see {@link #startPreload()}):
     * the groups known now are the ones built.
     */
    public synchronized void prepareLoading() {
        // The lines are copied under the lock, so the thread never iterates the map while read()
        // changes it. Groups read later are not preloaded.
        final List<String[]> lines = new ArrayList<String[]>(definitions.values());
        preloader = new Thread("AbbrevGroupPreload") {
            @Override
            public void run() {
                for (String[] fields : lines) {
                    if (!cache.containsKey(fields[0])) {
                        Molecule mol = build(fields);
                        if (mol != null) {
                            cache.put(fields[0], mol);
                        }
                    }
                }
                // Listeners are called on the preload thread.
                for (ProgressAdapter l : progressListeners) {
                    l.progressFinished();
                }
            }
        };
        // As a daemon at lowest priority, preloading neither keeps the JVM alive nor competes with
        // other threads.
        preloader.setDaemon(true);
        preloader.setPriority(Thread.MIN_PRIORITY);
    }

    /** Starts the background building prepared by {@link #prepareLoading()}. */
    public synchronized void startPreload() {
        if (preloader == null) {
            prepareLoading();
        }
        preloadingStarted = true;
        // A thread starts only once, so a second call without a new prepareLoading() throws
        // IllegalThreadStateException.
        preloader.start();
    }

    public boolean isPreloadingStarted() {
        return preloadingStarted;
    }

    /** Waits until the background building has finished. */
    public void joinPreload() throws InterruptedException {
        Thread t = preloader;
        if (t != null) {
            // Returns at once when the thread was prepared but not started.
            t.join();
        }
    }

    /** Adds a listener told when the background building has finished. */
    public void addProgressListener(ProgressAdapter l) {
        progressListeners.add(l);
    }

    /**
     * Returns a new molecule of the named group (the name is matched exactly first, then ignoring
     * case), or null if no group has that name or its line can not be read.
     */
    public synchronized Molecule getAbbrevGroup(String name) {
        if (name == null) {
            return null;
        }
        // User groups match the exact name only, and they win over built-in ones.
        if (userGroups.containsKey(name)) {
            return userGroups.get(name).cloneMolecule();
        }
        String key = definitions.containsKey(name) ? name : null;
        if (key == null) {
            // The first case-insensitive match in reading order is taken, e.g. "boc" finds "Boc"
            // when no group is named "boc".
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
            // A line that fails is not cached, so it is rebuilt and logged again on each request.
            mol = build(definitions.get(key));
            if (mol == null) {
                return null;
            }
            cache.put(key, mol);
        }
        // Callers get a copy, so changing it cannot change the cached group.
        return mol.cloneMolecule();
    }

    /**
     * Builds the group of one line of an abbreviated group list ({@code name<TAB>SMILES<TAB>
     * attachment atom numbers...}), or returns null if the line can not be read.
     */
    public static Molecule readGroup(String line) {
        String[] fields = line.trim().split("\t");
        // The line is read on its own, without the storage or its cache.
        return fields.length >= 2 ? build(fields) : null;
    }

    private static Molecule build(String[] fields) {
        try {
            Molecule mol = MolImporter.importMol(fields[1], "smiles");
            SuperatomSgroup sg = new SuperatomSgroup(mol);
            // Every atom of the SMILES belongs to the superatom S-group.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                sg.add(mol.getAtom(i));
            }
            sg.setSubscript(fields[0]);
            int order = 1;
            for (int i = 2; i < fields.length; i++) {
                // Non-numeric fields such as leftName=... are skipped here.
                if (fields[i].matches("\\d+")) {
                    MolAtom atom = mol.getAtom(Integer.parseInt(fields[i]) - 1);
                    // The first attachment atom gets attach bit 1, and every later one bit 2,
                    // added to the bits it has. Numbers 3 and 1 mark atom index 2 with 1 (point 1)
                    // and atom index 0 with 2 (point 2).
                    atom.setAttach(atom.getAttach() | (order == 1 ? 1 : 2));
                    sg.addAttachmentPoint(atom, order++);
                }
            }
            mol.addSgroup(sg, true);
            // Gives the built group its 2D coordinates.
            mol.clean(2, null);
            return mol;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Abbreviated group can not be built: " + fields[0], e);
            return null;
        }
    }
}
