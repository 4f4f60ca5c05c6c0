package beldetia.reaction.tester;

import beldetia.formats.MolImporter;
import beldetia.reaction.EqualableMoleculeArray;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks the examples of reaction library entries: the reaction is performed on the reactants
 * of each example, and the example passes if one of the product sets the reactor gives is the
 * example's product set (the same structures, in any order).
 * <p>
 * The examples of a library reaction are reactions (in any format the importer reads) in its
 * {@value #EXAMPLE_PROPERTY} property, one a line.
 */
public final class ReactionExampleTester {

    /** The property of a library reaction holding its examples. */
    public static final String EXAMPLE_PROPERTY = "Example";

    private ReactionExampleTester() {
    }

    /**
     * Tests the examples stored in a library reaction.
     *
     * @param reaction the library reaction
     * @param verbose whether passing examples are listed too
     * @return the report
     */
    public static String testReactionExamples(Molecule reaction, boolean verbose) {
        RxnMolecule rxn = RxnMolecule.getReaction(reaction);
        String name = name(reaction);
        // A non-reaction gives a report line, not an exception.
        if (rxn == null) {
            return name + ": not a reaction\n";
        }
        List<RxnMolecule> examples;
        try {
            examples = readExamples(rxn);
        } catch (IOException e) {
            return name + ": cannot read the examples: " + e.getMessage() + "\n";
        }
        if (examples.isEmpty()) {
            return name + ": no examples\n";
        }
        // When verbose, the inner report is never null, so the "all passed" line appears only in
        // non-verbose runs.
        String failures = testReactionExamples(rxn, examples, false, verbose);
        return failures == null ? name + ": all " + examples.size() + " example(s) passed\n" : failures;
    }

    /**
     * Tests the examples of every reaction of a library.
     *
     * @param reactions the library reactions: an {@link Iterator} of molecules (e.g. a
     *        {@link MoleculeIterator}) or an {@link Iterable} of them
     * @return the report, a line or more for each reaction
     */
    @SuppressWarnings("unchecked")
    public static String testReactionExamples(Object reactions) {
        // Anything that is neither an Iterator nor an Iterable throws ClassCastException, and null
        // throws NullPointerException.
        Iterator<? extends Molecule> it = reactions instanceof Iterator ? (Iterator<? extends Molecule>) reactions
                : ((Iterable<? extends Molecule>) reactions).iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            // Library-wide runs are never verbose, so only failures and summary lines are
            // reported.
            sb.append(testReactionExamples(it.next(), false));
        }
        return sb.toString();
    }

    /**
     * Tests a reaction on the given examples.
     *
     * @param reaction the reaction
     * @param examples the example reactions
     * @param reverse whether the reaction is performed backwards (the examples' products are the
     *        input, their reactants the expected result)
     * @param verbose whether passing examples are reported too
     * @return null if every example passed (and not verbose), otherwise the report
     */
    public static String testReactionExamples(RxnMolecule reaction, List<RxnMolecule> examples, boolean reverse,
            boolean verbose) {
        StringBuilder sb = new StringBuilder();
        boolean failed = false;
        for (int i = 0; i < examples.size(); i++) {
            RxnMolecule ex = examples.get(i);
            String label = name(reaction) + ", example " + (i + 1) + ": ";
            try {
                if (passes(reaction, ex, reverse)) {
                    if (verbose) {
                        sb.append(label).append("passed\n");
                    }
                } else {
                    failed = true;
                    sb.append(label).append("the expected products were not formed\n");
                }
            } catch (ReactionException | RuntimeException e) {
                failed = true;
                sb.append(label).append("error: ").append(e.getMessage()).append('\n');
            }
        }
        // Null when nothing failed and not verbose, which includes an empty example list.
        return failed || verbose ? sb.toString() : null;
    }

    private static boolean passes(RxnMolecule reaction, RxnMolecule example, boolean reverse)
            throws ReactionException {
        // A new reactor for each example, so no settings or reactants carry over from the previous
        // one.
        Reactor reactor = new Reactor();
        reactor.setReaction(reaction);
        reactor.setReverse(reverse);
        // Duplicate filtering is off, so no result set is withheld before comparison.
        reactor.setDuplicateFiltering(Reactor.NO_DUPLICATE_FILTERING);
        Molecule[] input = reverse ? example.getProducts() : example.getReactants();
        Molecule[] expected = reverse ? example.getReactants() : example.getProducts();
        reactor.setReactants(input);
        EqualableMoleculeArray want = new EqualableMoleculeArray(expected, false);
        Molecule[] result;
        while ((result = reactor.react()) != null) {
            // The length check comes first, so a result with extra or missing molecules never
            // passes.
            if (result.length == expected.length && want.equals(new EqualableMoleculeArray(result, false))) {
                return true;
            }
        }
        return false;
    }

    private static List<RxnMolecule> readExamples(RxnMolecule rxn) throws IOException {
        List<RxnMolecule> list = new ArrayList<RxnMolecule>();
        String text = rxn.getProperty(EXAMPLE_PROPERTY);
        if (text == null) {
            return list;
        }
        // One example per line, with Unix or Windows line breaks; blank lines are skipped.
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().length() > 0) {
                RxnMolecule ex = RxnMolecule.getReaction(MolImporter.importMol(line.trim()));
                if (ex == null) {
                    // A line that imports as a plain molecule rather than a reaction fails the
                    // whole list.
                    throw new IOException("not a reaction: " + line.trim());
                }
                list.add(ex);
            }
        }
        return list;
    }

    private static String name(Molecule m) {
        String n = m.getName();
        // A null or empty name is reported as "reaction".
        return n == null || n.length() == 0 ? "reaction" : n;
    }
}
