/*
 * Shows the nesting chain of the last selected Markush tree path as a row of molecule drawings
 * joined by labelled arrows. Tree selection events and fragment model events both lead to
 * updateViews, which clears the panel and rebuilds it from the tree's fragment model. The first
 * path node is drawn as the scaffold, and each later node as a molecule fused from its R-group
 * fragments, filtered by the next node when one follows. Without a selection a hint label is shown
 * instead.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class NestingViewPanel extends JComponent implements TreeSelectionListener, FragmentModelListener {

  private static final String NO_IMPORTED_MOLECULES = "Please open a Markush structure.";
  private static final String NO_SELECTED_NODES = "Please select one or more appropriate nodes from the tree.";

  /**
   * Starts with a hint label until the first tree or model event replaces the content.
   */
  public NestingViewPanel() {
    JLabel label = new JLabel(NO_IMPORTED_MOLECULES, SwingConstants.CENTER);
    add(label, getGridBagConstraints());

    setLayout(new GridBagLayout());
  }

  @Override
  public void valueChanged(TreeSelectionEvent e) {
    // Selection events from any other source are ignored.
    if(e.getSource() instanceof MarkushTree) {
      MarkushTree source = (MarkushTree) e.getSource();
      updateViews(source);
    }
  }

  @Override
  public void modelChanged(FragmentModelEvent fragmentModelEvent) {
    updateViews(fragmentModelEvent.getSource().getCorrespondingMarkushTree());
  }

  private void updateViews(MarkushTree markushTree) {
    GuiFragmentModel fragModel = markushTree.getFragmentModel();

    // Every update discards all previous children, so the row is rebuilt from scratch each time.
    removeAll();
    TreePath[] paths = markushTree.getSelectionPaths();
    if(paths == null) {
      setBackground(null);
      JLabel label = new JLabel(NO_SELECTED_NODES, SwingConstants.CENTER);
      add(label, getGridBagConstraints());

      repaint();
      return;
    }
    setBackground(Color.WHITE);
    int last = paths.length - 1;
    // With several paths selected, only the last one is drawn.
    TreePath path = paths[last];

    // Example: a path scaffold, R1, R2 yields the scaffold, an arrow with R1's display name, the
    // R1 fragments that hold an R2 atom, an arrow with R2's name, then all R2 fragments.
    for(int i = 0; i < path.getPathCount(); i++) {
      MarkushTreeNode node = (MarkushTreeNode) path.getPathComponent(i);
      MoleculePanel moleculePanel = new MoleculePanel();
      moleculePanel.setPreferredSize(new Dimension(150, 150));
      GridBagConstraints constraints = getGridBagConstraints();
      if (i == 0) {
        moleculePanel.setMolecule(fragModel.getScaffold().clone());
        add(moleculePanel, constraints);

        if(path.getPathCount() > 1) {
          Integer nextRGroup = ((MarkushTreeNode) path.getPathComponent(i + 1)).getRGroupId();

          ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRGroup));
          arrowPanel.setPreferredSize(new Dimension(150, 100));
          // Arrows get a smaller horizontal weight than molecules, so extra width goes mostly to
          // the drawings.
          constraints.weightx = 0.2;
          add(arrowPanel, constraints);
        }
      }
      else if(i != path.getPathCount() - 1) {
        Integer nextRGroup = ((MarkushTreeNode) path.getPathComponent(i + 1)).getRGroupId();
        Molecule mol = createMoleculeFromRGroup(fragModel, node.getRGroupId(), nextRGroup);
        moleculePanel.setMolecule(mol);
        add(moleculePanel, constraints);

        ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRGroup));
        arrowPanel.setPreferredSize(new Dimension(150, 100));
        constraints.weightx = 0.2;
        add(arrowPanel, constraints);

      }
      else {
        Molecule mol = createMoleculeFromRGroup(fragModel, node.getRGroupId(), null);
        moleculePanel.setMolecule(mol);
        add(moleculePanel, constraints);
      }
      HitColoringController.createDocumentFor(moleculePanel.getMolecule());
    }
    revalidate();
  }

  private GridBagConstraints getGridBagConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    return constraints;
  }

  /**
   * With no target, all fragments of the R-group are used; with a bridge target, only fragments
   * holding R-atoms for both bridged R-groups; otherwise, only fragments holding an R-atom for the
   * target. The chosen fragments are fused, laid out and their S-groups contracted; if none match,
   * an empty molecule is produced.
   */
  private Molecule createMoleculeFromRGroup(FragmentModel fragModel, int rGroupId, Integer targetId) {
    List<Molecule> fragments = new ArrayList<>();
    if(targetId == null) {
      fragments = fragModel.getFragments(rGroupId);
    }
    else if(fragModel.isBridge(targetId)) {
      RgroupBridgeId bridgeId = fragModel.getBridgeId(targetId);
      for(Molecule frag : fragModel.getFragments(rGroupId)) {
        if(testFragment(frag, bridgeId.getRgroupId1()) && testFragment(frag, bridgeId.getRgroupId2())) {
          fragments.add(frag);
        }
      }
    }
    else {
      for(Molecule frag : fragModel.getFragments(rGroupId)) {
        if(testFragment(frag, targetId)) {
          fragments.add(frag);
        }
      }
    }

    Molecule mol = RgMoleculeUtils.fuseFragments(fragments);
    CleanUtil.arrangeComponents(mol, true, true);
    mol.contractSgroups();
    return mol;
  }

  /**
   * Linear scan for an R-atom whose R-group number equals targetId; the first hit ends the search.
   */
  private boolean testFragment(Molecule frag, int targetId) {
    for(int i = 0; i < frag.getAtomCount(); i++) {
      MolAtom atom = frag.getAtom(i);
      if(atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == targetId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Label above a horizontal left-to-right arrow that links two molecule drawings in the chain.
   */
  private static class ArrowPanel extends JPanel {

    ArrowPanel(String text) {
      JLabel label = new JLabel(text, SwingConstants.CENTER);
      setLayout(new BorderLayout());
      // The 14 pixel bottom padding lifts the text above the arrow drawn at mid-height.
      label.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
      add(label, BorderLayout.CENTER);
      setBackground(Color.WHITE);
    }

    private int yCor(int len, double dir) {
      return (int) (len * Math.cos(dir));
    }

    private int xCor(int len, double dir) {
      return (int) (len * Math.sin(dir));
    }

    private void drawArrow(Graphics2D g2d, int xCenter, int yCenter, int x, int y, float stroke) {
      // atan2 takes the x difference first, matching xCor using sine and yCor using cosine; the
      // angle points from the tip at (x, y) back toward the tail.
      double arrowAngle = Math.atan2(xCenter - x, yCenter - y);

      g2d.drawLine(x, y, xCenter, yCenter);
      g2d.setStroke(new BasicStroke(1f));
      Polygon polygon = new Polygon();

      // Only the head size depends on stroke: with 1.5 the wings are 7 px and the inner notch 5
      // px. For a rightward arrow the angle is -pi/2, giving points (x-6, y+3), (x-5, y) and (x-6,
      // y-3) after truncation.
      int wingLength = 4 + (int) (stroke * 2);
      int headLength = 4 + (int) stroke;

      polygon.addPoint(x, y);
      polygon.addPoint(x + xCor(wingLength, arrowAngle + .5), y + yCor(wingLength, arrowAngle + .5));
      polygon.addPoint(x + xCor(headLength, arrowAngle), y + yCor(headLength, arrowAngle));
      polygon.addPoint(x + xCor(wingLength, arrowAngle - .5), y + yCor(wingLength, arrowAngle - .5));
      polygon.addPoint(x, y);
      g2d.drawPolygon(polygon);
      g2d.fillPolygon(polygon);

    }

    @Override
    public void paint(Graphics g) {
      // Children are painted first, so the arrow lands on top of the background and label.
      super.paint(g);
      Graphics2D g2 = (Graphics2D) g;
      Dimension dim = getSize();
      drawArrow(g2, 10, dim.height / 2, dim.width - 10, dim.height / 2, 1.5f);
    }
  }
}
