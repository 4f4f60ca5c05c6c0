/*
 * Public entry point for composing Markush structures. Callers set the molecules and optionally
 * the options and scaffold, then call run, which validates the input and delegates to
 * MarkushComposerMain; results are read afterwards through getResults.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.List;

@Beta
public class MarkushComposer {

    private List<Molecule> molecules;
    private MarkushComposerOptions options = new MarkushComposerOptions();
    private Molecule scaffold;

    private MarkushComposerMain composer;

    public void setMolecules(List<Molecule> molecules) {
        this.molecules = molecules;
    }

    public void setOptions(MarkushComposerOptions options) {
        this.options = options;
    }

    public void setScaffold(Molecule scaffold) {
        this.scaffold = scaffold;
    }

    /**
     * composer is cleared first and assigned only after a successful run, so after any failed run
     * getResults throws rather than returning stale results. Runtime failures are wrapped in
     * MarkushComposerException.
     */
    public void run() throws MarkushComposerException {
        checkInput();

        try {
            composer = null;
            MarkushComposerMain localComposer = new MarkushComposerMain(molecules, options, scaffold);
            localComposer.run();
            composer = localComposer;
        } catch (RuntimeException e) {
            throw new MarkushComposerException(e);
        }
    }

    /**
     * Null molecules or options raise NullPointerException from Preconditions, not
     * MarkushComposerException.
     */
    private void checkInput() throws MarkushComposerException {
        Preconditions.checkNotNull(molecules, "Input molecules must be defined.");
        Preconditions.checkNotNull(options, "Options must not be null.");

        MarkushComposerInputChecker.checkMolecules(molecules, options, scaffold);
        if (scaffold != null) {
            MarkushComposerInputChecker.checkScaffold(scaffold);
        }
    }


    /**
     * Throws IllegalStateException unless the latest run completed.
     */
    public List<RgMolecule> getResults() {
        if (composer == null) {
            throw new IllegalStateException("Markush Composer was not executed correctly.");
        }
        return composer.getResults();
    }

}
