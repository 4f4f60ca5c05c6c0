package beldetia.marvin.io.formats.dictionaries;

import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The residue dictionaries of the sequence formats, built once and shared: the amino acids (one
 * or three letter keys) and the DNA and RNA nucleotides (one letter keys A, C, G, T and A, C, G,
 * U). A nucleotide is a superatom group of the nucleoside 5'-monophosphate with attachment point
 * 1 on the phosphorus (leaving group OH) and 2 on the 3' oxygen (leaving group H), so that
 * residue i's point 2 bonds to residue i+1's point 1.
 */
public final class Dictionaries {

    /** Key, label and SMILES (atom maps mark the leaving atoms with their attachment point). */
    private static final String[][] DNA = {
        {"A", "dA", "[OH:1]P(=O)(O)OCC1OC(CC1O[H:2])n1cnc2c(N)ncnc12"},
        {"C", "dC", "[OH:1]P(=O)(O)OCC1OC(CC1O[H:2])N1C=CC(N)=NC1=O"},
        {"G", "dG", "[OH:1]P(=O)(O)OCC1OC(CC1O[H:2])n1cnc2c1NC(N)=NC2=O"},
        {"T", "dT", "[OH:1]P(=O)(O)OCC1OC(CC1O[H:2])N1C=C(C)C(=O)NC1=O"},
    };

    private static final String[][] RNA = {
        {"A", "A", "[OH:1]P(=O)(O)OCC1OC(C(O)C1O[H:2])n1cnc2c(N)ncnc12"},
        {"C", "C", "[OH:1]P(=O)(O)OCC1OC(C(O)C1O[H:2])N1C=CC(N)=NC1=O"},
        {"G", "G", "[OH:1]P(=O)(O)OCC1OC(C(O)C1O[H:2])n1cnc2c1NC(N)=NC2=O"},
        {"U", "U", "[OH:1]P(=O)(O)OCC1OC(C(O)C1O[H:2])N1C=CC(=O)NC1=O"},
    };

    /**
     * Index 0 holds the one letter dictionary and index 1 the three letter one, each built on
     * first request.
     */
    private static final AminoAcidDictionary[] AMINO = new AminoAcidDictionary[2];
    private static DefaultDictionary dna;
    private static DefaultDictionary rna;

    private Dictionaries() {
    }

    /** The amino acid dictionary with three letter keys (true) or one letter keys (false). */
    public static synchronized AminoAcidDictionary getAminoAcidDictionary(boolean threeLetter) {
        int k = threeLetter ? 1 : 0;
        if (AMINO[k] == null) {
            AMINO[k] = new AminoAcidDictionary(threeLetter);
        }
        return AMINO[k];
    }

    /** The DNA nucleotides keyed A, C, G, T. */
    public static synchronized DefaultDictionary getFastaDNADictionary() {
        if (dna == null) {
            dna = build(DNA);
        }
        return dna;
    }

    /** The RNA nucleotides keyed A, C, G, U. */
    public static synchronized DefaultDictionary getFastaRNADictionary() {
        if (rna == null) {
            rna = build(RNA);
        }
        return rna;
    }

    private static DefaultDictionary build(String[][] table) {
        DefaultDictionary d = new DefaultDictionary();
        for (String[] r : table) {
            // The key and the label may differ: DNA key "A" has the label "dA", while RNA uses "A"
            // for both.
            d.put(r[0], createResidue(r[1], r[2]));
        }
        return d;
    }

    /** The residue molecule from its SMILES, with one superatom group holding all its atoms. */
    private static SuperatomSgroup createResidue(String label, String smiles) {
        IAtomContainer ac;
        try {
            ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
            new StructureDiagramGenerator().generateCoordinates(ac);
        } catch (CDKException e) {
            throw new IllegalStateException("Bad residue SMILES " + smiles, e);
        }
        Molecule mol = new Molecule();
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        sg.setSubscript(label);
        Map<IAtom, MolAtom> map = new HashMap<IAtom, MolAtom>();
        for (IAtom ia : ac.atoms()) {
            Integer order = ia.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            int atno = ia.getAtomicNumber();
            // Mapped atoms are the leaving atoms: the O of point 1 becomes "OH" and the H of point
            // 2 becomes "H".
            MolAtom a = order != null && order > 0 ? new LeavingGroupAtom(atno, atno == 8 ? "OH" : "H") : new MolAtom(atno);
            a.setXYZ(ia.getPoint2d().x, ia.getPoint2d().y, 0);
            map.put(ia, a);
            mol.add(a);
            sg.add(a);
        }
        for (IBond ib : ac.bonds()) {
            // Lower case SMILES atoms such as n1cnc give aromatic bonds, which are kept as
            // MolBond.AROMATIC instead of a numeric order.
            int type = ib.isAromatic() ? MolBond.AROMATIC : ib.getOrder().numeric();
            // Bond stereo is not copied, so these residues have no wedges.
            mol.add(new MolBond(map.get(ib.getBegin()), map.get(ib.getEnd()), type));
        }
        for (IAtom ia : ac.atoms()) {
            Integer order = ia.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (order != null && order > 0) {
                // Each leaving atom must be terminal; its only neighbour is the attachment atom, P
                // for point 1 and the 3' O for point 2.
                IAtom nb = ac.getConnectedAtomsList(ia).get(0);
                AttachmentPoint ap = sg.addAttachmentPoint(map.get(nb), order);
                ap.setLeavingGroupAtom((LeavingGroupAtom) map.get(ia));
            }
        }
        mol.addSgroup(sg, false);
        return sg;
    }
}
