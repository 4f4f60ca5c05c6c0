/*
 * Holds cached overlap entries, each a constraint with its own weight and type scale. One
 * constraint can sit in several entries, so each entry writes its values into the shared
 * constraint just before reading energy or gradient, and entries must be evaluated one at a time.
 */
package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.List;

class VolumeOverlapConstraintList {

    static class Element {

        private VolumeOverlapConstraint vc;
        private double weight;
        private double typeScale;

        Element(VolumeOverlapConstraint vc, double weight, double typeScale) {
            this.vc = vc;
            this.weight = weight;
            this.typeScale = typeScale;
        }

        double overlap() {
            vc.setCurrentColorWeight(weight);
            vc.setTypeScale(typeScale);
            return vc.getEnergy();
        }

        double[] gradient(DegreeOfFeedom df, double[] gradient) {
            vc.setCurrentColorWeight(weight);
            vc.setTypeScale(typeScale);
            return df.gradient(gradient, vc);
        }
    }
    private List<Element> constraints = new ArrayList<Element>();

    void add(VolumeOverlapConstraint vc, double weight, double typeScale) {
        constraints.add(new Element(vc, weight, typeScale));
    }

    /**
     * Sums entry energies from the constraints' last update; an empty list gives 0.
     */
    double overlap() {
        double ret = 0.d;
        for (Element element : constraints) {
            ret += element.overlap();
        }
        return ret;
    }

    double[] gradient(DegreeOfFeedom df, double[] gradient) {
        for (Element element : constraints) {
            element.gradient(df, gradient);
        }
        return gradient;
    }
}
