package com.beldetia.calculations.stereoanal;

import com.beldetia.calculations.stereoanal.stereocenters.AtomSelection;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ErrorReport is a class that represents a stereochemical error in a structure.
 * 
 * <p>
 * This is an immutable container class.
 */
@Beta
public class ErrorReport {
    private static final Log LOG = LogFactory.getLog(ErrorReport.class);

    private final AtomSelection selection;

    private final String message;

    private final Optional<? extends StereoCenter> stereoCenter;

    /**
     * Constructs a new <code>ErrorReport</code> instance.
     * 
     * @param selection
     *            the selected atoms subject to the report.
     * @param message
     *            the error message.
     * @param stereoCenter
     *            if this report is generated from a stereocenter, then a
     *            reference to that stereocenter
     */
    public ErrorReport(AtomSelection selection, String message, Optional<? extends StereoCenter> stereoCenter) {
        this.selection = selection;
        this.message = message;
        this.stereoCenter = stereoCenter;
        // The guard ensures the string is built only when trace logging is on. toString reads
        // message, stereoCenter and selection, so all three must be assigned before this point.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Constructs new report: " + toString());
        }
    }

    /**
     * Convenience constructor of {@link #ErrorReport(com.beldetia.calculations.stereoanal.stereocenters.AtomSelection, java.lang.String, com.google.common.base.Optional)}
     * 
     * @param selection
     *            the selected atoms subject to the report.
     * @param message
     *            the error message.
     */
    public ErrorReport(AtomSelection selection, String message) {
        // An absent stereocenter marks a report that is not tied to a stereocenter. toString then
        // prints the atom selection instead.
        this(selection, message, Optional.<StereoCenter> absent());
    }

    /**
     * Returns the selection related to the error report.
     * 
     * @return the selection related to the error report.
     */
    public AtomSelection getSelection() {
        return selection;
    }

    /**
     * Returns the error message for the report.
     * 
     * @return the error message for the report.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the stereocenter this {@link ErrorReport} is produced from.
     * <code>Optional.absent()</code> is returned if there is no
     * {@link com.beldetia.calculations.stereoanal.stereocenters.StereoCenter}
     * related to the error report.
     * 
     * @return the detected stereocenter this {@link ErrorReport} is associated
     *         with.
     */
    public Optional<? extends StereoCenter> getStereoCenter() {
        return stereoCenter;
    }

    /**
     * Returns a human-readable string representation of this error report.
     * 
     * @return a human-readable string representation of this error report.
     */
    @Override
    public String toString() {
        // When a stereocenter is present its description is printed; otherwise the raw atom
        // selection is printed.
        return message
                + " "
                + (stereoCenter.isPresent() ? stereoCenter.get().toString() : selection.toString());
    }
}
