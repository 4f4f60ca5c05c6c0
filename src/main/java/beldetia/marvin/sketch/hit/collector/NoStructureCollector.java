/*
 * Produces one hit target for each NoStructure object found in a document, returning an empty
 * collection when there are none. Every target receives the font settings given at construction,
 * so it can lay out and measure the label text when it is hit-tested.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.NoStructure;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hit test target collector for {@code NoStructure} objects.
 */
public class NoStructureCollector implements TargetCollector {

    /**
     * Passed unchanged to every NoStructure target this collector creates.
     */
    private FontSettings fontSettings = null;

    public NoStructureCollector(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc,
            MolPainterTransformations transformations) {
        Collection<Hitable> hitables = new ArrayList<Hitable>();
        for (NoStructure s : NoStructure.getAllFromDocument(doc)) {
            hitables.add(ChemicalTargets.noStructureTarget(s, transformations,
                                                           fontSettings));
        }
        return hitables;
    }
}
