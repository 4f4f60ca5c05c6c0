package beldetia.standardizer.concurrent;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * A {@link StandardizerResult} that also carries the serial number of its input molecule, so that
 * results of several threads can be reported in input order.
 */
public class NumberedStandardizerResult extends StandardizerResult {

    /**
     * Stored as given; the value is not checked.
     */
    private final int serialNumber;

    /** A failed standardization; {@code original} may be null if the input could not be read. */
    public NumberedStandardizerResult(Molecule original, Exception exception, int serialNumber) {
        super(original, exception);
        this.serialNumber = serialNumber;
    }

    public NumberedStandardizerResult(Molecule original, Molecule standardized, List<Changes> changeList,
            List<StandardizerAction> appliedActions, int serialNumber) {
        super(original, standardized, changeList, appliedActions);
        this.serialNumber = serialNumber;
    }

    /**
     * Without a change list, for runs that do not keep the changes of each action.
     */
    public NumberedStandardizerResult(Molecule original, Molecule standardized,
            List<StandardizerAction> appliedActions, int serialNumber) {
        super(original, standardized, appliedActions);
        this.serialNumber = serialNumber;
    }

    /** The number of the input molecule, counted from 1 over all inputs. */
    public int getSerialNumber() {
        return serialNumber;
    }
}
