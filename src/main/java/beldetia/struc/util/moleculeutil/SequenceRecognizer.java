package beldetia.struc.util.moleculeutil;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

/**
 * Recognizes molecules written as sequences of contracted abbreviations, such as a peptide drawn
 * as a chain of amino acid groups.
 */
public class SequenceRecognizer {

    private SequenceRecognizer() {
    }

    /** True if the molecule shows at least one contracted abbreviation (S-group atom). */
    public static boolean isAbbreviationMolecule(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i) instanceof SgroupAtom) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the molecule is one open chain of at least two contracted amino acid groups, each
     * bound through its attachment point 2 to point 1 of the next, with nothing else beside them
     * but hydrogens.
     */
    public static boolean isContractedAminoAcidSgroupSequence(Molecule mol) {
        return isSequence(mol, true);
    }

    /**
     * True if the molecule is one open chain of at least two contracted abbreviations (of any
     * kind), linked from attachment point 2 to point 1, with nothing else beside them but
     * hydrogens.
     */
    public static boolean isContractedSuperatomSgroupSequence(Molecule mol) {
        return isSequence(mol, false);
    }

    private static boolean isSequence(Molecule mol, boolean aminoAcidsOnly) {
        int groups = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a instanceof SgroupAtom) {
                SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
                // Attachment point 1 is where the previous group links in. An expanded
                // abbreviation or one without point 1 ends the test at once.
                if (!sg.isContracted() || sg.getAttachmentPoint(1) == null
                        || (aminoAcidsOnly && !(sg instanceof AminoAcidSgroup))) {
                    return false;
                }
                groups++;
            } else if (a.getAtno() != 1) {
                return false;
            }
        }
        List<SGroupChain> chains = DefaultSGroupChain.getChainsOfMolecule(mol);
        // Disconnected pieces, or no chain at all, give a count other than one.
        if (chains.size() != 1) {
            return false;
        }
        SGroupChain chain = chains.get(0);
        // Equal sizes mean every group of the molecule is in the chain. The contains test rejects
        // chain groups whose atom lies outside mol.
        return chain.isRealChain() && !chain.isCyclic() && chain.getSgroups().size() == groups
                && chain.getSgroups().stream().allMatch(sg -> mol.contains(sg.getSuperAtom()));
    }
}
