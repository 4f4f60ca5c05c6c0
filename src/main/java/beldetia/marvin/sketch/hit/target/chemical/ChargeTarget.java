/*
 * Hit target for the charge sign of one atom, built from a ChargeContext. contains first rejects
 * uncharged atoms and points far from the atom's transformed location. Only then does it compute
 * the charge position and test the point's distance to it. The position calculator is created on
 * the first test that passes the early checks and is kept for later tests.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.modules.ChargePositionCalculator;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.geom.Point2D;

public class ChargeTarget extends AbstractChemicalTarget {

    private final ChargeContext context;
    /**
     * Created lazily inside contains, and only after an early check has passed.
     */
    private ChargePositionCalculator calculator;


    ChargeTarget(ChargeContext context,
            MolPainterTransformations transformations) {
        super(transformations);
        this.context = context;
    }

    @Override
    public boolean contains(Point2D point, double hitRadius) {
        // The cheap charge and proximity checks come first, so the calculator is only built for
        // charged atoms near the point.
        if (getAtom().hasCharge() && isNearByAtom(point)) {
            if (calculator == null) {
                calculator = new ChargePositionCalculator(context);
            }
            DPoint3 chargeCenter = calculator.getChargePosition();
            Point2D center = chargeCenter.toPoint2D();
            return center.distance(point) < hitRadius;
        } else {
            return false;
        }
    }

    private boolean isNearByAtom(Point2D p) {
        DPoint3 mousePos = new DPoint3(p.getX(), p.getY(), 0.0);
        DPoint3 atomPos = context.getTransformedAtomLocation();
        // The atom area's largest bound, doubled, is the search radius. For example, a max bound
        // of 8 accepts points less than 16 units from the atom.
        return (atomPos.distance2D(mousePos) <
                context.getAtomAreaMaxBound() * 2.0);
    }

    @Override
    public PointedObject getAsPointedObject() {
        return new ChargePO(getAtom());
    }

    private MolAtom getAtom() {
        return context.getAtom();
    }

}
