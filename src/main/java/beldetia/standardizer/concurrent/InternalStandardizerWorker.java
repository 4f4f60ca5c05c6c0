package beldetia.standardizer.concurrent;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.runner.BasicStandardizerRunner;
import beldetia.struc.Molecule;
import beldetia.util.MolImporterUtil;

import com.beldetia.util.concurrent.Worker;

import java.util.List;

/**
 * Internal subclass to hold the optional molecule number input, it not to interfere with the original one to export it as it is.
 */
class InternalStandardizerWorker extends Worker<MolImporterUtil.MolImporterItem, NumberedStandardizerResult> {

    private BasicStandardizerRunner runner;
    private String reportPropertyName;
    private boolean saveChangeList = false;

    public InternalStandardizerWorker(StandardizerConfiguration configuration) throws IllegalArgumentException {
        // The configuration is cloned, so each worker's runner has its own actions.
        runner = new BasicStandardizerRunner(configuration.cloneConfiguration());
    }

    public InternalStandardizerWorker(StandardizerConfiguration configuration, String reportPropertyName) 
            throws IllegalArgumentException {
        this(configuration);
        // An empty name counts as no name, so no report property is written.
        if (reportPropertyName != null && !reportPropertyName.isEmpty()) {
            this.reportPropertyName = reportPropertyName;
        }
    }
    
    public InternalStandardizerWorker(StandardizerConfiguration configuration, String reportPropertyName,
            boolean saveChangeList) throws IllegalArgumentException {
        this(configuration, reportPropertyName);
        this.saveChangeList = saveChangeList;
    }

    /**
     * Returns the configuration of the runner associated with given worker.
     * 
     * @return the configuration of the runner
     */
    public StandardizerConfiguration getConfiguration() {
        if (runner != null) {
            return runner.getConfiguration();
        }
        return null;
    }

    /**
     * Standardize the molecule that is in its item field and returns the standardized molecule together
     * with the standardization report.
     * 
     * @param input molecule to standardized together with an optional number.
     * @return structure info of molecules {@link beldetia.standardizer.concurrent.NumberedStandardizerResult}
     */
    @Override
    public NumberedStandardizerResult process(MolImporterUtil.MolImporterItem input) {
        if (input == null) {
            return null;
        }
        NumberedStandardizerResult result = null;
        Molecule mol = input.getMolecule();
        // The copy is taken before standardization runs, because the runner changes mol in place.
        Molecule original = mol == null ? null : mol.cloneMolecule();
        
        // Items that failed to import become failed results that keep their number; a null
        // molecule with no exception is still passed to the runner.
        if (mol == null && input.getException() != null) {
            return new NumberedStandardizerResult(null, input.getException(), input.getNumber());
        }
        try {
            List<Changes> changeList = null;
            List<StandardizerAction> appliedActions = null;
            runner.setMolecule(mol);
            changeList = runner.standardizeAndWait();
            appliedActions = runner.getAppliedActions();
            
            // The change list is kept only when asked for, because building the maps from it is
            // costly.
            result = saveChangeList ? 
                    new NumberedStandardizerResult(original, mol, changeList, appliedActions, input.getNumber()) :
                        new NumberedStandardizerResult(original, mol, appliedActions, input.getNumber());
            
            if (reportPropertyName != null && !reportPropertyName.isEmpty()) {
                // The report is built from the result, so the property is set only after the
                // result exists.
                mol.setProperty(reportPropertyName, StandardizerWorker.createReport(result));
            }
        } 
        catch (Exception ex) {
            // Any failure, including a null molecule, becomes a result holding the exception
            // together with the clone of the input.
            result = new NumberedStandardizerResult(original, ex, input.getNumber());
        }
        return result;
    }
}
