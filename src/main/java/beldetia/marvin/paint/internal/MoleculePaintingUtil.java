package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Molecule level helpers of the painter: label weights, registry numbers, reaction plus signs.
 */
public class MoleculePaintingUtil {

    /** The molecule property holding the registry number shown in the corner. */
    private static final String REGNO_PROPERTY = "$REGNO";

    /**
     * Fills the weights of where the atom's bonds point on screen: w[0] is the mean x and w[1] the
     * mean y of the unit bond directions (0 for an atom without bonds). A label is pushed to the
     * side away from the bonds: with w[0] = 1 (all bonds to the right) it ends at the atom.
     */
    public static void bondweights(MolAtom atom, double[] w, String symbol, CTransform3D view) {
        w[0] = 0;
        w[1] = 0;
        int n = atom.getBondCount();
        if (n == 0) {
            return;
        }
        DPoint3 c = new DPoint3(atom.getLocation());
        view.transform(c);
        for (int i = 0; i < n; i++) {
            DPoint3 p = new DPoint3(atom.getLigand(i).getLocation());
            view.transform(p);
            double dx = p.x - c.x, dy = p.y - c.y;
            double len = Math.hypot(dx, dy);
            // A ligand on the same screen point is skipped to avoid dividing by zero, but it still
            // counts in n, which pulls both weights toward 0.
            if (len > 0) {
                w[0] += dx / len;
                w[1] += dy / len;
            }
        }
        w[0] /= n;
        w[1] /= n;
    }

    /** @return the lines of the molecule's registry number property, or null if it has none */
    public static String[] decodeRegno(MoleculeGraph mol) {
        if (!(mol instanceof Molecule)) {
            return null;
        }
        return decodeRegno((Molecule) mol);
    }

    /** @return the lines of the molecule's registry number property, or null if it has none */
    public static String[] decodeRegno(Molecule mol) {
        String s = mol.getProperty(REGNO_PROPERTY);
        // A blank property counts as absent.
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return s.split("\r?\n");
    }

    /**
     * @return the places of the "+" signs of a reaction: between neighbouring reactants and
     *         between neighbouring products, midway between their bounds, at their mean height
     */
    public static List<DPoint3> calculateChargeSignPositions(RxnMolecule rxn) {
        List<DPoint3> result = new ArrayList<>();
        // Reactants and products are handled separately, so no sign lands across the arrow.
        addPlusSigns(result, componentBounds(rxn, true));
        addPlusSigns(result, componentBounds(rxn, false));
        return result;
    }

    private static List<double[]> componentBounds(RxnMolecule rxn, boolean reactants) {
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        List<double[]> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Molecule m = reactants ? rxn.getReactant(i) : rxn.getProduct(i);
            // An empty component's bounds would stay at the extremes and put a sign far off.
            if (m.getAtomCount() == 0) {
                continue;
            }
            // Starting at the extremes lets the first atom set all four bounds; Double.MIN_VALUE
            // would not do, as it is positive.
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int j = 0; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(j);
                b[0] = Math.min(b[0], a.getX());
                b[1] = Math.min(b[1], a.getY());
                b[2] = Math.max(b[2], a.getX());
                b[3] = Math.max(b[3], a.getY());
            }
            list.add(b);
        }
        // Sorted by centre x (the sum is twice it), so signs go between left-to-right neighbours.
        list.sort(Comparator.comparingDouble(b -> b[0] + b[2]));
        return list;
    }

    private static void addPlusSigns(List<DPoint3> result, List<double[]> bounds) {
        // Fewer than two components give no sign.
        for (int i = 0; i + 1 < bounds.size(); i++) {
            double[] a = bounds.get(i), b = bounds.get(i + 1);
            // Example: a spans x 0..2 and b spans 4..6, so x = 3.
            double x = (a[2] + b[0]) / 2;
            double y = ((a[1] + a[3]) / 2 + (b[1] + b[3]) / 2) / 2;
            result.add(new DPoint3(x, y, 0));
        }
    }
}
