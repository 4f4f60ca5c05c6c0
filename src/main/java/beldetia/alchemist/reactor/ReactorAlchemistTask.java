/*
 * Runs a reaction over the reactant streams chosen in the wizard and writes the results to a file.
 * initializeTask reads every setting from the shared AlchemistState, configures a Reactor and a
 * ConcurrentReactorProcessor, wraps the reactant iterators that need generated synthesis codes,
 * and opens a MolExporter. calculate then pulls result sets from the processor until it runs dry
 * or is canceled, counting reactions and written molecules. In manual mode, ambiguous results fire
 * a property change, and the worker waits on this object until it is notified and writes whatever
 * setManualResult supplied. getSampleMolecule feeds a preview from a small queue, and finished
 * builds the summary text from the counters.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AbstractAlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.reaction.ConcurrentReactorProcessor;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.beans.PropertyChangeSupport;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reactor thread
 */
public class ReactorAlchemistTask extends AlchemistTask {
    /**
     * Property name fired, from false to true, when calculate pauses for the user to choose among
     * several result sets.
     */
    public static final String PROPERTY_KEY_WAITING_FOR_MANUAL_SELECTION =
            "ReactorAlchemistTask_WaitingForManualSelection";

    /**
     * Maximum number of errors collected when errors are ignored.
     * Beyond this number the calculation is stopped.
     */
    private static final int MAXIMUM_ERROR_COUNT = 1000;

    /**
     * Wraps a reactant iterator and stamps each non-null molecule with the prefix plus a running
     * count starting at 1. For example, the prefix "mols.sdf1#" yields "mols.sdf1#1", then
     * "mols.sdf1#2". Null molecules pass through without advancing the count. Other calls are
     * delegated, and removal is unsupported.
     */
    private static final class CountPropertyInjectorMoleculeIterator implements MoleculeIterator {
        private final MoleculeIterator iterator;
        private final String propertyName;
        private final String prefix;
        private long counter = 1;

        public CountPropertyInjectorMoleculeIterator(MoleculeIterator iterator,
                                                     String prefix,
                                                     String propertyName) {
            this.iterator = iterator;
            this.propertyName = propertyName;
            this.prefix = prefix;
        }

        @Override
        public Molecule next() {
            Molecule mol = iterator.next();
            if(mol!= null) {
                mol.setProperty(propertyName,prefix+ (counter++));
            }

            return mol;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        @Deprecated
        public Throwable getThrowable() {
            return iterator.getThrowable();
        }

        @Override
        public double estimateProgress() {
            return iterator.estimateProgress();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private final AlchemistState state;
    /**
     * Counters reset by initializeTask and reported by finished and the getters.
     */
    private long exportedMolecules = 0;
    private long reactionCount = 0;
    private boolean ignoreErrors = false;
    private MolExporter exporter = null;

    private boolean productsNeeded;

    private boolean isManualMode;

    private ConcurrentReactorProcessor processor = new ConcurrentReactorProcessor();
    /**
     * The capacity is five, but calculate only adds when the queue is empty, so at most one
     * preview molecule waits at a time.
     */
    private BlockingQueue<Molecule> sampleQueue = new ArrayBlockingQueue<Molecule>(5);
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Latest result set and reactants from the processor, exposed through the package-private
     * getters below.
     */
    private List<Molecule[]> currentSet = null;
    private Molecule[] currentReactants ;
    /**
     * Supplied through setManualResult while calculate waits, and written out in place of
     * currentSet.
     */
    private List<Molecule[]> manualResult ;
    
    public long getExportedMolecules() {
        return exportedMolecules;
    }
    
    ReactorAlchemistTask(AlchemistState state) {
        this.state = state;
    }
    
    @Override
    protected void finished() {
        // For example, a finished product run reads "Reactions done 12", then "Products exported
        // 30", then the time from calcTime.
        statMessage = canceled ? "Process has been canceled.\n\n" : "Process completed.\n\n";
        statMessage += "Reactions done: \t"
                + reactionCount + "\n"
                + (productsNeeded? "Products": "Reactions")
                + " exported: \t" + exportedMolecules + "\n"
                + "Time elapsed: \t\t" + calcTime()
                + "\n";
    }
    
    @Override
    @SuppressWarnings({"empty-statement","UseOfObsoleteCollectionType","CallToThreadDumpStack"})
    protected void calculate() {

        List<Exception> errorList = new ArrayList<Exception>();
        // done is set when the processor returns null. canceled is set by a failure, by the error
        // limit or by an outside cancel.
        while (!canceled && !done) {
            try {

                currentSet = processor.reactNext();
                currentReactants = processor.getReactants();

                double progress = processor.getProgress();
                // Progress is a fraction scaled to percent, so 0.42 gives 42; a value of -1.0 from
                // the processor is shown as 1.
                current = progress == -1.0 ? 1 : (int)(progress * 100.0);
                if (currentSet != null) {

                    // Only results with more than one product set ask the user; a single set is
                    // written directly below.
                    if (isManualMode && currentSet.size()>1) {

                           getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_WAITING_FOR_MANUAL_SELECTION,false,true);
                            // Blocks on this task's monitor until another thread calls notify on
                            // it. One user choice counts as one reaction, however many sets it
                            // holds.
                            synchronized (this) {
                                wait();
                            }

                        reactionCount++;
                        for(Molecule[] result : manualResult) {
                            for (int i = 0; i < result.length; i++) {
                                exporter.write(result[i]);
                                exportedMolecules++;
                            }
                        }
                    } else {
                        // Each product set counts as one reaction, and each molecule in it as one
                        // export.
                        for(Molecule[] currentResult : currentSet){
                            //for some preview in GUI
                            if (sampleQueue.size() < 1) {
                                if (currentResult.length == 1) {
                                    try {
                                        // The preview gets a copy, not the molecule being
                                        // exported; a full queue only drops the preview.
                                        sampleQueue.add(currentResult[0].cloneMolecule());
                                    } catch (IllegalStateException ise) {
                                        //just ignore this result
                                    }
                                } else { //multiple molecules are fused into a single sample
                                    // The molecules of one result are fused into a single
                                    // molecule, so the preview shows the whole set.
                                    Molecule mol = new Molecule();

                                    for (int i = 0; i < currentResult.length; i++) {
                                        mol.fuse(currentResult[i]);

                                    }
                                    try {
                                        sampleQueue.add(mol.cloneMolecule());
                                    } catch (IllegalStateException ise) {
                                        //just ignore this result
                                    }
                                }
                            }
                            reactionCount++;
                            for (int i = 0; i < currentResult.length; i++) {
                                exporter.write(currentResult[i]);
                                exportedMolecules++;

                            }
                        }
                    }
                } else {
                    done = true;
                }
            } catch (Exception ex) {
                // Without ignore-errors, the first exception cancels the run and is shown at once.
                if (!ignoreErrors) {
                    canceled = true;
                    AlchemistErrorDialog.showError("Reactor failed", ex);
                }
                else {
                    // Each error is wrapped with the 1-based number of the reaction being
                    // attempted, so after 4 reactions it reads "Error at reaction No. 5". Once
                    // 1000 are stored, the next error adds a final entry and cancels the run.
                    if(errorList.size()<MAXIMUM_ERROR_COUNT) {
                        Exception ex2 = new Exception("Error at reaction No. "+(1+reactionCount)+" ",ex);
                        errorList.add(ex2);
                    }
                    else {
                        errorList.add(new Exception("Too many problems occured.",ex));
                        canceled = true;
                    }

                }
            }
        }
        // Closes the output whatever the outcome; errors from close are ignored.
        try { exporter.close();} catch (Exception ex2) {}
        if (ignoreErrors && errorList.isEmpty() == false)
        {
            // Each entry prints its own message followed by its cause's message, e.g. "#1 Error at
            // reaction No. 5 " followed by the reactor's text.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < errorList.size(); i++)
            {
                Exception e = errorList.get(i);
                sb.append("#" + (i + 1) + " " + e.getMessage());
                sb.append(e.getCause().getMessage()).append("\n\n");
            }
            AlchemistErrorDialog.showError("There were problems during the process", new Exception(sb.toString()));
        }
    }

    @Override
    public void stop() {
        // The exporter is null in a fresh clone or if initializeTask failed before opening it,
        // hence the check.
        if(exporter != null) {
            try {exporter.close();} catch (Exception ex) {};
        }
        super.stop();
    }

    @Override
    protected long initializeTask() {
        // Resets flags and counters so a reused task starts from zero.
        done = false;
        canceled = false;
        exportedMolecules = 0;
        reactionCount = 0;
        Reactor reactor = new Reactor();
        // Any missing or wrongly typed setting throws here and lands in the catch below, which
        // cancels the run.
        try {
            boolean reversed = (Boolean)state.getProperty("ReactorInputPanel_Reversed");
            Molecule reaction = (Molecule)state.getProperty("ReactorInputPanel_SelectedReaction");

            //boolAray which tells us, which property should be used for schema code generation
            Boolean[] gens = (Boolean[])state.getProperty("ReactorOptionsPanel_GenerateBooleanSynthesisCodeFromFilename");

            //check whether schema code must be generated and we have to do it
            if (!reversed && (Boolean)state.getProperty("ReactorOptionsPanel_GenerateSynthesisCode")) {

                //Set schema properties
                if (((Boolean)state.getProperty("ReactorOptionsPanel_GenerateSchemaSynthesisCodeFromFilename"))) {

                    // Stores the reaction file name and index joined by "#", e.g. "rxn.mrv#3", on
                    // the reaction under the output code field, and names that field as the
                    // reaction ID property.
                    reaction.setProperty((String)(state.getProperty("ReactorOptionsPanel_OutputSynthesisCodeField")), (String)state.getProperty("ReactorInputPanel_ReactionFileName") +
                        "#" + state.getProperty("ReactorInputPanel_Index"));
                        reactor.setReactionIDPropertyName((String)state.getProperty("ReactorOptionsPanel_OutputSynthesisCodeField"));
                } else {
                    //In this case a fixed schema synthesisCode is provided in a reaction field

                    //Set the name of the schema code property
                    reactor.setReactionIDPropertyName((String)state.getProperty("ReactorOptionsPanel_SchemaSynthesisCodeField"));
                }

                //For products
                String[]
                    inputs = (String[])state.getProperty("ReactorOptionsPanel_InputSynthesisCodeFields");

                //generated codes go to the output synthesis code field
                for(int i=0;i<inputs.length;i++){
                    // gens holds one flag per reactant; each flagged reactant has its component ID
                    // property name replaced.
                    if(gens[i]){
                        inputs[i] = "ReactorOptionsPanel_OutputSynthesisCodeField";
                    }
                }

                reactor.setComponentIDPropertyNames(inputs,
                        new String[]{(String)state.getProperty("ReactorOptionsPanel_OutputSynthesisCodeField")}
                        );
            }
            reactor.setReaction(reaction);
            reactor.setReverse(reversed);

            //output mapping style
            reactor.setOutputReactionMappingStyle((Integer)state.getProperty("ReactorOptionsPanel_MappingStyle"));
            reactor.setReactionCenterMarkEnabled((Boolean)state.getProperty("ReactorOptionsPanel_MarkReactionCenter"));
            reactor.setShowUnsuccessfulReactions((Boolean)state.getProperty("ReactorOptionsPanel_GenerateUnsuccesfulReactions"));
            reactor.setSingle((Boolean)state.getProperty("ReactorOptionsPanel_Unambigous"));
            reactor.setIgnoreRules((Integer)state.getProperty("ReactorOptionsPanel_Ignore"));

            // An output type matching none of the three leaves the reactor's result type and
            // productsNeeded unchanged.
            if(state.getProperty("ReactorOptionsPanel_OutputType").equals("Reaction")) {
                reactor.setResultType(1);
                productsNeeded = false;
            } else if(state.getProperty("ReactorOptionsPanel_OutputType").equals("Product")) {
                reactor.setResultType(0);
                productsNeeded = true;
            }else if(state.getProperty("ReactorOptionsPanel_OutputType").equals("Fused reaction")) {
                reactor.setResultType(4);
                productsNeeded = false;
            }

            int[] ratio =  (int[])state.getProperty("ReactorOptionsPanel_ReactantRatio");
            boolean allOneRatio = true;

            if(ratio != null) {
                // Stops at the first value other than 1. A ratio is only passed to the reactor
                // when some value differs from 1, e.g. {1,2}.
                for (int i = 0; i < ratio.length && allOneRatio; i++) {
                    if (ratio[i] != 1) {
                        allOneRatio = false;
                    }
                }
                if (!allOneRatio) {
                    reactor.setRatio(ratio);
                }
            }

            //matchfull property coping mode
            if(allOneRatio){

                // Name-based property copying only applies when the ratio is absent or all ones,
                // and only when both name tables are present.
                String[][] source = (String[][])state.getProperty("SourcePropertyNames");
                String[][] target = (String[][])state.getProperty("TargetPropertyNames");

                if (source != null && target != null)
                {
                    reactor.setCopyReactantProperties(source,target);
                } 
            }

            //pattern based property coping mode
            if((state.getProperty("PatternBasedPropertyMap")) instanceof Map){
                // The pattern map is applied whatever the ratio.
                reactor.setCopyReactantProperties((Map)state.getProperty("PatternBasedPropertyMap"));
            }


            int[] originalIndexes = (int[])(state.getProperty("ReactorOptionsPanel_IncludedProducts"));
            int[] newIndexes = new int[originalIndexes.length];
            for(int i=0;i<originalIndexes.length;i++){
                // Shifts the selected product indexes up by one, so {0,2} becomes {1,3}, before
                // handing them to the reactor.
                newIndexes[i] = originalIndexes[i] + 1;
            }
            reactor.setProductIndexes(newIndexes);

            List<MoleculeIterator> iteratorList = new ArrayList<MoleculeIterator>();
            MoleculeIterator[] iterators = (MoleculeIterator[])(state.getProperty("ReactorReactantSelector_ReactantIteratorArray"));
            String[] sources = (String[])(state.getProperty("ReactorReactantSelector_ReactantInputSources"));
            for (int i = 0; i < iterators.length; i++) {
                // Editor-backed iterators are cloned; any other iterator is used as stored in the
                // state.
                MoleculeIterator iterator = iterators[i] instanceof AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl ? (MoleculeIterator) ((AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl) iterators[i]).clone() : iterators[i];
                if(!reversed && (Boolean)state.getProperty("ReactorOptionsPanel_GenerateSynthesisCode") && gens[i])
                {
                    //for reverse transform molecule generation only the reaction's synthesis code must be generated.

                    StringBuilder builder = new StringBuilder();
                    // Builds the code prefix from the reactant's input source and its 1-based
                    // position, so source "mols.sdf" at position 1 gives "mols.sdf1#".
                    builder.append(sources[i]);
                    builder.append((i+1));
                    builder.append("#");

                    // The wrapper receives a fresh clone of the stored iterator, not the one
                    // assigned above.
                    iterator = new CountPropertyInjectorMoleculeIterator(
                            iterators[i] instanceof AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl ? (MoleculeIterator) ((AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl) iterators[i]).clone() : iterators[i],
                            builder.toString(), "ReactorOptionsPanel_OutputSynthesisCodeField");
                }

                iteratorList.add(iterator);
            }


            String mode = (String)state.getProperty("ReactorOptionsPanel_MultipleProcMode");
            processor.setReactor(reactor);
            // A mode equal to "Combinatorial", ignoring case, selects 1; any other mode selects 0.
            processor.setReactantIterators(iteratorList.toArray(new MoleculeIterator[iterators.length]), mode.equalsIgnoreCase("Combinatorial") ? 1 : 0);

            // Plain "smiles" is replaced by "smiles:q"; other formats pass through unchanged.
            String outputFormat = ((String)(state.getProperty("ReactorOptionsPanel_OutputFormat"))).equals("smiles")
                    ? "smiles:q" : (String)(state.getProperty("ReactorOptionsPanel_OutputFormat"));

            String outputFilePath = (String)state.getProperty("ReactorOptionsPanel_OutputPath");
            exporter = new MolExporter(new FileOutputStream(outputFilePath), outputFormat);
            exporter.setClean(2, null, MolExporter.FILTER_DIM0);
            
            ignoreErrors = (Boolean)state.getProperty("ReactorOptionsPanel_IgnoreErrors");
            isManualMode = (Boolean)(state.getProperty("ReactorOptionsPanel_ManualSelection"));

        } catch (Exception ex) {
            canceled = true;
            AlchemistErrorDialog.showError("Reactor failed", ex);
        }

        // Returns 100 when setup succeeded, the same scale calculate uses for current, and 0 after
        // a failure.
        return canceled ? 0 : 100L;
    }

    public boolean isProductsNeeded() {
        return productsNeeded;
    }



    public Molecule getSampleMolecule() {
        try {
            // Waits at most 500 ms, and returns null if no preview arrives in time or the wait is
            // interrupted.
            return sampleQueue.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            return null;
        }
    }
  
    public long getReactionCount() {
        return reactionCount;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own processor, preview queue and listener support, and no exporter, so
        // the original and the copy do not share them.
        ReactorAlchemistTask clone = (ReactorAlchemistTask)super.clone();
        clone.processor = new ConcurrentReactorProcessor();
        clone.sampleQueue = new ArrayBlockingQueue<Molecule>(5);
        clone.exporter = null;
        clone.propertyChangeSupport = new PropertyChangeSupport(clone);
        return clone;
    }

    List<Molecule[]> getCurrentSet() {
        return currentSet;
    }

    Molecule[] getCurrentReactants()
    {
        return currentReactants;
    }

    /**
     * Must be set before the waiting calculate thread is woken, because that thread writes every
     * molecule in this list.
     */
    void setManualResult(List<Molecule[]> result)
    {
        this.manualResult = result;
    }
}
