/*
 * Builds one display molecule from a list of alignment molecules and keeps it in step with their
 * node coordinates. init fuses each molecule's shape molecule, optionally with extra nodes, and
 * records every shown node in myNodes in the order the fused atoms are added. It then draws ring
 * constraints, wishes, external alignment constraints and volume overlaps as type 0 bonds. The crd
 * rows are the nodes' own coordinate arrays, so showSteps can re-flatten the latest positions and,
 * in volume mode, save a snapshot. Calls go: setters, init, showSteps any number of times, then
 * closeFile.
 */
package beldetia.marvin.alignment;

import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

class Visualizer {

    /**
     * Atom indices of this fused molecule are the indices used by myNodes, crd and the bond
     * lookups.
     */
    Molecule m2show;
    /**
     * The x, y and z of each crd row, packed flat with three values per atom; refilled by init and
     * showSteps.
     */
    double[] crdOneDim;
    double[][] crd;
    BondTable btab;
    boolean ringsRestored = false;
    boolean showExtraNodes = false;
    boolean wantCenter = false;
    boolean writeMolStream = false;
    boolean calcVolume = false;
    boolean coloredVolume = false;
    boolean showSelectedNodes = false;
    boolean showProxy = false;
    boolean showMolCenter = false;
    MolExporter me;
    List<AlignmentMolecule> am;
    Molecule mvol;
    ObjectOutputStream oo;
    VolumeOverlapGrid vg;
    int step = 0;
    /**
     * Shown nodes in fused atom order; getAtomSeq finds a node's atom index by searching here, so
     * createMolecule must append in the order the molecule grows.
     */
    List<ShapeElement> myNodes = new ArrayList<ShapeElement>();
    VolumeOverlap vol;

    public void setVol(VolumeOverlap vol) {
        this.vol = vol;
    }

    public void setVg(VolumeOverlapGrid vg) {
        this.vg = vg;
    }

    public void setShowExtraNodes(boolean showExtraNodes) {
        this.showExtraNodes = showExtraNodes;
    }

    public void setShowRingCenter(boolean showRingCenter) {
        showSelectedNodes = showRingCenter;
    }

    /**
     * Linear search by equals that returns the matching index, or -1 when nothing matches. Two
     * matches make the index ambiguous, so the list, the wanted node and both indices are printed
     * to standard error and an UnsupportedOperationException is thrown.
     */
    private int getAtomSeq(ShapeElement ai) {

        int ret = -1;

        for (int i = 0; i < myNodes.size(); i++) {
            if (ai.equals(myNodes.get(i))) {
                if (ret != -1) {
                    int p = 0;
                    for (ShapeElement node : myNodes) {
                        System.err.println(p + " " + node);
                        p++;
                    }

                    System.err.println("");
                    System.err.println("want:");
                    System.err.println(ai);
                    System.err.println("found: " + ret + " and " + i);
                    throw new UnsupportedOperationException();
                }
                ret = i;
            }
        }

        return ret;
    }

    private final boolean showAtomic = false;

    public void setWriteMolStream(boolean writeMolStream) {
        this.writeMolStream = writeMolStream;
    }

    public void setCalcVolume(boolean calcVolume) {
        this.calcVolume = calcVolume;
    }

    /**
     * Converts one molecule's current shape data to a Molecule and appends the matching nodes to
     * myNodes. Real atoms come first, then, per flag, the nodes between the real atoms and the
     * ring centers, the ring centers, and two entries for the center points. The ranges rely on
     * the NodeSum keeping its ring centers as its last getRingCenterCount entries.
     */
    private Molecule createMolecule(AlignmentMolecule am) {

        Molecule ret = am.standardizedMol.getCurrentShapeData().toMolecule();
        for (int i = 0; i < ret.getAtomCount(); i++) {
            myNodes.add(am.getAtom(i));
        }
        if (showExtraNodes) {
            am.addGaussProducts(ret);
            NodeSum n = am.nodes;

            if (n instanceof NodeSum) {
                NodeSum g = n;
                // With 12 nodes, 8 real atoms and 2 ring centers, this adds nodes 8 and 9; nodes
                // 10 and 11 are added below only when showSelectedNodes is set.
                for (int i = g.getRealAtomCount(); i < g.size() - g.getRingCenterCount(); i++) {
                    myNodes.add(g.get(i));
                }
            }
        }
        if (showSelectedNodes) {
            am.addRingCenterNodes(ret, false);
            NodeSum n = am.nodes;

            if (n instanceof NodeSum) {
                NodeSum g = n;
                for (int i = g.size() - g.getRingCenterCount(); i < g.size(); i++) {
                    myNodes.add(g.get(i));
                }
            }
        }

        if (showMolCenter) {
            am.addMolCenters(ret);
            if (am.center != null) {
                int type = 0;
                int atNo = 0;
                // The center points have no shape node, so these wrappers fill their myNodes
                // slots, center before centerActual, in the same order fillCrds uses.
                ElementFnSimple se = new ElementFnSimple(am.center, 1.);
                ShapeElementAtomic center = new ShapeElementAtomic(am.nodes.size(), type, atNo, 1., se, false);
                myNodes.add(center);
                ElementFnSimple se2 = new ElementFnSimple(am.centerActual, 1.);
                ShapeElementAtomic centerActual = new ShapeElementAtomic(am.nodes.size(), type, atNo, 1., se2, false);
                myNodes.add(centerActual);
            }

        }

        return ret;
    }

    /**
     * Stores one molecule's coordinate array references into crd from index start and returns the
     * next free index. A molecule with 20 atoms and both centers fills 0 to 21 and returns 22,
     * where the next molecule begins. The order of sections must match createMolecule.
     */
    private int fillCrds(AlignmentMolecule am, int start) {
        int pos = start;

        for (int i = 0; i < am.getAtomCount(); i++) {
            crd[pos++] = am.getAtom(i).crd;
        }
        if (showExtraNodes) {
            for (int i = am.getAtomCount(); i < am.getNodeCount(); i++) {
                ShapeElement n = am.nodes.get(i);
                // Only correction nodes get a row; other non-atom nodes are skipped.
                if (n instanceof ShapeElementCorrection) {
                    crd[pos++] = n.crd;
                }
            }
        }
        if (showSelectedNodes) {
            for (int i = am.getAtomCount(); i < am.getNodeCount(); i++) {
                ShapeElement n = am.nodes.get(i);
                if (n instanceof ShapeElementRingCenter) {
                    crd[pos++] = n.crd;
                }
            }
        }

        if (showMolCenter) {
            if (am.center != null) {
                crd[pos++] = am.center;
                crd[pos++] = am.centerActual;
            }
        }

        return pos;
    }

    public void init(List<AlignmentMolecule> am, List<? extends Interaction> external) {

        // Cleared first so a repeated init does not re-add the same nodes, which would give
        // getAtomSeq two matches.
        myNodes.clear();

        this.am = am;
        m2show = createMolecule(am.get(0));
        for (int i = 1; i < am.size(); i++) {
            m2show.fuse(createMolecule(am.get(i)));
        }

        btab = m2show.getBondTable();

        crd = new double[m2show.getAtomCount()][];

        int pos = 0;

        for (int i = 0; i < am.size(); i++) {
            int pos2 = fillCrds(am.get(i), pos);
            pos = pos2;
        }

        crdOneDim = new double[crd.length * 3];

        MolGeom.putCoordinates(m2show, crd);

        // The cast relies on every non-rigid molecule being a FlexibleMolecule.
        for (AlignmentMolecule m : am) {
            if (!m.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) m;

                for (MolecularConstraint rc : f.getRingConstraints()) {

                    int atom1 = getAtomSeq(rc.getNode1());
                    int atom2 = getAtomSeq(rc.getNode2());

                    addInternalConstraint(atom1, atom2);

                }
                if (f.getWishes() != null) {
                    for (MolecularConstraint il : f.getWishes()) {
                        int atom1 = getAtomSeq(il.getNode1());
                        int atom2 = getAtomSeq(il.getNode2());

                        addInternalConstraint(atom1, atom2);
                    }
                }
                if (showProxy) {
                    ShapeElementNode[][] n = f.getProximityEnabledNodes();
                    for (ShapeElementNode[] element : n) {
                        // Only proximity pairs that touch a ring center are drawn.
                        if (element[0] instanceof ShapeElementRingCenter || element[1] instanceof ShapeElementRingCenter) {
                            int atom1 = getAtomSeq(element[0]);
                            int atom2 = getAtomSeq(element[1]);

                            addInternalConstraint(atom1, atom2);
                        }
                    }

                }
            }
        }

        // External interactions are skipped in volume mode; of the rest, only alignment
        // constraints whose two nodes are both shown get a bond.
        if (external != null && !calcVolume) {
            System.err.println("ex: " + external.size());
            for (Interaction el : external) {

                int atom1 = -1;
                int atom2 = -1;

                atom1 = getAtomSeq(el.getNode1());
                atom2 = getAtomSeq(el.getNode2());



                if (atom1 != -1 && atom2 != -1 && el instanceof AlignmentConstraint) {
                    addInternalConstraint(atom1, atom2);
                }
            }
        }

        // Overlaps are drawn only for shown node kinds: product overlaps with extra nodes,
        // selected overlaps with showSelectedNodes.
        if (vol != null) {

            if (showExtraNodes) {
                for (int i = 0; i < vol.productOverlaps.size(); i++) {
                    VolumeOverlapConstraint v = vol.productOverlaps.get(i);

                    int atom1 = getAtomSeq(v.getNode1());
                    int atom2 = getAtomSeq(v.getNode2());

                    addInternalConstraint(atom1, atom2);

                }
            }
            if (showSelectedNodes) {
                for (int i = 0; i < vol.selectedNodeOverlaps.size(); i++) {
                    VolumeOverlapConstraint v = vol.selectedNodeOverlaps.get(i);

                    int atom1 = getAtomSeq(v.getNode1());
                    int atom2 = getAtomSeq(v.getNode2());

                    addInternalConstraint(atom1, atom2);
                }
            }

        }
        if (wantCenter) {
            MolGeom.center(crd);
        }

        int t = 0;

        // Row i goes to entries 3i, 3i+1 and 3i+2, after any centering.
        for (double[] element : crd) {
            crdOneDim[t++] = element[0];
            crdOneDim[t++] = element[1];
            crdOneDim[t++] = element[2];
        }

        if (writeMolStream && !calcVolume) {
            // The file name is the current time in milliseconds; if opening fails the error is
            // only printed and me stays null.
            String fname = "" + System.currentTimeMillis() + ".sdf";
            System.err.println("write stream to: " + fname);
            try {
                me = new MolExporter(new FileOutputStream(fname), "sdf");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (calcVolume && !writeMolStream) {
            String file = "2strucSingleCol_2.ser";
            try {
                oo = new ObjectOutputStream(new FileOutputStream("2strucSingleCol_2.ser"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows a constraint as a bond of type 0: a new bond if the two atoms are unbonded, otherwise
     * the existing bond is retyped. Indices come from getAtomSeq, and only the external loop
     * filters out -1.
     */
    private void addInternalConstraint(int atom1, int atom2) {
        if (btab.getBondIndex(atom1, atom2) == -1) {
            MolAtom a1 = m2show.getAtom(atom1);
            MolAtom a2 = m2show.getAtom(atom2);

            MolBond mb = new MolBond(a1, a2);
            mb.setType(0);
            m2show.add(mb);
        } else {
            MolBond mb = m2show.getBond(btab.getBondIndex(atom1, atom2));
            mb.setType(0);
        }

    }

    /**
     * Re-reads node coordinates through the shared crd rows into crdOneDim. In volume mode it
     * copies the fused molecule with those coordinates, lets the grid refresh and fill volume data
     * into it, and writes it to vol_<step>.ser with step counting from 0. Any failure prints the
     * trace and ends the JVM with status 0.
     */
    public void showSteps() {

        int t = 0;

        for (double[] element : crd) {
            crdOneDim[t++] = element[0];
            crdOneDim[t++] = element[1];
            crdOneDim[t++] = element[2];
        }

        if (calcVolume) {
            mvol = m2show.cloneMolecule();
            MolGeom.putCoordinates(mvol, crd);

            try {
                vg.update();
                vg.fillVolData(mvol);

                String s = "vol_" + (step++) + ".ser";
                ObjectOutput out = new ObjectOutputStream(new FileOutputStream(s));
                out.writeObject(mvol);
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }

    }

    /**
     * Closes the outputs init opened, chosen by the same flags, and ends the JVM with status 0 if
     * closing fails; call it after the last showSteps.
     */
    public void closeFile() {
        if (writeMolStream) {
            try {
                me.close();
            } catch (MolExportException ex) {
                ex.printStackTrace();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
        if (calcVolume) {
            try {
                oo.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
    }
    double scale = 10.;
}
