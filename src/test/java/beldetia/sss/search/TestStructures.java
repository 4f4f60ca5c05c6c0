package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Builds test molecules from SMILES through CDK, with 2D coordinates and wedges for the
 * stereo centres, so the search tests do not depend on the format modules.
 */
final class TestStructures {

    private static final int BOND_UP = 0x10;
    private static final int BOND_DOWN = 0x20;
    /** Cis/trans unspecified: a double bond written without / or \. */
    private static final int CT_UNSPEC = 0x100;

    private TestStructures() {
    }

    static Molecule mol(String smiles) {
        try {
            IAtomContainer ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(ac);
            Molecule m = new Molecule();
            MolAtom[] atoms = new MolAtom[ac.getAtomCount()];
            for (int i = 0; i < atoms.length; i++) {
                IAtom a = ac.getAtom(i);
                MolAtom ma = new MolAtom(a.getAtomicNumber(), a.getPoint2d().x, a.getPoint2d().y, 0);
                ma.setCharge(a.getFormalCharge() == null ? 0 : a.getFormalCharge());
                if (a.getMassNumber() != null) {
                    ma.setMassno(a.getMassNumber());
                }
                atoms[i] = ma;
                m.add(ma);
            }
            java.util.Set<IBond> stereoDoubleBonds = new java.util.HashSet<>();
            for (org.openscience.cdk.interfaces.IStereoElement<?, ?> se : ac.stereoElements()) {
                if (se instanceof org.openscience.cdk.interfaces.IDoubleBondStereochemistry) {
                    stereoDoubleBonds.add(((org.openscience.cdk.interfaces.IDoubleBondStereochemistry) se).getStereoBond());
                }
            }
            for (IBond b : ac.bonds()) {
                MolAtom a1 = atoms[ac.indexOf(b.getBegin())];
                MolAtom a2 = atoms[ac.indexOf(b.getEnd())];
                int type = b.isAromatic() ? MolBond.AROMATIC : b.getOrder().numeric();
                int stereo = 0;
                switch (b.getDisplay()) {
                    case WedgeBegin:
                        stereo = BOND_UP;
                        break;
                    case WedgedHashBegin:
                        stereo = BOND_DOWN;
                        break;
                    case WedgeEnd:
                        stereo = BOND_UP;
                        MolAtom t = a1;
                        a1 = a2;
                        a2 = t;
                        break;
                    case WedgedHashEnd:
                        stereo = BOND_DOWN;
                        MolAtom u = a1;
                        a1 = a2;
                        a2 = u;
                        break;
                    default:
                        break;
                }
                if (type == MolBond.DOUBLE && !b.isInRing() && !stereoDoubleBonds.contains(b)) {
                    stereo |= CT_UNSPEC;
                }
                m.add(new MolBond(a1, a2, type | stereo));
            }
            m.setDim(2);
            return m;
        } catch (Exception e) {
            throw new IllegalArgumentException(smiles, e);
        }
    }
}
