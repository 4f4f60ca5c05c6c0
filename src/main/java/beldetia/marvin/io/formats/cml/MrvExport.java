package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.AtomProperty;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Export module of the MRV (Marvin document) format: an XML file whose root {@code cml} holds one
 * {@code MDocument} per structure, each with an {@code MChemicalStruct} holding a
 * {@code molecule}, a {@code reaction} (reactant, agent and product lists) or an R-group root
 * molecule followed by its {@code Rgroup} definitions.
 * <p>A molecule is written with its name (title), atoms (element, coordinates, charge, isotope,
 * radical, atom map, alias, pseudo label, R-group reference, atom lists, tetrahedral parity of
 * structures without coordinates), bonds (order, wedges, cis/trans of structures without
 * coordinates), S-groups (as {@code molecule} children with a {@code role}) and properties (the
 * SDF fields). Options: "P" pretty print (one element a line), "S" save selection.
 * {@link MrvImport} reads the output back.
 */
public class MrvExport extends MolExportModule {

    /** MRV role names of the S-group types (the order of {@link SgroupType}). */
    static final Object[][] ROLES = {
        {SgroupType.SUPERATOM, "SuperatomSgroup"}, {SgroupType.MULTIPLE, "MultipleSgroup"},
        {SgroupType.SRU, "SruSgroup"}, {SgroupType.MONOMER, "MonomerSgroup"}, {SgroupType.MER, "MerSgroup"},
        {SgroupType.COPOLYMER, "CopolymerSgroup"}, {SgroupType.COPOLYMER_ALT, "CopolymerSgroup"},
        {SgroupType.COPOLYMER_RAN, "CopolymerSgroup"}, {SgroupType.COPOLYMER_BLK, "CopolymerSgroup"},
        {SgroupType.CROSSLINK, "CrossLinkSgroup"}, {SgroupType.MODIFICATION, "ModificationSgroup"},
        {SgroupType.MIXTURE, "MixtureSgroup"}, {SgroupType.FORMULATION, "FormulationSgroup"},
        {SgroupType.DATA, "DataSgroup"}, {SgroupType.ANY, "AnyPolymerSgroup"},
        {SgroupType.GENERIC, "GenericSgroup"}, {SgroupType.COMPONENT, "ComponentSgroup"},
        {SgroupType.MULTICENTER, "MulticenterSgroup"}, {SgroupType.GRAFT, "GraftSgroup"},
        {SgroupType.AMINOACID, "AminoAcidSgroup"}
    };

    /** S-group connectivity names, indexed by Sgroup.SCN_*. */
    static final String[] CONNECT = {"", "hh", "ht", "eu"};

    /**
     * Set from the option string; controls every line break through nl().
     */
    private boolean pretty;
    private boolean saveSelection;
    /**
     * Numbers molecule ids across the whole document. Reset only in open(), so ids stay unique
     * over several convert() calls.
     */
    private int molCounter;
    private final String format;

    public MrvExport() {
        this("mrv");
    }

    /** @param format "mrv" or "cml" (plain CML, without the document wrapper) */
    protected MrvExport(String format) {
        this.format = format;
    }

    @Override
    protected int parseOption(String opts, int i) {
        int j;
        // A returned position past i means the option matched, and parsing resumes there.
        if ((j = nextOpt(opts, i, "P")) > i) {
            pretty = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "S")) > i) {
            saveSelection = true;
            return j;
        }
        return super.parseOption(opts, i);
    }

    @Override
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    @Override
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        // Resets the flags before super.open() takes the new option string, so options from an
        // earlier open() do not carry over. The header is built afterwards because nl() reads
        // pretty.
        pretty = false;
        saveSelection = false;
        molCounter = 0;
        super.open(fmtopts, guiProps);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl()
                + "<cml xmlns=\"http://www.beldetia.com\" version=\"Beldetia file format v1\">" + nl();
    }

    @Override
    public Object close() throws MolExportException {
        // Always ends with a line break, even without pretty printing.
        return "</cml>\n";
    }

    @Override
    public boolean isDocumentExport() {
        return true;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol, true);
        StringBuilder sb = new StringBuilder();
        // Only "mrv" wraps each structure in MDocument and MChemicalStruct.
        boolean doc = format.equals("mrv");
        if (doc) {
            sb.append("<MDocument>").append(nl()).append("<MChemicalStruct>").append(nl());
        }
        if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            sb.append("<reaction").append(attr("title", rxn.getName())).append('>').append(nl());
            list(sb, "reactantList", rxn.getReactants());
            list(sb, "agentList", rxn.getAgents());
            list(sb, "productList", rxn.getProducts());
            // Properties come from the molecule as passed in, not from the preconverted copy.
            writeProperties(sb, mol.properties());
            sb.append("</reaction>").append(nl());
        } else if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            // Only the root carries the properties; R-group members are written without them.
            writeMolecule(sb, rg.getRoot(), mol.properties());
            for (int i = 0; i < rg.getRgroupCount(); ++i) {
                sb.append("<Rgroup").append(attr("rgroupID", String.valueOf(rg.getRgroupId(i)))).append('>').append(nl());
                for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
                    writeMolecule(sb, rg.getRgroupMember(i, j), null);
                }
                sb.append("</Rgroup>").append(nl());
            }
        } else {
            writeMolecule(sb, m, mol.properties());
        }
        if (doc) {
            sb.append("</MChemicalStruct>").append(nl()).append("</MDocument>").append(nl());
        }
        return sb.toString();
    }

    private void list(StringBuilder sb, String tag, Molecule[] mols) {
        if (mols.length == 0) {
            return;
        }
        sb.append('<').append(tag).append('>').append(nl());
        for (Molecule c : mols) {
            writeMolecule(sb, c, null);
        }
        sb.append("</").append(tag).append('>').append(nl());
    }

    private String nl() {
        return pretty ? "\n" : "";
    }

    private void writeMolecule(StringBuilder sb, Molecule m, MPropertyContainer props) {
        // Ids continue across the document: the third molecule written gets "m3".
        String id = "m" + (++molCounter);
        sb.append("<molecule").append(attr("molID", id)).append(attr("title", m.getName()));
        if (m.isAbsStereo()) {
            sb.append(attr("absStereo", "true"));
        }
        sb.append('>').append(nl());
        if (props != null) {
            writeProperties(sb, props);
        }
        Map<MolAtom, String> ids = new IdentityHashMap<MolAtom, String>();
        int dim = m.getDim();
        sb.append("<atomArray>").append(nl());
        // R-group attachment point atoms are written as the attachmentPoint of their neighbour
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                // Ids are consecutive over the atoms that are written. For atoms C, attachment, O
                // they are a1 and a2; the attachment atom gets none.
                ids.put(a, "a" + (ids.size() + 1));
            }
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            if (ids.containsKey(m.getAtom(i))) {
                writeAtom(sb, m, i, ids, dim);
            }
        }
        sb.append("</atomArray>").append(nl());
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            // Bonds to unwritten atoms are dropped. Ids b1, b2 ... are then numbered over the kept
            // bonds only.
            if (ids.containsKey(b.getAtom1()) && ids.containsKey(b.getAtom2())) {
                bonds.add(b);
            }
        }
        if (!bonds.isEmpty()) {
            sb.append("<bondArray>").append(nl());
            for (int i = 0; i < bonds.size(); ++i) {
                writeBond(sb, bonds.get(i), i, ids, dim);
            }
            sb.append("</bondArray>").append(nl());
        }
        for (int k = 0; k < m.getSgroupCount(); ++k) {
            writeSgroup(sb, m, m.getSgroup(k), k, ids);
        }
        sb.append("</molecule>").append(nl());
    }

    private void writeAtom(StringBuilder sb, Molecule m, int i, Map<MolAtom, String> ids, int dim) {
        MolAtom a = m.getAtom(i);
        sb.append("<atom").append(attr("id", ids.get(a)));
        int z = a.getAtno();
        switch (z) {
            case MolAtom.RGROUP:
                sb.append(attr("elementType", "R")).append(attr("rgroupRef", String.valueOf(a.getRgroup())));
                break;
            case MolAtom.PSEUDO:
                sb.append(attr("elementType", "*")).append(attr("mrvPseudo", a.getAliasstr()));
                break;
            case MolAtom.LIST:
            case MolAtom.NOTLIST: {
                // Symbols joined by the list's own separator and ended by ':'. A list of 7 and 8
                // gives "L,N,O:", the negated list "L!N!O:".
                StringBuilder l = new StringBuilder(z == MolAtom.LIST ? "L," : "L!");
                int[] list = a.getList();
                for (int k = 0; list != null && k < list.length; ++k) {
                    l.append(k == 0 ? "" : z == MolAtom.LIST ? "," : "!").append(PeriodicSystem.getSymbol(list[k]));
                }
                sb.append(attr("elementType", "L")).append(attr("mrvQueryProps", l + ":"));
                break;
            }
            default:
                sb.append(attr("elementType", elementName(z)));
                break;
        }
        // A structure with dim 0 gets no coordinates.
        if (dim == 3) {
            sb.append(attr("x3", num(a.getX()))).append(attr("y3", num(a.getY()))).append(attr("z3", num(a.getZ())));
        } else if (dim == 2) {
            sb.append(attr("x2", num(a.getX()))).append(attr("y2", num(a.getY())));
        }
        if (a.getCharge() != 0) {
            sb.append(attr("formalCharge", String.valueOf(a.getCharge())));
        }
        if (a.getMassno() != 0) {
            sb.append(attr("isotope", String.valueOf(a.getMassno())));
        }
        if (a.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
            sb.append(attr("radical", a.getRadicalValue().name().toLowerCase(Locale.ROOT)));
        }
        if (a.getAtomMap() != 0) {
            sb.append(attr("mrvMap", String.valueOf(a.getAtomMap())));
        }
        int ap = 0;
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolAtom l = a.getLigand(k);
            if (l.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                // Bit 2 for order 2, bit 1 otherwise. An atom carrying both gets "both".
                ap |= l.getRgroupAttachmentPointOrder() == 2 ? 2 : 1;
            }
        }
        if (ap != 0) {
            sb.append(attr("attachmentPoint", ap == 3 ? "both" : String.valueOf(ap)));
        }
        // For a pseudo atom the alias is already written as mrvPseudo.
        if (z != MolAtom.PSEUDO && a.getAliasstr() != null && a.getAliasstr().length() != 0) {
            sb.append(attr("mrvAlias", a.getAliasstr()));
        }
        if (a.getValenceProp() > 0) {
            sb.append(attr("mrvValence", String.valueOf(a.getValenceProp())));
        }
        int sgt = a.getStereoGroupType();
        if (sgt >= 1 && sgt <= 3) {
            // "abs" carries no number; the others append it, e.g. "or1" or "and2".
            sb.append(attr("mrvStereoGroup", sgt == 1 ? "abs" : (sgt == 2 ? "or" : "and") + a.getStereoGroupNumber()));
        }
        if (saveSelection && a.isSelected()) {
            sb.append(attr("sel", "1"));
        }
        // Parity is written only for a structure without coordinates.
        int parity = dim == 0 ? a.getFlags() & StereoConstants.PARITY_MASK : 0;
        if (parity == StereoConstants.PARITY_ODD || parity == StereoConstants.PARITY_EVEN) {
            // The parity of a structure without coordinates, in the MDL sense (by atom index, an
            // implicit H the highest): written with the neighbour references it is defined on.
            StringBuilder refs = new StringBuilder();
            MolAtom[] lig = sortedLigands(m, a);
            for (MolAtom l : lig) {
                refs.append(refs.length() == 0 ? "" : " ").append(ids.get(l));
            }
            // The atom then closes with a child element instead of "/>".
            sb.append("><atomParity").append(attr("atomRefs4", refs.toString())).append('>')
                    .append(parity == StereoConstants.PARITY_ODD ? "1" : "-1").append("</atomParity></atom>");
        } else {
            sb.append("/>");
        }
        sb.append(nl());
    }

    /** The neighbours of a in index order, padded with a itself for an implicit H. */
    static MolAtom[] sortedLigands(Molecule m, MolAtom a) {
        MolAtom[] lig = new MolAtom[a.getLigandCount()];
        for (int k = 0; k < lig.length; ++k) {
            lig[k] = a.getLigand(k);
        }
        // Sorted by index in m, the order the parity is defined on.
        java.util.Arrays.sort(lig, (p, q) -> Integer.compare(m.indexOf(p), m.indexOf(q)));
        if (lig.length == 3) {
            // A fourth reference, the atom itself, stands for the implicit H.
            lig = java.util.Arrays.copyOf(lig, 4);
            lig[3] = a;
        }
        return lig;
    }

    private static String elementName(int z) {
        switch (z) {
            case MolAtom.ANY:
                return "A";
            case MolAtom.HETERO:
                return "Q";
            case MolAtom.STAR:
                return "*";
            case MolAtom.LP:
                return "LP";
            default:
                // Atom numbers outside 1..118 are written as "*".
                return z > 0 && z <= 118 ? PeriodicSystem.getSymbol(z) : "*";
        }
    }

    private void writeBond(StringBuilder sb, MolBond b, int i, Map<MolAtom, String> ids, int dim) {
        sb.append("<bond").append(attr("id", "b" + (i + 1)))
                .append(attr("atomRefs2", ids.get(b.getAtom1()) + " " + ids.get(b.getAtom2())));
        int t = b.getType();
        // Aromatic is "A", types 1 to 3 are their number, and anything else falls back to "1".
        sb.append(attr("order", t == MolBond.AROMATIC ? "A" : t >= 1 && t <= 3 ? String.valueOf(t) : "1"));
        // Types above 3 other than aromatic, and ANY, also keep their raw type in queryType.
        if (t > 3 && t != MolBond.AROMATIC || t == MolBond.ANY) {
            sb.append(attr("queryType", String.valueOf(t)));
        }
        int f = b.getFlags();
        String stereo = null;
        if (t == 1) {
            int s = f & StereoConstants.STEREO1_MASK;
            // Wavy uses the MDL convention value 4; up is a wedge (W), down a hash (H).
            stereo = s == StereoConstants.WAVY ? "<bondStereo convention=\"MDL\" conventionValue=\"4\"/>"
                    : s == StereoConstants.UP ? "<bondStereo>W</bondStereo>"
                    : s == StereoConstants.DOWN ? "<bondStereo>H</bondStereo>" : null;
        } else if (t == 2) {
            int s = f & StereoConstants.STEREO2_MASK;
            if (s == StereoConstants.CTUNSPEC) {
                stereo = "<bondStereo convention=\"MDL\" conventionValue=\"3\"/>";
            } else if (dim == 0 && (s == StereoConstants.CIS || s == StereoConstants.TRANS)) {
                MolAtom a1 = b.getCTAtom1();
                MolAtom a4 = b.getCTAtom4();
                if (a1 != null && a4 != null) {
                    stereo = "<bondStereo" + attr("atomRefs4", ids.get(a1) + " " + ids.get(b.getAtom1()) + " "
                            + ids.get(b.getAtom2()) + " " + ids.get(a4)) + ">"
                            + (s == StereoConstants.CIS ? "C" : "T") + "</bondStereo>";
                }
            }
        }
        // A bond without stereo is self-closing.
        sb.append(stereo == null ? "/>" : ">" + stereo + "</bond>").append(nl());
    }

    private void writeSgroup(StringBuilder sb, Molecule m, Sgroup sg, int k, Map<MolAtom, String> ids) {
        SgroupType st = sg.getSgroupType();
        String role = "GenericSgroup";
        for (Object[] r : ROLES) {
            if (r[0] == st) {
                role = (String) r[1];
                break;
            }
        }
        sb.append("<molecule").append(attr("id", "sg" + (k + 1))).append(attr("role", role));
        // The copolymer types share one role, so every one except plain COPOLYMER is told apart by
        // subType.
        if (st.getIntType() == Sgroup.ST_COPOLYMER && st != SgroupType.COPOLYMER) {
            sb.append(attr("subType", st.getMolfileName()));
        }
        // refs() leaves out atoms that have no id.
        sb.append(attr("atomRefs", refs(sg.getAtomArray(), ids)));
        if (sg.getParentSgroup() != null) {
            // The parent is referenced by its index in m, the same numbering as the "sg" ids.
            sb.append(attr("parentID", "sg" + (m.indexOf(sg.getParentSgroup()) + 1)));
        }
        if (sg instanceof DataSgroup) {
            DataSgroup d = (DataSgroup) sg;
            sb.append(attr("fieldName", d.getFieldName())).append(attr("fieldData", d.getData()))
                    .append(attr("units", d.getUnits())).append(attr("context", d.getContext()));
            if (d.getFieldType() == DataSgroup.FT_NUMERIC) {
                sb.append(attr("fieldType", "N"));
            }
            sb.append("/>").append(nl());
            return;
        }
        if (sg instanceof MultipleSgroup) {
            MultipleSgroup ms = (MultipleSgroup) sg;
            sb.append(attr("title", String.valueOf(ms.getMultiplier())));
            StringBuilder pa = new StringBuilder();
            for (MolAtom a : sg.getAtomArray()) {
                // patoms lists only atoms of the repeating unit that have an id.
                if (ms.isRepeatingUnitAtom(a) && ids.containsKey(a)) {
                    pa.append(pa.length() == 0 ? "" : " ").append(ids.get(a));
                }
            }
            sb.append(attr("patoms", pa.toString())).append("/>").append(nl());
            return;
        }
        sb.append(attr("title", sg.getSubscript()));
        if (sg.getSuperscript() != null && !sg.getSuperscript().isEmpty()) {
            sb.append(attr("charge", sg.getSuperscript()));
        }
        int c = sg.getConnectivity();
        if (c > 0 && c < CONNECT.length) {
            sb.append(attr("connect", CONNECT[c]));
        }
        if (!(sg instanceof SuperatomSgroup)) {
            sb.append("/>").append(nl());
            return;
        }
        SuperatomSgroup sup = (SuperatomSgroup) sg;
        List<Integer> orders = sup.getAttachmentPointOrders();
        // A superatom without attachment points is self-closing.
        if (orders.isEmpty()) {
            sb.append("/>").append(nl());
            return;
        }
        sb.append('>').append(nl()).append("<AttachmentPointArray>").append(nl());
        for (int order : orders) {
            MolAtom a = sup.getAttachmentPoint(order).getAtom();
            // An attachment point on an atom without an id is left out.
            if (ids.containsKey(a)) {
                sb.append("<attachmentPoint").append(attr("atom", ids.get(a)))
                        .append(attr("order", String.valueOf(order))).append("/>").append(nl());
            }
        }
        sb.append("</AttachmentPointArray>").append(nl()).append("</molecule>").append(nl());
    }

    private static String refs(MolAtom[] atoms, Map<MolAtom, String> ids) {
        StringBuilder s = new StringBuilder();
        for (MolAtom a : atoms) {
            String id = ids.get(a);
            if (id != null) {
                s.append(s.length() == 0 ? "" : " ").append(id);
            }
        }
        return s.toString();
    }

    private void writeProperties(StringBuilder sb, MPropertyContainer pc) {
        String[] keys = pc.getKeys();
        if (keys.length == 0) {
            return;
        }
        sb.append("<propertyList>").append(nl());
        for (String key : keys) {
            String v = pc.getString(key);
            // Keys whose string value is null are skipped.
            if (v == null) {
                continue;
            }
            // numbers and booleans keep their type; other values are read back as strings
            Object o = pc.getObject(key);
            // Other value types get null here, and attr() then drops the dataType attribute.
            String type = o instanceof Integer || o instanceof Double || o instanceof Boolean
                    ? "xsd:" + pc.get(key).getPropXSDType() : null;
            sb.append("<property").append(attr("dictRef", key)).append(attr("title", key)).append('>')
                    .append("<scalar").append(attr("dataType", type)).append('>').append(escape(v))
                    .append("</scalar></property>").append(nl());
        }
        sb.append("</propertyList>").append(nl());
    }

    private static String num(double d) {
        String s = String.format(Locale.ROOT, "%.4f", d);
        // Keeps tiny negatives from printing a sign: -0.00001 formats as "-0.0000" and is written
        // as "0.0000".
        return s.equals("-0.0000") ? "0.0000" : s;
    }

    /** An attribute with a leading space, or "" for a null or empty value. */
    static String attr(String name, String value) {
        // An unnamed molecule therefore gets no title attribute at all.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return " " + name + "=\"" + escape(value) + "\"";
    }

    /** Escapes the XML special characters (and line breaks, kept in attributes). */
    static String escape(String s) {
        Map<Character, String> ent = ENTITIES;
        StringBuilder b = null;
        for (int i = 0; i < s.length(); ++i) {
            String e = ent.get(s.charAt(i));
            // A builder is made only at the first special character; a string without one is
            // returned as is. For example, "a<b" becomes "a&lt;b".
            if (e != null && b == null) {
                b = new StringBuilder(s.substring(0, i));
            }
            if (b != null) {
                b.append(e != null ? e : String.valueOf(s.charAt(i)));
            }
        }
        return b == null ? s : b.toString();
    }

    private static final Map<Character, String> ENTITIES = new HashMap<Character, String>();

    static {
        ENTITIES.put('&', "&amp;");
        ENTITIES.put('<', "&lt;");
        ENTITIES.put('>', "&gt;");
        ENTITIES.put('"', "&quot;");
        // Line breaks become character references because XML attribute normalization would turn
        // literal ones into spaces.
        ENTITIES.put('\n', "&#10;");
        ENTITIES.put('\r', "&#13;");
    }
}
