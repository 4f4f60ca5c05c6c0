/*
 * Cycles the style of one clicked bond through a sequence of flag values. The next value depends
 * on the bond's current type bits, its stereo bits and whether it is bold. On a click, buttonDown
 * holds the molecule lock, reads the pointed bond and sets its next flags. For some steps it also
 * ungroups the bond's S-group and re-runs valence checks on both atoms, then records history. Two
 * fields track how far a type-4 bond has gone through repeated clicks. pointerMove clears them, so
 * the multi-step cycle continues only while clicks come without pointer movement.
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

/**
 * Toggle mode for styling bonds as bold or wedged.
 */
public class BoldModeSM extends SketchMode implements StereoConstants {

    private static final long serialVersionUID = 1L;


    /**
     * Set once an aromatic bond has been made bold during the current click sequence.
     */
    private boolean incType = false;

    /**
     * Whether the wedged bond has already been swapped in the current click sequence.
     */
    private boolean changeUp = false;

    public BoldModeSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[]{Collectors.bondCollector()};
    }

    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o instanceof BoldModeSM;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        int ret = 0;
        MolEditor med = getEditor();
        // A persistent move mode takes precedence, so the click is ignored and 0 is returned.
        if (med.isMoveModePersistent())
            return 0;
        Molecule mol = med.getMol();
        med.setMoveMode(MolEditor.MOV_NONE, false);
        boolean changed = false;

        // The tool acts only when no fragment is being carried; otherwise nothing changes and no
        // history entry is made.
        if (med.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                med.edit(14);
                PointedObject po = med.getPointedObject();
                MolBond pbond = (po == null || !(po instanceof BondPO)) ? null : ((BondPO) po).getBond();
                // Bonds registered as S-group bonds are left untouched, so ret stays 0.
                if ((pbond != null) && !SgroupBondUtil.isBondRegisteredAsSgroupBond(pbond)) {
                    // The flag word is split by masks: pt is the low four bits, pstereo is bits 4
                    // to 9 and ptopo is bits 10 and 11.
                    int pflags = pbond.getFlags();
                    int pt = pflags & 0xf;
                    int pstereo = pflags & 0x3f0;
                    int ptopo = pflags & 0xc00;
                    boolean changedTS = false;
                    // This compares the whole flag word, so a type-1 or type-2 bond that carries
                    // any other bit fails here and reaches a later branch.
                    if (pflags == 1 || pflags == 2) {
                        pbond.setFlags(0x40000000 | pflags);
                    } else if (pbond.isBold() && (pt == 1 || pt == 2)) {
                        // A bold type-1 or type-2 bond returns to its bare type, which clears
                        // every other flag bit.
                        pbond.setFlags(pt);
                    } else if (pflags == 4) {
                        pbond.setFlags(1073741828);
                        // Marks that this click sequence started from a plain type-4 bond, which
                        // decides what the next clicks do.
                        incType = true;
                    } else if (pbond.isBold() && pt == 4 &&
                            pstereo == 0) {
                        // Example: clicking a bond with flags 4 repeatedly without moving gives
                        // 1073741828, then 20, and then the stereo branch below.
                        if (incType) {
                            pbond.setFlags(20);
                            changedTS = true;
                        } else
                            pbond.setFlags(pt);
                    } else if (pt == 4 && pstereo == 16 &&
                            ptopo == 0) {
                        if (!incType) {
                            pbond.setFlags(1073741828);
                        } else {
                            if (!changeUp) {
                                // With incType set, the first pass here swaps the bond's atoms;
                                // the next pass swaps them back and resets the flags to 4, which
                                // ends the cycle.
                                pbond.swap();
                                changeUp = true;
                            } else {
                                pbond.swap();
                                pbond.setFlags(4);
                                changeUp = false;
                            }
                        }
                        changedTS = true;
                    } else {
                        // Any other flag combination becomes 1073741825.
                        pbond.setFlags(1073741825);
                        changedTS = true;
                    }
                    // Only the branches that set changedTS ungroup the bond's S-group and re-run
                    // valence checks on both end atoms.
                    if (changedTS) {
                        SgroupUtilShadow.ungroupSgroupOf(pbond, getEditor().getContext());
                        // Before the recheck, a parent with valence checking enabled gets new
                        // options: local aromatic checking off and traditional nitrogen allowed.
                        // These replace whatever options it had before.
                        if (pbond.getParent() != null && pbond.getParent().isValenceCheckEnabled()) {
                            pbond.getParent().setValenceCheckOptions(new ValenceCheckOptions.Builder().setLocalAromaticChecking(false).setTraditionalNitrogenAllowed(true).build());
                        }
                        MolAtom a1 = pbond.getAtom1();
                        MolAtom a2 = pbond.getAtom2();
                        a1.valenceCheck();
                        a2.valenceCheck();
                    }
                    changed = true;
                    // 2 is returned for every handled bond, including ones whose flags only
                    // toggled bold.
                    ret = 2;
                }
            }
        }
        if (changed)
            med.historize(changed);
        return ret;
    }

    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        return 0;
    }

    public boolean pointerMove(int mod, MouseEvent ev) {
        boolean ret = false;
        // Any pointer movement ends the click sequence, so the next click on a type-4 bond starts
        // the cycle again from its current flags.
        incType = false;
        changeUp = false;
        return ret;
    }

    public boolean pointerDrag(int mod, MouseEvent ev) {
        return false;
    }


}
