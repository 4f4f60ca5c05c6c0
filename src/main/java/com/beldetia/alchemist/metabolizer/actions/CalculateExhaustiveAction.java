/*
 * Same flow as CalculateAction: a worker thread calculates each selected metabolite at the current
 * generation and expands the selected nodes on the EDT afterwards. The one difference is that it
 * passes true as the last argument to calculateMetabolites.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.metabolism.Metabolite;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * Action to calculate all child metabolites of the selected metabolites.
 *
 */
public class CalculateExhaustiveAction extends MetabolizerAction {

    private static final long serialVersionUID = -9213565286421136345L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // A new executor per invocation; shutdown returns at once while the single queued task
        // runs to the end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Metabolite metabolite : CalculateExhaustiveAction.this.getApplication().getSelectedMetabolites()) {
                    CalculateExhaustiveAction.this.getApplication().calculateMetabolites(metabolite, CalculateExhaustiveAction.this.getApplication().getGeneration(), true);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            CalculateExhaustiveAction.this.getApplication().expandSelectedNodes();
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }
}
