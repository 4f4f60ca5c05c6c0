package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a PDB entry (its first model) into a {@link MacroMolecule}: the ATOM records into one
 * polymer per chain, the HETATM records into one hetero component per residue (waters, single
 * metal ions and ligands). Bonds come from the CONECT records and, for atoms close enough, from
 * their distances (within 1.15 times the sum of the covalent radii); with bond type fixing the
 * orders of the hetero bonds are guessed from their lengths and the valences.
 */
public class PDBReader {

    /** One ATOM or HETATM record. */
    static final class Record {
        boolean het;
        int serial;
        String name;
        String resName;
        char chain;
        int seqNo;
        double x;
        double y;
        double z;
        float bFactor;
        int atno;
        int charge;
    }

    private MolInputStream input;
    private boolean fixBondTypes;
    private int hydrogenize;

    /** Sets the stream to read. */
    public void setInput(MolInputStream in) {
        input = in;
    }

    /** Whether the bond orders of the hetero components are guessed (else all are single). */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /**
     * Sets which hydrogens are kept: 0 keeps the hydrogen atoms of the file, any other value
     * drops them (the structure is then read as heavy atoms with implicit hydrogens).
     */
    public void setHydrogenize(int flags) {
        hydrogenize = flags;
    }

    /** Reads the entry. */
    public MacroMolecule read() throws IOException {
        List<String> lines = new ArrayList<String>();
        // The whole stream is read first because HEADER, atom and CONECT lines are scanned in
        // separate passes.
        for (String l = input.readLine(); l != null; l = input.readLine()) {
            lines.add(l);
        }
        String name = "";
        for (String l : lines) {
            if (l.startsWith("HEADER") && l.length() > 62) {
                // Columns 63-66 of HEADER hold the entry's ID code.
                name = l.substring(62, Math.min(66, l.length())).trim();
                break;
            }
        }
        List<Record> recs = readAtoms(lines);
        if (hydrogenize != 0) {
            // Hydrogens go before bonding, so their CONECT entries find no partner and are
            // dropped.
            recs.removeIf(r -> r.atno == 1);
        }
        Map<Integer, List<Integer>> conect = readConect(lines);
        MacroMolecule mm = new MacroMolecule(name);
        Map<Character, MacroMolecule.Polymer> chains = new LinkedHashMap<Character, MacroMolecule.Polymer>();
        // Kept in the order the atoms were added to each polymer, because bonds() returns indexes
        // into this list.
        Map<Character, List<Record>> chainRecs = new HashMap<Character, List<Record>>();
        Map<String, List<Record>> hets = new LinkedHashMap<String, List<Record>>();
        for (Record r : recs) {
            if (!r.het) {
                MacroMolecule.Polymer p = chains.computeIfAbsent(r.chain, c -> new MacroMolecule.Polymer(String.valueOf(c).trim()));
                p.addAtom(r.name, r.atno, r.charge, r.x, r.y, r.z, r.bFactor, r.resName, r.seqNo);
                chainRecs.computeIfAbsent(r.chain, c -> new ArrayList<Record>()).add(r);
            } else {
                // One component per residue, keyed by chain, name and number. The LinkedHashMap
                // keeps file order.
                hets.computeIfAbsent(r.chain + ":" + r.resName + ":" + r.seqNo, k -> new ArrayList<Record>()).add(r);
            }
        }
        for (Map.Entry<Character, MacroMolecule.Polymer> e : chains.entrySet()) {
            List<Record> l = chainRecs.get(e.getKey());
            // Distance bonds of polymers stay single; CONECT orders still apply.
            for (int[] b : bonds(l, conect, false)) {
                e.getValue().addBond(b[0], b[1], b[2]);
            }
            mm.addPolymer(e.getValue());
        }
        for (List<Record> l : hets.values()) {
            Record f = l.get(0);
            // Only a lone metal atom is an ion. HOH or WAT is water whatever its size.
            int kind = f.resName.equals("HOH") || f.resName.equals("WAT") ? MacroMolecule.HeteroComponent.WATER
                    : l.size() == 1 && PeriodicSystem.isMetal(f.atno) ? MacroMolecule.HeteroComponent.ION
                    : MacroMolecule.HeteroComponent.LIGAND;
            MacroMolecule.HeteroComponent hc = new MacroMolecule.HeteroComponent(f.resName, kind);
            for (Record r : l) {
                hc.addAtom(r.name, r.atno, r.charge, r.x, r.y, r.z, r.bFactor, r.seqNo);
            }
            for (int[] b : bonds(l, conect, fixBondTypes)) {
                hc.addBond(b[0], b[1], b[2]);
            }
            mm.addHeteroComponent(hc);
        }
        return mm;
    }

    /** The ATOM and HETATM records of the first model. */
    static List<Record> readAtoms(List<String> lines) throws MolFormatException {
        List<Record> recs = new ArrayList<Record>();
        for (String l : lines) {
            // Stops at the first ENDMDL, so later models are never read.
            if (l.startsWith("ENDMDL")) {
                break;
            }
            boolean het = l.startsWith("HETATM");
            // Record names fill columns 1-6, so ATOM is matched with its two padding spaces.
            if (!het && !l.startsWith("ATOM  ")) {
                continue;
            }
            // Coordinates end at column 54, so a shorter line cannot hold an atom.
            if (l.length() < 54) {
                throw new MolFormatException("Short " + l.substring(0, 6).trim() + " record: \"" + l + "\"");
            }
            Record r = new Record();
            r.het = het;
            try {
                // Fixed PDB columns: serial 7-11, name 13-16, residue 18-20, chain 22, sequence
                // 23-26, x/y/z 31-54, B-factor 61-66.
                r.serial = Integer.parseInt(l.substring(6, 11).trim());
                r.name = l.substring(12, 16).trim();
                r.resName = l.substring(17, 20).trim();
                r.chain = l.charAt(21);
                String seq = l.substring(22, 26).trim();
                // A blank residue number reads as 0.
                r.seqNo = seq.isEmpty() ? 0 : Integer.parseInt(seq);
                r.x = Double.parseDouble(l.substring(30, 38).trim());
                r.y = Double.parseDouble(l.substring(38, 46).trim());
                r.z = Double.parseDouble(l.substring(46, 54).trim());
                // The B-factor is optional; a missing or blank value gives 0.
                r.bFactor = l.length() >= 66 && !l.substring(60, 66).trim().isEmpty()
                        ? Float.parseFloat(l.substring(60, 66).trim()) : 0;
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Invalid " + l.substring(0, 6).trim() + " record: \"" + l + "\"", ex);
            }
            String el = l.length() >= 78 ? l.substring(76, 78).trim() : "";
            if (el.isEmpty()) {
                // element from the atom name: its leading letters, one for the standard names
                el = r.name.replaceAll("[^A-Za-z]", "");
                // A two-letter element is taken only when the name starts in column 13. " CA "
                // gives carbon, "CA  " calcium. No letters at all gives "", read as any atom.
                el = el.length() > 1 && !Character.isDigit(l.charAt(12)) && l.charAt(12) != ' ' ? el.substring(0, 2) : el.substring(0, Math.min(1, el.length()));
            }
            r.atno = element(el);
            if (l.length() >= 80 && !l.substring(78, 80).trim().isEmpty()) {
                String c = l.substring(78, 80).trim();
                // The sign may stand at either end. With no digits the magnitude is 1, so "2-"
                // gives -2 and "+" gives +1.
                int sign = c.endsWith("-") || c.startsWith("-") ? -1 : 1;
                String d = c.replaceAll("[^0-9]", "");
                r.charge = sign * (d.isEmpty() ? 1 : Integer.parseInt(d));
            }
            recs.add(r);
        }
        return recs;
    }

    private static int element(String el) {
        if (el.isEmpty()) {
            return MolAtom.ANY;
        }
        // Case is normalised ("CL" to "Cl"). Unknown symbols become any atom instead of failing.
        String s = el.substring(0, 1).toUpperCase(Locale.ROOT) + el.substring(1).toLowerCase(Locale.ROOT);
        try {
            int z = PeriodicSystem.findAtomicNumber(s);
            return z > 0 ? z : MolAtom.ANY;
        } catch (IllegalArgumentException ex) {
            return MolAtom.ANY;
        }
    }

    /** The CONECT partners of each atom serial (a partner repeated once per bond order). */
    static Map<Integer, List<Integer>> readConect(List<String> lines) {
        Map<Integer, List<Integer>> m = new HashMap<Integer, List<Integer>>();
        for (String l : lines) {
            if (!l.startsWith("CONECT")) {
                continue;
            }
            try {
                // The atom serial is in columns 7-11. Partners are in four 5-column fields up to
                // column 31; later fields are ignored.
                int a = Integer.parseInt(l.substring(6, Math.min(11, l.length())).trim());
                for (int k = 11; k + 5 <= l.length() && k < 31; k += 5) {
                    String s = l.substring(k, k + 5).trim();
                    if (!s.isEmpty()) {
                        // A repeated partner is kept, and the repeat count becomes the bond order.
                        m.computeIfAbsent(a, x -> new ArrayList<Integer>()).add(Integer.parseInt(s));
                    }
                }
            } catch (NumberFormatException ex) {
                // a damaged CONECT record adds no bonds
            }
        }
        return m;
    }

    /**
     * The bonds among the records (indexes into the list and type): the CONECT bonds, with the
     * repeat count as order, then the close pairs the CONECT records do not name.
     */
    static List<int[]> bonds(List<Record> recs, Map<Integer, List<Integer>> conect, boolean fixTypes) {
        Map<Integer, Integer> bySerial = new HashMap<Integer, Integer>();
        for (int i = 0; i < recs.size(); ++i) {
            // With duplicate serials the last record wins.
            bySerial.put(recs.get(i).serial, i);
        }
        Map<Long, int[]> bonds = new LinkedHashMap<Long, int[]>();
        for (int i = 0; i < recs.size(); ++i) {
            List<Integer> partners = conect.get(recs.get(i).serial);
            if (partners == null) {
                continue;
            }
            Map<Integer, Integer> mult = new HashMap<Integer, Integer>();
            for (int p : partners) {
                Integer j = bySerial.get(p);
                // Partners outside this list (another chain or component, or dropped hydrogens)
                // and self references are skipped.
                if (j != null && j != i) {
                    mult.merge(j, 1, Integer::sum);
                }
            }
            for (Map.Entry<Integer, Integer> e : mult.entrySet()) {
                int a = Math.min(i, e.getKey());
                int b = Math.max(i, e.getKey());
                // The lower index goes first, so both directions share one key. The lower-indexed
                // atom's record is seen first and its count wins. The order is capped at triple.
                bonds.putIfAbsent(((long) a << 32) | b, new int[] {a, b, Math.min(3, e.getValue())});
            }
        }
        for (int i = 0; i < recs.size(); ++i) {
            Record p = recs.get(i);
            double rp = MolAtom.covalentRadiusOf(p.atno, 1);
            for (int j = i + 1; j < recs.size(); ++j) {
                Record q = recs.get(j);
                double dx = p.x - q.x;
                // Cheap pre-filter on x before the square root.
                if (Math.abs(dx) > 3.5) {
                    continue;
                }
                double dy = p.y - q.y;
                double dz = p.z - q.z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double max = (rp + MolAtom.covalentRadiusOf(q.atno, 1)) * 1.15;
                // Pairs closer than 0.4 are not bonded. Pairs already given by CONECT keep their
                // CONECT order.
                if (d > 0.4 && d < max && !bonds.containsKey(((long) i << 32) | j)) {
                    int type = 1;
                    if (fixTypes && p.atno != 1 && q.atno != 1) {
                        double d2 = MolAtom.covalentRadiusOf(p.atno, 2) + MolAtom.covalentRadiusOf(q.atno, 2);
                        double d3 = MolAtom.covalentRadiusOf(p.atno, 3) + MolAtom.covalentRadiusOf(q.atno, 3);
                        double d1 = (rp + MolAtom.covalentRadiusOf(q.atno, 1));
                        // The order is the one whose radius sum lies closest to d, with ties going
                        // to the lower order. Bonds to hydrogen stay single.
                        type = Math.abs(d - d3) < Math.abs(d - d2) && Math.abs(d - d3) < Math.abs(d - d1) ? 3
                                : Math.abs(d - d2) < Math.abs(d - d1) ? 2 : 1;
                    }
                    bonds.put(((long) i << 32) | j, new int[] {i, j, type});
                }
            }
        }
        // CONECT bonds come first, then distance bonds in index order.
        return new ArrayList<int[]>(bonds.values());
    }
}
