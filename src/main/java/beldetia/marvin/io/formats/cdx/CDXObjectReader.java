package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds molecules from the object tree of a CDX or CDXML file: the fragments of its pages and
 * groups with their nodes (atoms: element, charge, isotope, radical, element lists, generic
 * nicknames; abbreviation nodes holding a fragment become expanded superatom groups) and bonds
 * (orders, wedges), and reactions from the reaction steps. Coordinates are turned from points
 * (y down) to the model's units (y up, a typical bond 1.54 long).
 */
public class CDXObjectReader implements CDXConstants {

    /** The model bond length the drawing is scaled to. */
    private static final double BOND_LENGTH = 1.54;

    /**
     * Reads every fragment of the document into one molecule (a reaction's components side by
     * side; an R-group molecule gets them as its root).
     * @return true if any atom was read
     */
    public boolean readMol(CDXObject root, Molecule mol) throws MolFormatException {
        // An R-group molecule is filled through a new molecule that becomes its root.
        Molecule target = mol;
        if (mol instanceof RgMolecule) {
            target = new Molecule();
        }
        for (CDXObject f : fragments(root)) {
            // Each fragment has its own id map, so a bond to a node of another fragment throws.
            readFragment(f, target, new HashMap<Integer, MolAtom>());
        }
        // The scale comes from the average bond of all fragments together.
        finish(root, target);
        target.setName(string(root, "Name"));
        if (mol instanceof RgMolecule) {
            ((RgMolecule) mol).setRoot(target);
            mol.setName(target.getName());
        }
        // False for a document without atoms; an R-group molecule still gets the empty root.
        return target.getAtomCount() != 0;
    }

    /**
     * Reads the document: a reaction (the first reaction step: its reactant and product
     * fragments, and the fragments above or below the arrow as agents) or all fragments as one
     * molecule, which becomes the main molecule of the document.
     */
    public MDocument readDocument(CDXObject root, MDocument md) throws MolFormatException {
        // Only the first reaction step in depth-first order is read; a step without a reactant
        // list leaves the document read as one molecule.
        CDXObject step = find(root, kCDXObj_ReactionStep);
        Molecule main;
        if (step != null && string(step, "ReactionStepReactants") != null) {
            RxnMolecule rxn = new RxnMolecule();
            Map<Integer, CDXObject> frags = new HashMap<Integer, CDXObject>();
            for (CDXObject f : fragments(root)) {
                frags.put(f.getID(), f);
            }
            String[] keys = {"ReactionStepReactants", "ReactionStepProducts", "ReactionStepObjectsAboveArrow",
                "ReactionStepObjectsBelowArrow"};
            // Parallel to keys; objects above and below the arrow both become agents.
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS, RxnMolecule.AGENTS};
            for (int k = 0; k < keys.length; ++k) {
                String ids = string(step, keys[k]);
                if (ids == null) {
                    continue;
                }
                // Ids are blank-separated, e.g. "12 15"; an empty list splits to one empty string.
                // An id that is not a top-level fragment is skipped.
                for (String id : ids.trim().split("\\s+")) {
                    CDXObject f = id.isEmpty() ? null : frags.get(Integer.parseInt(id));
                    if (f != null) {
                        Molecule c = new Molecule();
                        readFragment(f, c, new HashMap<Integer, MolAtom>());
                        // Each component is scaled by its own average bond; a fragment listed
                        // twice is read twice.
                        finish(root, c);
                        rxn.addComponent(c, types[k]);
                    }
                }
            }
            rxn.setName(string(root, "Name"));
            main = rxn;
        } else {
            main = new Molecule();
            readMol(root, main);
        }
        // "cdx" for CDXML input as well.
        main.setInputFormat("cdx");
        md.setMainMoleculeGraph(main);
        return md;
    }

    /** The top-level fragments (not those inside abbreviation nodes), in document order. */
    private static List<CDXObject> fragments(CDXObject root) {
        List<CDXObject> l = new ArrayList<CDXObject>();
        collect(root, l);
        return l;
    }

    private static void collect(CDXObject o, List<CDXObject> l) {
        // Nodes are not descended into, so fragments inside abbreviation nodes are not top-level.
        for (CDXObject c = o.firstChild(); c != null; c = c.Next()) {
            if (c.Type() == kCDXObj_Fragment) {
                l.add(c);
            } else if (c.Type() != kCDXObj_Node) {
                collect(c, l);
            }
        }
    }

    private static CDXObject find(CDXObject o, int type) {
        // Preorder: a child is checked before its own children and its later siblings.
        for (CDXObject c = o.firstChild(); c != null; c = c.Next()) {
            if (c.Type() == type) {
                return c;
            }
            CDXObject r = find(c, type);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reads the nodes and bonds of a fragment into mol.
     * @param ids node id to atom (an external connection point maps to null until resolved)
     */
    private void readFragment(CDXObject frag, Molecule mol, Map<Integer, MolAtom> ids) throws MolFormatException {
        // Bonds are read after all nodes, so a bond may come before the nodes it joins. Plain
        // atoms are added before any abbreviation's atoms.
        Set<Integer> connectionPoints = new HashSet<Integer>();
        List<CDXObject> abbreviations = new ArrayList<CDXObject>();
        for (CDXObject n = frag.firstChild(); n != null; n = n.Next()) {
            if (n.Type() != kCDXObj_Node) {
                continue;
            }
            String type = string(n, "NodeType");
            CDXObject inner = child(n, kCDXObj_Fragment);
            // A connection point gets no atom: its bonds are dropped below, and the enclosing
            // abbreviation attaches there.
            if ("ExternalConnectionPoint".equals(type)) {
                connectionPoints.add(n.getID());
            } else if (inner != null) {
                abbreviations.add(n);
            } else {
                MolAtom a = newAtom(n, type);
                mol.add(a);
                ids.put(n.getID(), a);
            }
        }
        for (CDXObject n : abbreviations) {
            readAbbreviation(n, child(n, kCDXObj_Fragment), mol, ids);
        }
        for (CDXObject b = frag.firstChild(); b != null; b = b.Next()) {
            if (b.Type() != kCDXObj_Bond) {
                continue;
            }
            int i1 = integer(b, "B", -1);
            int i2 = integer(b, "E", -1);
            if (connectionPoints.contains(i1) || connectionPoints.contains(i2)) {
                continue;
            }
            MolAtom a1 = ids.get(i1);
            MolAtom a2 = ids.get(i2);
            // Also thrown for a bond without "B" or "E", which read as -1.
            if (a1 == null || a2 == null) {
                throw new MolFormatException("CDX bond " + b.getID() + " refers to unknown nodes " + i1 + ", " + i2);
            }
            addBond(b, a1, a2, mol);
        }
    }

    /**
     * An abbreviation node: its fragment's atoms join the molecule as an expanded superatom
     * group labelled with the node text, attached where the fragment's external connection point
     * is bonded; the node id then stands for that atom.
     */
    private void readAbbreviation(CDXObject node, CDXObject inner, Molecule mol, Map<Integer, MolAtom> ids)
            throws MolFormatException {
        // The group is the atoms from index before on, those readFragment adds below.
        int before = mol.getAtomCount();
        Map<Integer, MolAtom> innerIds = new HashMap<Integer, MolAtom>();
        // A separate map, so ids inside the abbreviation do not clash with the enclosing
        // fragment's.
        readFragment(inner, mol, innerIds);
        MolAtom attach = null;
        // The attachment atom is bonded to the first connection point; if several bonds touch it,
        // the last wins.
        for (CDXObject n = inner.firstChild(); n != null && attach == null; n = n.Next()) {
            if (n.Type() == kCDXObj_Node && "ExternalConnectionPoint".equals(string(n, "NodeType"))) {
                for (CDXObject b = inner.firstChild(); b != null; b = b.Next()) {
                    if (b.Type() == kCDXObj_Bond && integer(b, "B", -1) == n.getID()) {
                        attach = innerIds.get(integer(b, "E", -1));
                    } else if (b.Type() == kCDXObj_Bond && integer(b, "E", -1) == n.getID()) {
                        attach = innerIds.get(integer(b, "B", -1));
                    }
                }
            }
        }
        // An empty inner fragment leaves the node without an atom, so bonds to it throw.
        if (mol.getAtomCount() == before) {
            return;
        }
        if (attach == null) {
            // Without a connection point the group attaches at its first atom.
            attach = mol.getAtom(before);
        }
        // place the group at the node: shift its atoms so that the attachment atom is there
        double[] p = position(node);
        if (p != null) {
            // Coordinates are still unscaled points here; finish scales them later.
            double dx = p[0] - attach.getX();
            double dy = p[1] - attach.getY();
            for (int i = before; i < mol.getAtomCount(); ++i) {
                MolAtom a = mol.getAtom(i);
                a.setXYZ(a.getX() + dx, a.getY() + dy, 0);
            }
        }
        // Bonds of the enclosing fragment to the node id attach to this atom.
        ids.put(node.getID(), attach);
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        for (int i = before; i < mol.getAtomCount(); ++i) {
            sg.add(mol.getAtom(i));
        }
        CDXObject text = child(node, kCDXObj_Text);
        String label = text != null ? string(text, "Text") : null;
        // "X" when the node has no text or only blanks.
        sg.setSubscript(label != null && !label.trim().isEmpty() ? label.trim() : "X");
        sg.addAttachmentPoint(attach, 1);
        mol.addSgroup(sg, true);
    }

    private MolAtom newAtom(CDXObject n, String type) throws MolFormatException {
        MolAtom a;
        if ("GenericNickname".equals(type) || string(n, "GenericNickname") != null) {
            a = new MolAtom(MolAtom.PSEUDO);
            String g = string(n, "GenericNickname");
            CDXObject t = child(n, kCDXObj_Text);
            a.setAliasstr(g != null ? g : t != null ? string(t, "Text") : "R");
        } else if (string(n, "ElementList") != null) {
            // "NOT 7 8" gives a NOTLIST of N and O; symbols work too. Entries giving 0 are
            // dropped; an empty result still makes a list atom.
            String[] t = string(n, "ElementList").trim().split("\\s+");
            boolean not = t.length > 0 && t[0].equalsIgnoreCase("NOT");
            List<Integer> list = new ArrayList<Integer>();
            for (int k = not ? 1 : 0; k < t.length; ++k) {
                int z = t[k].matches("\\d+") ? Integer.parseInt(t[k]) : atomicNumber(t[k]);
                if (z > 0) {
                    list.add(z);
                }
            }
            a = new MolAtom(not ? MolAtom.NOTLIST : MolAtom.LIST);
            int[] l = new int[list.size()];
            for (int k = 0; k < l.length; ++k) {
                l[k] = list.get(k);
            }
            a.setList(l);
        } else {
            // No element property means carbon (6); 0 means any atom; outside 0..118 is an error.
            int z = integer(n, "Element", 6);
            if (z < 0 || z > 118) {
                throw new MolFormatException("CDX node " + n.getID() + " has an invalid element " + z);
            }
            a = new MolAtom(z == 0 ? MolAtom.ANY : z);
        }
        a.setCharge(integer(n, "Charge", 0));
        a.setMassno(integer(n, "Isotope", 0));
        String rad = string(n, "Radical");
        // Radical names are matched ignoring case; other values set no radical.
        if ("Doublet".equalsIgnoreCase(rad)) {
            a.setRadicalValue(AtomProperty.Radical.MONOVALENT);
        } else if ("Singlet".equalsIgnoreCase(rad)) {
            a.setRadicalValue(AtomProperty.Radical.DIVALENT_SINGLET);
        } else if ("Triplet".equalsIgnoreCase(rad)) {
            a.setRadicalValue(AtomProperty.Radical.DIVALENT_TRIPLET);
        }
        double[] p = position(n);
        if (p != null) {
            a.setXYZ(p[0], p[1], 0);
        }
        return a;
    }

    private static void addBond(CDXObject b, MolAtom a1, MolAtom a2, Molecule mol) {
        String order = string(b, "Order");
        int type;
        // A missing or unknown order is read as single.
        if (order == null || order.equals("1")) {
            type = MolBond.SINGLE;
        } else if (order.equals("2")) {
            type = MolBond.DOUBLE;
        } else if (order.equals("3")) {
            type = MolBond.TRIPLE;
        } else if (order.equals("1.5")) {
            type = MolBond.AROMATIC;
        } else if (order.equalsIgnoreCase("dative")) {
            type = MolBond.COORDINATE;
        } else {
            type = MolBond.SINGLE;
        }
        String display = string(b, "Display");
        // Displays ending in "End" make the bond start at the atom named by "E", for any bond
        // order.
        boolean reverse = display != null && display.endsWith("End");
        MolBond bond = reverse ? new MolBond(a2, a1, type) : new MolBond(a1, a2, type);
        // Stereo flags are set only on single bonds.
        if (type == MolBond.SINGLE && display != null) {
            if (display.equals("WedgeBegin") || display.equals("WedgeEnd")) {
                bond.setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
            } else if (display.equals("WedgedHashBegin") || display.equals("WedgedHashEnd")) {
                bond.setFlags(StereoConstants.DOWN, StereoConstants.STEREO1_MASK);
            } else if (display.equals("Wavy")) {
                bond.setFlags(StereoConstants.WAVY, StereoConstants.STEREO1_MASK);
            }
        }
        mol.add(bond);
    }

    /** Scales the read molecule to model units and sets its dimension. */
    private static void finish(CDXObject root, Molecule mol) {
        // An average bond of 30 points gives a factor 1.54 / 30 ≈ 0.051. Zero-length bonds are not
        // counted; without bonds the document's BondLength is used, and without that the points
        // are kept.
        double len = 0;
        int n = 0;
        for (int i = 0; i < mol.getBondCount(); ++i) {
            double l = mol.getBond(i).getLength();
            if (l > 0) {
                len += l;
                ++n;
            }
        }
        double ref = n != 0 ? len / n : parse(string(root, "BondLength"), 0);
        double f = ref > 0 ? BOND_LENGTH / ref : 1;
        boolean coords = false;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            // Any non-zero coordinate makes the molecule 2D; a single atom is 2D even at the
            // origin.
            coords |= a.getX() != 0 || a.getY() != 0;
            a.setXYZ(a.getX() * f, a.getY() * f, 0);
        }
        mol.setDim(coords || mol.getAtomCount() == 1 ? 2 : 0);
    }

    /** The 2D position of the object (y up), or null. */
    private static double[] position(CDXObject o) {
        String p = string(o, "p");
        if (p == null) {
            return null;
        }
        // "120.5 88" or "120.5,88"; y is negated because CDX y grows downward.
        String[] t = p.trim().split("[\\s,]+");
        if (t.length < 2) {
            return null;
        }
        return new double[] {parse(t[0], 0), -parse(t[1], 0)};
    }

    private static CDXObject child(CDXObject o, int type) {
        for (CDXObject c = o.firstChild(); c != null; c = c.Next()) {
            if (c.Type() == type) {
                return c;
            }
        }
        return null;
    }

    private static String string(CDXObject o, String key) {
        Object v = o.getProperty(key);
        // A property that is not a String counts as absent.
        return v instanceof String ? (String) v : null;
    }

    private static int integer(CDXObject o, String key, int def) {
        String s = string(o, key);
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            // A decimal is rounded: "1.6" gives 2; text that is no number gives def.
            return (int) Math.round(parse(s, def));
        }
    }

    private static double parse(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** The atomic number of an element symbol, or 0 if unknown. */
    private static int atomicNumber(String sym) {
        try {
            // Unknown symbols give 0, which callers drop.
            return PeriodicSystem.findAtomicNumber(sym);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
