package beldetia.marvin.modules.reaction;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Groups the fragments of a reaction side into components as the drawn "+" signs say: fragments
 * next to each other with no "+" between them form one component.
 */
public class ReactionComponentMerger {

    /**
     * Merges neighbouring reactants (and neighbouring products) not separated by a plus sign.
     * Components are ordered along x by their centers; a plus sign separates two of them when its
     * x lies between their centers. Without plus signs nothing is merged.
     */
    public static void mergeRelatedComponents(RxnMolecule rxn, List<DPoint3> plusSigns) {
        if (rxn == null || plusSigns == null || plusSigns.isEmpty()) {
            return;
        }
        mergeSide(rxn, RxnMolecule.REACTANTS, plusSigns);
        mergeSide(rxn, RxnMolecule.PRODUCTS, plusSigns);
    }

    private static void mergeSide(RxnMolecule rxn, int type, List<DPoint3> plusSigns) {
        int n = rxn.getComponentCount(type);
        // With fewer than two components there is nothing to merge.
        if (n < 2) {
            return;
        }
        List<Molecule> comps = new ArrayList<Molecule>();
        for (int i = 0; i < n; i++) {
            comps.add(rxn.getComponent(type, i));
        }
        // This sorts a copy, so rxn keeps its order until components are removed.
        comps.sort(Comparator.comparingDouble(m -> m.calcCenter().x));
        List<List<Molecule>> groups = new ArrayList<List<Molecule>>();
        List<Molecule> group = new ArrayList<Molecule>();
        group.add(comps.get(0));
        for (int i = 1; i < comps.size(); i++) {
            double x0 = comps.get(i - 1).calcCenter().x;
            double x1 = comps.get(i).calcCenter().x;
            boolean separated = false;
            for (DPoint3 p : plusSigns) {
                // Both comparisons are strict. With centers at x 0 and 4, a plus at 2 separates
                // them; a plus at exactly 0 or 4 does not.
                if (p.x > x0 && p.x < x1) {
                    separated = true;
                    break;
                }
            }
            if (separated) {
                groups.add(group);
                group = new ArrayList<Molecule>();
            }
            group.add(comps.get(i));
        }
        groups.add(group);
        // When every group has a single component, nothing is removed or added.
        if (groups.size() == comps.size()) {
            return;
        }
        for (List<Molecule> g : groups) {
            if (g.size() < 2) {
                continue;
            }
            Molecule merged = new Molecule();
            for (Molecule m : g) {
                // The index is looked up again by identity, because each removal shifts the
                // indexes of later components.
                int idx = indexOf(rxn, type, m);
                merged.fuse(rxn.removeComponent(type, idx));
            }
            // The merged component is appended at the end of the side, so the side's order
            // changes.
            rxn.addComponent(merged, type);
        }
    }

    private static int indexOf(RxnMolecule rxn, int type, Molecule m) {
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            if (rxn.getComponent(type, i) == m) {
                return i;
            }
        }
        return -1;
    }
}
