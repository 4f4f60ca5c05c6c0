package beldetia.struc;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Converts a molecule graph to a CDK container to hand standard algorithms on to CDK: CIP labels
 * (cached per graph while its structure and coordinates stay the same) and coordinate layout.
 */
final class CdkBridge {

    /**
     * Keys are held weakly, so an entry goes once its graph is unreachable. Each value is {Long
     * state key, String[][] {atom labels, bond labels}}.
     */
    private static final Map<MoleculeGraph, Object[]> CIP = new WeakHashMap<MoleculeGraph, Object[]>();

    private CdkBridge() {
    }

    /** Returns the CIP label ("R", "S" or null) of each atom. */
    static String[] cipLabels(MoleculeGraph g) {
        return cip(g)[0];
    }

    /** Returns the CIP label ("E", "Z" or null) of each bond. */
    static String[] cipBondLabels(MoleculeGraph g) {
        return cip(g)[1];
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; concurrent callers compute one at a
     * time.
     */
    private static synchronized String[][] cip(MoleculeGraph g) {
        long key = stateKey(g);
        Object[] c = CIP.get(g);
        // An entry is reused only while the state key is unchanged; any change to coordinates,
        // atoms or bond flags recomputes.
        if (c != null && (Long) c[0] == key) {
            return (String[][]) c[1];
        }
        IAtomContainer ac = CdkConverter.toCdk(g, true);
        try {
            // A failed kekulization is not fatal; stereo perception and labelling still run on the
            // aromatic form.
            Kekulization.kekulize(ac);
        } catch (CDKException ex) {
            // no Kekulé form: leave the aromatic bonds unset
        }
        // Graphs of dimension other than 3, 0D included, go to the 2D factory.
        StereoElementFactory f = g.getDim() == 3 ? StereoElementFactory.using3DCoordinates(ac)
                : StereoElementFactory.using2DCoordinates(ac);
        ac.setStereoElements(f.createAll());
        String[] labels = new String[g.getAtomCount()];
        String[] blabels = new String[g.getBondCount()];
        try {
            CIPTool.label(ac);
            for (int i = 0; i < labels.length; ++i) {
                // Labels are read by index, which relies on the converted container keeping the
                // graph's atom order.
                Object d = ac.getAtom(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
                labels[i] = d == null ? null : d.toString();
            }
            for (int i = 0; i < blabels.length; ++i) {
                IBond cb = bondOf(g, ac, i);
                Object d = cb == null ? null : cb.getProperty(CDKConstants.CIP_DESCRIPTOR);
                blabels[i] = d == null ? null : d.toString();
            }
        } catch (RuntimeException ex) {
            // CIP labelling failed on an unusual structure: no labels
        }
        String[][] r = {labels, blabels};
        CIP.put(g, new Object[] {key, r});
        return r;
    }

    /**
     * Computes new coordinates: dim 2 by CDK's structure diagram generator (the atoms with the
     * given indices, if any, keep their places), dim 3 by CDK's 3D model builder. Tetrahedral
     * parities and cis/trans double bonds are kept. Returns false if the layout failed (the
     * coordinates are then unchanged).
     */
    static boolean layout(MoleculeGraph g, int dim, int[] fixed) {
        int n = g.getAtomCount();
        // Parities are saved before the layout because new coordinates can change what getParity
        // reports.
        int[] parity = new int[n];
        int odim = g.getDim();
        for (int i = 0; i < n; ++i) {
            parity[i] = g.getParity(i);
        }
        // stereo elements from the coordinates, or from the parity and cis/trans flags in 0D
        IAtomContainer ac = CdkConverter.toCdk(g, true);
        try {
            for (IBond b : ac.bonds()) {
                b.setStereo(IBond.Stereo.NONE);
            }
            if (dim == 3) {
                ac = ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(ac, false);
            } else {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                Set<IAtom> afix = new HashSet<IAtom>();
                Set<IBond> bfix = new HashSet<IBond>();
                // Bonds with both ends fixed are fixed too, so the fixed fragment keeps its shape.
                if (fixed != null) {
                    for (int i : fixed) {
                        afix.add(ac.getAtom(i));
                    }
                    for (IBond b : ac.bonds()) {
                        if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                            bfix.add(b);
                        }
                    }
                }
                sdg.setMolecule(ac, false, afix, bfix);
                sdg.generateCoordinates();
            }
        } catch (Exception ex) {
            // Nothing has been written to the graph yet, so a failure leaves it as it was.
            return false;
        }
        for (int i = 0; i < n; ++i) {
            IAtom ca = ac.getAtom(i);
            MolAtom a = g.getAtom(i);
            // An atom without a 3D point falls back to its 2D point with z = 0.
            if (dim == 3 && ca.getPoint3d() != null) {
                a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
            } else if (ca.getPoint2d() != null) {
                // CDK lays out bonds of length 1.5; the model draws them 1.54 long
                double f = fixed == null ? 1.54 / 1.5 : 1;
                a.setXYZ(ca.getPoint2d().x * f, ca.getPoint2d().y * f, 0);
            }
        }
        g.setDim(dim == 3 ? 3 : 2);
        for (int i = 0; i < g.getBondCount(); ++i) {
            MolBond b = g.getBond(i);
            // Stereo1 bits are cleared unless the bond holds the full mask value, which is kept.
            if ((b.getFlags() & MoleculeGraph.BOND_STEREO1_MASK) != MoleculeGraph.BOND_STEREO1_MASK) {
                b.setFlags(0, MoleculeGraph.BOND_STEREO1_MASK);
            }
        }
        if (dim == 3) {
            // the 3D builder ignores the configuration: mirror the model if that restores it
            int same = 0;
            int inverted = 0;
            for (int i = 0; i < n; ++i) {
                if (parity[i] == MoleculeGraph.PARITY_ODD || parity[i] == MoleculeGraph.PARITY_EVEN) {
                    int p = g.getParity(i);
                    if (p == parity[i]) {
                        ++same;
                    } else if (p == 3 - parity[i]) {
                        ++inverted;
                    }
                }
            }
            // Mirroring z inverts every tetrahedral center at once. It happens only when more
            // centers came out inverted than kept; a tie keeps the model.
            if (inverted > same) {
                for (int i = 0; i < n; ++i) {
                    MolAtom a = g.getAtom(i);
                    a.setXYZ(a.getX(), a.getY(), -a.getZ());
                }
            }
        } else {
            for (int i = 0; i < n; ++i) {
                if (parity[i] == MoleculeGraph.PARITY_ODD || parity[i] == MoleculeGraph.PARITY_EVEN) {
                    // In 2D the saved parities are re-imposed on the new layout through
                    // StereoCalc.
                    StereoCalc.setParity(g, i, parity[i]);
                }
            }
        }
        return true;
    }

    /** The CDK bond of bond i of the graph (bonds are converted in order, those with ends outside skipped). */
    private static IBond bondOf(MoleculeGraph g, IAtomContainer ac, int i) {
        MolBond b = g.getBond(i);
        int i1 = g.indexOf(b.getAtom1());
        int i2 = g.indexOf(b.getAtom2());
        // Null when an end is not in the graph, which gives that bond a null label.
        return (i1 < 0 || i2 < 0) ? null : ac.getBond(ac.getAtom(i1), ac.getAtom(i2));
    }

    private static long stateKey(MoleculeGraph g) {
        // The key starts from grinvCC and mixes in coordinates, atom data and bond flags.
        long h = g.grinvCC;
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            h = h * 31 + Double.hashCode(a.getX());
            h = h * 31 + Double.hashCode(a.getY());
            h = h * 31 + Double.hashCode(a.getZ());
        }
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            // The charge is rounded, so a change that leaves the rounded value the same keeps the
            // key.
            h = h * 31 + a.getAtno() * 7919L + Math.round(a.getCharge()) * 131L + a.getMassno()
                    + a.getImplicitHcount() * 17L;
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            h = h * 31 + g.getBond(i).getFlags();
        }
        return h;
    }
}
