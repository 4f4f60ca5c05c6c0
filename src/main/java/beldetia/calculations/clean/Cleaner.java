package beldetia.calculations.clean;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes atom coordinates ("clean"): a 2D layout or a 3D model of a molecule, of the parts of an
 * R-group query or a reaction, or of the part of a molecule that is not fixed. The layout itself is
 * the model's ({@link MoleculeGraph#clean}, {@link Molecule#partialClean}), which keeps the stereo
 * configuration.
 */
public final class Cleaner {

    private Cleaner() {
    }

    /**
     * Cleans the molecule in the given dimension (0 removes the coordinates).
     *
     * @return false if the layout failed
     */
    public static boolean clean(Molecule mol, int dim) {
        return clean(mol, dim, null);
    }

    /**
     * Cleans the molecule in the given dimension with clean options; R-group queries and reactions
     * are cleaned part by part.
     *
     * @return false if the layout failed
     */
    public static boolean clean(Molecule mol, int dim, String opts) {
        if (mol instanceof RxnMolecule) {
            return clean((RxnMolecule) mol, dim, opts);
        }
        if (mol instanceof RgMolecule) {
            return clean((RgMolecule) mol, dim, opts);
        }
        return cleanGraph(mol, dim, opts);
    }

    /**
     * Cleans the molecule; the progress monitor of the interactive callers is not used, the layout
     * runs at once.
     */
    public static boolean clean(Molecule mol, int dim, String opts, Object progressMonitor) {
        // The monitor is ignored, and the call blocks until the layout ends.
        return clean(mol, dim, opts);
    }

    /** Cleans a molecule graph in the given dimension. */
    public static boolean clean(MoleculeGraph graph, int dim) {
        return clean(graph, dim, null);
    }

    /** Cleans a molecule graph in the given dimension with clean options. */
    public static boolean clean(MoleculeGraph graph, int dim, String opts) {
        // A Molecule goes through the dispatch above, so reactions and R-group queries are cleaned
        // part by part.
        return graph instanceof Molecule ? clean((Molecule) graph, dim, opts) : cleanGraph(graph, dim, opts);
    }

    /** Cleans the root structure and every R-group member of an R-group query. */
    public static boolean clean(RgMolecule mol, int dim) {
        return clean(mol, dim, null);
    }

    /**
     * Cleans the root structure (as a reaction if it is one) and every R-group member of an
     * R-group query, with options.
     */
    public static boolean clean(RgMolecule mol, int dim, String opts) {
        // The root goes through clean(Molecule, ...), so a reaction root is laid out as a
        // reaction; members go straight to cleanGraph.
        boolean ok = clean(mol.getRoot(), dim, opts);
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                // &= does not short-circuit, so every member is cleaned even after a failure.
                ok &= cleanGraph(mol.getRgroupMember(i, j), dim, opts);
            }
        }
        // With dim 0 the stored dimension of the query is left as it is.
        if (dim > 0) {
            mol.setDim(dim);
        }
        return ok;
    }

    /** Cleans every component of a reaction, then lays out the components and the arrow. */
    public static boolean clean(RxnMolecule rxn, int dim) {
        return clean(rxn, dim, null);
    }

    /**
     * Cleans every component of a reaction; in 2D the reactants are then put in a row, followed by
     * the arrow and the products, with the agents above the arrow.
     */
    public static boolean clean(RxnMolecule rxn, int dim, String opts) {
        boolean ok = true;
        List<Molecule> reactants = new ArrayList<>();
        List<Molecule> products = new ArrayList<>();
        List<Molecule> agents = new ArrayList<>();
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            reactants.add(rxn.getReactant(i));
        }
        for (int i = 0; i < rxn.getProductCount(); i++) {
            products.add(rxn.getProduct(i));
        }
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            agents.add(rxn.getAgent(i));
        }
        List<Molecule> all = new ArrayList<>(reactants);
        all.addAll(products);
        all.addAll(agents);
        for (Molecule m : all) {
            // Every component is cleaned even when an earlier one failed.
            ok &= cleanGraph(m, dim, opts);
        }
        // Components are arranged only in 2D and only if every one of them was cleaned.
        if (dim == 2 && ok) {
            List<Molecule> row = new ArrayList<>(reactants);
            row.addAll(products);
            CleanUtil.arrangeMolecules(row.toArray(new Molecule[0]), 2, -1);
            double gap = CleanUtil.ARRANGE_GAP;
            if (!reactants.isEmpty() && !products.isEmpty()) {
                // open a gap for the arrow between the last reactant and the first product
                for (Molecule p : products) {
                    // The row is laid out first, so this shift widens only the gap before the
                    // first product; the products keep their spacing among themselves.
                    CleanUtil.translate(p, 2 * gap, 0);
                }
            }
            if (!agents.isEmpty()) {
                CleanUtil.arrangeMolecules(agents.toArray(new Molecule[0]), 2, -1);
                // Indices 0 and 2 of the bounds are read as the left and right x edges, so the
                // arrow spans from the last reactant's right edge to the first product's left
                // edge. Without reactants or without products there is no arrow box.
                double[] arrowBox = reactants.isEmpty() || products.isEmpty() ? null
                        : new double[] {CleanUtil.bounds(reactants.get(reactants.size() - 1))[2],
                        CleanUtil.bounds(products.get(0))[0]};
                double[] agentBox = CleanUtil.bounds(agents.toArray(new Molecule[0]));
                // With a reactant right edge of 4 and a product left edge of 10, the agents are
                // centered at x = 7; without an arrow box they are centered at x = 0.
                double targetX = arrowBox == null ? 0 : (arrowBox[0] + arrowBox[1]) / 2;
                // Centers the agents on targetX and moves their bounds[1] edge to y = gap.
                CleanUtil.translateAll(agents, targetX - (agentBox[0] + agentBox[2]) / 2, gap - agentBox[1]);
            }
            rxn.setDim(2);
            // A reaction holding only agents gets no arrow.
            if (!reactants.isEmpty() || !products.isEmpty()) {
                rxn.setReactionArrow();
            }
        } else if (dim > 0) {
            rxn.setDim(dim);
        }
        return ok;
    }

    /**
     * Cleans the atoms of the molecule that are not fixed (given by index), keeping the fixed ones
     * in place.
     *
     * @return false if the layout failed
     */
    public static boolean partialClean(Molecule mol, int dim, int[] fixed, String opts) {
        // With no fixed atoms this is a full clean, including the reaction and R-group dispatch.
        if (fixed == null || fixed.length == 0) {
            return clean(mol, dim, opts);
        }
        return mol.partialClean(dim, fixed, opts);
    }

    /**
     * Like {@link #partialClean(Molecule, int, int[], String)}; the stereo configuration of the
     * atoms, stored in their parity flags, is kept by the layout.
     */
    public static boolean partialCleanWithStereo(Molecule mol, int dim, int[] fixed, String opts) {
        return partialClean(mol, dim, fixed, opts);
    }

    /**
     * Aligns a hit to its query: target atom {@code hit[i]} is put where query atom i is, then the
     * other target atoms are laid out around them in 2D.
     *
     * @param hit target atom index for each query atom (negative for unmatched ones)
     * @param opts clean options, or null
     * @return false if the layout failed
     */
    public static boolean partialClean(Molecule target, Molecule query, int[] hit, Object opts) {
        List<Integer> fixed = new ArrayList<>();
        // Only indices valid in both hit and query are read; hit entries outside the target are
        // skipped.
        for (int i = 0; i < hit.length && i < query.getAtomCount(); i++) {
            if (hit[i] >= 0 && hit[i] < target.getAtomCount()) {
                MolAtom q = query.getAtom(i);
                // z is set to 0, so the fixed atoms lie flat for the 2D layout.
                target.getAtom(hit[i]).setXYZ(q.getX(), q.getY(), 0);
                fixed.add(hit[i]);
            }
        }
        return partialClean(target, 2, toArray(fixed), opts == null ? null : opts.toString());
    }

    /**
     * Template-based clean: the first template found as a substructure of the molecule gives the
     * coordinates of the matched atoms, and the rest of the molecule is laid out around them.
     *
     * @return false if no template matches or the layout failed
     */
    public static boolean partialClean(Molecule mol, Molecule[] templates, String opts) {
        IAtomContainer target = CdkConverter.toCdk(mol, false);
        for (Molecule template : templates) {
            // Null templates, empty ones and those without coordinates (dim 0) are skipped.
            if (template == null || template.getAtomCount() == 0 || template.getDim() == 0) {
                continue;
            }
            // CDK gives an empty array when there is no match; a full match maps query atom i to
            // target atom match[i], the form partialClean expects.
            int[] match = Pattern.findSubstructure(CdkConverter.toCdk(template, false)).match(target);
            if (match.length == template.getAtomCount()) {
                // The first matching template wins; if its layout fails, the next template is not
                // tried.
                return partialClean(mol, template, match, opts);
            }
        }
        return false;
    }

    private static boolean cleanGraph(MoleculeGraph g, int dim, String opts) {
        // An empty graph only takes the dimension and counts as cleaned.
        if (g.getAtomCount() == 0) {
            if (dim >= 0) {
                g.setDim(dim);
            }
            return true;
        }
        // A null result counts as failure.
        Boolean ok = g.clean(dim, opts);
        return ok != null && ok;
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
