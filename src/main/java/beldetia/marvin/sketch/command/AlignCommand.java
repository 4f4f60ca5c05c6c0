/*
 * Lines up the selected fragments and the selected graphic objects that are not MChemicalStruct
 * along one edge or center. execute collects one coordinate per fragment and then one per object.
 * The chosen Alignment picks a target value from these coordinates and turns each one into a pure
 * x or y translation. The translations are applied by index: the first fragments.length entries go
 * to fragments and the rest go to objects. Fragment coordinates come from painted bounds passed
 * through the view transforms, and object coordinates come from their point locations.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProviderBuilder;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Aligns the selected fragments relative to each other.
 */
public class AlignCommand extends DefaultRunnableSketchCommand
{
    /**
     * Each constant defines how to measure a fragment or object and which target value to align
     * to. The boolean x selects the horizontal axis (true) or the vertical axis (false).
     */
    public enum Alignment {
        LEFT {
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMin(context, m, true);
            }
            
            Double getInterestingCoordinate(MObject mo) {
                return getMin(mo, true);
            }
            
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = Collections.min(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, true);
            }
        },
        /**
         * Works on x and aligns to the midpoint of the smallest and largest centers. For example,
         * centers 2 and 8 give a target of 5 and shifts of +3 and -3.
         */
        VERTICAL_CENTER {
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getCenter(context, m, true);
            }
            
            Double getInterestingCoordinate(MObject mo) {
                return getCenter(mo, true);
            }
            
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = (Collections.max(interestingCoordinates) + Collections.min(interestingCoordinates)) / 2;
                return calcTranslationsFor(interestingCoordinates, d, true);
            }
        },
        RIGHT {
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMax(context, m, true);
            }
            
            Double getInterestingCoordinate(MObject mo) {
                return getMax(mo, true);
            }
            
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = Collections.max(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, true);
            }
        },
        /**
         * Uses each item's largest y value and moves every item to the largest one found.
         */
        TOP {
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMax(context, m, false);
            }
            
            Double getInterestingCoordinate(MObject mo) {
                return getMax(mo, false);
            }
            
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = Collections.max(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, false);
            }
        },
        HORIZONTAL_CENTER {
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getCenter(context, m, false);
            }
            
            Double getInterestingCoordinate(MObject mo) {
                return getCenter(mo, false);
            }
            
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = (Collections.max(interestingCoordinates) + Collections.min(interestingCoordinates)) / 2;
                return calcTranslationsFor(interestingCoordinates, d, false);
            }
        },
        BOTTOM {
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMin(context, m, false);
            }
            
            Double getInterestingCoordinate(MObject mo) {
                return getMin(mo, false);
            }
            
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = Collections.min(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, false);
            }
        };
        
        /**
         * Returns one translation per input, in input order, with delta = target - coordinate on a
         * single axis. For example, LEFT with coordinates 1.5 and 4 gives target 1.5 and deltas 0
         * and -2.5.
         */
        private static List<CTransform3D> calcTranslationsFor(List<Double> interestingCoordinates, double alignmentCoordinate, boolean x) {
            List<CTransform3D> result = new ArrayList<CTransform3D>(interestingCoordinates.size());
            for (int i = 0; i < interestingCoordinates.size(); i++) {
                CTransform3D t = new CTransform3D();
                double delta = alignmentCoordinate - interestingCoordinates.get(i);
                if (x) {
                    t.setTranslation(delta, 0, 0);    
                } else {
                    t.setTranslation(0, delta, 0);    
                }
                result.add(t);
            }
            return result;
        }
        
        abstract Double getInterestingCoordinate(MoleculeGraph mg, EditorContext context);
        
        abstract Double getInterestingCoordinate(MObject mo);
        
        abstract List<CTransform3D> calcTranslations(List<Double> interestingCoordinates);
        
        private static double getMax(EditorContext context, MoleculeGraph mg, boolean x) {
            return calcFragmentMinMaxCoord(context, mg, x)[1];
        }
        
        private static double getMin(EditorContext context, MoleculeGraph mg, boolean x) {
            return calcFragmentMinMaxCoord(context, mg, x)[0];
        }
        
        private static double getMin(MObject mo, boolean x) {
            // An object with no points returns Double.MAX_VALUE here and -Double.MAX_VALUE from
            // getMax, so its center comes out as 0.
            double min = Double.MAX_VALUE;
            for (int i = 0; i < mo.getPointCount(); i++) {
                double coord = x ? mo.getPoint(i).getLocation().x : mo.getPoint(i).getLocation().y;
                if (coord < min) {
                    min = coord;
                }
            }
            return min;
        }
        
        private static double getMax(MObject mo, boolean x) {
            double max = -Double.MAX_VALUE;
            for (int i = 0; i < mo.getPointCount(); i++) {
                double coord = x ? mo.getPoint(i).getLocation().x : mo.getPoint(i).getLocation().y;
                if (coord > max) {
                    max = coord;
                }
            }
            return max;
        }
        
        private static double getCenter(EditorContext context, MoleculeGraph mg, boolean x) {
            double minMax[] = calcFragmentMinMaxCoord(context, mg, x);
            return (minMax[0] + minMax[1]) / 2;
        }
        
        private static double getCenter(MObject mo, boolean x) {
            return (getMax(mo, x) + getMin(mo, x)) / 2;
        }
        
        /**
         * Both bound corners go through invTransform and then viewTransform of the context's
         * transformations before the axis values are read. The result is the two-element array
         * {min, max}.
         */
        private static double[] calcFragmentMinMaxCoord(EditorContext context, MoleculeGraph fragment, boolean horizontally) {
            Rectangle2D rect = getBoundsFor(context, fragment);
            DPoint3 minP = new DPoint3(rect.getMinX(), rect.getMinY(), 0);
            context.getTransformations().invTransform(minP);
            context.getTransformations().viewTransform(minP);
            DPoint3 maxP = new DPoint3(rect.getMaxX(), rect.getMaxY(), 0);
            context.getTransformations().invTransform(maxP);
            context.getTransformations().viewTransform(maxP);
            
            // On the y axis the roles swap: min is read from the transformed max corner and max
            // from the transformed min corner.
            double min = (horizontally ? minP.x : maxP.y);
            double max = (horizontally ? maxP.x : minP.y);
            return new double[] {min, max};
        }
        
        /**
         * Builds the bounds with zero margin and a scale equal to the transform scale divided by
         * the bond length modifier. Document, carbon selection dot, abs and R-logic contributions
         * are left out of the bound calculation.
         */
        private static Rectangle2D getBoundsFor(EditorContext context, MoleculeGraph fragment) {
            // The zero margin is set on this new MolPainterCommon built from the context's one.
            MolPainterCommon painterCommon = new MolPainterCommon(context.getPainterCommon());
            painterCommon.setMarginSize(0);
            double scale = context.getTransformations().getTransformScale() / painterCommon.getBondLengthScaleModifier();
            MoleculeBoundProvider boundProvider = new MoleculeBoundProviderBuilder()
                        .withMolPainterCommon(painterCommon)
                        .withTransformations(context.getTransformations())
                        .build();
            boundProvider.setScale(scale);
            BoundCalculationSettings settings = new BoundCalculationSettings();
            settings.setCalcDoc(false);
            settings.setCalcSelectionDotsOnCarbons(false);
            settings.setCalcAbs(false);
            settings.setCalcRlogic(false);
            return boundProvider.getSimpleBoundsFor(fragment, settings);
        }
    }
    
    final Alignment alignDirection;

    final Logger log = Logger.getLogger(AlignCommand.class.getName());
    
    public AlignCommand(Alignment direction) {
        this.alignDirection = direction;
    }
    
    @Override
    public void execute(EditorContext context) {
        // Without a main selection graph nothing is moved and no history is recorded.
        if (context.getSelection().getMainMoleculeGraph() == null) {
            return;
        }
        MoleculeGraph mol = context.getDocument().getMainMoleculeGraph();
        // For an RgMolecule the graph union is used as the molecule that getFragmentsToAlign
        // searches for each fragment's first atom.
        if (mol instanceof RgMolecule) {
            mol = mol.getGraphUnion();
        }
        
        MoleculeGraph fragments[] = getFragmentsToAlign(context, mol);
        List<MObject> objects = getAllSelectedObjectsExceptMChemicalStruct(context);
        
        // Fragments are added before objects, so translation index i maps to fragments[i] and then
        // to objects.get(i - fragments.length).
        List<Double> interestingCoordinates = new ArrayList<Double>(fragments.length + objects.size());
        for (MoleculeGraph m: fragments) {
            interestingCoordinates.add(alignDirection.getInterestingCoordinate(m, context));
        }
        for (MObject mo: objects) {
            interestingCoordinates.add(alignDirection.getInterestingCoordinate(mo));
        }
        
        List<CTransform3D> translations = alignDirection.calcTranslations(interestingCoordinates);
        
        for (int i = 0; i < fragments.length; i++) {
            CTransform3D t = translations.get(i);
            fragments[i].transform(t);
        }
        for (int i = fragments.length; i < translations.size(); i++) {
            int index = i - fragments.length;
            CTransform3D t = translations.get(i);
            objects.get(index).transform(t, 0, null);
        }
        
        // One history entry covers all the moves.
        context.histrorizeWithNoMolPropertyChange(false);
    }

    /**
     * MChemicalStruct objects are skipped here; structure atoms move through the fragment
     * translations instead.
     */
    private List<MObject> getAllSelectedObjectsExceptMChemicalStruct(EditorContext context) {
        List<MObject> allObjects = context.getSelection().getAllObjects();
        List<MObject> filteredSelected = new ArrayList<MObject>(allObjects.size());
        for (MObject o: allObjects) {
            if (!(o instanceof MChemicalStruct)) {
                filteredSelected.add(o);
            }
        }
        return filteredSelected;
    }

    private MoleculeGraph[] getFragmentsToAlign(EditorContext context, MoleculeGraph mol) {
        // Splits the selection into fragments. Each fragment is then rebuilt with findFrag in mol,
        // starting from the index of its first atom, before its bounds are measured.
        MoleculeGraph fragments[] = context.getSelection().getMainMoleculeGraph().findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag: fragments) {
            int i = mol.indexOf(frag.getAtom(0));
            mol.findFrag(i, 2, frag);
        }
        return fragments;
    }
    
}
