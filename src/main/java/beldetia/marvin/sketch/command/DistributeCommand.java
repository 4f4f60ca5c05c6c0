/*
 * Spreads the selected fragments and graphical objects along x (codes 38 and 40) or y (codes 39
 * and 41) so that the gaps between their extents are equal, while the first and last items stay
 * put. Codes 40 and 41 first center-align the selection with AlignCommand; any other code does
 * nothing. In a reaction with a selected arrow, agent fragments (type 2) and text boxes classified
 * as agents relative to the arrow are not distributed themselves but move with the arrow. Each
 * item becomes a MyObjectDataMap, the list is sorted by center, one gap is computed, and the
 * interior items are translated.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProviderBuilder;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class DistributeCommand extends DefaultRunnableSketchCommand {
    /**
     * The distribution code supplied by the caller; only 38 through 41 act.
     */
    final int cmd;
    
    public DistributeCommand(final int cmd) {
        this.cmd = cmd;
    }
    
    @Override
    public void execute(final EditorContext context) {
        if (context.getSelection().getMainMoleculeGraph() == null) {
            return;
        }
        if (cmd == 38 || cmd == 39 || cmd == 40 || cmd == 41) {
            final boolean horizontally = (cmd == 38 || cmd == 40);
            if (cmd == 40 || cmd == 41) {
                final AlignCommand ac = new AlignCommand(horizontally ? AlignCommand.Alignment.HORIZONTAL_CENTER
                        : AlignCommand.Alignment.VERTICAL_CENTER);
                ac.shouldHistorize = false;
                ac.execute(context);
            }
            
            MoleculeGraph mol = context.getDocument().getMainMoleculeGraph();
            MoleculeGraph[] fragments;
            
            // An RgMolecule is swapped for its graph union so that indexOf finds atoms from all of
            // its parts.
            if (mol instanceof RgMolecule) {
                mol = ((RgMolecule) mol).getGraphUnion();
            }
            // The fragments of the selection are each refilled with the whole document fragment
            // containing their first atom, so a partly selected fragment moves as a whole.
            fragments = context.getSelection().getMainMoleculeGraph()
                    .findFrags(SelectionMolecule.class, 2);
            for (final MoleculeGraph frag : fragments) {
                final int i = mol.indexOf(frag.getAtom(0));
                mol.findFrag(i, 2, frag);
            }
            
            final List<MObject> mobjects = context.getSelection().getAllObjects();
            MoleculeGraph[] agents = null;
            boolean hasAgent = false;
            boolean hasReactArrow = false;
            // Holds the two end points of the last MRArrow among the selected objects.
            DPoint3[] arrowPoints = new DPoint3[2];
            
            mol = context.getDocument().getMainMoleculeGraph();
            final RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
            if (rxnMol != null) {
                for (final MObject mo : mobjects) {
                    if (mo instanceof MRArrow) {
                        hasReactArrow = true;
                        arrowPoints[0] = mo.getPoint(0).getLocation();
                        arrowPoints[1] = mo.getPoint(1).getLocation();
                    }
                }
                
                agents = rxnMol.getAgents();
                // Agents are treated specially only when the reaction has agents and an arrow is
                // selected.
                if (agents.length > 0 && hasReactArrow) {
                    hasAgent = true;
                }
            }
            
            // n is the expected item count that is checked at the sort step; if the collected list
            // differs from it, nothing moves. For example, 3 fragments and 2 objects with no
            // agents give n = 4.
            final int n = (agents != null && hasAgent) ?
                    (fragments.length + mobjects.size() - 1 - agents.length) : (fragments.length + mobjects.size() - 1);
            final Vector<MyObjectDataMap> objdatas = new Vector<MyObjectDataMap>(n);
            final List<MoleculeGraph> selAgents = new ArrayList<MoleculeGraph>();
            final List<MObject> selAgentText = new ArrayList<MObject>();
            double minCoord = Double.MAX_VALUE;
            double maxCoord = -Double.MAX_VALUE;
            for (final MoleculeGraph fragment : fragments) {
                // Agent fragments are set aside to travel with the arrow and add nothing to the
                // extent.
                if (hasAgent && rxnMol != null && rxnMol.getType(fragment) == 2) {
                    selAgents.add(fragment);
                } else {
                    final DPoint3 p = fragment.calcCenter();
                    final double minmax[] = calcFragmentMinMaxCoord(context, fragment, horizontally);
                    if (horizontally) {
                        // The entry stores the center on the axis, the extent width, and part1,
                        // the distance from the lower edge to the center.
                        objdatas.add(new MyObjectDataMap(p.x, minmax[1] - minmax[0], p.x - minmax[0], fragment));
                    } else {
                        objdatas.add(new MyObjectDataMap(p.y, minmax[1] - minmax[0], p.y - minmax[0], fragment));
                    }
                    minCoord = (minmax[0] < minCoord) ? minmax[0] : minCoord;
                    maxCoord = (minmax[1] > maxCoord) ? minmax[1] : maxCoord;
                }
            }
            for (final MObject mobj : mobjects) {
                if (!(mobj instanceof MChemicalStruct)) {
                    final DPoint3 p = new DPoint3();
                    mobj.calcCenter(p, null);
                    if (mobj instanceof MTextBox && hasReactArrow) {
                        if (RxnMolecule.determineType(p.x, p.y, p.z, arrowPoints) == 2) {
                            selAgentText.add(mobj);
                            continue;
                        }
                    }
                    // The bounds are laid out as [minX, minY, maxX, maxY], starting at the
                    // opposite extremes so that updateBoundingRect can only widen them.
                    double[] xyminm = new double[4];
                    xyminm[1] = xyminm[0] = Double.MAX_VALUE;
                    xyminm[3] = xyminm[2] = -Double.MAX_VALUE;
                    mobj.updateBoundingRect(xyminm, new CTransform3D());
                    if (horizontally) {
                        objdatas.add(new MyObjectDataMap(p.x, xyminm[2] - xyminm[0], p.x - xyminm[0], mobj));
                    } else {
                        objdatas.add(new MyObjectDataMap(p.y, xyminm[3] - xyminm[1], p.y - xyminm[1], mobj));
                    }
                    minCoord = horizontally ? ((xyminm[0] < minCoord) ? xyminm[0] : minCoord) : ((xyminm[1] < minCoord) ?
                            xyminm[1] : minCoord);
                    maxCoord = horizontally ? ((xyminm[2] > maxCoord) ? xyminm[2] : maxCoord) : ((xyminm[3] > maxCoord) ?
                            xyminm[3] : maxCoord);
                }
            }
            
            // Distribution needs the collected items to match the expected count and at least
            // three of them, since the two end items never move.
            if (n - selAgentText.size() == objdatas.size() && n - selAgentText.size() >= 3) {
                Collections.sort(objdatas, new Comparator<MyObjectDataMap>() {
                    @Override
                    public int compare(final MyObjectDataMap o1, final MyObjectDataMap o2) {
                        if (o1.center <= o2.center) {
                            return -1;
                        } else if (o1.center > o2.center) {
                            return 1;
                        } else {
                            throw new IllegalArgumentException("centers equal at sorting");
                        }
                    }
                });
                
                // The gap is the free length divided by the number of gaps. For example, an extent
                // from 0 to 100 with widths 10, 20 and 10 gives (100-40)/2 = 30.
                double space = maxCoord - minCoord;
                for (final MyObjectDataMap odata : objdatas) {
                    space -= odata.width;
                }
                space = space / (n - selAgentText.size() - 1);
                // The loop skips index 0 and the last index, so both end items keep their places.
                double ncenter = objdatas.firstElement().center;
                for (int i = 1; i < n - selAgentText.size() - 1; i++) {
                    final MyObjectDataMap odata = objdatas.elementAt(i);
                    // The new center is the previous planned center, plus the previous item's part
                    // right of its center, plus the gap, plus this item's part1. Continuing the
                    // example, with item 0 at center 5, width 10 and part1 5, and item 1 with
                    // part1 10: 5 + 5 + 30 + 10 = 50.
                    ncenter += objdatas.elementAt(i - 1).width - objdatas.elementAt(i - 1).part1 + space + odata.part1;
                    final CTransform3D ttrans = new CTransform3D();
                    if (horizontally) {
                        ttrans.setTranslation(ncenter - odata.center, 0, 0);
                    } else {
                        ttrans.setTranslation(0, ncenter - odata.center, 0);
                    }
                    if (odata.myObject instanceof MoleculeGraph) {
                        final MoleculeGraph molg = (MoleculeGraph) odata.myObject;
                        molg.transform(ttrans);
                    } else if (odata.myObject instanceof MObject) {
                        final MObject mobj = (MObject) odata.myObject;
                        // Moving the reaction arrow also moves the agent fragments and agent texts
                        // set aside earlier by the same offset.
                        if (mobj instanceof MRArrow) {
                            for (final MoleculeGraph agent : selAgents) {
                                agent.transform(ttrans);
                            }
                            for (final MObject mo : selAgentText) {
                                mo.transform(ttrans, 0, null);
                            }
                        }
                        mobj.transform(ttrans, 0, null);
                    }
                }
                
                context.histrorizeWithNoMolPropertyChange(false);
            }
        }
    }
    
    /**
     * Holds one distributed item: center and width along the axis, part1 measured from the lower
     * edge to the center, and myObject, which is either a fragment or an MObject.
     */
    private static class MyObjectDataMap {
        double center;
        double width;
        double part1;
        Object myObject;
        
        public MyObjectDataMap(final double center, final double width, final double part1, final Object myObject) {
            this.center = center;
            this.width = width;
            this.part1 = part1;
            this.myObject = myObject;
        }
        
    }
    
    /**
     * Gets the fragment's painted bounds from a bound provider built on the painter settings and
     * transformations, then maps both corners through invTransform and then viewTransform. For
     * vertical distribution the corners are swapped: min comes from the rectangle's max-Y corner
     * and max from its min-Y corner.
     */
    private double[] calcFragmentMinMaxCoord(final EditorContext context, final MoleculeGraph fragment,
            final boolean horizontally) {
        final MoleculeBoundProvider boundProvider = new MoleculeBoundProviderBuilder().withMolPainterCommon(context.getPainterCommon())
                .withTransformations(context.getTransformations()).build();
        final Rectangle rect = boundProvider.getBoundsFor(fragment).getBounds();
        
        final DPoint3 minP = new DPoint3(rect.getMinX(), rect.getMinY(), 0);
        context.getTransformations().invTransform(minP);
        context.getTransformations().viewTransform(minP);
        
        final DPoint3 maxP = new DPoint3(rect.getMaxX(), rect.getMaxY(), 0);
        context.getTransformations().invTransform(maxP);
        context.getTransformations().viewTransform(maxP);
        
        final double min = horizontally ? minP.x : maxP.y;
        final double max = horizontally ? maxP.x : minP.y;
        
        return new double[] { min, max };
    }
    
}
