package beldetia.marvin.io.formats.mrv;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Import module of the MRV (Marvin document) and CML formats. A record is a {@code cml} root,
 * an {@code MDocument}, an {@code MChemicalStruct}, a {@code molecule} or a {@code reaction}
 * element; the first structure in it is read: a molecule with its properties, atoms (in
 * element form or in the compact attribute-array form), bonds, S-groups (child molecules with a
 * {@code role}; superatom groups may hold their own atoms and bonds), a reaction (reactant,
 * agent and product lists) or an R-group root molecule with its {@code Rgroup} definitions.
 * It reads what {@link beldetia.marvin.io.formats.cml.MrvExport} writes.
 */
public class MrvImport extends MolImportModule {

    /**
     * Each pair holds a role attribute value and the type code handed to SgroupType.getType.
     */
    private static final String[][] ROLES = {
        {"SuperatomSgroup", "SUP"}, {"MultipleSgroup", "MUL"}, {"SruSgroup", "SRU"},
        {"MonomerSgroup", "MON"}, {"MerSgroup", "MER"}, {"CopolymerSgroup", "COP"},
        {"CrossLinkSgroup", "CRO"}, {"ModificationSgroup", "MOD"}, {"MixtureSgroup", "MIX"},
        {"FormulationSgroup", "FOR"}, {"DataSgroup", "DAT"}, {"AnyPolymerSgroup", "ANY"},
        {"GenericSgroup", "GEN"}, {"ComponentSgroup", "COM"}, {"MulticenterSgroup", "MCV"},
        {"GraftSgroup", "GRA"}, {"AminoAcidSgroup", "AAS"}
    };

    /**
     * The index is the connectivity value set for the matching connect attribute: "hh" is 1, "ht"
     * is 2 and "eu" is 3.
     */
    private static final String[] CONNECT = {"", "hh", "ht", "eu"};

    private MolInputStream input;
    private int lines;

    @Override
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        super.initMolImport(mis);
        input = mis;
    }

    @Override
    public int getLineCount() {
        return lines;
    }

    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    /** Reads the record and returns the structure element (molecule or reaction), or null. */
    private Element readStructure() throws IOException {
        StringBuilder sb = new StringBuilder();
        lines = 0;
        // The stream holds one record, so everything left is read, and lines counts it for
        // getLineCount.
        for (String l = input.readLine(); l != null; l = input.readLine()) {
            sb.append(l).append('\n');
            ++lines;
        }
        // Blank input gives null, which readMol and readDocument report as no record.
        String text = sb.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        Document dom;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            // Documents with a DOCTYPE declaration fail to parse and are reported as a
            // MolFormatException.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            // Fatal errors end the parse, while DefaultHandler ignores warnings and recoverable
            // errors.
            b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
                @Override
                public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            dom = b.parse(new InputSource(new StringReader(text)));
        } catch (ParserConfigurationException | SAXException ex) {
            throw new MolFormatException("Malformed MRV/CML document: " + ex.getMessage(), ex);
        }
        return findStructure(dom.getDocumentElement());
    }

    private static Element findStructure(Element e) {
        String n = local(e);
        // The search is depth-first in document order, so a reaction is found before its component
        // molecules and a molecule before its S-group children.
        if (n.equals("molecule") || n.equals("reaction")) {
            return e;
        }
        for (Element c : children(e, null)) {
            Element s = findStructure(c);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        Element s = readStructure();
        if (s == null) {
            return false;
        }
        if (local(s).equals("reaction")) {
            if (!(mol instanceof RxnMolecule)) {
                throw new MolFormatException("A reaction cannot be read into a " + mol.getClass().getSimpleName());
            }
            readReaction(s, (RxnMolecule) mol);
        } else if (mol instanceof RgMolecule && !rgroups(s).isEmpty()) {
            readRgMolecule(s, (RgMolecule) mol);
        } else {
            readMolecule(s, mol, true);
        }
        return true;
    }

    /**
     * Reads the record into the document; a reaction or an R-group structure replaces a main
     * molecule of another type (keeping its properties).
     */
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        Element s = readStructure();
        if (s == null) {
            return null;
        }
        MoleculeGraph g = doc.getMainMoleculeGraph();
        // The current main molecule is reused when its type fits.
        Molecule m = g instanceof Molecule ? (Molecule) g : new Molecule();
        Molecule result;
        if (local(s).equals("reaction")) {
            RxnMolecule rxn = m instanceof RxnMolecule ? (RxnMolecule) m : new RxnMolecule();
            readReaction(s, rxn);
            result = rxn;
        } else if (!rgroups(s).isEmpty()) {
            RgMolecule rg = m instanceof RgMolecule ? (RgMolecule) m : new RgMolecule();
            readRgMolecule(s, rg);
            result = rg;
        } else {
            readMolecule(s, m, true);
            result = m;
        }
        // Properties of the replaced main molecule are carried over only for keys the record did
        // not set, so record values win.
        if (result != m) {
            MPropertyContainer from = m.properties();
            for (String key : from.getKeys()) {
                if (result.properties().get(key) == null) {
                    result.properties().set(key, from.get(key));
                }
            }
        }
        result.setInputFormat("mrv");
        // The document is changed only when the main molecule object was replaced.
        if (result != g) {
            doc.setMainMoleculeGraph(result);
        }
        return doc;
    }

    private void readReaction(Element e, RxnMolecule rxn) throws MolFormatException {
        rxn.setName(e.getAttribute("title"));
        String[] lists = {"reactantList", "agentList", "productList"};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int k = 0; k < lists.length; ++k) {
            for (Element l : children(e, lists[k])) {
                for (Element me : children(l, "molecule")) {
                    Molecule c = new Molecule();
                    readMolecule(me, c, false);
                    rxn.addComponent(c, types[k]);
                }
            }
        }
        readProperties(e, rxn);
    }

    /** The Rgroup siblings that follow a root molecule. */
    private static List<Element> rgroups(Element molecule) {
        List<Element> l = new ArrayList<Element>();
        if (molecule.getParentNode() instanceof Element) {
            l.addAll(children((Element) molecule.getParentNode(), "Rgroup"));
        }
        return l;
    }

    private void readRgMolecule(Element root, RgMolecule rg) throws MolFormatException {
        Molecule r = new Molecule();
        readMolecule(root, r, false);
        rg.setRoot(r);
        rg.setName(r.getName());
        readProperties(root, rg);
        for (Element g : rgroups(root)) {
            // A missing or non-numeric rgroupID gives 0.
            int id = parseInt(g.getAttribute("rgroupID"));
            for (Element me : children(g, "molecule")) {
                Molecule member = new Molecule();
                readMolecule(me, member, false);
                rg.addRgroup(id, member);
            }
        }
        // This runs only after all members have been added.
        MolImportUtil.convertRgroupAttachments(rg);
    }

    /** Reads the properties, typed by the dataType of their scalar (untyped ones as strings). */
    private static void readProperties(Element e, Molecule mol) throws MolFormatException {
        for (Element pl : children(e, "propertyList")) {
            for (Element p : children(pl, "property")) {
                // The title names the property, and the dictRef only when the title is empty; a
                // property with neither is skipped.
                String key = p.getAttribute("title").isEmpty() ? p.getAttribute("dictRef") : p.getAttribute("title");
                List<Element> sc = children(p, "scalar");
                // The first scalar gives both value and type; without a scalar the whole text is
                // the value, read as a string.
                String v = sc.isEmpty() ? p.getTextContent() : sc.get(0).getTextContent();
                String type = sc.isEmpty() ? "" : sc.get(0).getAttribute("dataType");
                if (!key.isEmpty()) {
                    try {
                        mol.properties().set(key, MPropHandler.stringToScalar(type.isEmpty() ? null : type, v));
                    } catch (IOException | RuntimeException ex) {
                        throw new MolFormatException("Bad value of property " + key + ": " + v, ex);
                    }
                }
            }
        }
    }

    /** Reads a molecule element into mol (its properties too if withProps). */
    private void readMolecule(Element e, Molecule mol, boolean withProps) throws MolFormatException {
        mol.setName(e.getAttribute("title").isEmpty() ? null : e.getAttribute("title"));
        mol.setAbsStereo("true".equals(e.getAttribute("absStereo")));
        readProperties(e, mol);
        Map<String, MolAtom> atoms = new HashMap<String, MolAtom>();
        Map<MolAtom, Element> parities = new HashMap<MolAtom, Element>();
        int[] dim = {0};
        readAtoms(e, mol, atoms, parities, dim);
        List<Element> sgroups = children(e, "molecule");
        Map<Element, List<MolAtom>> ownAtoms = new HashMap<Element, List<MolAtom>>();
        for (Element sg : sgroups) {
            int before = mol.getAtomCount();
            readAtoms(sg, mol, atoms, parities, dim);
            List<MolAtom> own = new ArrayList<MolAtom>();
            // The atoms appended while reading this S-group element are its own atoms; readSgroup
            // adds them to the group even if atomRefs omits them.
            for (int i = before; i < mol.getAtomCount(); ++i) {
                own.add(mol.getAtom(i));
            }
            ownAtoms.put(sg, own);
        }
        List<Object[]> ct = new ArrayList<Object[]>();
        // Bonds are read only after the atoms of the molecule and of every S-group child, so a
        // bond may join atoms defined in different elements.
        readBonds(e, mol, atoms, ct);
        for (Element sg : sgroups) {
            readBonds(sg, mol, atoms, ct);
        }
        mol.setDim(dim[0]);
        // Parities and cis/trans flags from the file are applied only when no atom has
        // coordinates, and only once all atoms and bonds are in mol, since the parity depends on
        // atom indices.
        if (dim[0] == 0) {
            for (Map.Entry<MolAtom, Element> p : parities.entrySet()) {
                readParity(mol, p.getKey(), p.getValue(), atoms);
            }
            for (Object[] c : ct) {
                ((MolBond) c[0]).setStereo2Flags((MolAtom) c[1], (MolAtom) c[2], (Integer) c[3]);
            }
        }
        Map<String, Sgroup> byId = new HashMap<String, Sgroup>();
        List<Object[]> parents = new ArrayList<Object[]>();
        for (Element se : sgroups) {
            Sgroup sg = readSgroup(se, mol, atoms, ownAtoms.get(se));
            if (sg != null) {
                // A later S-group with the same id replaces the earlier one as a parent target.
                byId.put(se.getAttribute("id"), sg);
                if (!se.getAttribute("parentID").isEmpty()) {
                    parents.add(new Object[] {sg, se.getAttribute("parentID")});
                }
            }
        }
        // Parents are resolved after all S-groups exist, so a child may come before its parent; an
        // unknown parentID is ignored.
        for (Object[] p : parents) {
            Sgroup parent = byId.get((String) p[1]);
            if (parent != null) {
                parent.addChildSgroup((Sgroup) p[0]);
            }
        }
    }

    private void readAtoms(Element e, Molecule mol, Map<String, MolAtom> atoms, Map<MolAtom, Element> parities,
                           int[] dim) throws MolFormatException {
        for (Element arr : children(e, "atomArray")) {
            List<Element> list = children(arr, "atom");
            // An atomArray with no atom children but an atomID attribute is the compact form.
            if (list.isEmpty() && arr.hasAttribute("atomID")) {
                readCompactAtoms(arr, mol, atoms, dim);
                continue;
            }
            for (Element ae : list) {
                Map<String, String> v = new HashMap<String, String>();
                for (int k = 0; k < ae.getAttributes().getLength(); ++k) {
                    Node n = ae.getAttributes().item(k);
                    v.put(n.getNodeName(), n.getNodeValue());
                }
                MolAtom a = newAtom(v, dim);
                mol.add(a);
                atoms.put(v.get("id"), a);
                List<Element> par = children(ae, "atomParity");
                if (!par.isEmpty()) {
                    parities.put(a, par.get(0));
                }
            }
        }
    }

    /** The compact form: one space-separated attribute list per atom property. */
    private void readCompactAtoms(Element arr, Molecule mol, Map<String, MolAtom> atoms, int[] dim)
            throws MolFormatException {
        Map<String, String[]> cols = new HashMap<String, String[]>();
        for (int k = 0; k < arr.getAttributes().getLength(); ++k) {
            Node n = arr.getAttributes().item(k);
            cols.put(n.getNodeName(), n.getNodeValue().trim().split("\\s+"));
        }
        String[] ids = cols.get("atomID");
        for (int i = 0; i < ids.length; ++i) {
            Map<String, String> v = new HashMap<String, String>();
            for (Map.Entry<String, String[]> c : cols.entrySet()) {
                // Columns shorter than atomID leave the remaining atoms without that property.
                if (i < c.getValue().length) {
                    String s = c.getValue()[i];
                    // Outside the coordinate columns, "0" and "." mean absent, so the defaults of
                    // newAtom apply (elementType "C . N" makes the second atom carbon); coordinate
                    // columns keep every value, so a 0 coordinate survives.
                    if (!s.equals("0") && !s.equals(".") || c.getKey().startsWith("x") || c.getKey().startsWith("y")
                            || c.getKey().startsWith("z")) {
                        v.put(c.getKey(), s);
                    }
                }
            }
            v.put("id", ids[i]);
            MolAtom a = newAtom(v, dim);
            mol.add(a);
            atoms.put(ids[i], a);
        }
    }

    private MolAtom newAtom(Map<String, String> v, int[] dim) throws MolFormatException {
        // An atom without elementType is carbon.
        String el = v.getOrDefault("elementType", "C");
        MolAtom a;
        switch (el) {
            case "R":
                a = new MolAtom(MolAtom.RGROUP);
                a.setRgroup(parseInt(v.getOrDefault("rgroupRef", "0")));
                break;
            case "*":
                a = new MolAtom(v.containsKey("mrvPseudo") ? MolAtom.PSEUDO : MolAtom.STAR);
                if (v.containsKey("mrvPseudo")) {
                    a.setAliasstr(v.get("mrvPseudo"));
                }
                break;
            case "A":
                a = new MolAtom(MolAtom.ANY);
                break;
            case "Q":
                a = new MolAtom(MolAtom.HETERO);
                break;
            case "LP":
                a = new MolAtom(MolAtom.LP);
                break;
            case "L":
                a = listAtom(v.get("mrvQueryProps"));
                break;
            default: {
                int z = atomicNumber(el);
                // An unknown symbol is accepted only with an mrvPseudo label, and then as a pseudo
                // atom.
                if (z <= 0) {
                    if (!v.containsKey("mrvPseudo")) {
                        throw new MolFormatException("Unknown element \"" + el + "\"");
                    }
                    a = new MolAtom(MolAtom.PSEUDO);
                    a.setAliasstr(v.get("mrvPseudo"));
                } else {
                    a = new MolAtom(z);
                }
                break;
            }
        }
        if (v.containsKey("x3")) {
            // 3D coordinates win over 2D ones; a missing z3 is 0, and a missing y throws. Any 3D
            // atom makes the molecule 3D, and 2D atoms never lower it.
            a.setXYZ(dbl(v.get("x3")), dbl(v.get("y3")), dbl(v.getOrDefault("z3", "0")));
            dim[0] = 3;
        } else if (v.containsKey("x2")) {
            a.setXYZ(dbl(v.get("x2")), dbl(v.get("y2")), 0);
            dim[0] = Math.max(dim[0], 2);
        }
        a.setCharge(parseInt(v.getOrDefault("formalCharge", "0")));
        a.setMassno(parseInt(v.getOrDefault("isotope", "0")));
        if (v.containsKey("radical")) {
            try {
                a.setRadicalValue(AtomProperty.Radical.valueOf(v.get("radical").toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                throw new MolFormatException("Unknown radical \"" + v.get("radical") + "\"", ex);
            }
        }
        a.setAtomMap(parseInt(v.getOrDefault("mrvMap", "0")));
        String ap = v.get("attachmentPoint");
        if (ap != null) {
            // "both" stands for both attachment points, value 3; other values are parsed as
            // integers, 0 if not numeric.
            a.setAttach(ap.equals("both") ? 3 : parseInt(ap));
        }
        // A pseudo atom's alias already holds its pseudo label, so mrvAlias does not override it.
        if (v.containsKey("mrvAlias") && a.getAtno() != MolAtom.PSEUDO) {
            a.setAliasstr(v.get("mrvAlias"));
        }
        if (v.containsKey("mrvValence")) {
            a.setValenceProp(parseInt(v.get("mrvValence")));
        }
        String stg = v.get("mrvStereoGroup");
        if (stg != null) {
            // enhanced stereo: "abs", "orN" or "andN"
            String g = stg.toLowerCase(Locale.ROOT);
            // For example, "or2" gives type 2 number 2, "abs" gives type 1 number 0, and "and10"
            // gives type 3 number 10; all digits in the value form the number.
            int type = g.startsWith("abs") ? 1 : g.startsWith("or") ? 2 : g.startsWith("and") ? 3 : 0;
            if (type == 0) {
                throw new MolFormatException("Unknown stereo group \"" + stg + "\"");
            }
            a.setStereoGroupType(type);
            String n = g.replaceAll("[^0-9]", "");
            a.setStereoGroupNumber(n.isEmpty() ? 0 : Integer.parseInt(n));
        }
        if ("1".equals(v.get("sel"))) {
            a.setSelected(true);
        }
        return a;
    }

    /** An atom list from its query property, "L,C,N:" (list) or "L!C!N:" (not list). */
    private static MolAtom listAtom(String q) throws MolFormatException {
        // The length check keeps charAt(1) within the string.
        if (q == null || q.length() < 2 || !q.startsWith("L")) {
            throw new MolFormatException("Atom list without elements");
        }
        boolean not = q.charAt(1) == '!';
        // "L,C,N:" gives the body "C,N" and the list [6, 7]; "L!C!N:" gives a NOTLIST of the same
        // elements. The trailing colon is optional.
        String body = q.substring(2, q.endsWith(":") ? q.length() - 1 : q.length());
        String[] syms = body.split(not ? "!" : ",");
        int[] list = new int[syms.length];
        for (int k = 0; k < syms.length; ++k) {
            list[k] = atomicNumber(syms[k].trim());
        }
        MolAtom a = new MolAtom(not ? MolAtom.NOTLIST : MolAtom.LIST);
        a.setList(list);
        return a;
    }

    private static void readParity(Molecule mol, MolAtom a, Element pe, Map<String, MolAtom> atoms) {
        String[] refs = pe.getAttribute("atomRefs4").trim().split("\\s+");
        int sign = parseInt(pe.getTextContent().trim());
        // A zero or unparsable sign, or other than four references, leaves the atom without
        // parity.
        if (refs.length != 4 || sign == 0) {
            return;
        }
        // The parity is stored by neighbour index order; a written order that differs from the
        // index order of this molecule flips it.
        int[] idx = new int[4];
        for (int k = 0; k < 4; ++k) {
            MolAtom r = atoms.get(refs[k]);
            // An unknown reference, or the centre atom itself, sorts after every real neighbour.
            idx[k] = r == null || r == a ? Integer.MAX_VALUE : mol.indexOf(r);
        }
        int swaps = 0;
        for (int i = 0; i < 4; ++i) {
            for (int j = i + 1; j < 4; ++j) {
                if (idx[i] > idx[j]) {
                    ++swaps;
                }
            }
        }
        // This counts inversions of the written neighbour order against this molecule's atom
        // indices, and an odd count flips the written sign. For example, indices 2, 5, 7 and the
        // centre atom give no inversion, so sign 1 becomes PARITY_ODD; indices 5, 2, 7 give one
        // inversion, so the same sign becomes PARITY_EVEN.
        boolean odd = (sign > 0) == (swaps % 2 == 0);
        a.setFlags(odd ? StereoConstants.PARITY_ODD : StereoConstants.PARITY_EVEN, StereoConstants.PARITY_MASK);
    }

    private static void readBonds(Element e, Molecule mol, Map<String, MolAtom> atoms, List<Object[]> ct)
            throws MolFormatException {
        for (Element arr : children(e, "bondArray")) {
            for (Element be : children(arr, "bond")) {
                String[] refs = be.getAttribute("atomRefs2").trim().split("\\s+");
                MolAtom a1 = refs.length == 2 ? atoms.get(refs[0]) : null;
                MolAtom a2 = refs.length == 2 ? atoms.get(refs[1]) : null;
                // Both atomRefs2 ids must name atoms already read, from the molecule or from any
                // of its S-groups.
                if (a1 == null || a2 == null) {
                    throw new MolFormatException("Bond " + be.getAttribute("id") + " refers to unknown atoms \""
                            + be.getAttribute("atomRefs2") + "\"");
                }
                String o = be.getAttribute("order");
                // Order "A" or "a" is aromatic, a missing order is single, and anything else is an
                // integer (0 if not numeric); a queryType overrides it.
                int type = o.equals("A") || o.equals("a") ? MolBond.AROMATIC
                        : o.isEmpty() ? MolBond.SINGLE : parseInt(o);
                if (!be.getAttribute("queryType").isEmpty()) {
                    type = parseInt(be.getAttribute("queryType"));
                }
                MolBond b = new MolBond(a1, a2, type);
                for (Element st : children(be, "bondStereo")) {
                    String s = st.getTextContent().trim();
                    String cv = st.getAttribute("conventionValue");
                    // A W or H text takes precedence over the conventionValue. conventionValue 1,
                    // 6 and 4 apply only to bonds of type 1, and 3 only to type 2. Later
                    // bondStereo children overwrite earlier ones in the same mask.
                    if (s.equals("W")) {
                        b.setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
                    } else if (s.equals("H")) {
                        b.setFlags(StereoConstants.DOWN, StereoConstants.STEREO1_MASK);
                    } else if (cv.equals("1") && type == 1) {
                        b.setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
                    } else if (cv.equals("6") && type == 1) {
                        b.setFlags(StereoConstants.DOWN, StereoConstants.STEREO1_MASK);
                    } else if (cv.equals("4") && type == 1) {
                        b.setFlags(StereoConstants.WAVY, StereoConstants.STEREO1_MASK);
                    } else if (cv.equals("3") && type == 2) {
                        b.setFlags(StereoConstants.CTUNSPEC, StereoConstants.CTUNSPEC);
                    } else if ((s.equals("C") || s.equals("T")) && type == 2) {
                        String[] r4 = st.getAttribute("atomRefs4").trim().split("\\s+");
                        // The cis/trans flag is stored only when the first and last reference
                        // atoms are known; it is set on the bond later, after all bonds exist.
                        if (r4.length == 4 && atoms.get(r4[0]) != null && atoms.get(r4[3]) != null) {
                            MolAtom x1 = atoms.get(r4[0]);
                            MolAtom x4 = atoms.get(r4[3]);
                            // the reference atoms are given in the order of atomRefs2 or reversed
                            if (atoms.get(r4[1]) == a2) {
                                MolAtom t = x1;
                                x1 = x4;
                                x4 = t;
                            }
                            ct.add(new Object[] {b, x1, x4,
                                s.equals("C") ? StereoConstants.CIS : StereoConstants.TRANS});
                        }
                    }
                }
                mol.add(b);
            }
        }
    }

    private Sgroup readSgroup(Element se, Molecule mol, Map<String, MolAtom> atoms, List<MolAtom> own)
            throws MolFormatException {
        String role = se.getAttribute("role");
        String mdl = null;
        for (String[] r : ROLES) {
            if (r[0].equals(role)) {
                mdl = r[1];
            }
        }
        // An unknown role yields no S-group, and the atoms of the element stay in the molecule.
        if (mdl == null) {
            return null;
        }
        // For a copolymer, the subType, if given, is the type code.
        if (mdl.equals("COP") && !se.getAttribute("subType").isEmpty()) {
            mdl = se.getAttribute("subType");
        }
        SgroupType st;
        try {
            st = SgroupType.getType(mdl);
        } catch (IllegalArgumentException ex) {
            // A code that SgroupType does not know becomes a generic S-group.
            st = SgroupType.GENERIC;
        }
        Sgroup sg = SgroupFactory.createSgroup(mol, st);
        for (String id : se.getAttribute("atomRefs").trim().split("\\s+")) {
            MolAtom a = atoms.get(id);
            if (a != null) {
                sg.add(a);
            }
        }
        for (MolAtom a : own) {
            if (!sg.contains(a)) {
                sg.add(a);
            }
        }
        if (sg instanceof DataSgroup) {
            DataSgroup d = (DataSgroup) sg;
            d.setFieldName(se.getAttribute("fieldName"));
            d.setData(se.getAttribute("fieldData"));
            if (!se.getAttribute("units").isEmpty()) {
                d.setUnits(se.getAttribute("units"));
            }
            if (!se.getAttribute("context").isEmpty()) {
                d.setContext(se.getAttribute("context"));
            }
            if ("N".equals(se.getAttribute("fieldType"))) {
                d.setFieldType(DataSgroup.FT_NUMERIC);
            }
        } else if (sg instanceof MultipleSgroup) {
            MultipleSgroup ms = (MultipleSgroup) sg;
            // The title of a multiple S-group is its multiplier, 0 if not numeric.
            ms.setMultiplier(parseInt(se.getAttribute("title")));
            for (String id : se.getAttribute("patoms").trim().split("\\s+")) {
                if (atoms.get(id) != null) {
                    ms.setRepeatingUnitAtom(atoms.get(id), true);
                }
            }
        } else {
            if (!se.getAttribute("title").isEmpty()) {
                sg.setSubscript(se.getAttribute("title"));
            }
            if (!se.getAttribute("charge").isEmpty()) {
                sg.setSuperscript(se.getAttribute("charge"));
            }
            String c = se.getAttribute("connect");
            // Index 0 is skipped, so a missing connect attribute leaves the connectivity
            // unchanged.
            for (int k = 1; k < CONNECT.length; ++k) {
                if (CONNECT[k].equals(c)) {
                    sg.setConnectivity(k);
                }
            }
        }
        if (sg instanceof SuperatomSgroup) {
            for (Element apa : children(se, "AttachmentPointArray")) {
                for (Element ap : children(apa, "attachmentPoint")) {
                    MolAtom a = atoms.get(ap.getAttribute("atom"));
                    // A missing order, or one below 1, becomes 1.
                    if (a != null) {
                        ((SuperatomSgroup) sg).addAttachmentPoint(a, Math.max(1, parseInt(ap.getAttribute("order"))));
                    }
                }
            }
        }
        mol.addSgroup(sg, true);
        return sg;
    }

    /** The element children of e with the given local name (all if null). */
    private static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Direct children are matched by local name, so prefixed names such as cml:molecule
            // match too.
            if (n instanceof Element && (name == null || local((Element) n).equals(name))) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static String local(Element e) {
        String n = e.getNodeName();
        int c = n.indexOf(':');
        // The parser is not namespace aware, so node names keep their prefix, which is stripped
        // here.
        return c >= 0 ? n.substring(c + 1) : n;
    }

    private static int parseInt(String s) {
        try {
            // Null, empty and non-numeric values all give 0.
            return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static double dbl(String s) throws MolFormatException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException ex) {
            throw new MolFormatException("Invalid coordinate \"" + s + "\"");
        }
    }

    /** The atomic number of an element symbol, or 0 if unknown. */
    private static int atomicNumber(String sym) {
        try {
            return PeriodicSystem.findAtomicNumber(sym);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
