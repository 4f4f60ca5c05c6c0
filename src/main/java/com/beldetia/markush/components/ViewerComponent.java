/*
 * Builds a Markush display around one GuiFragmentModel: a tree with a molecule selector on the
 * left, tabs holding either the scaffold and multi-line table view or the full view on the right,
 * and a Preview and Nesting view tab pane below, joined by split panes. Each part is created
 * lazily by its getter and registered with the fragment model, its selection model or the tree's
 * selection events, so the constructor's call to getMainSplit builds the whole hierarchy.
 * setMolecules stores root molecules, wrapping plain ones, and later on the event thread loads
 * them into the selector, which passes the chosen one to the fragment model. Display toggles
 * change one MolPrinter options object and refresh the full view.
 */
package com.beldetia.markush.components;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.backport.FixerPanel;
import com.beldetia.markush.backport.FullViewPanel;
import com.beldetia.markush.backport.GuiFragmentModel;
import com.beldetia.markush.backport.MarkushTree;
import com.beldetia.markush.backport.MolPrinterFactory;
import com.beldetia.markush.backport.MultiLineEditor;
import com.beldetia.markush.backport.NestingViewPanel;
import com.beldetia.markush.backport.PreviewPanel;
import com.beldetia.markush.backport.ScaffoldViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The component class for displaying markush molecules. In order to display a markush molecule one must simply invoke
 * the <code>setMolecule(Molecule mol)</code> method on this component.
 */
public final class ViewerComponent extends JPanel {

    /**
     * Printer options read by the is methods; each toggle changes them and then calls
     * setMolPainterCommon on the full view through refreshDisplaySettings.
     */
    private final MolPrinter common;
    /**
     * Molecules given to setMolecules, stored as RgMolecule; getRootMolecules exposes this live
     * list while getMolecules returns a copy.
     */
    private final List<RgMolecule> rootMolecules = new ArrayList<>();
    /**
     * Passed to or listened on by the tree, selector, multi-line editor, scaffold, preview,
     * nesting and fixer panels.
     */
    private final GuiFragmentModel fragmentModel;

    // components:
    JPanel treePanel = null;
    MoleculeComboBox moleculeSelector = null;

    // + the basics
    JSplitPane multiLineSplitter;
    ScaffoldViewPanel scaffoldsPane;
    FixerPanel fixerPanel;

    // widgets (views):
    private JTabbedPane detailsPane;
    private JPanel fullViewPanel;
    private JComponent evolutionView; // containing preview and nesting view
    private FullViewPanel fullView;
    private NestingViewPanel nestingViewPanel;
    private JScrollPane treeScrollPane;
    private MultiLineEditor multiLineEditor;
    private JSplitPane splitPane;
    private JSplitPane mainSplit;
    private MarkushTree markushTree;
    /**
     * Whether the bottom Preview and Nesting view part is shown; true at start.
     */
    private boolean showPath = true;
    /**
     * Whether the scaffold pane stays above the multi-line editor; true at start.
     */
    private boolean alwaysShowScaffold = true;
    private PreviewPanel previewPanel;

    /**
     * Constructor of the Markush viewer.
     */
    public ViewerComponent() {

        // Created first because every lazy getter reached below passes it on or registers with it.
        fragmentModel = new GuiFragmentModel(new RgMolecule(), false);
        getFixerPanel();
        this.setMinimumSize(new Dimension(250, 250));
        common = MolPrinterFactory.getCommonOptions();

        // Options set once here; the toggle methods later modify this same object.
        common.setAtomPropertiesVisible(true);
        common.setImplicitH("heteroterm");
        common.setValencePropertyVisible(true);
        common.setValenceErrorVisible(true);
        common.setLigandErrorVisible(false);

        this.setLayout(new BorderLayout());
        // Building the main split builds every other panel through the getters; the height is
        // still 0 here, so its divider starts at 0 until resetDividers runs.
        this.add(getMainSplit(), BorderLayout.CENTER);

        // Recomputes the split proportions on every resize.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                resetDividers();
            }
        });
        // Runs once after the constructor returns, to set the dividers from whatever size the
        // component has by then.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                resetDividers();
            }
        });
        // showPath is true here, so this only places the main split's divider and validates,
        // without moving panels.
        this.setNestingViewVisible(this.isNestingViewVisible());
    }

    private JTabbedPane getDetailsPane() {
        if (detailsPane == null) {
            detailsPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
            // Tab 0 stacks the scaffold pane over the multi-line editor; tab 1 holds the full
            // view.
            detailsPane.addTab("Table view", getMultiLineSplitter());
            detailsPane.addTab("Markush", getFullViewPanel());
        }
        return detailsPane;

    }

    private PreviewPanel getPreviewPanel() {
        if (previewPanel == null) {
            previewPanel = new PreviewPanel();
            // The preview follows both selection changes and fragment model changes.
            this.fragmentModel.getSelectionModel().addSelectionListener(previewPanel);
            this.fragmentModel.addFragmentModelListener(previewPanel);
        }
        return previewPanel;
    }

    private Component getPreviewPanelContainer() {
        JPanel panel = new JPanel();
        // A 1x1 grid makes the single child fill the container.
        panel.setLayout(new GridLayout(1, 1));
        panel.add(getPreviewPanel());
        return panel;
    }

    private JPanel getFullViewPanel() {
        if (this.fullViewPanel == null) {
            this.fullViewPanel = new JPanel(new GridLayout(1, 1));
            this.fullViewPanel.add(getFullView());
        }
        return this.fullViewPanel;
    }

    private FullViewPanel getFullView() {
        if (this.fullView == null) {
            this.fullView = new FullViewPanel();
        }
        return this.fullView;
    }

    private NestingViewPanel getNestingViewPanel() {
        if (this.nestingViewPanel == null) {
            this.nestingViewPanel = new NestingViewPanel();
            // Starts with its visibility matching showPath.
            this.nestingViewPanel.setVisible(isNestingViewVisible());
            this.fragmentModel.addFragmentModelListener(this.nestingViewPanel);
        }
        return this.nestingViewPanel;
    }

    private JScrollPane getTreeScrollPane() {
        if (treeScrollPane == null) {
            treeScrollPane = new JScrollPane(getMarkushTree());
            // A 1-pixel gray line on the bottom and right edges only.
            treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
        }
        return treeScrollPane;
    }

    private MultiLineEditor getMultiLineEditor() {
        if (multiLineEditor == null) {
            multiLineEditor = new MultiLineEditor(fragmentModel);
        }
        return multiLineEditor;
    }

    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            // Tree and selector on the left, detail tabs on the right; the false argument turns
            // off continuous layout while the divider is dragged.
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
            splitPane.setLeftComponent(getTreePanel());
            splitPane.setRightComponent(getDetailsPane());
        }
        return splitPane;
    }

    private JPanel getTreePanel() {
        if (treePanel == null) {
            treePanel = new JPanel(new BorderLayout());
            treePanel.add(getTreeScrollPane(), BorderLayout.CENTER);
            treePanel.add(getMoleculeSelector(), BorderLayout.NORTH);
        }
        return treePanel;
    }

    private MoleculeComboBox getMoleculeSelector() {
        if (moleculeSelector == null) {
            moleculeSelector = new MoleculeComboBox(fragmentModel);
            // Hidden until setImportedMolecules finds at least two molecules.
            moleculeSelector.setVisible(false);
        }
        return moleculeSelector;
    }

    private JSplitPane getMultiLineSplitter() {

        if (multiLineSplitter == null) {
            // In a vertical split the left component is the top one, so the scaffold pane gets the
            // top 250 pixels above the editor.
            multiLineSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
            multiLineSplitter.setLeftComponent(getScaffoldViewPane());
            multiLineSplitter.setRightComponent(getMultiLineEditor());
            multiLineSplitter.setDividerLocation(250);
        }
        return multiLineSplitter;

    }

    private ScaffoldViewPanel getScaffoldViewPane() {
        if (scaffoldsPane == null) {
            scaffoldsPane = new ScaffoldViewPanel(fragmentModel);
        }
        return scaffoldsPane;
    }

    private JSplitPane getMainSplit() {
        if (mainSplit == null) {
            mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
            mainSplit.setBorder(BorderFactory.createEmptyBorder());
            mainSplit.setTopComponent(getSplitPane());
            // 75% of the current height; during construction the height is 0, so this gives 0 and
            // resetDividers corrects it later.
            mainSplit.setDividerLocation((int) (this.getHeight() * 0.75));
            mainSplit.setBottomComponent(getEvolutionView());
            mainSplit.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(final ComponentEvent e) {
                    // While the nesting view is hidden, a resize pushes the divider to the
                    // viewer's full height (the outer getHeight) so the bottom part stays
                    // collapsed.
                    if (!showPath) {
                        mainSplit.setDividerLocation(getHeight());
                    }
                }
            });
        }
        return mainSplit;
    }

    private JComponent getEvolutionView() {
        if (evolutionView == null) {
            evolutionView = new JTabbedPane();
            ((JTabbedPane) evolutionView).addTab("Preview", getPreviewPanelContainer());
            JScrollPane scrollPane = new JScrollPane(this.getNestingViewPanel());
            scrollPane.setBorder(null);
            ((JTabbedPane) evolutionView).addTab("Nesting view", scrollPane);
        }

        return evolutionView;
    }

    MarkushTree getMarkushTree() {
        if (this.markushTree == null) {
            // Creating the tree also creates the scaffold pane, multi-line editor, nesting view
            // and full view, all of which then follow the tree's selection.
            this.markushTree = new MarkushTree(fragmentModel);
            this.markushTree.addTreeSelectionListener(getScaffoldViewPane());
            this.markushTree.addTreeSelectionListener(getMultiLineEditor());
            this.markushTree.addTreeSelectionListener(getNestingViewPanel());
            this.markushTree.addTreeSelectionListener(getFullView());
        }
        return this.markushTree;
    }

    private void resetDividers() {

        // Halves the width between tree and details; a 600-pixel-wide viewer puts the divider at
        // 300.
        getSplitPane().setDividerLocation((int) (this.getWidth() * 0.5));
        // Relies on mainSplit and multiLineSplitter already built by the constructor; the bottom
        // split is resized only while shown, so 400 pixels of height gives 300 to the top.
        if (isNestingViewVisible()) {
            mainSplit.setDividerLocation((int) (this.getHeight() * 0.75));
        }
        // The scaffold pane's 250 pixels are restored only while it should be shown; otherwise the
        // divider stays where setScaffoldView left it.
        if (this.isAlwaysShowScaffold()) {
            multiLineSplitter.setDividerLocation(250);
        }
    }

    private void addMolecule(final Molecule molecule) {

        RgMolecule rgMolecule;

        // RgMolecule instances are stored as given and anything else is wrapped, so rootMolecules
        // holds only RgMolecule.
        if (molecule instanceof RgMolecule) {
            rgMolecule = (RgMolecule) molecule;
        } else {
            rgMolecule = wrapWithRgMolecule(molecule);
        }
        rootMolecules.add(rgMolecule);
    }

    /**
     * When reading in something that is not a Markush molecule, create a new RgMolecule.
     */
    private RgMolecule wrapWithRgMolecule(final Molecule molecule) {
        RgMolecule rgMolecule = new RgMolecule();
        rgMolecule.setRoot(molecule);
        // Only a molecule whose document holds more than one atom set gets setAtomSetSeqs(0); a
        // null document or a single set skips it.
        if (molecule.getDocument() != null && molecule.getDocument().getAtomSetSize() > 1) {
            rgMolecule.setAtomSetSeqs(0);
        }
        return rgMolecule;
    }

    public List<Molecule> getMolecules() {
        // New list, so callers can change it without affecting rootMolecules.
        List<Molecule> molecules = new ArrayList<>();
        for (Molecule molecule : rootMolecules) {
            molecules.add(molecule);
        }
        return molecules;
    }

    /**
     * Set the molecules in the GUI Markush viewer.
     *
     * @param moleculeList A list of molecules to be viewed. Molecules in the list should be of type RgMolecule,
     * otherwise it is automatically converted to one.
     */
    public void setMolecules(final List<Molecule> moleculeList) {
        getMarkushTree().repaint();
        // Replaces rather than adds to the previous set; an empty list leaves no root molecules.
        rootMolecules.clear();
        for (Molecule molecule : moleculeList) {
            this.addMolecule(molecule);
        }
        // The selector and fragment model are updated later on the event thread, so getMolecules
        // already returns the new set before the display changes.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setImportedMolecules();
            }
        });
    }

    /**
     * Set the molecules in the GUI Markush viewer.
     */
    public void setMolecule(final Molecule molecule) {
        // A one-element list lets both setters share the same path.
        List<Molecule> moleculeList = new ArrayList<>();
        moleculeList.add(molecule);
        this.setMolecules(moleculeList);
    }

    private void setImportedMolecules() {

        // The field is non-null because the constructor built the tree panel; loading a non-empty
        // list selects the first molecule, which the selector passes to the fragment model.
        moleculeSelector.setMarkushMolecules(rootMolecules);

        // With zero or one molecule there is nothing to choose, so the selector shows only for two
        // or more.
        if (rootMolecules.size() < 2) {
            moleculeSelector.setVisible(false);
        } else {
            moleculeSelector.setVisible(true);
        }
    }

    public boolean isNestingViewVisible() {
        return showPath;
    }

    public void setNestingViewVisible(final boolean visible) {
        boolean oldValue = isNestingViewVisible();
        showPath = visible;
        getEvolutionView().setVisible(visible);
        if (visible) {
            // Panels move only when switching from hidden to shown: adding splitPane to this panel
            // took it out of mainSplit, so it is set back as the top component before mainSplit
            // returns to the centre.
            if (!oldValue) {
                this.remove(getSplitPane());
                getMainSplit().setTopComponent(getSplitPane());
                this.add(getMainSplit());
            }
            // The top part gets three quarters, e.g. 300 of 400 pixels.
            getMainSplit().setDividerLocation((int) (this.getHeight() * 0.75));
            repaint();
            validate();
        } else {
            // Hiding puts splitPane directly in the centre; Swing detaches it from mainSplit as it
            // changes parent.
            this.remove(getMainSplit());
            this.add(getSplitPane());
            repaint();
            validate();
        }
        getMainSplit().validate();
    }

    public boolean isNodeMoleculeVisible() {
        return getMarkushTree().isDisplayStructures();
    }

    public void setNodeMoleculeVisible(final boolean newValue) {
        getMarkushTree().setDisplayStructures(newValue);
    }

    private void setScaffoldView(final boolean newValue) {
        if (newValue) {
            // Restores the scaffold pane above the editor with 250 pixels.
            multiLineSplitter.setLeftComponent(scaffoldsPane);
            multiLineSplitter.setDividerLocation(250);
        } else {
            // Collapses the divider, then removes the scaffold pane so only the editor remains.
            multiLineSplitter.setDividerLocation(0);
            multiLineSplitter.remove(scaffoldsPane);
        }
    }

    public boolean isAlwaysShowScaffold() {
        return alwaysShowScaffold;
    }

    public void setAlwaysShowScaffold(final boolean newValue) {
        // setScaffoldView runs only on a real change, so repeating false does not remove the pane
        // again and repeating true does not reset the divider.
        if (alwaysShowScaffold != newValue) {
            setScaffoldView(newValue);
        }
        alwaysShowScaffold = newValue;
    }

    public void collapseTree() {
        getMarkushTree().collapseAllNodes();
    }

    public void expandTree() {
        getMarkushTree().expandAllNodes();
    }

    public boolean isAtomPropertiesVisible() {
        return common.isAtomPropertiesVisible();
    }

    public boolean isLonePairsVisible() {
        return common.isLonePairsVisible();
    }

    public boolean isValanceErrorVisible() {
        return common.isValenceErrorvisible();
    }

    public void toggleAtomPropertiesVisible() {
        common.setAtomPropertiesVisible(!isAtomPropertiesVisible());
        refreshDisplaySettings();
    }

    public void toggleLonePairsVisible() {
        // Auto-calculation is set to the visibility before the flip: hidden lone pairs become
        // shown with auto-calculation off, shown ones become hidden with it on.
        common.setLonePairsAutoCalculated(isLonePairsVisible());
        common.setLonePairsVisible(!isLonePairsVisible());
        refreshDisplaySettings();
    }

    public void toggleValanceErrorVisible() {
        common.setValenceErrorVisible(!isValanceErrorVisible());
        refreshDisplaySettings();
    }

    public void toggleEZLabelsVisible() {
        common.setEZLabelsVisible(!isEZLabelsVisible());
        refreshDisplaySettings();
    }

    public boolean isEZLabelsVisible() {
        return common.isEZLabelsVisible();
    }

    public void toggleRSLabelsVisible() {
        // Switches between 0 and 2; any value other than 2, such as 1, also goes to 2.
        common.setChiralitySupport(isRSLabelsVisible() ? 0 : 2);
        refreshDisplaySettings();
    }

    public boolean isRSLabelsVisible() {
        // Only the value 2 counts as visible.
        return common.getChiralitySupport() == 2;
    }

    private void refreshDisplaySettings() {
        // The full view is told to reapply the printer options before this panel is invalidated
        // and repainted.
        getFullView().setMolPainterCommon();
        invalidate();
        repaint();
    }

    FixerPanel getFixerPanel() {
        if (fixerPanel == null) {
            fixerPanel = new FixerPanel();
            // Created from the constructor and registered for fragment model changes through its
            // own listener object.
            this.fragmentModel.addFragmentModelListener(fixerPanel.getFragmentModelListener());
        }
        return fixerPanel;
    }

    public List<RgMolecule> getRootMolecules() {
        // Returns the live list, not a copy; changes made through it alter the stored molecules
        // without updating the selector.
        return rootMolecules;
    }

    public void setEditable(final boolean editable) {
        // Editability is held by the fragment model that the panels share.
        this.fragmentModel.setEditable(editable);
    }
}
