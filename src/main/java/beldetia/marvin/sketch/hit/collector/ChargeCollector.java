/*
 * Builds one charge hit target for each atom of the document's main molecule graph. For every atom
 * it measures two screen areas, the painted atom label and the charge sign drawn in the small
 * font. It packs both areas, the atom and the current transform matrix into a ChargeContext, which
 * ChemicalTargets turns into a ChargeTarget. When an atom gets no label, or its label is empty, a
 * 1×1 square at the atom's screen position stands in for the label area, so every context still
 * has an atom area. The labeller and font settings come from the constructor and are reused for
 * every atom.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.modules.ChargeSignFactory;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChargeCollector implements TargetCollector {

    private final AtomLabeller atomLabeller;
    private final FontSettings fontSettings;


    ChargeCollector(AtomLabeller atomLabeller, FontSettings fontSettings) {
        this.atomLabeller = atomLabeller;
        this.fontSettings = fontSettings;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc,
            MolPainterTransformations transformations) {
        List<Hitable> result = new ArrayList<Hitable>();
        // Targets are made for every atom, charged or not; the charge test happens later, inside
        // the target's hit test.
        for (MolAtom atom : doc.getMainMoleculeGraph().getAtomArray()) {
            ChargeContext ctx = createChargeContext(atom, doc, transformations);
            result.add(ChemicalTargets.chargeTarget(ctx, transformations));
        }
        return result;
    }

    private ChargeContext createChargeContext(MolAtom atom, MDocument doc,
            MolPainterTransformations transformations) {
        Area atomArea = createAtomLabelArea(atom, doc, transformations);
        Area chargeArea = createChargeArea(atom);
        return new ChargeContext(atom, transformations.getTransformMatrix(),
                                 chargeArea, atomArea);
    }

    private Area createAtomLabelArea(MolAtom atom, MDocument doc,
            MolPainterTransformations transformations) {
        MoleculeGraph umol = doc.getMainMoleculeGraph();
        int atomIndex = umol.indexOf(atom);
        DPoint3 screenCoord = atom.getLocation();
        // The location is transformed in place by the matrix, turning model coordinates into the
        // screen coordinates that the areas are placed at.
        transformations.getTransformMatrix().transform(screenCoord);
        // Atoms that get no label fall back to a 1×1 square at their screen point instead of a
        // measured label shape.
        if (!shouldCreateAtomLabel(atom, atomIndex)) {
            return new Area(new Rectangle2D.Double(screenCoord.x,
                                                   screenCoord.y, 1, 1));
        }

        CTransform3D viewTransform = transformations.getViewTransform();
        String atomSymbol =
            atomLabeller.createTheActuallyPaintedLabel(atom, viewTransform);
        // An empty painted label also takes the 1×1 fallback, so TeX graphics are only built for a
        // real symbol.
        if (atomSymbol.length() == 0) {
            return new Area(new Rectangle2D.Double(screenCoord.x,
                                                   screenCoord.y, 1, 1));
        }
        LabelPosition pos =
            atomLabeller.getLabelPosition(atom, viewTransform);

        TeXGraphicsConfiguration symbolConf =
            new TeXGraphicsConfiguration(atom, atomSymbol, fontSettings, pos);
        TeXGraphics symbolGraphics =
            TeXGraphicsFactory.getTeXGraphics(symbolConf);
        // The patch is the symbol's shape laid out with the labeller's label position and anchored
        // at the atom's screen point.
        return symbolGraphics.getPatch(screenCoord.toPoint2D());
    }

    private boolean shouldCreateAtomLabel(MolAtom atom, int atomIndex) {
        int labelIt = atomLabeller.getLabelVisibility(atom);
        // Lone pairs count as shown for any electron property that is nonzero and above -3. For
        // example, -2 or 1 counts, while 0, -3 or lower does not.
        boolean showLonePairs =
            atom.getElectronProp() != 0 && atom.getElectronProp() > -3;
        boolean showRadical = atom.getRadicalValue().getIntValue() > 0;
        // Any one condition is enough to measure a real label: visible label, non-negative index
        // in the main graph, shown lone pairs or a positive radical value.
        return (labelIt != 0 || atomIndex >= 0 || showLonePairs ||
                showRadical);
    }

    /**
     * The charge sign shape is built from the atom's charge in the small font, with the render
     * context taken from that font's metrics.
     */
    private Area createChargeArea(MolAtom atom) {
        Font f = fontSettings.getSmallFont();
        FontRenderContext fCtx =
            FontUtil.getFontMetrics(f, null).getFontRenderContext();
        return ChargeSignFactory.createChargeSign(atom.getCharge(), f, fCtx,
                                                  false);
    }

}
