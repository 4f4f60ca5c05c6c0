package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandlerBase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The structural keys of a structure table: a list of structures (SMILES) or patterns (SMARTS),
 * one fingerprint bit each. Its configuration text is the mode ("smarts" or "smiles") on the
 * first line and one key per line after it.
 */
public class StrucFPConfig {

    private final List<String> molStrings = new ArrayList<>();
    private final List<Molecule> molecules = new ArrayList<>();
    private boolean smartsMode;

    /**
     * Reads keys, one per line (a line's first word; empty lines and lines starting with '#'
     * are skipped).
     */
    public void readMolecules(InputStream in, boolean smartsMode) throws IOException {
        List<String> keys = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            keys.add(s.split("\\s+")[0]);
        }
        setMolStrings(keys, smartsMode);
    }

    public void readMolecules(FileInputStream in, boolean smartsMode) throws IOException {
        readMolecules((InputStream) in, smartsMode);
    }

    /**
     * Sets the keys; duplicates are dropped.
     *
     * @throws IllegalArgumentException if a key cannot be read
     */
    public void setMolStrings(List<String> keys, boolean smartsMode) {
        this.smartsMode = smartsMode;
        molStrings.clear();
        molecules.clear();
        for (String k : new LinkedHashSet<>(keys)) {
            try {
                molecules.add(new MolHandlerBase(k, smartsMode).getMolecule());
            } catch (MolFormatException e) {
                throw new IllegalArgumentException("Invalid structural key: " + k, e);
            }
            molStrings.add(k);
        }
    }

    /** Reads the configuration text made by {@link #getConfig()}. */
    public void parseConfig(String config) throws IOException {
        String[] lines = config.split("\\r?\\n");
        boolean smarts = lines.length > 0 && lines[0].trim().equalsIgnoreCase("smarts");
        List<String> keys = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                keys.add(lines[i].trim());
            }
        }
        setMolStrings(keys, smarts);
    }

    /** The configuration text: the mode, then the keys, one per line. */
    public String getConfig() {
        StringBuilder sb = new StringBuilder(smartsMode ? "smarts" : "smiles");
        for (String k : molStrings) {
            sb.append('\n').append(k);
        }
        return sb.toString();
    }

    public List<String> getMolStrings() {
        return new ArrayList<>(molStrings);
    }

    public List<Molecule> getMolecules() {
        return new ArrayList<>(molecules);
    }

    public int getNumberOfKeys() {
        return molStrings.size();
    }

    /** The number of 32-bit ints the keys' bits take. */
    public int getNumberOfIntegersNeeded() {
        return (molStrings.size() + 31) / 32;
    }

    public boolean getSmartsMode() {
        return smartsMode;
    }
}
