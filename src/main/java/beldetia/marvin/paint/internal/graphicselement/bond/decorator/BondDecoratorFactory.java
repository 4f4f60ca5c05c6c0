package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the decorators that mark a bond.
 */
public class BondDecoratorFactory {

    private static final BondDecorator[] DECORATORS = {new BondOrderDecorator()};

    /** @return the decorators applicable to the bond, in drawing order */
    public static List<BondDecorator> getDecoratorsFor(MolBond bond) {
        // A new list is returned on every call, empty when no decorator applies.
        List<BondDecorator> list = new ArrayList<>(1);
        for (BondDecorator d : DECORATORS) {
            if (d.isApplicableTo(bond)) {
                list.add(d);
            }
        }
        return list;
    }
}
