/*
 * Shows a few enumerated structures for the current Markush selection, with DISPLAY_LIMIT
 * requested per call. Selection changes arrive through stateChanged, and model edits are routed
 * there too. Each call clears the panel and the shared enumerations list, refills the list and
 * adds one MoleculePanel per entry. A lone scaffold selection enumerates the whole Markush
 * molecule, while any other non-empty selection enumerates a truncated copy. Double-clicking an
 * entry opens it in a separate window.
 */
package com.beldetia.markush.backport;

import beldetia.enumeration.ExpansionException;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreviewPanel extends JComponent implements ChangeListener, FragmentModelListener {

  private static final Logger logger = Logger.getLogger(PreviewPanel.class.getName());

  private static final String EMPTY_ENUMERATION = "This selection cannot be enumerated.";
  private static final String NO_IMPORTED_MOLECULES = "Please open a Markush structure.";

  private static final int DISPLAY_LIMIT = 4;
  private static final int RANDOM_ENUMERATION_LIMIT = 20;

  /**
   * Refilled on each stateChanged call; whether it is empty decides between the message label and
   * the molecule panels.
   */
  private final List<Molecule> enumerations;

  public PreviewPanel() {
    JLabel label = new JLabel(NO_IMPORTED_MOLECULES, SwingConstants.CENTER);
    add(label, getGridBagConstraints());

    enumerations = new ArrayList<>();
    setLayout(new GridBagLayout());
  }

  private void enumerateSeq(RgMolecule molecule) {
    enumerations.clear();
    enumerations.addAll(SelectionEnumerator.executeEnumeration(molecule, DISPLAY_LIMIT, false));
  }

  /**
   * Example: a count of 12 is below RANDOM_ENUMERATION_LIMIT (20) and falls back to enumerateSeq,
   * while 20 or more uses the same call with the last argument true. If counting throws, the
   * failure is only logged at FINE and the list stays empty, so the empty message appears.
   */
  private void enumerateRand(RgMolecule molecule) {
    enumerations.clear();
    try {
      BigInteger enumCount = SelectionEnumerator.calculateEnumerationCount(molecule);
      if(enumCount.compareTo(BigInteger.valueOf(RANDOM_ENUMERATION_LIMIT)) < 0) {
        enumerateSeq(molecule);
      }
      else {
        enumerations.addAll(SelectionEnumerator.executeEnumeration(molecule, DISPLAY_LIMIT, true));
      }
    } catch (ExpansionException e) {
      logger.log(Level.FINE, e.getMessage(), e);
    }
  }

  @Override
  public void modelChanged(FragmentModelEvent fragmentModelEvent) {
    // Wrapping the selection model lets model edits take the same rebuild path as selection
    // changes.
    ChangeEvent event = new ChangeEvent(fragmentModelEvent.getSource().getSelectionModel());
    stateChanged(event);
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    if(e.getSource() instanceof SelectionModel) {
      SelectionModel selectionModel = (SelectionModel) e.getSource();
      removeAll();
      enumerations.clear();
      if(selectionModel.isOnlyScaffoldSelected()) {
        RgMolecule markushMolecule = selectionModel.getFragmentModel().getMarkushMolecule();
        enumerateRand(markushMolecule);
      }
      else if(!selectionModel.isEmptySelection()){
        RgMolecule molecule = SelectionEnumerator.createSelectionTruncatedMolecule(selectionModel.getFragmentModel(), selectionModel.getSelectionMap());
        enumerateSeq(molecule);
      }
      if(enumerations.isEmpty()) {
        setBackground(null);
        JLabel label = new JLabel(EMPTY_ENUMERATION, SwingConstants.CENTER);
        add(label, getGridBagConstraints());
      }
      else {
        setBackground(Color.WHITE);
      }
      for(int i = 0; i < enumerations.size(); i++) {
        Molecule enumeration = enumerations.get(i);
        MoleculePanel moleculePanel = new MoleculePanel(enumeration);
        // A one pixel light gray right border separates each panel from the next; the last one
        // gets none.
        if(i != enumerations.size() -1) {
          moleculePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY));
        }
        moleculePanel.addMouseListener(new MouseAdapterImpl());
        add(moleculePanel, getGridBagConstraints());
      }

      revalidate();
    }
  }

  private GridBagConstraints getGridBagConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    return constraints;
  }

  private static class MouseAdapterImpl extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Only a left double-click on a MoleculePanel opens a window.
      if(SwingUtilities.isLeftMouseButton(e)) {
        if(e.getClickCount() == 2) {
          if(e.getSource() instanceof MoleculePanel) {
            Molecule mol = ((MoleculePanel)e.getSource()).getMolecule();
            MSketchPane molPane = new MSketchPane();
            molPane.setDispopts(MolPrinterFactory.getCommonOptions().getDispopts());
            molPane.setMol(mol);
            JFrame frame = new JFrame();
            frame.setTitle("Enumerated Structure");
            molPane.setVisible(true);
            frame.add(molPane);
            frame.pack();
            // The fixed 800 by 600 size replaces the packed size, and the window is centred on
            // screen.
            frame.setSize(new Dimension(800, 600));
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
          }
        }
      }
    }

  }
}
