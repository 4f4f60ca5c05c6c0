/*
 * Cycles the flags of a clicked bond through a fixed sequence of states, one step per button
 * press. The two booleans remember where the cycle stands across consecutive clicks and are
 * cleared whenever the pointer moves, so the same flags can step differently depending on whether
 * the pointer stayed put. Only a bond found by the bond collector is edited, and each successful
 * step is recorded in the editor's history.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.awt.event.MouseEvent;

public class HashedModeSM extends SketchMode implements StereoConstants {

    private static final long serialVersionUID = 2600395801827365930L;
    /**
     * Set once a bond with flags 0x0004 is clicked; while it stays set, later clicks go on to
     * 0x0024 and the swaps instead of falling back to 0x0004.
     */
    private boolean incType = false;
    /**
     * Alternates between the two swap steps of the 0x0024 branch.
     */
    private boolean changeDown = false;

    public HashedModeSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }
    
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {Collectors.bondCollector()};
    }
    
    
    @Override
    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o instanceof HashedModeSM;
    }

    
    @Override
    public boolean canPointToBond() {
        return true;
    }


    @Override
    public boolean canPointToSgroup() {
    	return true;
    }

    @Override
    public int buttonDown(boolean dblClk, int modiff, MouseEvent ev) {
        int ret = 0;
        MolEditor med = getEditor();
        
        // A persistent move mode takes precedence, so the click is ignored and nothing is
        // historized.
        if (med.isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = med.getMol();
        med.setMoveMode(MolEditor.MOV_NONE, false);
        
        boolean changed = false;
        // Bonds are only edited when no current fragment is attached to the pointer.
        if (med.getCurfrag().isEmpty()) {
            PointedObject po;
            MolBond pbond;

            // Flag changes and valence checks run under the molecule's lock; an early return
            // inside leaves ret at 0 and skips historize.
            synchronized (mol.getLock()) {
                med.edit(14);
                po = med.getPointedObject();
                pbond = po != null && po instanceof BondPO
                    ? ((BondPO) po).getBond()
                    : null;
                if (pbond == null || SgroupBondUtil.isBondRegisteredAsSgroupBond(pbond)) {
                    return ret; //not modified;
                }
                int pflags = pbond.getFlags();
                int pt = pflags & 0x000f;
                int pstereo = pflags & 0x03f0;
                int ptopo = pflags & 0x0c00;
                boolean changedTS = false;
                // Trace, with the pointer held still and isHashed true for a bond given
                // 0x80000004: 0x0004 becomes 0x80000004 and sets incType, then 0x0024, then a
                // swap, then a swap plus 0x0004 again. Flags 0x0001 and 0x0002 instead toggle
                // 0x80000000 on and off.
                if (pflags == 0x0001 || pflags == 0x0002) {
                    pbond.setFlags(0x80000000 | pflags);
                } else if (pbond.isHashed() && (pt == 0x0001 || pt == 0x0002)) {
                    pbond.setFlags(pt);
                } else if (pflags == 0x0004) {
                    pbond.setFlags(0x80000004);
                    incType = true;
                }
                //down;H -> down;up
                else if (pbond.isHashed() && pt == 0x0004 && pstereo == 0) {
                    if (incType) {
                        //down;H -> up;up
                        pbond.setFlags(0x0024);
                        changedTS = true;
                    } else {
                        pbond.setFlags(0x0004);
                    }
                }
                //down;up -> up;up
                else if (pt == 0x0004 && pstereo == 0x0020 && ptopo == 0) {
                    if (!incType) {
                        pbond.setFlags(0x80000004);
                    } else {
                        if (!changeDown) {
                            pbond.swap();
                            changeDown = true;
                        } else { //up;up -> down
                            pbond.swap();
                            pbond.setFlags(0x0004);
                            changeDown = false;
                        }
                    }
                    changedTS = true;
                } else {
                    // Any flag combination not matched above falls back to 0x80000001.
                    pbond.setFlags(0x80000001);
                    changedTS = true;
                }
                // Only branches that set changedTS dissolve the bond's S-group and re-run valence
                // checks; the 0x80000000 toggles on types 1 and 2, the first step from 0x0004 and
                // the return from a hashed type-4 bond to 0x0004 skip this.
                if (changedTS) {
                    SgroupUtilShadow.ungroupSgroupOf(pbond, getEditor().getContext());
                    // Options are replaced only when the parent molecule has valence checking on:
                    // local aromatic checking is turned off and traditional nitrogen allowed
                    // before both end atoms are checked.
                    if (pbond.getParent() != null && pbond.getParent().isValenceCheckEnabled()) {
                        pbond
                                .getParent()
                                .setValenceCheckOptions(
                                        new ValenceCheckOptions.Builder().setLocalAromaticChecking(false).setTraditionalNitrogenAllowed(true)
                                                .build());
                    }
                    MolAtom a1 = pbond.getAtom1();
                    MolAtom a2 = pbond.getAtom2();
                    a1.valenceCheck();
                    a2.valenceCheck();
                }
                changed = true;
                ret = 2; //setdirty
            }
        }
        if (changed) {
            med.historize(changed);
        }
        return ret;
    }

    @Override
    public int buttonUp(int modiff, boolean doHist, MouseEvent ev) {
        return 0;
    }

    @Override
    public boolean pointerMove(int modiff, MouseEvent ev) {
        // Moving the pointer restarts the click cycle, so the next click on a 0x0004 bond starts
        // over at 0x80000004.
        incType = false;
        changeDown = false;
        return false;
    }
    
    @Override
    public boolean pointerDrag(int modiff, MouseEvent ev) {
        return false;
    }

}
