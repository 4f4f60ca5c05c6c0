package beldetia.calculator;

import beldetia.struc.Molecule;

import java.io.PrintStream;

/**
 * Reports the molecules a calculator rejected: one line per molecule with the command, the
 * molecule's name (or formula if it has none) and the reason.
 */
public class CalculatorLogger {

    private final PrintStream out;

    /** Logs to the standard error stream. */
    public CalculatorLogger() {
        this(System.err);
    }

    /** Logs to the given stream. */
    public CalculatorLogger(PrintStream out) {
        this.out = out;
    }

    /**
     * Logs that the calculation of the command failed for the molecule.
     *
     * @param mol     the input molecule
     * @param command the calculator command
     * @param e       the error, its message is the reason
     */
    public void log(Molecule mol, String command, IllegalArgumentException e) {
        String id = mol.getName();
        // A molecule with an empty name is identified by its formula.
        if (id.isEmpty()) {
            id = mol.getFormula();
        }
        // Example line: "cmd: name: message".
        out.println(command + ": " + id + ": " + e.getMessage());
    }
}
