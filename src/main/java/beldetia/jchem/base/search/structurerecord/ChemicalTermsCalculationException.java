/*
 * Signals a failure while computing Chemical Terms values. It subclasses
 * StructureRecordMakerException, so handlers of that type also catch it, and each constructor
 * passes its arguments unchanged to the matching superclass constructor.
 */
package beldetia.jchem.base.search.structurerecord;

/**
 * Indicates an error that occurred during Chemical Terms calculation.
 */
public class ChemicalTermsCalculationException extends StructureRecordMakerException {

    private static final long serialVersionUID = 6273424230889394633L;

    public ChemicalTermsCalculationException() {
        super();
    }

    public ChemicalTermsCalculationException(String message) {
        super(message);
    }

    public ChemicalTermsCalculationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChemicalTermsCalculationException(Throwable cause) {
        super(cause);
    }

}
