package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.geom.Point2D;

/**
 * Hit target of an S-group: a contracted abbreviation is hit on its label (the pseudo atom, widened
 * by the label font size), any other group on one of its atoms.
 */
public class SgroupTarget extends AbstractChemicalTarget {

    private final Sgroup group;
    private final FontSettings fontSettings;

    SgroupTarget(Sgroup group, MolPainterTransformations transforms, FontSettings fontSettings) {
        super(transforms);
        this.group = group;
        this.fontSettings = fontSettings;
    }

    @Override
    public boolean contains(Point2D point, double hitRadius) {
        // Only a contracted abbreviation is hit on its label; an expanded one is hit on its atoms,
        // like any other group.
        if (group instanceof SuperatomSgroup && !((SuperatomSgroup) group).isExpanded()) {
            MolAtom sa = ((SuperatomSgroup) group).getSuperAtom();
            double r = hitRadius;
            if (fontSettings != null && fontSettings.getFont() != null) {
                // The radius grows to at least the label font size, so hitRadius 5 with a 12-point
                // font tests within 12.
                r = Math.max(r, fontSettings.getFont().getSize2D());
            }
            // A contracted group without a super atom is never hit.
            return sa != null && transformToGraphical(sa.getLocation()).distance(point) < r;
        }
        // Any one atom within hitRadius is enough, and a group with no atoms is never hit.
        for (MolAtom a : group.getAtomArray()) {
            if (transformToGraphical(a.getLocation()).distance(point) < hitRadius) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PointedObject getAsPointedObject() {
        return new SgroupPO(group);
    }
}
