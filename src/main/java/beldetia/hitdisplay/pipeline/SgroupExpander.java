package beldetia.hitdisplay.pipeline;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

/**
 * Expands the contracted abbreviations of a displayed molecule for alignment, and contracts
 * them again afterwards.
 */
public class SgroupExpander {

    private final Molecule mol;
    private boolean expanded;

    public SgroupExpander(Molecule mol) {
        this.mol = mol;
    }

    /** Expands the contracted groups (remembering whether there were any). */
    public void expandSgroup() {
        if (mol.hasContractedSgroup()) {
            // Remembers whether expandSgroups reported an expansion, so collapseSgroups contracts
            // only in that case.
            expanded = mol.expandSgroups();
        }
    }

    /** Contracts the groups expanded by {@link #expandSgroup()}. */
    public void collapseSgroups() {
        if (expanded) {
            mol.contractSgroups();
            // Reset, so a second call does nothing.
            expanded = false;
        }
    }

    /** Arranges the fragments of the molecule so they do not overlap. */
    public void arrangeComponents() {
        CleanUtil.arrangeComponents(mol);
    }
}
