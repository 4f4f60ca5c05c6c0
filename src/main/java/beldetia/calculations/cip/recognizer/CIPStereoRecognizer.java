package beldetia.calculations.cip.recognizer;

import beldetia.core.calculations.Parity;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.StereoConstants;
import beldetia.struc.TetrahedralStereoDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Finds the stereo active parts of a molecule and their configuration as drawn, before CIP
 * ranking: tetrahedral centers with their parity by atom index order, and double bonds with
 * the cis/trans position of the highest-indexed ligand on each end. Stereo axes (allenes) and
 * atropisomeric bonds are not recognized.
 */
public final class CIPStereoRecognizer {

    private CIPStereoRecognizer() {
    }

    /**
     * Recognizes the stereo active parts of the given types.
     * @param mol the molecule; it is not changed
     * @param types the kinds of descriptors wanted
     * @param iupac true for the IUPAC conventions (the recognition is the same either way)
     * @return the descriptors: tetrahedral ones with ODD/EVEN/WIGGLY parity, or UNKNOWN for a
     *         possible center drawn without stereo; cis/trans ones with CIS/TRANS/WIGGLY
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptorsWithoutInitialization(
            MoleculeGraph mol, EnumSet<CIPType> types, boolean iupac) {
        List<CIPStereoDescriptorIface> result = new ArrayList<>();
        if (types.contains(CIPType.TETRAHEDRAL)) {
            addTetrahedral(mol, result);
        }
        if (types.contains(CIPType.CISTRANS) && mol instanceof Molecule) {
            addCisTrans((Molecule) mol, result);
        }
        return result;
    }

    private static void addTetrahedral(MoleculeGraph mol, List<CIPStereoDescriptorIface> result) {
        boolean[] candidates = Parity.chiralAtoms(mol);
        for (int i = 0; i < candidates.length; i++) {
            if (!candidates[i]) {
                continue;
            }
            TetrahedralStereoValue value;
            switch (mol.getParity(i)) {
                case StereoConstants.PARITY_ODD:
                    value = TetrahedralStereoValue.ODD;
                    break;
                case StereoConstants.PARITY_EVEN:
                    value = TetrahedralStereoValue.EVEN;
                    break;
                case StereoConstants.PARITY_EITHER:
                    value = TetrahedralStereoValue.WIGGLY;
                    break;
                default:
                    value = TetrahedralStereoValue.UNKNOWN;
                    break;
            }
            MolAtom a = mol.getAtom(i);
            int[] ligands = new int[a.getBondCount()];
            for (int k = 0; k < ligands.length; k++) {
                ligands[k] = mol.indexOf(a.getLigand(k));
            }
            result.add(new TetrahedralStereoDescriptor(value, new StereoActivePart(i, ligands)));
        }
    }

    private static void addCisTrans(Molecule mol, List<CIPStereoDescriptorIface> result) {
        for (int bi = 0; bi < mol.getBondCount(); bi++) {
            MolBond b = mol.getBond(bi);
            if (b.getType() != 2) {
                continue;
            }
            MolAtom x = b.getAtom1();
            MolAtom y = b.getAtom2();
            int[] lx = otherLigands(mol, x, y);
            int[] ly = otherLigands(mol, y, x);
            if (lx.length == 0 || ly.length == 0 || lx.length > 2 || ly.length > 2) {
                continue;
            }
            MolAtom a1 = mol.getAtom(max(lx));
            MolAtom a4 = mol.getAtom(max(ly));
            int s = mol.getStereo2(b, a1, a4, true);
            CisTransStereoValue value;
            if (s == StereoConstants.CIS) {
                value = CisTransStereoValue.CIS;
            } else if (s == StereoConstants.TRANS) {
                value = CisTransStereoValue.TRANS;
            } else if (s != 0) {
                value = CisTransStereoValue.WIGGLY;
            } else {
                continue;
            }
            result.add(new CisTransStereoDescriptor(value,
                    new StereoActivePart(mol.indexOf(x), lx), new StereoActivePart(mol.indexOf(y), ly)));
        }
    }

    private static int[] otherLigands(MoleculeGraph mol, MolAtom a, MolAtom partner) {
        List<Integer> l = new ArrayList<>();
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom o = a.getLigand(k);
            if (o != partner && mol.indexOf(o) >= 0) {
                l.add(mol.indexOf(o));
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int max(int[] a) {
        int m = a[0];
        for (int v : a) {
            m = Math.max(m, v);
        }
        return m;
    }
}
