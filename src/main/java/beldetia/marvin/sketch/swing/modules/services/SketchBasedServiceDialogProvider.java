/*
 * Builds a Swing dialog that calls a service using the structure in a sketch panel as input and
 * shows what the service returns. ServicePanel listens to the sketch's "selectionChanged" and
 * "mol" property changes; when auto-call is checked it refreshes the arguments and calls the
 * service again, or clears the results if the call is disabled. Results go into a card layout
 * holding a busy spinner, a Structure/Source tab pair, an HTML view and a failure panel, and
 * updateResults picks the card from the type of the result. getDialog finds the enclosing Frame or
 * Dialog, wraps the panel in a JDialog whose dispose also disposes the panel, and places the
 * dialog beside its parent, kept inside the screen.
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDialogProvider;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ui.AbstractServiceDialogPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

/**
 * Subclasses can override createDialogPanel to supply a different panel while reusing the dialog
 * sizing and placement in getDialog.
 */
public class SketchBasedServiceDialogProvider implements ServiceDialogProvider {


    
    protected static class ServicePanel extends AbstractServiceDialogPanel {
		private static final long serialVersionUID = -6011366195300928798L;

		/**
		 * Card names for the CardLayout in resultsPanel; updateResults shows cards by these same
		 * strings, so each one must match the name used when the card is added.
		 */
		private static final String RESULT_STRUCT = "struct";
        private static final String RESULT_HTML = "html";
        private static final String RESULT_IS_NOT_READY = "Working";
        private static final String CALCULATION_FAILED = "failed";

        private JPanel resultsPanel = null;

        private MoleculeViewComponent moleculeView = null;

        private MoleculeViewComponent structureResultView = null;
        private JPanel structureResultViewHolder = null;

        private JTabbedPane resultViewHolder = null;

        private JTextPane resultSourceView = null;

        private JTextPane htmlResultView = null;

        private JLabel busyView = null;

        private final SketchPanel sketch;

        /**
         * Reacts only to the sketch's "selectionChanged" and "mol" events, and only when auto-call
         * is checked; if the refreshed state leaves the call disabled, passing null to
         * updateResults blanks the HTML card instead of leaving a stale result on screen.
         */
        private final PropertyChangeListener sketchChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("selectionChanged".equals(evt.getPropertyName()) || "mol".equals(evt.getPropertyName())) {
                    if (getAutoCallCheck().isSelected()) {
                        updateAction.actionPerformed(null);
                        if (callService.isEnabled()) {
                            callService.actionPerformed(null);
                        } else {
                            updateResults(null);
                        }
                    }
                }
            }
        };   

        /**
         * Order matters: initUI builds the components before updateInput fills the input view and
         * evaluates arguments, and the first call is made only after the arguments are ready.
         */
        protected ServicePanel(Component component, ServiceDescriptor descriptor) {
            super(descriptor);
            // A parent that is not a SketchPanel leaves sketch null, so no listener is added, the
            // input is an empty molecule and canCallService is false.
            this.sketch = component instanceof SketchPanel ? (SketchPanel) component : null;
            if (sketch != null) sketch.addPropertyChangeListener(sketchChangeListener);
            initUI();
            updateInput();
            updateManualArguments();
            getArgumentsLabel().setVisible(descriptor.getArgumentCount() > 0);
            getTablePanel().setVisible(descriptor.getArgumentCount() > 0);
            if (canCallService()) {
                callService.actionPerformed(null);
            } else {
                callService.setEnabled(false);
            } 
        }

        /**
         * Must be called when the panel goes away, otherwise the sketch keeps a reference to it
         * and keeps triggering calls; the JDialog built in getDialog calls this from its own
         * dispose.
         */
        public void dispose() {
            if (sketch != null) sketch.removePropertyChangeListener(sketchChangeListener);
        }


        /**
         * Created on first use and then reused; it scales the structure to fit when resized.
         */
        protected MoleculeViewComponent getInputView() {
            if (moleculeView == null) {
                moleculeView = new MoleculeViewComponent();
                moleculeView.setFitOnResize(true);
                moleculeView.setPreferredSize(new Dimension(200,200));
            }
            return moleculeView;
        }

        /* (non-Javadoc)
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#canCallService()
         */
        protected boolean canCallService() {
            // Adds to the superclass checks that a sketch exists and its molecule is not empty, so
            // an empty canvas never triggers a call.
            return super.canCallService() && sketch != null && !sketch.getMol().isEmpty();
        }

        private JPanel getStructureResultViewHolder() {
            if (structureResultViewHolder == null) {
                structureResultViewHolder = new JPanel(new BorderLayout());
                structureResultViewHolder.setBackground(Color.WHITE);
                structureResultViewHolder.add(getStructureResultView(), BorderLayout.CENTER);
                JLabel label = new JLabel("Copy to Clipboard");
                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 3));
                label.setOpaque(false);
                label.setForeground(Color.GRAY);
                label.setFont(label.getFont().deriveFont(label.getFont().getSize() * 0.85f));
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        // The molecule is cloned before it goes to the clipboard, so the clipboard
                        // gets its own copy rather than the view's instance.
                        ClipboardHandler.putMoleculeToClipboard(
                                getStructureResultView().getMolecule().cloneMolecule(),
                                null);
                    }
                });

                // The horizontal glue pushes the label to the right edge, below the structure.
                JPanel controlPanel = new JPanel();
                controlPanel.setOpaque(false);
                controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
                controlPanel.add(Box.createHorizontalGlue());
                controlPanel.add(label);
                structureResultViewHolder.add(controlPanel, BorderLayout.SOUTH);
            }
            return structureResultViewHolder;
        }

        private MoleculeViewComponent getStructureResultView() {
            if (structureResultView == null) {
                structureResultView = new MoleculeViewComponent();
            }
            return structureResultView;
        }

        private JTextPane getResultSourceView() {
            if (resultSourceView == null) {
                resultSourceView = new JTextPane();
                resultSourceView.setEditable(false);
            }
            return resultSourceView;
        }
        
        private JTextPane getHtmlResultView() {
            if (htmlResultView == null) {
                htmlResultView = new JTextPane();
                htmlResultView.setContentType("text/html");
                htmlResultView.setEditable(false);
            }
            return htmlResultView;
        }

        /**
         * Tab 0 is Structure and tab 1 is Source; updateResults enables or disables the Source tab
         * by index, so this tab order must stay as it is.
         */
        private JTabbedPane getResultViewHolder() {
            if (resultViewHolder == null) {
                resultViewHolder = new JTabbedPane();
                resultViewHolder.addTab("Structure", getStructureResultViewHolder());
                resultViewHolder.addTab("Source", getResultSourceView());
            }
            return resultViewHolder;
        }
        
        private JLabel getBusyView() {
            if (busyView == null) {
                ImageIcon icon = new ImageIcon(getClass().getResource("spinner_hexagon_100x100.gif"));
                busyView = new JLabel(icon);
            }
            return busyView;
        }

        /* (non-Javadoc)
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#getResultsView()
         */
        protected JPanel getResultsView() {
            // Four cards share one area; the empty HTML card is shown until the first result
            // arrives.
            if (resultsPanel == null) {
                CardLayout layout = new CardLayout();
                resultsPanel = new JPanel(layout);
                resultsPanel.add(getBusyView(), RESULT_IS_NOT_READY);
                resultsPanel.add(getResultViewHolder(), RESULT_STRUCT);
                resultsPanel.add(getHtmlResultView(), RESULT_HTML);
                resultsPanel.add(getFailurePanel(), CALCULATION_FAILED);
                layout.show(resultsPanel,RESULT_HTML);
                resultsPanel.setAlignmentX(0);
                resultsPanel.setAlignmentY(0);
            }
            return resultsPanel;
        }


        protected void updateInput() {
            // Works on a clone so that clearing checker marks does not touch the molecule held by
            // the sketch itself.
            Molecule molecule = sketch != null ? sketch.getMol().cloneMolecule() : new Molecule();
            if (molecule.getDocument() != null) {
                molecule.getDocument().clearCheckerMarks();
            }
            getInputView().setMolecule(molecule);
            // evaluated is indexed in step with arguments. Only dynamic arguments are recomputed
            // here, and only when there is a sketch; every other slot keeps its value.
            for (int i = 0; sketch != null && i < evaluated.length; i++) { 
                if (arguments.get(i)  instanceof DynamicArgument) {
                    if ((arguments.get(i)  instanceof SketchBasedDocumentArgument) ||
                        (arguments.get(i)  instanceof SketchBasedMoleculeArgument) ||
                        (arguments.get(i)  instanceof SketchBasedSelectionArgument)
                    ) {
                        // Sketch-based argument types are evaluated against the whole sketch
                        // panel, while the chemical terms and exporter types below are evaluated
                        // against the sketch's molecule only.
                        evaluated[i] = ((DynamicArgument) arguments.get(i) ).evaluate(sketch);
                    } else if (arguments.get(i)  instanceof ChemicalTermsArgument) {
                        evaluated[i] = ((ChemicalTermsArgument) arguments.get(i) ).evaluate(sketch.getMol());
                    } else if (arguments.get(i)  instanceof MoleculeExporterArgument) {
                        evaluated[i] = ((MoleculeExporterArgument) arguments.get(i) ).evaluate(sketch.getMol());
                    } else {
                        // An unsupported dynamic argument type is reported through the sketch's
                        // error display, and its slot in evaluated keeps its previous value.
                        sketch.getErrorDisplay().error("Can not evaluate argument " + arguments.get(i), new IllegalArgumentException("Not supported argument type: " + arguments.get(i).getClass().getName()));
                    }
                }
            }
        }

        /* (non-Javadoc)
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#callFailed(beldetia.marvin.services.ServiceException)
         */
        protected void callFailed(ServiceException e) {            
            // The superclass handling runs first; without a sketch there is no error display, so
            // the trace goes to standard error.
            super.callFailed(e);
            if (sketch != null) {
                sketch.getErrorDisplay().error("Service call failed.", e);
            } else {
                e.printStackTrace();
            }
            

        }

        /**
         * Deferred to the event dispatch thread so the scroll pane is resized and revalidated
         * after the card switch in progress has taken effect.
         */
        protected void updateScrollSize() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                    getResultsScrollPane().resize();
                    getResultsScrollPane().invalidate();
                    validate();
                    repaint();
                }
            });
        }

        /* (non-Javadoc)
         * @see beldetia.marvin.services.ui.AbstractServiceDialogPanel#updateResults(java.lang.Object)
         */
        public void updateResults(Object result) {
            // A busy state takes precedence over any result passed in: the spinner is shown and
            // the HTML text is cleared, whatever the value of result.
            if (isBusy()) {
                ((CardLayout)getResultsView().getLayout()).show(getResultsView(), RESULT_IS_NOT_READY);
                getHtmlResultView().setText("");
            } else if (result == null) {
                getHtmlResultView().setText("");
                ((CardLayout)getResultsView().getLayout()).show(getResultsView(), RESULT_HTML);
            } else if (result instanceof Molecule) {
                // Molecule and MDocument results are shown directly; the Source tab is disabled
                // because there is no text to show in it.
                getStructureResultView().setMolecule((Molecule)result);
                ((CardLayout)getResultsView().getLayout()).show(getResultsView(), RESULT_STRUCT);
                getResultViewHolder().setSelectedIndex(0);
                getResultViewHolder().setEnabledAt(1, false);
            } else if (result instanceof MDocument) {
                // Only the primary molecule of a document is displayed; any other molecules in it
                // are not shown.
                getStructureResultView().setMolecule(((MDocument)result).getPrimaryMolecule());
                
                ((CardLayout)getResultsView().getLayout()).show(getResultsView(), RESULT_STRUCT);
                getResultViewHolder().setSelectedIndex(0);
                getResultViewHolder().setEnabledAt(1, false);
            } else if (result == getFailurePanel()) {
                ((CardLayout)getResultsView().getLayout()).show(getResultsView(), CALCULATION_FAILED);
            } else {
                // Any other result is turned into text and tried as a molecule; on success the
                // text also fills the Source tab.
                Molecule mol = null;
                try {
                    mol = MolImporter.importMol(String.valueOf(result));
                    // A structure imported without coordinates has dimension 0 and is cleaned in
                    // 2D so that it can be drawn.
                    if (mol.getDim() == 0) {
                        Cleaner.clean(mol, 2, null);
                    }
                    getStructureResultView().setMolecule(mol);
                    getResultSourceView().setText(String.valueOf(result));
                    ((CardLayout)getResultsView().getLayout()).show(getResultsView(), RESULT_STRUCT);
                    getResultViewHolder().setEnabledAt(1, true);
                } catch (MolFormatException e) {
                    // Text that is not a molecule is rendered as HTML instead.
                    StringBuffer buf = new StringBuffer();
                    createHTMLRepresentationOf(buf, result, 0);
                    getHtmlResultView().setText(buf.toString());
                    if (getHtmlResultView().getDocument() instanceof HTMLDocument) {
                        try {
                            // Setting the document base to the service URL lets relative links and
                            // images in the returned HTML resolve against the service; a malformed
                            // URL is ignored and leaves the base unset.
                            URL url = new URL(descriptor.getURL());
                            ((HTMLDocument) getHtmlResultView().getDocument()).setBase(url);
                        } catch (MalformedURLException exc) {
                        }
                    }
                    ((CardLayout)getResultsView().getLayout()).show(getResultsView(), RESULT_HTML);
                }
            }
            // Resized once immediately and again later through updateScrollSize, after the new
            // card has been laid out.
            getResultsScrollPane().resize();
            updateScrollSize();
        }
    }


    /**
     * Walks up the parent chain until it reaches a Frame or a Dialog; it returns null when the
     * component is null or no such ancestor exists, and getDialog then packs the dialog and
     * centres it on the screen.
     */
    static Window getWindowForComponent(Component parentComponent)
            throws HeadlessException {
        if (parentComponent == null)
            return null;
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog)
            return (Window)parentComponent;
        return getWindowForComponent(parentComponent.getParent());
    }
    

    protected AbstractServiceDialogPanel createDialogPanel(Component parent, ServiceDescriptor descriptor) {
        return new ServicePanel(parent, descriptor);
    }
    
    public Dialog getDialog(Component parent, final ServiceDescriptor descriptor) {
        Window parentWindow = getWindowForComponent(parent);
        final AbstractServiceDialogPanel panel = createDialogPanel(parent, descriptor);
        // Overriding dispose means that closing with DISPOSE_ON_CLOSE also calls panel.dispose,
        // which removes the sketch listener.
        final JDialog dialog = new JDialog(parentWindow, descriptor.getName()) {
            public void dispose() {
                panel.dispose();
                super.dispose();
            }
        };
        // The panel is laid out again on every resize so that its contents follow the new dialog
        // size.
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                panel.doLayout();
            }
        });
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        if (parentWindow != null) {
            // The dialog is two thirds as wide as the parent window, just as tall, and placed
            // flush against the parent's right edge.
            dialog.setSize(new Dimension(parentWindow.getWidth() * 2 / 3, parentWindow.getHeight()));
            dialog.setPreferredSize(new Dimension(parentWindow.getWidth() * 2 / 3, parentWindow.getHeight()));
            int prefX = parentWindow.getX() + parentWindow.getWidth();
            int prefY = parentWindow.getY();
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // The dialog is shifted back to fit on the screen; e.g. parent x=1200, width 900 on a
            // 1920-wide screen gives a width of 600 and prefX=2100, and 2700 is over 1920, so
            // prefX becomes 1320.
            if (prefX + dialog.getWidth() > dim.getWidth()) {
                prefX = (int) (dim.getWidth() - dialog.getWidth());
            }
            if (prefY + dialog.getHeight() > dim.getHeight()) {
                prefY = (int) (dim.getHeight() - dialog.getHeight());
            }
            // If the dialog is larger than the screen, the shift above goes negative; clamping to
            // 0 keeps the top-left corner and title bar visible.
            if (prefX < 0) prefX = 0;
            if (prefY < 0) prefY = 0;
            dialog.setLocation(prefX, prefY); 
        } else {
            // With no parent window there is no size to copy, so the dialog takes its preferred
            // size and is centred on the screen.
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }            
        return dialog;
    }

}
