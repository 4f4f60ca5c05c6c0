/*
 * Reads biotransformation reaction libraries from a stream and recovers from a bad library file.
 * readLibrary imports molecules one at a time and keeps the library only if each one is a reaction
 * with a non-blank "Synthesis Code" property. failsafeFallback logs the failure and shows the bad
 * file's path to the user. It then passes null to setReactions, which the message presents as
 * loading the default library, and sets the stored library path to null.
 */
package com.beldetia.alchemist.metabolizer;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.metabolism.Metabolizer;
import beldetia.metabolism.MetabolizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.beldetia.alchemist.metabolizer.actions.ShowLibraryAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/** Metabolizer library reading and error handling methods. */
public final class LibraryHelper {

    /**
     * Titles and messages for the log records and error dialogs below.
     */
    private static final String LIBRARY_ERROR = "Library Error";
    private static final String INVALID_LIBRARY_FILE = "Invalid library file";
    private static final String FAILED_TO_LOAD_LIBRARY = "Failed to load reactions.";
    private static final String FAILED_TO_LOAD_DEFAULT_LIBRARY = "Failed to load default library.";

    /** Reads a biotransformation library from a stream.
     *
     * @param in the stream containing the library.
     * @return non-null reaction list.
     * @throws IllegalArgumentException in case of corrupt file.
     */
    public static List<RxnMolecule> readLibrary(InputStream in) throws IllegalArgumentException {
        MolImporter importer = null;
        // An empty stream gives an empty list.
        List<RxnMolecule> library = new ArrayList<RxnMolecule>();
        try {
            importer = new MolImporter(in);
            Molecule molecule = null;
            while ((molecule = importer.read()) != null) {
                // The first entry that fails a check aborts the whole read with
                // IllegalArgumentException; the finally block still closes the importer.
                if (!molecule.isReaction()) {
                    throw new IllegalArgumentException("Not a reaction.");
                }
                List<String> propKeys = Arrays.asList(molecule.properties().getKeys());
                if (!propKeys.contains("Synthesis Code")) {
                    throw new IllegalArgumentException("Properties missing");
                } else if (MPropHandler.convertToString(molecule.properties(), "Synthesis Code").trim().isEmpty()) {
                    throw new IllegalArgumentException("Invalid synthesis code");
                } else {
                    library.add(RxnMolecule.getReaction(molecule));
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(ShowLibraryAction.class.getName())
                    .log(Level.SEVERE, FAILED_TO_LOAD_LIBRARY, ex);
            // On a read error the reactions gathered so far are dropped, so the caller gets an
            // empty list rather than part of a library.
            library.clear();
        } finally {
            if (importer != null) {
                try {
                    // Close failures are ignored so they cannot replace the returned list or an
                    // exception already thrown.
                    importer.close();
                } catch (IOException ex) {
                    //do nothing
                }
            }
        }
        return library;
    }

    /** Displays an error message and resets to default library. */
    static void failsafeFallback(Metabolizer metabolizer,
            MetabolizerApplication application, File file, Exception e) {
        Logger.getLogger(MetabolizerApplication.class.getName())
                .log(Level.SEVERE, FAILED_TO_LOAD_LIBRARY, e);
        JOptionPane.showMessageDialog(
                application.getApplicationFrame(),
                "The file is not a valid Biotransformation Library file\n"
                + "\"" + file.getAbsolutePath() + "\"\nLoading default library.",
                INVALID_LIBRARY_FILE,
                JOptionPane.ERROR_MESSAGE);
        try {
            // Order matters: if setReactions throws, the stored path is left as it was and a
            // second error dialog is shown.
            metabolizer.setReactions(null);
            // The key joins the application class name and the property name with a slash.
            application.getFeature(Persistence.class).put(MetabolizerApplication.class.getName()
                    + "/" + MetabolizerApplicationProperties.BIOTRANSFORMATION_LIBRARY_FILE_PATH,
                    (String) null);
        } catch (MetabolizerException ex) {
            Logger.getLogger(MetabolizerApplication.class.getName())
                    .log(Level.SEVERE, FAILED_TO_LOAD_DEFAULT_LIBRARY, ex);
            JOptionPane.showMessageDialog(
                    application.getApplicationFrame(),
                    FAILED_TO_LOAD_DEFAULT_LIBRARY,
                    LIBRARY_ERROR,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Holds only static methods and cannot be instantiated.
     */
    private LibraryHelper() {}
}
