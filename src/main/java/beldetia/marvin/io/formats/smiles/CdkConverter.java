package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.TetrahedralChirality;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts a molecule graph to a CDK atom container (atom i of the graph is atom i of the
 * container), to hand standard algorithms on to CDK: canonical SMILES writing and 2D coordinate
 * generation. Stereo is taken from the atom parities (low 3 bits of the atom flags) and the
 * cis/trans bond flags of molecules without coordinates, from the coordinates and wedges
 * otherwise.
 */
public final class CdkConverter {

    /**
     * Bond flag bits. UP and DOWN are the two wedge bits, and both together (STEREO1_MASK) mean
     * either direction. CIS and TRANS hold the double bond configuration read without coordinates.
     */
    private static final int CIS = 0x40;
    private static final int TRANS = 0x80;
    private static final int STEREO1_MASK = 0x30;
    private static final int UP = 0x10;
    private static final int DOWN = 0x20;

    private CdkConverter() {
    }

    /**
     * Builds the CDK container of the graph: elements (other atoms as pseudo atoms labelled with
     * their alias or symbol), charges, mass numbers, implicit hydrogens, radicals, atom maps,
     * coordinates, bond orders (aromatic bonds kekulized where possible, keeping their aromatic
     * flag) and stereo.
     * @param g the graph
     * @param stereo whether stereo elements are created
     */
    public static IAtomContainer toCdk(MoleculeGraph g, boolean stereo) {
        IChemObjectBuilder bld = SilentChemObjectBuilder.getInstance();
        IAtomContainer ac = bld.newAtomContainer();
        int n = g.getAtomCount();
        int dim = g.getDim();
        for (int i = 0; i < n; ++i) {
            MolAtom a = g.getAtom(i);
            int z = a.getAtno();
            IAtom ca;
            // Only atomic numbers 1 to 118 become real elements. Zero and the special atom codes
            // (R-group, any, pseudo and so on) become pseudo atoms.
            if (z > 0 && z <= 118) {
                ca = bld.newAtom();
                ca.setAtomicNumber(z);
                ca.setSymbol(Elements.ofNumber(z).symbol());
                // A negative implicit hydrogen count is stored as 0.
                ca.setImplicitHydrogenCount(Math.max(0, a.getImplicitHcount()));
            } else {
                IPseudoAtom pa = bld.newInstance(IPseudoAtom.class);
                String label = a.getAliasstr();
                boolean labelled = label != null && label.length() != 0;
                // Label order: the alias first, then "R" with the R-group number for R-group
                // atoms, otherwise "*".
                pa.setLabel(labelled ? label : z == MolAtom.RGROUP ? "R" + a.getRgroup() : "*");
                pa.setImplicitHydrogenCount(0);
                ca = pa;
            }
            ca.setFormalCharge(a.getCharge());
            if (a.getMassno() > 0) {
                ca.setMassNumber(a.getMassno());
            }
            if (a.getAtomMap() > 0) {
                ca.setMapIdx(a.getAtomMap());
            }
            if (dim == 3) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            } else if (dim == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            ac.addAtom(ca);
            // Adds one single electron per unpaired electron; a count of 0 or less adds none.
            // Index i is valid because the atom was just added as atom i.
            int unpaired = a.getRadicalCount();
            for (int k = 0; k < unpaired; ++k) {
                ac.addSingleElectron(i);
            }
        }
        boolean aromatic = false;
        for (int i = 0; i < g.getBondCount(); ++i) {
            MolBond b = g.getBond(i);
            int i1 = g.indexOf(b.getAtom1());
            int i2 = g.indexOf(b.getAtom2());
            // Bonds to atoms outside the graph are skipped, so bond indices of the container can
            // differ from those of the graph.
            if (i1 < 0 || i2 < 0) {
                continue;
            }
            int t = b.getType();
            // Aromatic, coordinate and other bond types start as single bonds; aromatic ones are
            // reset to UNSET below.
            IBond.Order order = t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE;
            ac.addBond(i1, i2, order);
            IBond cb = ac.getBond(ac.getBondCount() - 1);
            if (t == MolBond.AROMATIC) {
                aromatic = true;
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                // The UNSET order marks the bonds Kekulization has to assign; the fallback below
                // relies on this mark.
                cb.setOrder(IBond.Order.UNSET);
            }
            int st = b.getFlags() & STEREO1_MASK;
            // Wedges are read only in 2D; in 3D the coordinates alone give the stereo.
            if (dim == 2 && st == UP) {
                cb.setStereo(IBond.Stereo.UP);
            } else if (dim == 2 && st == DOWN) {
                cb.setStereo(IBond.Stereo.DOWN);
            } else if (dim == 2 && st == STEREO1_MASK) {
                cb.setStereo(IBond.Stereo.UP_OR_DOWN);
            }
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(ac);
            } catch (CDKException ex) {
                // no Kekulé form: the aromatic bonds are written as single bonds of aromatic atoms
                for (IBond cb : ac.bonds()) {
                    if (cb.getOrder() == IBond.Order.UNSET) {
                        cb.setOrder(IBond.Order.SINGLE);
                    }
                }
            }
        }
        if (stereo) {
            if (dim == 0) {
                addParityStereo(g, ac, null);
            } else {
                StereoElementFactory f = dim == 3 ? StereoElementFactory.using3DCoordinates(ac)
                        : StereoElementFactory.using2DCoordinates(ac);
                // Replaces any stereo elements already in the container.
                ac.setStereoElements(f.createAll());
                // parities read without coordinates that no wedge gives (cleaned structures)
                Set<IAtom> done = new HashSet<IAtom>();
                for (IStereoElement<?, ?> se : ac.stereoElements()) {
                    if (se instanceof ITetrahedralChirality) {
                        done.add(((ITetrahedralChirality) se).getChiralAtom());
                    }
                }
                // Only atoms whose wedges gave no tetrahedral stereo get it from their parity.
                // With coordinates, cis/trans flags are not used.
                addParityStereo(g, ac, done);
            }
            for (IStereoElement<?, ?> se : ac.stereoElements()) {
                if (se instanceof ITetrahedralChirality) {
                    // The graph index equals the container index because every graph atom was
                    // added in order.
                    MolAtom a = g.getAtom(ac.indexOf(((ITetrahedralChirality) se).getChiralAtom()));
                    int type = a.getStereoGroupType();
                    int num = a.getStereoGroupNumber();
                    // Stereo group type 2 is relative ("or"), 3 racemic ("and"); other types get
                    // no group info. Number 0 counts as 1, e.g. type 3 with number 0 gives GRP_RAC
                    // | (1 << GRP_NUM_SHIFT).
                    int grp = type == 2 ? IStereoElement.GRP_REL : type == 3 ? IStereoElement.GRP_RAC : 0;
                    if (grp != 0) {
                        se.setGroupInfo(grp | (Math.max(1, num) << IStereoElement.GRP_NUM_SHIFT));
                    }
                }
            }
        }
        return ac;
    }

    /**
     * Tetrahedral stereo from the atom parities; without coordinates (skip == null) double bond
     * stereo from the cis/trans flags too.
     * @param skip the atoms that already have tetrahedral stereo, or null
     */
    private static void addParityStereo(MoleculeGraph g, IAtomContainer ac, Set<IAtom> skip) {
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            // The parity is the low 3 bits of the atom flags; only 1 and 2 define a configuration.
            int p = a.getFlags() & 7;
            if (p != 1 && p != 2 || skip != null && skip.contains(ac.getAtom(i))) {
                continue;
            }
            List<Integer> lig = new ArrayList<Integer>();
            for (int k = 0; k < a.getBondCount(); ++k) {
                int j = g.indexOf(a.getLigand(k));
                if (j >= 0) {
                    lig.add(j);
                }
            }
            // Tetrahedral stereo needs 3 or 4 ligands; with 3, the focus atom stands for the
            // implicit hydrogen or lone pair.
            if (lig.size() < 3 || lig.size() > 4) {
                continue;
            }
            // The parity refers to the ligands in increasing index order, so they are sorted
            // first. For example, ligands 2, 5, 7, 9 give l = {9, 2, 5, 7}.
            lig.sort(null);
            IAtom focus = ac.getAtom(i);
            IAtom[] l = new IAtom[4];
            // parity 1: with the last ligand (or the implicit H / lone pair) away, the others by
            // increasing index run clockwise; seen from that ligand they run anticlockwise
            l[0] = lig.size() == 4 ? ac.getAtom(lig.get(3)) : focus;
            for (int k = 0; k < 3; ++k) {
                l[k + 1] = ac.getAtom(lig.get(k));
            }
            ITetrahedralChirality.Stereo s = p == 1 ? ITetrahedralChirality.Stereo.ANTI_CLOCKWISE
                    : ITetrahedralChirality.Stereo.CLOCKWISE;
            ac.addStereoElement(new TetrahedralChirality(focus, l, s));
        }
        // This loop runs only without coordinates (skip == null).
        for (int i = 0; skip == null && i < g.getBondCount(); ++i) {
            MolBond b = g.getBond(i);
            int ct = b.getFlags() & (CIS | TRANS);
            if (b.getType() != MolBond.DOUBLE || (ct != CIS && ct != TRANS)) {
                continue;
            }
            MolAtom r1 = b.getCTAtom1();
            MolAtom r4 = b.getCTAtom4();
            if (r1 == null || r4 == null) {
                continue;
            }
            IBond db = ac.getBond(ac.getAtom(g.indexOf(b.getAtom1())), ac.getAtom(g.indexOf(b.getAtom2())));
            IBond b1 = ac.getBond(ac.getAtom(g.indexOf(r1)), ac.getAtom(g.indexOf(b.getAtom1())));
            IBond b2 = ac.getBond(ac.getAtom(g.indexOf(b.getAtom2())), ac.getAtom(g.indexOf(r4)));
            // Atoms not bonded in the container leave the cis/trans flag unused.
            if (db == null || b1 == null || b2 == null) {
                continue;
            }
            // CIS means the reference atoms getCTAtom1 and getCTAtom4 lie on the same side.
            IDoubleBondStereochemistry.Conformation c = ct == CIS
                    ? IDoubleBondStereochemistry.Conformation.TOGETHER
                    : IDoubleBondStereochemistry.Conformation.OPPOSITE;
            ac.addStereoElement(new DoubleBondStereochemistry(db, new IBond[] {b1, b2}, c));
        }
    }

    /**
     * Whether a 2D molecule lost stereo read without coordinates: an atom keeps a parity (atom
     * flags) that its wedges do not give, or a double bond has cis/trans flags its coordinates
     * contradict (a clean that ignored them).
     */
    public static boolean hasLostStereo(Molecule m) {
        // Only 2D molecules can disagree with their wedges; other dimensions always return false.
        if (m.getDim() != 2) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            int p = m.getAtom(i).getFlags() & 7;
            if ((p == 1 || p == 2) && m.getParity(i) == 0) {
                return true;
            }
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            int ct = b.getFlags() & (CIS | TRANS);
            // getStereo2 gives the configuration the coordinates imply; a mismatch with the flags
            // counts as lost.
            if (b.getType() == MolBond.DOUBLE && (ct == CIS || ct == TRANS) && (m.getStereo2(b) & (CIS | TRANS)) != ct) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of the molecule laid out again from its parities and cis/trans flags, if
     * {@link #hasLostStereo} finds stereo its coordinates lost; otherwise the molecule itself.
     */
    public static Molecule restoreStereo(Molecule m) {
        if (!hasLostStereo(m)) {
            return m;
        }
        Molecule c = m.cloneMolecule();
        for (int i = 0; i < c.getAtomCount(); ++i) {
            // Atoms without a flag parity take the parity their wedges give now, so the new layout
            // keeps that stereo too. Flag parities stay as they are.
            int p = c.getAtom(i).getFlags() & 7;
            if (p == 1 || p == 2) {
                continue;
            }
            int q = m.getParity(i);
            c.getAtom(i).setFlags(q == 1 || q == 2 ? q : 0, 7);
        }
        // Dimension 0 makes the clean lay the molecule out from parities and cis/trans flags.
        c.setDim(0);
        // If the layout fails, the original molecule is returned unchanged.
        return layout2D(c) ? c : m;
    }

    /**
     * Computes 2D coordinates for a molecule by the model's stereo-keeping clean
     * ({@link Molecule#clean}): wedges from the parities (atom flags, for molecules read without
     * coordinates), double bonds laid out by their cis/trans flags. The molecule becomes
     * two-dimensional.
     * @return true on success
     */
    public static boolean layout2D(Molecule m) {
        return m.clean(2, null);
    }
}
