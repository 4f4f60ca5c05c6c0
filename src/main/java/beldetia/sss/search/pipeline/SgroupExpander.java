package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.molstack.LayerReference;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Searches with contracted abbreviations (superatom S-groups) expanded: a query or target with
 * contracted groups gets an expanded copy as a new stack layer, and hits are mapped back to the
 * atoms of the input (atoms inside an expanded group map to -1).
 */
public class SgroupExpander extends AbstractDelegatorSearchElement {

    private MolStack queryMolStack;
    private MolStack targetMolStack;
    private LayerReference queryInput;
    private LayerReference targetInput;
    private LayerReference queryExpanded;
    private LayerReference targetExpanded;

    public SgroupExpander(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        queryMolStack = molStack;
        // Taken before expand() pushes a layer, so hits can later be mapped from the expanded
        // layer back to this one.
        queryInput = molStack.peekLayer();
        queryExpanded = expand(molStack);
        // The inner elements get the stack after the push, with the expanded molecule on top.
        delegate.setQueryMolStack(molStack);
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        targetMolStack = molStack;
        targetInput = molStack.peekLayer();
        targetExpanded = expand(molStack);
        delegate.setTargetMolStack(molStack);
    }

    /** Adds an expanded layer if the top molecule has contracted groups; returns it or null. */
    private static LayerReference expand(MolStack molStack) {
        Molecule mol = molStack.peekMol().asMolecule();
        if (!mol.hasContractedSgroup()) {
            return null;
        }
        // The clone is expanded, so the input molecule keeps its contracted groups.
        Molecule expanded = mol.clone();
        // Keyed by identity: an atom is found only if it is the same object after expansion. Atoms
        // missing from the map were added by the expansion.
        Map<MolAtom, Integer> origIndex = new IdentityHashMap<>();
        for (int i = 0; i < expanded.getAtomCount(); i++) {
            origIndex.put(expanded.getAtom(i), i);
        }
        expanded.expandSgroups();
        // Input atoms not found after expansion keep -1.
        int[] oldToNew = new int[mol.getAtomCount()];
        java.util.Arrays.fill(oldToNew, -1);
        int[] newToOld = new int[expanded.getAtomCount()];
        for (int i = 0; i < expanded.getAtomCount(); i++) {
            Integer o = origIndex.get(expanded.getAtom(i));
            // Expanded atoms [in0, in1, new, new] give newToOld [0,1,-1,-1].
            newToOld[i] = o == null ? -1 : o;
            if (o != null) {
                oldToNew[o] = i;
            }
        }
        return molStack.addLayer(expanded, oldToNew, newToOld);
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        SearchHit hit = delegate.findNextHit();
        // Without expansion on either side, the hit needs no mapping.
        if (hit == null || hit.getGroupHit().length == 0 || (queryExpanded == null && targetExpanded == null)) {
            return hit;
        }
        // Maps from the expanded layer down to the input layer captured above. A side without
        // expansion uses the identity.
        MolStackMapper qm = queryExpanded == null ? queryMolStack.getIdentityMapper() : queryMolStack.getMapper(queryExpanded, queryInput);
        MolStackMapper tm = targetExpanded == null ? targetMolStack.getIdentityMapper() : targetMolStack.getMapper(targetExpanded, targetInput);
        return SearchHitUtils.transformHit(hit, qm, tm);
    }
}
