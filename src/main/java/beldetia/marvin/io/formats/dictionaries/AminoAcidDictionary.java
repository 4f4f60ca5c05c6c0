package beldetia.marvin.io.formats.dictionaries;

import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dictionary of the twenty standard amino acid residues, keyed by their one letter ("A") or
 * three letter ("Ala") names; "Try" is kept as another three letter name of tryptophan.
 * <p>
 * Each entry is an {@link AminoAcidSgroup} of its own molecule, with 2D coordinates. Attachment
 * point 1 is the amino nitrogen (leaving group H), 2 the carboxyl carbon (leaving group OH) and
 * 3, for Asp, Glu, Cys and Lys, the side chain end (OH, OH, H and H).
 */
public class AminoAcidDictionary extends DefaultDictionary {

    private static final long serialVersionUID = 1L;

    /**
     * One letter name, three letter name and residue SMILES of the L amino acid. Atom map numbers
     * mark the leaving atoms with the order of their attachment point.
     */
    private static final String[][] RESIDUES = {
        {"A", "Ala", "[H:1]N[C@@H](C)C(=O)[OH:2]"},
        {"R", "Arg", "[H:1]N[C@@H](CCCNC(=N)N)C(=O)[OH:2]"},
        {"N", "Asn", "[H:1]N[C@@H](CC(N)=O)C(=O)[OH:2]"},
        {"D", "Asp", "[H:1]N[C@@H](CC(=O)[OH:3])C(=O)[OH:2]"},
        {"C", "Cys", "[H:1]N[C@@H](CS[H:3])C(=O)[OH:2]"},
        {"Q", "Gln", "[H:1]N[C@@H](CCC(N)=O)C(=O)[OH:2]"},
        {"E", "Glu", "[H:1]N[C@@H](CCC(=O)[OH:3])C(=O)[OH:2]"},
        {"G", "Gly", "[H:1]NCC(=O)[OH:2]"},
        {"H", "His", "[H:1]N[C@@H](CC1=CNC=N1)C(=O)[OH:2]"},
        {"I", "Ile", "[H:1]N[C@@H]([C@@H](C)CC)C(=O)[OH:2]"},
        {"L", "Leu", "[H:1]N[C@@H](CC(C)C)C(=O)[OH:2]"},
        {"K", "Lys", "[H:1]N[C@@H](CCCCN[H:3])C(=O)[OH:2]"},
        {"M", "Met", "[H:1]N[C@@H](CCSC)C(=O)[OH:2]"},
        {"F", "Phe", "[H:1]N[C@@H](CC1=CC=CC=C1)C(=O)[OH:2]"},
        {"P", "Pro", "[H:1]N1CCC[C@H]1C(=O)[OH:2]"},
        {"S", "Ser", "[H:1]N[C@@H](CO)C(=O)[OH:2]"},
        {"T", "Thr", "[H:1]N[C@@H]([C@@H](C)O)C(=O)[OH:2]"},
        {"W", "Trp", "[H:1]N[C@@H](CC1=CNC2=CC=CC=C12)C(=O)[OH:2]"},
        {"Y", "Tyr", "[H:1]N[C@@H](CC1=CC=C(O)C=C1)C(=O)[OH:2]"},
        {"V", "Val", "[H:1]N[C@@H](C(C)C)C(=O)[OH:2]"},
    };

    private static final Map<String, String> ONE_TO_THREE = new HashMap<String, String>();
    private static final Map<String, String> THREE_TO_ONE = new HashMap<String, String>();

    static {
        for (String[] r : RESIDUES) {
            ONE_TO_THREE.put(r[0], r[1]);
            THREE_TO_ONE.put(r[1], r[0]);
        }
        // Reverse lookup only, put after the loop; ONE_TO_THREE still gives "Trp" for "W".
        THREE_TO_ONE.put("Try", "W");
    }

    private final boolean threeLetter;

    /**
     * Builds the dictionary.
     * @param threeLetter whether the keys (and the group labels) are the three letter names
     */
    public AminoAcidDictionary(boolean threeLetter) {
        this.threeLetter = threeLetter;
        for (String[] r : RESIDUES) {
            AminoAcidSgroup sg = createResidue(r[0], r[1], r[2]);
            // Label and key use the same choice, so a one letter dictionary labels its groups "A",
            // "R" and so on.
            sg.setSubscript(threeLetter ? r[1] : r[0]);
            put(threeLetter ? r[1] : r[0], sg);
        }
        if (threeLetter) {
            // Runs after the loop, since "Trp" must already be in the dictionary. "Try" is put
            // only with three letter keys.
            put("Try", get("Trp"));
        }
    }

    /**
     * The other code of an amino acid: the three letter name for a one letter name and the one
     * letter name for a three letter name; null if the code is unknown.
     */
    public String getOtherAACode(String code) {
        if (code == null) {
            return null;
        }
        // Only length 1 counts as a one letter name; any other length, "" included, is looked up
        // as three letters. Lookups are case sensitive, so "ala" gives null.
        return code.length() == 1 ? ONE_TO_THREE.get(code) : THREE_TO_ONE.get(code);
    }

    /**
     * The residues as 2D molecules without their leaving groups, keyed like the dictionary; a new
     * map of new molecules on each call.
     * @param aromatic true for the residues with aromatic rings only, aromatized; false for all
     * residues, the rings in Kekule form
     */
    public Map<String, Molecule> getAminoAcidMolecules(boolean aromatic) {
        Map<String, Molecule> r = new LinkedHashMap<String, Molecule>();
        for (Map.Entry<String, SuperatomSgroup> e : entrySet()) {
            Molecule m = e.getValue().createMolecule();
            m.setDim(2);
            // Group 0 is taken to be the residue group, the only group createResidue adds.
            SuperatomSgroupUtil.removeLeavingGroups((SuperatomSgroup) m.getSgroup(0));
            if (aromatic) {
                m.aromatize();
                // Residues left without an aromatic bond after aromatize, such as Ala, are
                // dropped, so the map holds only ring residues such as Phe.
                if (!hasAromaticBond(m)) {
                    continue;
                }
            }
            r.put(e.getKey(), m);
        }
        return r;
    }

    private static boolean hasAromaticBond(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Builds the residue molecule from its SMILES and the amino acid group holding all its atoms. */
    private static AminoAcidSgroup createResidue(String one, String three, String smiles) {
        IAtomContainer ac;
        try {
            // CDK keeps each SMILES atom map number as the ATOM_ATOM_MAPPING property read below,
            // and the mapped [H:n] atoms become real atoms.
            ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            // Needed before getPoint2d below, which has no point without a layout.
            sdg.generateCoordinates(ac);
        } catch (CDKException e) {
            // The SMILES are constants, so a failure here is a programming error and not bad
            // input.
            throw new IllegalStateException("Bad residue SMILES " + smiles, e);
        }
        Molecule mol = new Molecule();
        AminoAcidSgroup sg = new AminoAcidSgroup(mol, one, three);
        Map<IAtom, MolAtom> map = new HashMap<IAtom, MolAtom>();
        for (IAtom ia : ac.atoms()) {
            Integer order = ia.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            int atno = ia.getAtomicNumber();
            MolAtom a;
            // Unmapped atoms have no map number (null) or 0. A mapped O becomes a leaving "OH" and
            // any other mapped atom, here always H, a leaving "H".
            if (order != null && order > 0) {
                a = new LeavingGroupAtom(atno, atno == 8 ? "OH" : "H");
            } else {
                a = new MolAtom(atno);
            }
            a.setXYZ(ia.getPoint2d().x, ia.getPoint2d().y, 0);
            map.put(ia, a);
            mol.add(a);
            sg.add(a);
        }
        for (IBond ib : ac.bonds()) {
            // The residue SMILES are written in Kekule form, so every bond has a numeric order.
            // Aromatic bonds appear only through aromatize in getAminoAcidMolecules.
            MolBond b = new MolBond(map.get(ib.getBegin()), map.get(ib.getEnd()), ib.getOrder().numeric());
            // the wedges the layout gives the stereo centres
            if (ib.getStereo() == IBond.Stereo.UP || ib.getStereo() == IBond.Stereo.DOWN) {
                b.setFlags(ib.getStereo() == IBond.Stereo.UP ? StereoConstants.UP : StereoConstants.DOWN,
                        StereoConstants.UP | StereoConstants.DOWN);
            }
            mol.add(b);
        }
        for (IAtom ia : ac.atoms()) {
            Integer order = ia.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (order != null && order > 0) {
                // A leaving atom must have exactly one neighbour, its attachment atom; a leaving
                // atom with no neighbour would make get(0) throw.
                IAtom nb = ac.getConnectedAtomsList(ia).get(0);
                // The map number becomes the point number: 1 on N, 2 on the carboxyl C and 3 on
                // the side chain atom of Asp, Glu, Cys and Lys.
                AttachmentPoint ap = sg.addAttachmentPoint(map.get(nb), order);
                ap.setLeavingGroupAtom((LeavingGroupAtom) map.get(ia));
            }
        }
        // Set before the parity loop below, which reads the parities of this 2D molecule.
        mol.setDim(2);
        // the parities of the wedged centres, kept by the residues joined without coordinates
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int p = mol.getParity(i);
            // Only parities 1 and 2 are copied to the atoms; any other value leaves the atom
            // unchanged.
            if (p == 1 || p == 2) {
                mol.getAtom(i).setFlags(p, 7);
            }
        }
        mol.addSgroup(sg, false);
        return sg;
    }
}
