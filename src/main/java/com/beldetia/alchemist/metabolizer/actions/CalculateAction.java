/*
 * Calculates the child metabolites of each selected metabolite off the Event Dispatch Thread. It
 * passes the application's current generation and false as the last argument. After each
 * metabolite it schedules an expansion of the selected tree nodes on the EDT.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.metabolism.Metabolite;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * Action to calculate child metabolites of the selected metabolites.
 *
 */
public class CalculateAction extends MetabolizerAction {

    private static final long serialVersionUID = -2629885193772259713L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // A new single-thread executor is made per invocation. shutdown lets the queued task
        // finish and then ends the thread, without waiting for it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Metabolite metabolite : CalculateAction.this.getApplication().getSelectedMetabolites()) {
                    CalculateAction.this.getApplication().calculateMetabolites(metabolite, CalculateAction.this.getApplication().getGeneration(), false);
                    // Tree expansion touches Swing components, so it goes through invokeLater
                    // rather than running on the worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            CalculateAction.this.getApplication().expandSelectedNodes();
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }
}
