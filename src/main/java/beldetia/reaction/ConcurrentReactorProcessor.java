package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a {@link Reactor} over reactant sets read from molecule iterators, one set at a time, and
 * the <code>react</code> command line program.
 * <p>
 * Reactant sets come from a {@link SequentialModeReactantSetEnumerator} (the i-th molecule of
 * each source) or a {@link CombinatorialModeReactantSetEnumerator} (every combination).
 */
public class ConcurrentReactorProcessor {

    /** The i-th molecules of the reactant sources form the i-th reactant set. */
    public static final int MODE_SEQUENTIAL = 0;

    /** Every combination of the molecules of the reactant sources is a reactant set. */
    public static final int MODE_COMBINATORIAL = 1;

    private static final String USAGE = String.join("\n",
            "Usage: react [options] <reactant file> [<reactant file> ...]",
            "",
            "Performs a reaction on the reactants read from the files (or given as SMILES strings),",
            "one file for each reactant of the reaction, and writes the products.",
            "",
            "Options:",
            "  -r, --reaction <file|string>  the reaction (RXN, MRV, reaction SMILES/SMARTS file or string),",
            "                                with optional rules: \"<reaction>..r:<reactivity>..s:<selectivity>\"",
            "  -m, --mode <s|c>              reaction mode: s sequential (default), c combinatorial",
            "  -R, --ratio <n:m:...>         reactant ratio, e.g. 1:2",
            "  -t, --type <p|r|f>            output type: p products (default), r reactions, f fused reactions",
            "  -f, --format <format>         output format (default: smiles)",
            "  -o, --output <file>           output file (default: standard output)",
            "  -g, --ignore-error            go on after a reactant set that fails",
            "  -h, --help                    this help");

    private Reactor reactor;
    private ReactantSetEnumeration enumeration;
    private Molecule[] reactants;

    public ConcurrentReactorProcessor() {
    }

    public void setReactor(Reactor reactor) {
        this.reactor = reactor;
    }

    /**
     * Sets the reactant sources, one for each reactant of the reaction.
     *
     * @param iterators the reactant sources
     * @param mode {@link #MODE_SEQUENTIAL} or {@link #MODE_COMBINATORIAL}
     */
    public void setReactantIterators(MoleculeIterator[] iterators, int mode) {
        // Any mode value other than MODE_COMBINATORIAL falls back to sequential.
        enumeration = mode == MODE_COMBINATORIAL
                ? new CombinatorialModeReactantSetEnumerator(iterators, false)
                : new SequentialModeReactantSetEnumerator(iterators, false);
        // Clears the previous set, so getReactants returns null until the next reactNext.
        reactants = null;
    }

    /**
     * Reacts the next reactant set.
     *
     * @return the results of the reactor for the set (empty if it does not react), or null if
     *         there are no more reactant sets
     * @throws ReactionException if the reactant set is not valid for the reaction
     */
    public List<Molecule[]> reactNext() throws ReactionException {
        // With no sources set, this returns null, the same as an exhausted enumeration.
        if (enumeration == null || !enumeration.hasNext()) {
            return null;
        }
        // The set is stored before it is checked, so getReactants shows it even when it holds a
        // null or fails to react.
        reactants = enumeration.next();
        if (reactants == null) {
            return null;
        }
        // A set with a missing molecule is treated as not reacting: the result is an empty list,
        // not null, so callers go on to the next set.
        for (Molecule m : reactants) {
            if (m == null) {
                return Collections.emptyList();
            }
        }
        // A ReactionException from here propagates. The enumeration has already moved past this
        // set, so the next call takes the following one.
        reactor.setReactants(reactants);
        List<Molecule[]> results = new ArrayList<Molecule[]>();
        Molecule[] r;
        // Collects every result for this set until the reactor returns null.
        while ((r = reactor.react()) != null) {
            results.add(r);
        }
        return results;
    }

    /**
     * The reactant set of the last {@link #reactNext()} call.
     */
    public Molecule[] getReactants() {
        return reactants;
    }

    /**
     * The estimated progress of the reactant set enumeration, between 0 and 1.
     */
    public double getProgress() {
        return enumeration == null ? 0 : enumeration.getProgress();
    }

    /**
     * The <code>react</code> program; see the usage text (<code>-h</code>).
     */
    public static void main(String[] args) throws Exception {
        // The process exits explicitly only on failure; success returns normally from main.
        int rc = run(args, System.out, System.err);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    /**
     * Runs the program.
     *
     * @return the exit code: 0 on success, 1 on an error, 2 on bad arguments
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        String reactionArg = null;
        String mode = "s";
        String ratio = null;
        String type = "p";
        String format = "smiles";
        String output = null;
        boolean ignoreError = false;
        List<String> inputs = new ArrayList<String>();
        try {
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                switch (a) {
                    // args[++i] consumes the option value. A missing value at the end throws
                    // ArrayIndexOutOfBoundsException, which is reported as "Missing option
                    // value.".
                    case "-r": case "--reaction": reactionArg = args[++i]; break;
                    case "-m": case "--mode": mode = args[++i]; break;
                    case "-R": case "--ratio": ratio = args[++i]; break;
                    case "-t": case "--type": type = args[++i]; break;
                    case "-f": case "--format": format = args[++i]; break;
                    case "-o": case "--output": output = args[++i]; break;
                    case "-g": case "--ignore-error": ignoreError = true; break;
                    // Help is printed and returns 0 at once, so arguments after it are not
                    // checked.
                    case "-h": case "--help": out.println(USAGE); return 0;
                    default:
                        // A lone "-" is taken as an input name, not an option.
                        if (a.startsWith("-") && a.length() > 1) {
                            throw new IllegalArgumentException("Unknown option: " + a);
                        }
                        inputs.add(a);
                }
            }
            if (reactionArg == null || inputs.isEmpty()) {
                throw new IllegalArgumentException("A reaction (-r) and reactant files are needed.");
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // Argument errors print the usage text and give exit code 2.
            err.println(e instanceof ArrayIndexOutOfBoundsException ? "Missing option value." : e.getMessage());
            err.println(USAGE);
            return 2;
        }
        MolExporter exporter = null;
        try {
            Reactor reactor = new Reactor();
            // An existing file is read as the reaction, using only its first molecule. Any other
            // argument is parsed as a reaction string.
            if (new File(reactionArg).isFile()) {
                MolImporter mi = new MolImporter(reactionArg);
                Molecule rxn = mi.read();
                mi.close();
                reactor.setReaction(rxn);
            } else {
                reactor.setReactionString(reactionArg);
            }
            // Any type other than "r" or "f" gives product output.
            reactor.setResultType("r".equals(type) ? Reactor.REACTION_OUTPUT
                    : "f".equals(type) ? Reactor.FUSED_REACTION_OUTPUT : Reactor.PRODUCT_OUTPUT);
            if (ratio != null) {
                // Ratio items may be separated by ':' or ','. For example, "1:2" becomes {1, 2}. A
                // non-number fails with NumberFormatException and exit code 1.
                String[] parts = ratio.split("[:,]");
                int[] r = new int[parts.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = Integer.parseInt(parts[i].trim());
                }
                reactor.setRatio(r);
            }
            // This is checked only after the reaction is loaded, because the reactant count comes
            // from it. A mismatch gives exit code 2.
            if (inputs.size() != reactor.getReactantCount()) {
                err.println("The reaction has " + reactor.getReactantCount() + " reactant(s), but "
                        + inputs.size() + " reactant source(s) were given.");
                return 2;
            }
            MoleculeIterator[] its = new MoleculeIterator[inputs.size()];
            for (int i = 0; i < its.length; i++) {
                its[i] = openReactants(inputs.get(i));
            }
            ConcurrentReactorProcessor processor = new ConcurrentReactorProcessor();
            processor.setReactor(reactor);
            // Only the first letter matters: any mode starting with "c" is combinatorial.
            processor.setReactantIterators(its, mode.startsWith("c") ? MODE_COMBINATORIAL : MODE_SEQUENTIAL);
            // Without -o, the products go to the given output stream.
            exporter = output == null ? new MolExporter(out, format) : new MolExporter(output, format);
            while (true) {
                List<Molecule[]> results;
                try {
                    results = processor.reactNext();
                } catch (ReactionException e) {
                    if (!ignoreError) {
                        throw e;
                    }
                    err.println("Reaction failed: " + e.getMessage());
                    // The failing set is already consumed, so continuing moves on and does not
                    // retry it.
                    continue;
                }
                // Null means the sets are exhausted. An empty list just writes nothing.
                if (results == null) {
                    break;
                }
                for (Molecule[] set : results) {
                    for (Molecule m : set) {
                        exporter.write(m);
                    }
                }
            }
            // Closing here lets a close error reach the catch and give exit code 1. Setting
            // exporter to null keeps finally from closing it a second time.
            exporter.close();
            exporter = null;
            return 0;
        } catch (LicenseException e) {
            err.println(e.getMessage());
            return 1;
        } catch (Exception e) {
            err.println("react: " + e.getMessage());
            return 1;
        } finally {
            // The exporter is still open here only when an error stopped the run.
            if (exporter != null) {
                try {
                    exporter.close();
                } catch (IOException e) {
                    // the error that stopped the run was already reported
                }
            }
        }
    }

    /**
     * A reactant source: a molecule file, or a molecule string (e.g. SMILES) if no such file
     * exists.
     */
    private static MoleculeIterator openReactants(String source) throws IOException {
        // An existing file takes precedence over reading the string as a molecule. A string source
        // yields a one-molecule iterator.
        if (new File(source).isFile()) {
            return MoleculeIteratorFactory.getMoleculeIterator(new MolImporter(source));
        }
        List<Molecule> mols = new ArrayList<Molecule>();
        mols.add(MolImporter.importMol(source));
        return MoleculeIteratorFactory.createMoleculeIterator(mols);
    }
}
