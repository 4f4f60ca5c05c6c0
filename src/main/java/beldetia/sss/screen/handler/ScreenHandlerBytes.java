package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * Makes and compares byte screen descriptors: a target passes the screen for a query if its
 * descriptor has everything the query's descriptor requires.
 */
public interface ScreenHandlerBytes {

    /**
     * The target descriptor takes no screen options, so one descriptor per target serves every
     * query.
     */
    byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException;

    /**
     * The query descriptor takes the options, so changing charge, isotope or radical matching
     * needs a new query descriptor.
     */
    byte[] generateQueryDescriptor(Molecule query, ScreenOptions options) throws UnsupportedMoleculeException;

    /** Returns true if the target may contain the query. */
    boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions options);

    /** As {@link #accept(byte[], byte[], ScreenOptions)} with the target descriptor at start of an array. */
    boolean accept(byte[] queryDescr, byte[] targetDescrArray, int start, int length, ScreenOptions options);

    /** Makes descr1 the descriptor of what both descriptors have (for Markush expansions). */
    void intersect(byte[] descr1, byte[] descr2);
}
