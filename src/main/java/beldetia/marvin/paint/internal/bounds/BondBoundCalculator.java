/*
 * Measures the screen bounds of a bond by building the same bond representation the painter would
 * draw and asking it for its bounds. One bond configuration, fixed to the transform scale, font
 * settings and a white color collection, is made in the constructor and reused for every bond.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

public class BondBoundCalculator {
  private BondConfigurer configuration;

  public BondBoundCalculator(MolPainterTransformations transformations, MolPainterCommon common) {
    this.configuration = new BondConfigurer(
        transformations.getTransformScale(), common,
        new GraphicalPointCalculator(common, transformations),
        common.getFontSettingsFor(transformations.getTransformScale(), null),
        common.reuseColorCollection(Color.WHITE), 0.0d, 0.0d);
  }

  /**
   * A new representation is built on each call from the shared configuration, so the result
   * follows the bond's current state.
   */
  public Rectangle2D getBounds(MolBond bond) {
    final BondRepresentation bondShape = BondRepresentationFactorySelector.createBondShape(
        bond, configuration);

    return bondShape.getBounds();
  }

}
