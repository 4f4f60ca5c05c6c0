package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the molecules of several files in turn (each read with {@link MolImporter}); in
 * cyclic mode it starts again with the first file after the last molecule of the last file.
 * A file that cannot be read is reported on standard error and skipped. A loader made for a
 * {@link MViewPlayer} reads the player's file list, so files the player adds later are read too.
 */
public class MoleculeLoader implements Iterator<Molecule> {

    private final List<String> files;
    private boolean cyclic = false;
    private int fileIndex = -1;
    private MolImporter importer;
    private Molecule next;
    private boolean anyRead = false;

    public MoleculeLoader(String[] fileNames) {
        files = new ArrayList<>(Arrays.asList(fileNames));
    }

    /** A loader over the player's file list, which the given names are appended to. */
    public MoleculeLoader(MViewPlayer player, String[] fileNames) {
        // The player's own list object is kept, not a copy, so names the player adds later are
        // read by this loader too.
        player.fileNames.addAll(Arrays.asList(fileNames));
        files = player.fileNames;
    }

    /** In cyclic mode the files are read again from the first after the last one ends. */
    public void setCyclicMode(boolean cyclic) {
        this.cyclic = cyclic;
    }

    @Override
    public boolean hasNext() {
        // The next molecule is fetched ahead and cached, so calling hasNext repeatedly reads and
        // skips nothing.
        if (next == null) {
            next = fetch();
        }
        return next != null;
    }

    @Override
    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Molecule m = next;
        next = null;
        return m;
    }

    /**
     * Returns the next molecule, or null when no file gives one. A file that fails to open, fails
     * to read or runs out is closed and the next file is tried.
     */
    private Molecule fetch() {
        int opened = 0;
        while (true) {
            if (importer != null) {
                try {
                    Molecule m = importer.read();
                    if (m != null) {
                        anyRead = true;
                        return m;
                    }
                } catch (IOException e) {
                    System.err.println(files.get(fileIndex) + ": " + e.getMessage());
                }
                try {
                    importer.close();
                } catch (IOException e) {
                    System.err.println(files.get(fileIndex) + ": " + e.getMessage());
                }
                importer = null;
            }
            if (fileIndex + 1 >= files.size()) {
                // Cycling restarts only after some molecule was ever read. Without that, a list of
                // only unreadable or empty files would be opened again forever.
                if (!cyclic || !anyRead) {
                    return null;
                }
                fileIndex = -1;
            }
            // This bounds the files one call opens to the list size plus one. A cyclic pass in
            // which every file now gives nothing then ends instead of looping.
            if (++opened > files.size() + 1) {
                return null;
            }
            fileIndex++;
            try {
                // If opening fails, importer stays null and the loop moves on to the next file.
                importer = new MolImporter(files.get(fileIndex));
            } catch (IOException e) {
                System.err.println(files.get(fileIndex) + ": " + e.getMessage());
            }
        }
    }

    /**
     * Whether the two molecules have the same graph in the same atom order: the same elements,
     * charges and bonds (bond types and end atoms); coordinates are not compared.
     */
    public static boolean sameMolecules(Molecule a, Molecule b) {
        if (a.getAtomCount() != b.getAtomCount() || a.getBondCount() != b.getBondCount()) {
            return false;
        }
        for (int i = 0; i < a.getAtomCount(); i++) {
            if (a.getAtom(i).getAtno() != b.getAtom(i).getAtno() || a.getAtom(i).getCharge() != b.getAtom(i).getCharge()) {
                return false;
            }
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond x = a.getBond(i);
            // The indices of a's bond ends are looked up in b at the same indices, so the result
            // depends on atom order.
            int i1 = a.indexOf(x.getAtom1()), i2 = a.indexOf(x.getAtom2());
            MolBond y = b.getAtom(i1).getBondTo(b.getAtom(i2));
            if (y == null || y.getType() != x.getType()) {
                return false;
            }
        }
        return true;
    }
}
