package com.beldetia.markush.backport;

import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.RgMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Panel to display the full view of the molecule containing every R-group.
 * 
 */
@SuppressWarnings("serial")
public class FullViewPanel extends JPanel implements TreeSelectionListener {

    /** Component to display the full view of the molecule containing every
     * R-group. */
    private MoleculeViewComponent view = null;
    /** R-groups need to be highlighted on the full view. */
    private Set<Integer> selectedRGroups = null;
    /** Molecule need to be showed on the full view. */
    private RgMolecule markush = new RgMolecule();

    /**
     * Constructs a FullViewPanel.
     */
    public FullViewPanel() {
        super(new BorderLayout());
        createGUI();
    }

    /**
     * Initializes, sets up the components, and listeners of the panel.
     */
    private void createGUI() {

        setMinimumSize(new Dimension(100, 100));
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(final ComponentEvent e) {
                // Resizing the panel refits the view, and with it the zoom to the selected
                // R-groups.
                super.componentResized(e);
                repaintView();
            }

        });
        final JPanel moleculePanel = new JPanel();
        view = new MoleculeViewComponent();
        view.setDisplayOptions(MolPrinterFactory.getCommonOptions().getDispopts(),
        		MolPrinterFactory.getCommonOptions().getDispoptsExt());
        view.setMinimumSize(new Dimension(50, 50));
        view.setResizeOnDoubleClick(true);
        view.setFitOnResize(true);
        view.setTranslateEnabled(true);
        view.setZoomEnabled(true);
        view.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                // The view's own resizes also refit, because fit-on-resize can reset the zoom to
                // the selection.
                repaintView();
            }

        });

        moleculePanel.add(view);
        add(view);
        validate();
    }

    /**
     * Sets the R-groups need to be highlighted on the full view.
     * 
     * @param selectedRGroups the selected R-groups need to be highlighted on 
     * the full view.
     */
    private void setSelectedRGroups(final Set<Integer> selectedRGroups) {

        this.selectedRGroups = selectedRGroups;
        repaintView();

    }

    /**
     * Sets a copy of the given Markush molecule to view.
     * 
     * @param markush the Markush molecule to be showed.
     */
    public void setMarkush(final RgMolecule markush) {
        if (markush != null) {
            // A null argument keeps the molecule currently shown.
            this.markush = markush.cloneMoleculeWithDocument();
        }
    }

    /**
     * Repaints the image on the full view.
     */
    private void repaintView() {
        // The Sgroups of the molecule currently in the view are expanded before it may be
        // replaced.
        if (view.getMolecule() != null) {
            view.getMolecule().expandSgroups();
        }
        // This is a reference comparison. setMolecule is only called after setMarkush stored a new
        // object, not on every resize.
        if (markush != view.getMolecule()) {
            view.setMolecule(markush);
        }
        zoom();
    }

    /**
     * Zooms to the R-groups corresponding to the selected sub-tree on the full 
     * view.
     */
    private void zoom() {
        // With no selection, the view keeps its current zoom and is only repainted.
        if (selectedRGroups != null && !selectedRGroups.isEmpty()) {
        	view.zoomToRGroups(selectedRGroups);
        }
        view.repaint();
    }

    /**
     * Sets the common draw options for the view.
     */
    public void setMolPainterCommon() {
        if (view != null) {
            view.setDisplayOptions(MolPrinterFactory.getCommonOptions()
            		.getDispopts(), MolPrinterFactory.getCommonOptions()
            		.getDispoptsExt());
        }
    }
    
    /**
     * Only selections in a MarkushTree are handled. Other sources are ignored.
     */
    public void valueChanged(TreeSelectionEvent e) {
    	if (e.getSource() instanceof MarkushTree) {
    		final MarkushTree tree = (MarkushTree) e.getSource();
    		// The Markush molecule is rebuilt from the model on every selection change, so the
    		// view follows model edits.
    		final RgMolecule markushMolecule = tree.getFragmentModel().getMarkushMolecule();
    		setMarkush(markushMolecule);
    		// collect selected R-groups
    		final Set<Integer> rGroupSelectionSet = new HashSet<Integer>();
			final TreePath[] selectionPaths = tree.getSelectionPaths();
			// JTree returns null, not an empty array, when nothing is selected. That leaves the
			// set empty, so no zoom happens.
			if (selectionPaths != null) {
				for (TreePath treePath : selectionPaths) {
					final MarkushTreeNode node =
						(MarkushTreeNode) treePath.getLastPathComponent();
					rGroupSelectionSet.add(node.getRGroupId());
				}
			}
    		setSelectedRGroups(rGroupSelectionSet);
    	}
	}
    
}
