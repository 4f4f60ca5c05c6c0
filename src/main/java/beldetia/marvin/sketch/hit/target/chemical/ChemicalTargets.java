/*
 * Static factory for the chemical hit targets, where each method wraps its model object and the
 * painter transformations in a new target. Some methods also pass font settings or weights when
 * that target needs them. The target constructors shown here are package-private, so collectors in
 * other packages create targets through these methods. Each call returns a new instance, and
 * nothing is cached.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.NoStructure;
import beldetia.struc.Sgroup;

public class ChemicalTargets {

    public static Hitable atomTarget(MolAtom atom,
            MolPainterTransformations transforms) {
        return new AtomTarget(atom, transforms);
    }

    public static Hitable chargeTarget(ChargeContext context,
            MolPainterTransformations transformations) {
        return new ChargeTarget(context, transformations);
    }

    public static Hitable bondTarget(MolBond bond,
            MolPainterTransformations transforms) {
        return new BondTarget(bond, transforms);
    }

    /**
     * The weights array reference is handed straight to the target, and AtomPairCollector passes
     * one shared array to all its pairs.
     */
    public static Hitable atomPairTarget(MolAtom atom1, MolAtom atom2,
            MolPainterTransformations transforms, double[] weights) {
        return new AtomPairTarget(atom1, atom2, transforms, weights);
    }

    /**
     * Font settings are needed here because the target lays out the label text to find its bounds
     * during hit testing.
     */
    public static Hitable noStructureTarget(NoStructure noStructure,
            MolPainterTransformations transforms,
            FontSettings fontSettings) {
        return new NoStructureTarget(noStructure, transforms, fontSettings);
    }

    public static Hitable sgroupTarget(Sgroup group,
            MolPainterTransformations transforms, FontSettings fontSettings) {
        return new SgroupTarget(group, transforms, fontSettings);
    }

    public static Hitable mObjectTarget(MObject obj,
            MolPainterTransformations transforms) {
        return new MObjectTarget(obj, transforms);
    }

    public static Hitable mPointTarget(MPoint obj,
            MolPainterTransformations transformations) {
        return new MPointTarget(obj, transformations);
    }

}
