package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes every call on to the loggers added, in order; flushes and closes those that can be.
 */
public class CheckerLoggerGroup implements StructureCheckerLogger, Closeable, Flushable {

    private final List<StructureCheckerLogger> loggers = new ArrayList<>();

    /** Adds a logger; null is ignored. */
    public void add(StructureCheckerLogger logger) {
        // Ignoring null lets callers add an optional logger without testing for it first.
        if (logger != null) {
            loggers.add(logger);
        }
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // Every logger is called in the order added. An exception from one stops the call for the
        // loggers after it.
        for (StructureCheckerLogger l : loggers) {
            l.onFirstCheck(molecule, resultList);
        }
    }

    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
                      StructureFixer appliedFixer, boolean fixResult) {
        for (StructureCheckerLogger l : loggers) {
            l.onFix(originalMolecule, fixedMolecule, checkerResult, appliedFixer, fixResult);
        }
    }

    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        for (StructureCheckerLogger l : loggers) {
            l.onLastCheck(molecule, resultList);
        }
    }

    @Override
    public void flush() throws IOException {
        for (StructureCheckerLogger l : loggers) {
            // Loggers that are not Flushable are skipped.
            if (l instanceof Flushable) {
                ((Flushable) l).flush();
            }
        }
    }

    /** Closes every closeable logger, then rethrows the first failure. */
    @Override
    public void close() throws IOException {
        IOException first = null;
        for (StructureCheckerLogger l : loggers) {
            if (l instanceof Closeable) {
                // Each close failure is caught, so that one failing logger does not keep the later
                // ones from closing.
                try {
                    ((Closeable) l).close();
                } catch (IOException e) {
                    // Only the first failure is kept and rethrown. Any later ones are dropped.
                    if (first == null) {
                        first = e;
                    }
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
