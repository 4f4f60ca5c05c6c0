package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import java.util.Objects;

/**
 * The differ of whole structures: it compares documents, molecule graphs, molecules, R-group
 * molecules and reactions with the differ of their kind, and atoms, bonds and S-groups with the
 * element differs.
 */
public class StructureDiffer extends Differ {

    /** Which differ compares two structures of different kinds. */
    public enum ComparisonDirection {
        /**
         * The structures must be of the same kind, and the differ of that kind compares them: a
         * reaction never equals a plain molecule.
         */
        CHILD_CLASS,
        /**
         * The differ of the more general of the two kinds compares them, so a reaction may equal
         * a molecule with the same atoms and bonds.
         */
        PARENT_CLASS
    }

    private final AtomDiffer atomDiffer;
    private final BondDiffer bondDiffer;
    private final SgroupDiffer sgroupDiffer;
    private final ComparisonDirection direction;
    private final MoleculeGraphDiffer graphDiffer;
    private final MoleculeDiffer moleculeDiffer;
    private final RgMoleculeDiffer rgDiffer;
    private final RxnMoleculeDiffer rxnDiffer;
    private final MDocumentDiffer documentDiffer;

    /**
     * Every differ is stored as given. Each is first used only when a pair of its kind is
     * compared.
     */
    public StructureDiffer(AtomDiffer atomDiffer, BondDiffer bondDiffer, SgroupDiffer sgroupDiffer,
            ComparisonDirection direction, MoleculeGraphDiffer graphDiffer, MoleculeDiffer moleculeDiffer,
            RgMoleculeDiffer rgDiffer, RxnMoleculeDiffer rxnDiffer, MDocumentDiffer documentDiffer) {
        this.atomDiffer = atomDiffer;
        this.bondDiffer = bondDiffer;
        this.sgroupDiffer = sgroupDiffer;
        this.direction = direction;
        this.graphDiffer = graphDiffer;
        this.moleculeDiffer = moleculeDiffer;
        this.rgDiffer = rgDiffer;
        this.rxnDiffer = rxnDiffer;
        this.documentDiffer = documentDiffer;
    }

    public AtomDiffer getAtomDiffer() {
        return atomDiffer;
    }

    public BondDiffer getBondDiffer() {
        return bondDiffer;
    }

    public SgroupDiffer getSgroupDiffer() {
        return sgroupDiffer;
    }

    public MDocumentDiffer getDocumentDiffer() {
        return documentDiffer;
    }

    @Override
    public boolean isEqual(Object o1, Object o2) {
        // Two nulls are equal, and null never equals a non-null object.
        if (o1 == null || o2 == null) {
            return o1 == o2;
        }
        // Only a pair of the same element kind reaches an element differ. A mixed pair, such as an
        // atom and a bond, falls through to Objects.equals.
        if (o1 instanceof MolAtom && o2 instanceof MolAtom) {
            return atomDiffer.isEqual((MolAtom) o1, (MolAtom) o2);
        }
        if (o1 instanceof MolBond && o2 instanceof MolBond) {
            return bondDiffer.isEqual((MolBond) o1, (MolBond) o2);
        }
        if (o1 instanceof Sgroup && o2 instanceof Sgroup) {
            return sgroupDiffer.isEqual((Sgroup) o1, (Sgroup) o2);
        }
        if (o1 instanceof MDocument && o2 instanceof MDocument) {
            MDocument d1 = (MDocument) o1;
            MDocument d2 = (MDocument) o2;
            // The document data is compared first, then the main molecule graphs through this same
            // dispatch, so the direction rule applies to them too.
            return documentDiffer.isEqual(d1, d2) && isEqual(d1.getMainMoleculeGraph(), d2.getMainMoleculeGraph());
        }
        if (o1 instanceof MoleculeGraph && o2 instanceof MoleculeGraph) {
            return isGraphEqual((MoleculeGraph) o1, (MoleculeGraph) o2);
        }
        return Objects.equals(o1, o2);
    }

    private boolean isGraphEqual(MoleculeGraph g1, MoleculeGraph g2) {
        // Kinds rank 1 graph, 2 molecule, 3 R-group molecule, 4 reaction.
        int k1 = kind(g1);
        int k2 = kind(g2);
        int k;
        if (direction == ComparisonDirection.CHILD_CLASS) {
            if (k1 != k2) {
                return false;
            }
            k = k1;
        } else {
            // a reaction and an R-group molecule share only the Molecule kind
            k = k1 == k2 ? k1 : Math.min(Math.min(k1, k2), 2);
        }
        // Under PARENT_CLASS, mixed kinds take the lower rank, capped at 2. A reaction and a graph
        // (4, 1) use the graph differ, and a reaction and an R-group molecule (4, 3) use the
        // molecule differ.
        switch (k) {
            case 4:
                // k is 3 or 4 only when both graphs are of that kind, so these casts hold.
                return rxnDiffer.isEqual((RxnMolecule) g1, (RxnMolecule) g2, this);
            case 3:
                return rgDiffer.isEqual((RgMolecule) g1, (RgMolecule) g2, this);
            case 2:
                return moleculeDiffer.isEqual(g1, g2, this);
            default:
                return graphDiffer.isEqual(g1, g2, this);
        }
    }

    /**
     * Tested from rank 4 down, so an object matching several checks gets the highest rank.
     */
    private static int kind(MoleculeGraph g) {
        if (g instanceof RxnMolecule) {
            return 4;
        }
        if (g instanceof RgMolecule) {
            return 3;
        }
        return g instanceof Molecule ? 2 : 1;
    }
}
