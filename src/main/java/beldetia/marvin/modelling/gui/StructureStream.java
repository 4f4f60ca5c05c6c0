package beldetia.marvin.modelling.gui;

import beldetia.struc.Molecule;

/**
 * A source of successive structures of one molecule (e.g. the frames of a molecular dynamics
 * run) that a player or a conformation filter reads. A stream may have a settings window, which
 * its readers show and wait for.
 */
public interface StructureStream {

    /** Sets the molecule the following structures start from. */
    void setMolecule(Molecule m);

    /** Whether another structure can be read. */
    boolean hasNext();

    /** The next structure. */
    Molecule next();

    /** Releases the stream's resources (and closes its settings window). */
    void exit();

    /** Whether the stream's settings window is shown. */
    boolean isVisible();

    /** Shows or hides the stream's settings window. */
    void setVisible(boolean visible);
}
