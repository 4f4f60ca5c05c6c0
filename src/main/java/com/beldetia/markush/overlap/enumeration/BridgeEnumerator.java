/*
 * Turns each R-group bridge into an ordinary R-group atom. For every bridge the input model lists,
 * a fragment holding the two bridged R-atoms gets an extra variant in which those atoms are
 * replaced by one new R-atom bonded to both of their neighbours. New R-group ids come from a
 * counter set in preEnumerationStep. postEnumerationStep copies each bridge's fragments to its new
 * id and removes the bridge from the model.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.common.util.Pair;
import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.overlap.OverlapFragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeEnumerator extends OverlapFragmentModel.FragmentModelEnumerator {
    
    /**
     * Maps each bridge met during enumeration to the R-group id that replaces it, so all fragments
     * share one id per bridge.
     */
    private Map<RgroupBridgeId, Integer> transformedBridges;
    
    private int nextRGroupId;

    @Override
    public void preEnumerationStep() {
        transformedBridges = new HashMap<RgroupBridgeId, Integer>();
        nextRGroupId = FragmentModelUtils.findNextRGroupId(getInputModel());    
    }
    
    @Override
    public List<Molecule> enumerateFragment(Molecule mol) {
        List<Molecule> results = new ArrayList<Molecule>();
        results.add(mol);
        for (RgroupBridgeId bridge: getInputModel().getBridgeIds()) {
            // Going down from the old end keeps this bridge from being applied again to variants
            // just added.
            for (int i=results.size()-1; i>=0; i--) {
                Molecule enumerant = enumerate(results.get(i), bridge);
                if (enumerant != null) {
                    results.add(enumerant);
                }
            }
        }
        return results;
    }

    private Molecule enumerate(Molecule mol, RgroupBridgeId bridgeId) {
        Pair<MolAtom, MolAtom> rAtoms = ExpansionUtil.findBridgedRatoms(mol, bridgeId);
        if (rAtoms == null) {
            return null;
        }
        Molecule clone = mol.clone();
        // Atoms are found in the clone by their index in the source, so the clone must keep the
        // same atom order.
        MolAtom rAtomClone1 = clone.getAtom(mol.indexOf(rAtoms.left()));
        MolAtom rAtomClone2 = clone.getAtom(mol.indexOf(rAtoms.right()));
        
        // 134: R-group atom
        MolAtom rAtom = new MolAtom(MolAtom.RGROUP);
        rAtom.setRgroup(registerTransformedBridge(bridgeId));
        clone.add(rAtom);

        // Only the first bond and ligand of each bridged R-atom are used; the copied bond keeps
        // its type but now ends at the new R-atom.
        MolBond b1 = rAtomClone1.getBond(0).cloneBond(rAtomClone1.getLigand(0), rAtom);
        MolBond b2 = rAtomClone2.getBond(0).cloneBond(rAtomClone2.getLigand(0), rAtom);

        clone.add(b1);
        clone.add(b2);
        
        // Removed only after the new bonds are added, taking their old bonds with them.
        clone.removeAtom(rAtomClone1);
        clone.removeAtom(rAtomClone2);
        return clone;
    }

    private int registerTransformedBridge(RgroupBridgeId bridgeId) {
        Integer rGroupId = transformedBridges.get(bridgeId);
        if (rGroupId != null) {
            return rGroupId;
        }
        // Example: with nextRGroupId at 7, the first new bridge gets 7, the next gets 8, and a
        // repeat of the first gets 7 again.
        rGroupId = nextRGroupId++;
        transformedBridges.put(bridgeId, rGroupId);
        return rGroupId;

    }

    @Override
    public void postEnumerationStep() {
        OverlapFragmentModel inputModel = getInputModel();
        for (RgroupBridgeId bridgeId: transformedBridges.keySet()) {
            // Read before removeBridge drops the bridge from the model.
            int oldRgroupId = inputModel.getRGroupId(bridgeId);
            int newRgroupId = transformedBridges.get(bridgeId);
            inputModel.addFragments(newRgroupId, inputModel.getFragments(oldRgroupId), false);
            inputModel.removeBridge(bridgeId);
        }
    }

}
