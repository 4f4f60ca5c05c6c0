package beldetia.util.expression;

import beldetia.struc.Molecule;

/**
 * The part of an expression's context that changes from evaluation to evaluation: the input
 * molecule the expressions are evaluated on.
 */
public class DynamicContext {

    /**
     * Null until set; MultipleExpression.evaluate rejects a null molecule.
     */
    private Molecule inputMolecule;

    /** Sets the molecule the next evaluation works on. */
    public void setInputMolecule(Molecule mol) {
        inputMolecule = mol;
    }

    public Molecule getInputMolecule() {
        return inputMolecule;
    }
}
