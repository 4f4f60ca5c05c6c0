/*
 * Shows a molecule with colored atom marks for the selected and highlighted multiplets, above an
 * Update button that only fires PROPERTY_KEY_MOLECULE_UPDATE for outside listeners. Hover and
 * click events from the inner view are mapped to multiplets through SpectrumUtility and passed to
 * highlight and select. Those methods recolor the atoms and fire their own property changes. The
 * prediction settings set the label mode and both mark colors, and a settings change reapplies the
 * marks. setMolecule swaps in a molecule and its multiplets and writes each multiplet's formatted
 * shift onto its atoms. selectAtomPair marks two single atoms instead, tracked in selectedAtom1
 * and selectedAtom2.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.moleculeview.MarkController;
import beldetia.marvin.swing.moleculeview.MarkableMoleculeViewComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Displays a molecule with highlighted atom positions.
 */
public class NMRMoleculeViewer extends JComponent implements Drawable{

    /**
     * PropertyChangeListener property key fired when the molecule is updated.
     */
    public static final String PROPERTY_KEY_MOLECULE_UPDATE = "moleculeUpdatePropertyKey";

    /**
     * PropertyChangeListener property key fired when the selected multiplet is modified.
     */
    public static final String PROPERTY_KEY_SELECTION = "selectionIsModified";

    /**
     * PropertyChangeListener property key fired when the highlighted multiplet is modified.
     */
    public static final String PROPERTY_KEY_HIGHLIGHT = "highlightIsModified";

    /**
     * Created once by getMoleculeViewer. Property listeners and tooltips given to this component
     * are forwarded to it, which is how its atom events reach the constructor's listener.
     */
    private MarkableMoleculeViewComponent moleculeViewer;

    /**
     * Holds the label flags that setInformationType toggles. repaintMolecule copies them into the
     * view.
     */
    private final MolPainterCommon painter = new MolPainterCommon();

    private Molecule molecule;

    private JPanel refreshPanel;

    private JButton refreshButton;

    private Multiplet[] multiplets;

    private Multiplet selected;

    private Multiplet highlighted;

    private final NMRPredictionSettings settings;

    /**
     * -1 means no atom pair is marked; otherwise it holds the 1-based index passed to
     * selectAtomPair.
     */
    private int selectedAtom1 = -1; // atom number + 1

    private int selectedAtom2 = -1; // atom number + 1



    /**
     * Constructs a new molecule viewer.
     * @param settings NMR settings
     */
    public NMRMoleculeViewer(NMRPredictionSettings settings) {
        this.settings = settings;
        setLayout(new BorderLayout());
        add(getMoleculeViewer(), BorderLayout.CENTER);
        add(getUpdatePanel(), BorderLayout.SOUTH);
        // Added through the overridden addPropertyChangeListener, so it also receives the inner
        // viewer's "atomHovered" and "atomClicked" events.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("atomHovered")) {
                    int index = (Integer) evt.getNewValue();
                    // A hover index of -1 means the pointer is over no atom, so the highlight is
                    // cleared.
                    if (index == -1) {
                        highlight(null);
                    } else {
                        highlight(SpectrumUtility.getMultipletFor(index, multiplets));
                    }
                } else if (evt.getPropertyName().equals("atomClicked")) {
                    // Clicks have no -1 branch; the index goes straight to the multiplet lookup.
                    int markIndex = (Integer) evt.getNewValue();
                    select(SpectrumUtility.getMultipletFor(markIndex, multiplets));
                }

            }
        });
        settings.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // A null property name is treated as "everything changed": the label mode, both
                // mark sets and the painting are all refreshed. select runs after highlight and
                // clears all marks, so only the selection mark is redrawn here.
                if (evt.getPropertyName() == null) {
                    setInformationType(NMRMoleculeViewer.this.settings.getInfoType());
                    highlight(highlighted);
                    select(selected);
                    repaint();
                } else if (evt.getPropertyName().equals("highlightColor")) {
                    // Marks are redrawn with the current multiplet so they take the new color; the
                    // same applies to the selection branch below.
                    highlight(highlighted);
                    repaint();
                } else if (evt.getPropertyName().equals("selectionColor")) {
                    select(selected);
                    repaint();
                } else if (evt.getPropertyName().equals("infoType")) {
                    // Only the labels change; marks are left as they are.
                    setInformationType((NMRChartComponent.InformationType) evt.getNewValue());
                }
            }
        });
        // The initial label mode is applied once, after both listeners exist.
        setInformationType(settings.getInfoType());
    }



    private JPanel getUpdatePanel() {
        if (refreshPanel == null) {
            refreshPanel = new JPanel();
            refreshPanel.setBackground(Color.white);
            refreshPanel.setLayout(new BoxLayout(refreshPanel, BoxLayout.X_AXIS));
            refreshPanel.add(Box.createHorizontalGlue());
            refreshPanel.add(getUpdateButton());
            refreshPanel.add(Box.createHorizontalGlue());
        }
        return refreshPanel;
    }



    private JButton getUpdateButton() {
        if (refreshButton == null) {
            refreshButton = new JButton("Update");
            refreshButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // false and true always differ, so every press delivers the event. The viewer
                    // does no other work itself.
                    firePropertyChange(PROPERTY_KEY_MOLECULE_UPDATE, false, true);
                }
            });
        }
        return refreshButton;
    }



    private MarkableMoleculeViewComponent getMoleculeViewer() {
        if (moleculeViewer == null) {
            moleculeViewer = new MarkableMoleculeViewComponent();
            // The same 0.7 factor is reapplied in repaintMolecule and setMolecule.
            moleculeViewer.setRelativeScaleFactor(0.7);
            moleculeViewer.setResizeOnDoubleClick(true);
            moleculeViewer.setZoomEnabled(true);
            moleculeViewer.setTranslateEnabled(true);
            moleculeViewer.setMarkController(new MarkController(true, 1, true));
            moleculeViewer.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        getPopUpMenu().show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });
        }
        return moleculeViewer;
    }



    private void removeColorMarks() {
        getMoleculeViewer().removeColorMarks();
    }



    /**
     * Collects the multiplet's atom indices into a set, which collapses duplicates, and marks them
     * in one color. The indices are used as stored, not shifted like those in selectAtomPair. A
     * null multiplet marks nothing.
     */
    private void markAtoms(Multiplet multiplet, Color color) {
        if (multiplet != null) {
            int[] atomIndexes = multiplet.getAtomIndices();
            Set<Integer> toHighlight = new HashSet<Integer>();
            for (int index : atomIndexes) {
                toHighlight.add(index);
            }
            getMoleculeViewer().markAtoms(toHighlight, color);
        }
    }



    /**
     * ATOM_NUMBER shows atom numbers and SHIFT shows atom properties such as the "shift" written
     * by updateAtomLabels. Every other type hides both.
     */
    private void setInformationType(NMRChartComponent.InformationType type) {
        switch (type) {
            case ATOM_NUMBER:
                painter.setAtomPropertiesVisible(false);
                painter.setAtomNumbersVisible(true);
                break;
            case SHIFT:
                painter.setAtomNumbersVisible(false);
                painter.setAtomPropertiesVisible(true);
                break;
            default:
                painter.setAtomPropertiesVisible(false);
                painter.setAtomNumbersVisible(false);
                break;
        }
        repaintMolecule();
    }



    private void repaintMolecule() {
        getMoleculeViewer().setRelativeScaleFactor(0.7);
        // Without this step, painter flag changes would never reach the view.
        getMoleculeViewer().setDisplayOptions(painter.getDispopts(), painter.getDispoptsExt());
    }



    /**
     * Sets the molecule and the multiplets.
     * @param molecule molecule
     * @param multiplets multiplets
     * @param keepSelection true to keep the selection
     */
    public void setMolecule(Molecule molecule, Multiplet [] multiplets, boolean keepSelection) {
        this.molecule = molecule;
        this.multiplets = multiplets;
        // Old marks are removed before the new molecule is set, so marks placed by the old indices
        // are not carried over.
        getMoleculeViewer().removeColorMarks();
        getMoleculeViewer().setMolecule(molecule);
        getMoleculeViewer().centerize();
        getMoleculeViewer().setRelativeScaleFactor(0.7);
        updateAtomLabels();
        // select runs before highlight because select clears every mark; highlight then removes
        // only its own color, so both marks end up visible. When false, the fields keep their old
        // values but nothing is marked.
        if (keepSelection) {
            select(selected);
            highlight(highlighted);
        }
        repaint();
    }



    private void removeColorMark(Color color) {
        getMoleculeViewer().removeColorMark(color);
    }

    /**
     * Getter for the molecule
     * @return molecule
     */
    public Molecule getMolecule() {
        // Returns the molecule held by the view, not the field; updateAtomLabels edits the
        // properties on this displayed instance.
        return getMoleculeViewer().getMolecule();
    }



    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        // A listener added here also receives the inner viewer's events, such as "atomHovered".
        getMoleculeViewer().addPropertyChangeListener(listener);
    }



    @Override
    public void setToolTipText(String toolTipText) {
        super.setToolTipText(toolTipText);
        getMoleculeViewer().setToolTipText(toolTipText);
    }



    /**
     * Returns the current drawing.
     * @return drawing
     */
    public BufferedImage getImage(){
        // The image matches the viewer's current size, and TYPE_INT_RGB has no transparency.
        BufferedImage image = new BufferedImage(getMoleculeViewer().getWidth(), getMoleculeViewer().getHeight(), BufferedImage.TYPE_INT_RGB );
        getMoleculeViewer().paint(image.getGraphics());
        return image;
    }



    private JPopupMenu getPopUpMenu() {
        // Creating a pop-up menu
        JPopupMenu menu = new JPopupMenu("Menu");
        Action copy = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent as) {
                // The image is taken when the action runs, so it shows the current marks, zoom and
                // position.
                ClipboardHandler.putImageToClipboard(getImage());
            }
        };
        copy.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copy));
        return menu;
    }



    /**
     * Select a multiplet.
     * @param multiplet multiplet
     */
    public void select(Multiplet multiplet) {
        Multiplet oldValue = selected;
        selected = multiplet;
        // Clears every mark, including the highlight and any atom pair, then marks only the new
        // selection.
        removeColorMarks();
        selectedAtom1 = -1;
        selectedAtom2 = -1;
        markAtoms(multiplet, settings.getSelectionColor());
        firePropertyChange(PROPERTY_KEY_SELECTION, oldValue, selected);
    }



    /**
     * Highlights a multiplet.
     * @param multiplet multiplet
     */
    public void highlight(Multiplet multiplet){
        Multiplet oldValue = highlighted;
        highlighted = multiplet;
        // With no pair marked, only the highlight color is removed and the selection mark stays.
        // With a pair marked, all marks go, so neither pair atom keeps its color.
        if (selectedAtom1 == -1 && selectedAtom2 == -1) {
            removeColorMark(settings.getHighlightColor());
        } else {
            removeColorMarks();
        }
        markAtoms(multiplet, settings.getHighlightColor());
        // Resetting after marking ends pair mode, so the next highlight removes only its own
        // color.
        selectedAtom1 = -1;
        selectedAtom2 = -1;
        firePropertyChange(PROPERTY_KEY_HIGHLIGHT, oldValue, highlighted);
    }



    /**
     * Selects a pair of atoms and highlights the second one.
     * @param atomIndex first atom
     * @param atomIndex2 second atom
     */
    public void selectAtomPair(int atomIndex, int atomIndex2) {
        // Parameters are 1-based and shifted down for the view; for example, (3, 5) marks view
        // atom 2 in the selection color and atom 4 in the highlight color. No event is fired, and
        // selected and highlighted stay unchanged.
        removeColorMarks();
        Set<Integer> toSelect = new HashSet<Integer>();
        toSelect.add(atomIndex - 1);
        getMoleculeViewer().markAtoms(toSelect, settings.getSelectionColor());
        Set<Integer> toHighlight = new HashSet<Integer>();
        toHighlight.add(atomIndex2 - 1);
        getMoleculeViewer().markAtoms(toHighlight, settings.getHighlightColor());
        selectedAtom1 = atomIndex;
        selectedAtom2 = atomIndex2;
    }



    /**
     * Updates the molecule view.
     */
    public void updateAtomLabels() {
        // The fields are checked first, but the labels are written onto the view's molecule.
        if (multiplets != null && molecule != null) {
            Molecule molecule = getMolecule();
            if (molecule != null) {
                for (MolAtom atom : molecule.getAtomArray()) {
                    // Old shifts are cleared first, so an atom no longer in any multiplet loses
                    // its label.
                    atom.removeProperty("shift");
                }
                for (Multiplet multiplet : multiplets) {
                    for (int index : multiplet.getAtomIndices()) {
                        // Indices at or beyond the atom count are skipped. When multiplets share
                        // an atom, the one processed last sets its label.
                        if (index < molecule.getAtomCount()) {
                            molecule.getAtom(index).putProperty("shift", SpectrumUtility.formatter.format(multiplet.getShift()));
                        }
                    }
                }
                getMoleculeViewer().repaint();
            }
        }
    }



    /**
     * Sets whether the update button is enabled.
     * @param enabled enabled
     */
    public void setUpdateEnabled(boolean enabled) {
        // The button's only action is still firing PROPERTY_KEY_MOLECULE_UPDATE; this only enables
        // or disables it.
        getUpdateButton().setEnabled(enabled);
    }

}
