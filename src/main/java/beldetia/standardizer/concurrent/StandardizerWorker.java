package beldetia.standardizer.concurrent;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.runner.BasicStandardizerRunner;
import beldetia.struc.Molecule;

import com.beldetia.util.concurrent.Worker;

import java.util.List;

/**
 * Standardizes molecules for {@link StandardizerRunner}, one at a time, with its own copy of the
 * configuration. A failure becomes a result holding the exception and the input.
 */
public class StandardizerWorker extends Worker<Molecule, StandardizerResult> {

    private final BasicStandardizerRunner runner;
    private final String reportPropertyName;
    private final boolean saveChangeList;

    /**
     * @param configuration the configuration, cloned for this worker
     * @param reportPropertyName property that receives the report of each molecule, or null
     * @param saveChangeList whether the results keep the changes of each action
     */
    public StandardizerWorker(StandardizerConfiguration configuration, String reportPropertyName, boolean saveChangeList) {
        // Each worker gets its own cloned configuration, so runners on different threads share no
        // action objects.
        this.runner = new BasicStandardizerRunner(configuration.cloneConfiguration());
        // An empty property name counts as null, which means no report is written.
        this.reportPropertyName = reportPropertyName == null || reportPropertyName.isEmpty() ? null : reportPropertyName;
        this.saveChangeList = saveChangeList;
    }

    @Override
    public StandardizerResult process(Molecule input) {
        // The copy is taken before the runner edits the input, which the result then holds as the
        // standardized molecule.
        Molecule original = input == null ? null : input.cloneMolecule();
        try {
            runner.setMolecule(input);
            List<Changes> changes = runner.standardizeAndWait();
            List<StandardizerAction> applied = runner.getAppliedActions();
            // The change list is kept only when saveChangeList is set.
            StandardizerResult result = saveChangeList ? new StandardizerResult(original, input, changes, applied)
                    : new StandardizerResult(original, input, applied);
            if (reportPropertyName != null) {
                // The report goes on the standardized molecule, e.g. "Applied actions: a, b".
                input.setProperty(reportPropertyName, createReport(result));
            }
            return result;
        } catch (Exception e) {
            return new StandardizerResult(original, e);
        }
    }

    /**
     * Describes a result in one line: the ids of the applied actions in order, or the error.
     */
    public static String createReport(StandardizerResult result) {
        if (result.isExceptionOccured()) {
            // A null exception message shows as "Error: null".
            return "Error: " + result.getOccurredException().getMessage();
        }
        StringBuilder sb = new StringBuilder("Applied actions:");
        List<StandardizerAction> applied = result.getAppliedActions();
        // With no applied actions the report reads "Applied actions: none".
        if (applied.isEmpty()) {
            sb.append(" none");
        }
        for (int i = 0; i < applied.size(); i++) {
            sb.append(i == 0 ? " " : ", ").append(applied.get(i).getID());
        }
        return sb.toString();
    }
}
