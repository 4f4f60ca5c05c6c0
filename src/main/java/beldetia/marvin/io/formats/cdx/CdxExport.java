package beldetia.marvin.io.formats.cdx;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Export module of the ChemDraw binary CDX format: one file a structure, with a page holding a
 * fragment per molecule (a reaction's components each as a fragment, tied together by a reaction
 * step). Atoms are written with their positions (points, y down, a bond 14.4 points long),
 * element, charge, isotope and radical; bonds with their order and wedges. A structure without
 * coordinates is laid out in 2D first. {@link CDXParser} reads the output back.
 */
public class CdxExport extends MolExportModule implements CDXConstants {

    /** The bond length of the drawing, in points. */
    private static final double BOND_POINTS = 14.4;
    /**
     * Model bond length. Coordinates are scaled by 14.4 / 1.54, about 9.35 points per model unit.
     */
    private static final double MODEL_BOND = 1.54;

    private ByteArrayOutputStream out;
    private int nextId;

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        out = new ByteArrayOutputStream();
        nextId = 1;
        // Header: the signature, then four fixed bytes, then zero padding up to CDX_HEADER_LENGTH,
        // which CDXParser skips.
        out.writeBytes(CDX_SIGNATURE.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {4, 3, 2, 1});
        out.writeBytes(new byte[CDX_HEADER_LENGTH - 12]);
        object(kCDXObj_Document);
        if (m.getName() != null && !m.getName().isEmpty()) {
            string(kCDXProp_Name, m.getName());
        }
        // 16.16 fixed point: 14.4 * 65536 = 943718.4, written as 943718.
        property(kCDXProp_BondLength, ints((int) Math.round(BOND_POINTS * 65536)));
        object(kCDXObj_Page);
        if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            List<Integer> reactants = new ArrayList<Integer>();
            List<Integer> products = new ArrayList<Integer>();
            List<Integer> agents = new ArrayList<Integer>();
            // One-element array so that fragment() can advance the shared x offset. Reactants,
            // agents and products are placed left to right in that order.
            double[] offset = {0};
            for (Molecule c : rxn.getReactants()) {
                reactants.add(fragment(layout(c), offset));
            }
            for (Molecule c : rxn.getAgents()) {
                agents.add(fragment(layout(c), offset));
            }
            for (Molecule c : rxn.getProducts()) {
                products.add(fragment(layout(c), offset));
            }
            // The reaction step is written after the fragments because it lists their ids.
            object(kCDXObj_ReactionScheme);
            object(kCDXObj_ReactionStep);
            property(kCDXProp_ReactionStep_Reactants, ints(reactants));
            property(kCDXProp_ReactionStep_Products, ints(products));
            if (!agents.isEmpty()) {
                property(kCDXProp_ReactionStep_ObjectsAboveArrow, ints(agents));
            }
            // Closes the step, then the scheme.
            end();
            end();
        } else {
            fragment(layout(m), null);
        }
        // Closes the page, then the document.
        end();
        end();
        return out.toByteArray();
    }

    @Override
    public boolean isCleanable() {
        return true;
    }

    /** The molecule with 2D coordinates (a laid out copy if it has none). */
    private static Molecule layout(Molecule m) {
        // Only a structure with dim 0 and at least two atoms is laid out. The layout works on a
        // clone, so the caller's molecule keeps its coordinates.
        if (m.getDim() != 0 || m.getAtomCount() < 2) {
            return m;
        }
        Molecule c = m.cloneMolecule();
        CdkConverter.layout2D(c);
        return c;
    }

    /**
     * Writes a fragment; with an offset, the fragments are placed side by side from left to right.
     * @return the fragment's id
     */
    private int fragment(Molecule m, double[] offset) {
        int fid = object(kCDXObj_Fragment);
        double f = BOND_POINTS / MODEL_BOND;
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            minX = Math.min(minX, m.getAtom(i).getX());
            maxX = Math.max(maxX, m.getAtom(i).getX());
            maxY = Math.max(maxY, m.getAtom(i).getY());
        }
        // A lone molecule is shifted 100 points right. A reaction component is shifted so that its
        // leftmost atom lands 50 points past the offset, e.g. at x = 50 for the first one.
        double dx = offset == null ? 100 : offset[0] + 50 - minX * f;
        Map<MolAtom, Integer> ids = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            ids.put(a, object(kCDXObj_Node));
            double x = a.getX() * f + dx;
            // CDX y grows downward, so y is flipped. The highest atom (maxY) lands at y = 100.
            double y = (maxY - a.getY()) * f + 100;
            // y is written before x, matching the order CDXParser reads.
            property(kCDXProp_2DPosition, ints((int) Math.round(y * 65536), (int) Math.round(x * 65536)));
            int z = a.getAtno();
            // Carbon and atom numbers outside 1..118 write no element property.
            if (z > 0 && z <= 118 && z != 6) {
                property(kCDXProp_Node_Element, shorts(z));
            }
            if (a.getCharge() != 0) {
                // Charge is written as one signed byte, the short form CDXParser accepts.
                property(kCDXProp_Atom_Charge, new byte[] {(byte) a.getCharge()});
            }
            if (a.getMassno() != 0) {
                property(kCDXProp_Atom_Isotope, shorts(a.getMassno()));
            }
            // Maps radical ordinals to RADICALS indices in CDXParser: 1 to Doublet, 3 to Singlet,
            // 2 and 4 to Triplet. Other ordinals write nothing.
            int rad = a.getRadicalValue().ordinal();
            if (rad == 1) {
                property(kCDXProp_Atom_Radical, new byte[] {2});
            } else if (rad == 3) {
                property(kCDXProp_Atom_Radical, new byte[] {1});
            } else if (rad == 2 || rad == 4) {
                property(kCDXProp_Atom_Radical, new byte[] {3});
            }
            if (z == MolAtom.PSEUDO && a.getAliasstr() != null) {
                string(kCDXProp_Atom_GenericNickname, a.getAliasstr());
            } else if (z == MolAtom.ANY) {
                property(kCDXProp_Node_Element, shorts(0));
            }
            end();
        }
        if (offset != null) {
            // Advances past this fragment's width plus a 50-point gap. A fragment 3 model units
            // wide adds about 78 points.
            offset[0] += (maxX - minX) * f + 50;
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            object(kCDXObj_Bond);
            // All nodes are written before any bond, so both end ids are already in the map.
            property(kCDXProp_Bond_Begin, ints(ids.get(b.getAtom1())));
            property(kCDXProp_Bond_End, ints(ids.get(b.getAtom2())));
            int t = b.getType();
            // Bits match bondOrder() in CDXParser. Single and other types write no order, which
            // the parser reads as "1".
            int order = t == 2 ? 0x0002 : t == 3 ? 0x0004 : t == MolBond.AROMATIC ? 0x0080 : t == MolBond.COORDINATE ? 0x1000 : 0;
            if (order != 0) {
                property(kCDXProp_Bond_Order, shorts(order));
            }
            int s = b.getFlags() & StereoConstants.STEREO1_MASK;
            if (t == 1 && s != 0) {
                // Only single bonds get a display: BOND_DISPLAYS index 6 (WedgeBegin) for up, 3
                // (WedgedHashBegin) for down, and 8 (Wavy) for any other stereo flag.
                property(kCDXProp_Bond_Display, shorts(s == StereoConstants.UP ? 6 : s == StereoConstants.DOWN ? 3 : 8));
            }
            end();
        }
        end();
        return fid;
    }

    private int object(int tag) {
        // Ids are consecutive from 1 across the whole document and restart for each convert().
        int id = nextId++;
        short16(tag);
        out.writeBytes(ints(id));
        return id;
    }

    private void end() {
        short16(kCDXProp_EndObject);
    }

    private void property(int tag, byte[] v) {
        short16(tag);
        // The length is written as 16 bits, without the 0xffff long-length form.
        short16(v.length);
        out.writeBytes(v);
    }

    /** A CDX string property: no style runs, then the text. */
    private void string(int tag, String s) {
        // Two leading zero bytes give a style run count of 0, which cdxString() skips. The text is
        // Latin-1.
        byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
        byte[] v = new byte[t.length + 2];
        System.arraycopy(t, 0, v, 2, t.length);
        property(tag, v);
    }

    private void short16(int v) {
        // Low byte first (little-endian).
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static byte[] shorts(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int x : v) {
            b.putInt(x);
        }
        return b.array();
    }

    private static byte[] ints(List<Integer> v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = v.get(i);
        }
        return ints(a);
    }
}
