/*
 * Assembles a DefaultMoleculeBoundProvder wired to one MolPainterCommon and one
 * MolPainterTransformations, which default to fresh instances unless replaced by the with-methods
 * before build.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;

public class MoleculeBoundProviderBuilder {
    private MolPainterCommon common = new MolPainterCommon();
    private MolPainterTransformations transformations = new MolPainterTransformations();

    private AtomLabeller atomLabeller;
    private ExtraLabelCalculator extraLabelCalculator;

    public MoleculeBoundProviderBuilder withMolPainterCommon(final MolPainterCommon common) {
        this.common = common;
        return this;
    }

    public MoleculeBoundProviderBuilder withTransformations(final MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    public MoleculeBoundProvider build() {
        // Each build makes a new labeller and extra-label calculator bound to the same common and
        // transformations, so the provider and its helpers share that painting state.
        atomLabeller = new AtomLabeller(common);
        extraLabelCalculator = new ExtraLabelCalculator(common, transformations);

        return new DefaultMoleculeBoundProvder(common, transformations, atomLabeller, extraLabelCalculator);
    }
}
