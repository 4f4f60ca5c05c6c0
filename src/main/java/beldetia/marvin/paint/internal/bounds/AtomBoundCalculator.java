/*
 * Computes the screen-space bounding rectangle of one atom as it will be painted, by growing a
 * single accumulated rectangle step by step. The constructor fixes the transformed atom position
 * and the atom's own font settings, and getBounds then unions, in order, the ball or spacefill
 * disc, the label (or a 1x1 placeholder), the charge sign, the extra labels and any free S-group
 * attachment points. The order matters: charge and extra-label placement read the rectangle built
 * so far, so each can only avoid the parts added before it.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.modules.ChargePositionCalculator;
import beldetia.marvin.modules.ChargeSignFactory;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.SgroupAttachmentPainter;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

class AtomBoundCalculator {
  /**
   * Side of the placeholder square used at the atom position when no label is painted, so a
   * hidden-label atom still contributes a non-empty area.
   */
  private static final double NO_ATOM_LABEL_SIZE = 1.0D;

  private final MolAtom atom;
  private final MoleculeGraph graph;
  private final int atomIndex;
  private final MolPainterTransformations transformatoins;
  private final FontSettings fontSettings;
  private final MolPainterCommon common;
  private final Point2D atomPos;
  private final AtomLabeller atomLabeller;
  private final ExtraLabelCalculator extraLabelPositionCalculator;
  /**
   * Accumulated bounds; null until the first addToRect call, after which that first rectangle
   * object is grown in place by every later call.
   */
  private Rectangle2D labelRect;
  private boolean addSelectionBoundsToAtom;

  AtomBoundCalculator(
    MolAtom atom, MoleculeGraph graph, MolPainterTransformations transformations,
    FontSettings fontSettings, MolPainterCommon common, AtomLabeller atomLabeller,
    ExtraLabelCalculator extraLabelPositionCalculator, boolean addSelectionBoundsToAtom
  ) {
    this.atom = atom;
    this.graph = graph;
    this.atomIndex = graph.indexOf(atom);
    this.transformatoins = transformations;
    this.common = common;
    // Font settings are resolved for this atom and its document at the current transform scale, so
    // label, charge and attachment sizes all follow the same zoom.
    this.fontSettings = common.getAtomSetFontSettings(atom, graph.getDocument(), transformations.getTransformScale(), null, fontSettings);
    this.atomLabeller = atomLabeller;
    this.extraLabelPositionCalculator = extraLabelPositionCalculator;
    this.addSelectionBoundsToAtom = addSelectionBoundsToAtom;
    this.atomPos = transformations.transform(atom.getLocation());
  }

  /**
   * The labeller is reset and given the graph before any query, so visibility and label text come
   * from this molecule. The result is null only if no step added a rectangle, but
   * appendAtomLabelBounds always adds one.
   */
  Rectangle2D getBounds() {
    atomLabeller.reset();
    atomLabeller.setMol(graph);
    int labelit = atomLabeller.getLabelVisibility(atom);
    String atomSymbol =
      atomLabeller.createTheActuallyPaintedLabel(atom, transformatoins.getViewTransform());

    // The ball comes first; label, charge and extra labels are then measured against bounds that
    // already include it.
    appendBallRadious();
    appendAtomLabelBounds(atomSymbol, labelit);

    List<Integer> sgAttachmentPoints =
      SgroupUtilShadow.getFreeAttachmentPoints(atom);
    // Attachment-point bounds are added only when attachment points are shown and the atom has at
    // least one free point.
    if (
      common.areAttachmentPointsVisible() &&
      !sgAttachmentPoints.isEmpty()
    ) {
      Rectangle2D rect = SgroupAttachmentPainter.calcSgroupAttachmentBounds(
        atom, sgAttachmentPoints,
        new DPoint3(
          atomPos.getX(), atomPos.getY(), 0d
        ).clone(),
        transformatoins.getTransformMatrix(),
        transformatoins.getTransformScale(),
        fontSettings
      );
      addToRect(rect);
    }
    return labelRect;
  }

  /**
   * The first rectangle is kept as is and later ones are unioned into it with Rectangle2D.add, so
   * the caller's rectangle object becomes the accumulator.
   */
  private void addToRect(Rectangle2D rect) {
    if (labelRect == null) {
      labelRect = rect;
    } else {
      labelRect.add(rect);
    }
  }

  private void appendBallRadious() {
    double ballRadius = getBallRadius();
    // A zero radius, from any style other than ball-and-stick or spacefill, adds nothing.
    if (ballRadius > 0) {
      addToRect(
        new Rectangle2D.Double(
          atomPos.getX() - ballRadius,
          atomPos.getY() - ballRadius,
          ballRadius * 2,
          ballRadius * 2
        )
      );
    }
  }

  /**
   * Ball-and-stick scales the covalent radius by the common ball radius factor; spacefill uses the
   * covalent radius alone. Both are then scaled to screen. Example: covalent radius 0.77, ball
   * factor 0.5, matrix scale 20 gives 0.385 * 20 = 7.7, a 15.4-wide square centred on the atom.
   */
  private double getBallRadius() {
    double ballRadius = 0;
    if (isBallStick()) {
      ballRadius = common.getBallRadius()*
        MolAtom.covalentRadiusOf(atom.getAtno(), 1);
    }
    if (isSpacefill()) {
      ballRadius = MolAtom.covalentRadiusOf(atom.getAtno(), 1);
    }

    ballRadius *= Math.abs(
        transformatoins.getTransformMatrix().getScale()
    );
    return ballRadius;
  }

  private Rectangle2D appendAtomLabelBounds(
    String atomSymbol, int labelVisibilityOpts
  ) {
    Rectangle2D bounds =
      new Rectangle2D.Double(
        atomPos.getX(),
        atomPos.getY(),
        NO_ATOM_LABEL_SIZE, NO_ATOM_LABEL_SIZE
      );

    // lowest bit of the visibility options: the label is rendered
    if ((labelVisibilityOpts & 1) == 0) {
      if (addSelectionBoundsToAtom) {
        addSelectionBums();
      }
    } else {
      Point2D.Double location = new Point2D.Double(
        atomPos.getX(), atomPos.getY()
      );
      LabelPosition pos =
        atomLabeller.getLabelPosition(atom, transformatoins.getViewTransform());
      TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(atom,
        atomSymbol, fontSettings, pos
      );
      TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
      bounds = texG.getPatch(location).getBounds2D();
    }
    addToRect(bounds);
    // Charge is placed around the bounds collected so far, and extra labels after that, so each
    // later item sees the earlier ones.
    appendChargeBounds();
    appendExtraLabelBounds();
    return bounds;
  }

  private void addSelectionBums() {
    if (atom.isSelected()) {
      // Example: ball radius 0.4, scale 20, bond-length modifier 1 gives radius 4 and width 8.5, a
      // square from 4 left of and 4 above the atom.
      double radius =
        common.getBallRadius()/2*
        transformatoins.getTransformScale()*
        common.getBondLengthScaleModifier();
      double w = 2 * radius + 0.5;
      addToRect(
        new Rectangle2D.Double(
          atomPos.getX() - radius,
          atomPos.getY() - radius, w, w
        )
      );
    }
  }

  private void appendExtraLabelBounds() {
    String atomExtraLabelsString = atomLabeller.getExtraLabels(atom, atomIndex);
    // An empty extra-label string skips the placement work entirely.
    if (!atomExtraLabelsString.equals("")) {
      List<ExtraLabelData> labels =
        extraLabelPositionCalculator.calculateExtraLabelsToPaint(
          atom, atomExtraLabelsString, new ColorCollection(Color.white),
          labelRect, fontSettings, transformatoins.getTransformScale()
        );
      for (ExtraLabelData eData : labels) {
        TeXGraphics extraLab = TeXGraphicsFactory.getTeXGraphics(eData.config);
        addToRect(extraLab.getBounds2D(eData.location));
      }
    }
  }

  private void appendChargeBounds() {
    // A zero charge paints no sign, so there is nothing to measure.
    if (atom.getCharge() == 0) {
      return;
    }

    Area chargeSign = ChargeSignFactory.createChargeSign(
      atom.getCharge(), fontSettings.getSmallFont(),
      FontUtil.getFontMetrics(fontSettings.getSmallFont(), null).getFontRenderContext(),
      common.isChargeWithCircle()
    );
    // The sign is positioned relative to the current bounds, passed as an Area, so it sits outside
    // the ball and label already collected.
    ChargePositionCalculator cc = new ChargePositionCalculator(
      new ChargeContext(
        atom, transformatoins.getTransformMatrix(),
        chargeSign, new Area(labelRect)
      )
    );
    Area positionedChargeSign = cc.getPositionedChargeArea();
    addToRect(positionedChargeSign.getBounds2D());
  }

  private boolean isBallStick() {
    // A null rendering style counts as neither ball-and-stick nor spacefill.
    if (common.getRenderingStyle() != null) {
      return common.getRenderingStyle().equals(RenderingStyle.BALLSTICK);
    }
    return false;
  }

  private boolean isSpacefill() {
    if (common.getRenderingStyle() != null) {
      return common.getRenderingStyle().equals(RenderingStyle.SPACEFILL);
    }
    return false;
  }

}
