/*
 * Editing actions on single atoms in a molecule sketch editor. The instance method branch adds a
 * new branch to an atom, using the MolEditor held since construction. It either places the new
 * atom at once, in 3D via branch3D or in 2D via detAngles, or builds a flying bond fragment (with
 * chain for zig-zag extension) that the bond tool then finishes. The static methods keep R-group
 * attachment point orders dense within a fragment. They also remove atoms and objects from an
 * MDocument along with the electron containers, assigner orders, S-group bonds, brackets and
 * reaction state that depend on them. The order of calls matters: removeAttachmentPoint renumbers
 * the orders before it calls removeAtom, which clears references to the atom before deleting it.
 */
package beldetia.marvin.sketch.modules;

import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.marvin.sketch.util.validation.ValidateSgroups;
import beldetia.marvin.util.CleanUtil;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.awt.Component;
import java.util.List;

public class AtomActions {
    
    /**
     * Editor whose molecule, piece, bond-length dimension and current-fragment state are read and
     * changed by the instance methods.
     */
    private MolEditor medit = null;
    
    public AtomActions(MolEditor medit) {
        this.medit = medit;
    }

/*
* Branches the current mol frag from the given atom.
*/
public int branch(MolAtom atom, ToolOwner toolOwner, Component dialogParent) {
	// a may be replaced below by a detached atom with atomic number 0 at the same place, so the
	// flying fragment never holds the molecule's own atom.
	MolAtom a = atom;
    Molecule mol = medit.getMol();
    Molecule piece = medit.getPiece();
	// All geometry reads and edits happen under the molecule lock; the bond tool call at the end
	// runs after the lock is released.
	synchronized (mol.getLock()) {
		int nb = a.getBondCount();
		// An atom that isBranchable rejects is left untouched, and 0 is returned.
		if (!MoleculeRelatedUtilities.isBranchable(a))
			return 0;
		// x, y and z hold the offset from a to the new atom; epsilon is the shortest
		// averaged-ligand vector still trusted as a direction.
		double x = 0, y = 0, z = 0, r, q, epsilon = 0.01;
		MolAtom c = null;
		// The piece's first atom sets the element when the piece is a single atom, otherwise
		// carbon (6); it is used here only for the desired bond length.
		int atno = piece != null && MoleculeDrawingUtil.isAtom(piece) ?
				piece.getAtom(0).getAtno() : 6;
		double blen = MolBond.desiredLength(a.getAtno(), atno, 1, medit.getMolDim());

		boolean done = false;
		boolean broken = false;

		// With exactly one bond, this decides whether chain places the new atom in a zig-zag, by
		// comparing the existing bond type with the type of the piece's bond.
		if (nb == 1) {
			int atno0 = a.getAtno();
			int type0 = a.getBond(0).getType();
			int type1 = piece != null && MoleculeDrawingUtil.isBond(piece) ?
					piece.getBond(0).getType() : -1;
			// Bond types 6, 5 and 0 count as 1 and type 7 counts as 2, for both the existing and
			// the piece bond, before they are compared.
			if (type0 == 6 || type0 == 5 || type0 == 0)
				type0 = 1;
			else if (type0 == 7)
				type0 = 2;
			if (type1 == 6 || type1 == 5 || type1 == 0)
				type1 = 1;
			else if (type1 == 7)
				type1 = 2;
			// Example: an existing single bond (1) and a piece double bond (2) give a product of
			// 2, so broken is true. Two double bonds give 4, which is broken only when the atom is
			// not one of the group 14 elements (atomic numbers 6, 14, 32, 50, 82). A type1 of -1
			// (no bond piece) never breaks.
			broken = type1 > 0 && (type0*type1 == 1 || type0*type1 == 2 ||
					(type0 == type1 && type1 == 2 &&
					atno0 != 6 && atno0 != 14 && atno0 != 32 && atno0 != 50 && atno0 != 82));
		}

		// done here and below means the direction is fixed, so the flying-bond path is taken
		// instead of adding the atom at once.
		if (broken) {
			c = chain(a);
			done = true;
		}
		else if (nb == 0) { // no ligands yet
			// With no ligands, the new atom goes along +x at the desired bond length.
			x = blen;
			done = true;
		}
		else if (nb == 1) {
			// With one ligand the loop runs once; the vector from a to that ligand is then flipped
			// and scaled to blen, so the new atom points straight away from it.
			for (int i = 0; i < nb; ++i) {
				MolAtom m = a.getLigand(i);
				x += m.getX();
				y += m.getY();
				z += m.getZ();
			}

			x = x/(double)nb - a.getX();
			y = y/(double)nb - a.getY();
			z = z/(double)nb - a.getZ();

			// Example: a ligand at offset (-1.5, 0, 0) gives r = 1.5 and q = -blen/1.5, so the
			// offset becomes (blen, 0, 0). If the ligand sits within epsilon of a, done stays
			// false.
			if ((r = Math.sqrt(x*x + y*y + z*z)) >= epsilon) {
				q = -blen/r;
				x *= q;
				y *= q;
				z *= q;
				done = true;
			}
		}

		// Reached with two or more ligands, or a degenerate single-ligand direction; the atom is
		// added now and positioned afterwards.
		if (!done) {
			if (piece != null && MoleculeDrawingUtil.isAtom(piece)) {
				c = piece.getAtom(0).clone();
			}
			else {
				c = new MolAtom(6);
			}
			// For two or more ligands x, y and z are still zero, so c starts on top of a until
			// branch3D or detAngles moves it.
			c.setXYZ(a.getX()+x, a.getY()+y, a.getZ()+z);

			boolean coords3d = false;
			MolBond b = medit.getLastBond(a, c);
			Sgroup[] cands;
			// S-groups returned by getRemovableSgroups for a are ungrouped before the new atom
			// joins the molecule.
			if ((cands = ValidateSgroups.getRemovableSgroups(a, mol, false)) != null) {
				ValidateSgroups.ungroupSgroupOf(cands);
			}
			// coords3d is true only if branch3D succeeds; otherwise the 2D placement in detAngles
			// runs instead.
			if (mol.getDim() == 3 || medit.isTransform3D()) {
				coords3d = branch3D(mol, a, c, blen);
			}
			mol.add(c);
			mol.add(b);

			// The "anyBondsFromCoords" property is cleared unless the new bond has type ANY.
			if (b.getType() != MolBond.ANY)
				mol.setProperty("anyBondsFromCoords", null);

			c.valenceCheck();
			// When valence checking is enabled, local aromatic checking is turned off in the
			// parent's options before a is checked.
			if (a.getParent() != null && a.getParent().isValenceCheckEnabled()){
				ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
				builder.setLocalAromaticChecking(false);
				a.getParent().setValenceCheckOptions(builder.build());
			}
			a.valenceCheck();
			if (!coords3d) {
				detAngles(a);
			}

			// This direct-add path ends here with 1 and never enters the bond tool below.
			medit.clearCurfrag();
			medit.setCurfragJoin(null);
			medit.bondDrawMode = false;
			if (medit.isTransform3D()) {
				mol.setDim(3);
			}
			medit.historize(true);
			return 1;
		}
		else {
			a = new MolAtom(0, a.getX(), a.getY(), a.getZ());
			if (c == null && piece != null && MoleculeDrawingUtil.isAtom(piece)) {
				c = piece.getAtom(0).clone();
				c.setXYZ(a.getX()+x, a.getY()+y, a.getZ()+z);
			}
			if (c == null) {
				c = new MolAtom(0, a.getX()+x, a.getY()+y, a.getZ()+z);
			}

			MolBond b = medit.getLastBond(a, c);
			/*
			 * cover bond by atom
			 */
			MolBond coveredBond = findNearestBond(medit.getMol().getBondArray(), b);
			Molecule mcf = new Molecule(null, b);
			mcf.add(a);
			mcf.add(c);
			if (coveredBond != null) {
				float[] next = GeomUtil.getNextDirection(a.getLocation(),
				                                        c.getLocation(),
				                                        1,
				                                        1,
				                                        Math.PI * 2 / 3);
				c.setX(next[0]);
				c.setY(next[1]);
			}
			// A clone becomes the flying bond; the original fragment becomes the current fragment,
			// and the pointer is set to c's location.
			medit.setFlyingBondMol(mcf.clone());

			medit.setCurfrag(new MDocument(mcf));
			medit.setPointerPos(c.getLocation());
		}
	}

	// Both flying-bond paths finish here: the result is 1 only if BondSM ends the bond or chain
	// drawing, else 0.
	BondSM tb = new BondSM(medit, toolOwner, BondSM.createBond(0));
	if (tb.endBondOrChainDrawing(dialogParent)) {
		return 1;
	}
	return 0;
}

	/**
	 * Returns the first bond whose two atoms lie within 0.01 of the given bond's atoms, in either
	 * orientation, or null if there is none; it is a coincidence test, not a distance minimum.
	 */
	private static MolBond findNearestBond(MolBond[] bondArray, MolBond bond) {
		DPoint3 dap1 = bond.getAtom1().getLocation();
		DPoint3 dap2 = bond.getAtom2().getLocation();
		for (MolBond element : bondArray) {
			if (dap1.distance(element.getAtom1().getLocation()) < 0.01 && dap2.distance(element.getAtom2().getLocation()) < 0.01) {
                return element;
            } else if (dap1.distance(element.getAtom2().getLocation()) < 0.01 && dap2.distance(element.getAtom1().getLocation()) < 0.01) {
                return element;
            }
		}
		return null;
	}

    /**
     * Shifts singleton ligands of <tt>center</tt> to coordinates in a 3D optimal way and
     * places <tt>target</tt> in a new branch.
     */
    private static boolean branch3D(Molecule mol, MolAtom center, MolAtom target, double blen) {
        // Terminal ligands of center (bond count 1) are detached, unit directions are computed for
        // them plus nNew extra slots, and the best subset is kept for the ligands and the target.
        int nImplH = center.getImplicitHcount();
        int nBranches = 0;
        for (int i = 0; i < center.getBondCount(); i++) {
            if (center.getLigand(i).getBondCount() == 1) {
                nBranches++;
            }
        }
        int[] bondflags = new int[nBranches]; //clone bondflags
        MolAtom[] atoms = new MolAtom[nBranches]; //remove old atoms
        double[] lengths = new double[nBranches]; //store their length
        for (int i = 0, j = 0; i < center.getBondCount(); i++) {
            MolBond bond = center.getBond(i);
            MolAtom other = bond.getOtherAtom(center);
            if (other.getBondCount() == 1) {
                bondflags[j] = bond.getFlags();
                atoms[j] = other;
                lengths[j] = bond.getLength();
                j++;
            }
        }
        for (MolAtom atom : atoms) {
            mol.removeAtom(atom);
        }
        // nNew is the implicit H count, or 1 when it is zero. Example: 2 terminal ligands and 2
        // implicit H give 4 candidate directions, from which 3 are chosen. k never exceeds the
        // number of candidates, because nNew is at least 1.
        int nNew = nImplH > 0 ? nImplH : 1;
        DPoint3[] coords = AtomBranchCoords.branchCoords3d(center, atoms.length + nNew, 1.0);
        boolean failed = false;
        // if branch coords returns the origin (center point), we have failed to calculate properly
        DPoint3 origin = center.getLocation();
        // A candidate equal to the center's own location marks the calculation as failed.
        for (int i = 0; i < coords.length && !failed; i++) {
            if (coords[i].equals(origin)) {
                failed = true;
            }
        }
        // The first atoms.length chosen points go to the re-added ligands in order; the last one
        // is kept for the target.
        coords = chooseBestCombination(mol, coords, atoms.length + 1);
        // Ligands are re-added even on failure, at their old positions, each with a new bond
        // carrying its saved flags; a direction is scaled by the bond's stored length.
        for (int i = 0; i < atoms.length; i++) {
            if (!failed) {
                DPoint3 point = coords[i];
                double length = lengths[i];
                double ex = point.x - origin.x;
                double ey = point.y - origin.y;
                double ez = point.z - origin.z;
                atoms[i].setXYZ(origin.x + ex * length, origin.y + ey * length, origin.z + ez * length);
            }
            mol.add(atoms[i]);
            mol.add(new MolBond(center, atoms[i], bondflags[i]));
        }
        // On failure the target is not positioned, and the caller falls back to 2D placement.
        if (failed) {
            return false;
        }
        DPoint3 p = coords[atoms.length];
        double ex = p.x - origin.x;
        double ey = p.y - origin.y;
        double ez = p.z - origin.z;
        // The target sits at blen along the remaining chosen direction.
        target.setXYZ(origin.x + ex * blen, origin.y + ey * blen, origin.z + ez * blen);
        return true;
    }

    /**
     * Chooses <tt>k</tt> of the given points, the combination having the greatest
     * distance square sum from the molecule. All <tt>k</tt>-combinations of the
     * <tt>n</tt> points are tried, so <tt>n</tt> should not be very big!
     */
    private static DPoint3[] chooseBestCombination(Molecule mol, DPoint3[] orig, int k) {
        // Every k-subset of the n points is scored; n = 4 and k = 3 gives 4 subsets.
        int n = orig.length;
        DPoint3[] coords = new DPoint3[k];
        // best starts as the first k points, so a result exists even if no subset scores; max = -1
        // lets the first subset with a score of zero or more win.
        DPoint3[] best = new DPoint3[k];
        for (int i = 0; i < k; ++i) {
            best[i] = orig[i];
        }
        double max = -1;
        for (CombinationIterator it = new CombinationIterator(n, k); it.hasNext();) {
            int[] comb = it.next();
            for (int j = 0; j < coords.length; ++j) {
                coords[j] = orig[comb[j]];
            }
            double w = sumDistanceSquare(mol, coords);
            if (w > max) {
                // The scratch array coords is overwritten on each iteration, so the winner is
                // copied out.
                System.arraycopy(coords, 0, best, 0, k);
                max = w;
            }
        }
        return best;
    }

    /**
     * Sums the distance squares between the molecule and the given points.
     */
    private static double sumDistanceSquare(Molecule mol, DPoint3[] points) {
        // The graph union is used so atoms of every fragment count towards the distance.
        MoleculeGraph umol = mol.getGraphUnion();
        double sum = 0;
        for (DPoint3 point : points) {
            sum += CleanUtil.sumDistanceSquare(umol, point);
        }
        return sum;
    }

/*
* Extends a chain from an atom having a single ligand.
*/
private MolAtom chain(MolAtom a) {
    // The new atom is placed at 120 degrees from the bond a–b, where b is a's only neighbour, in
    // the plane of the existing chain when one exists.
    Molecule piece = medit.getPiece();
	double epsilon = 0.01;
	MolAtom c = null;
	MolBond firstBond = a.getBond(0);
	MolAtom b = firstBond.getOtherAtom(a);
	MolBond secondBond = b.getBond(0);
	int nb = b.getBondCount();
	double x01 = a.getX() - b.getX(), y01 = a.getY() - b.getY(), z01 = a.getZ() - b.getZ();
	double x, y, z, r, r01;
	r01 = Math.sqrt(x01*x01 + y01*y01 + z01*z01);
	int atno = piece != null && MoleculeDrawingUtil.isAtom(piece) ? piece.getAtom(0).getAtno() : 6;
	double blen = MolBond.desiredLength(a.getAtno(), atno, 1, medit.getMolDim());

	// When b has another neighbour m, the in-plane side comes from b − m with its component along
	// b→a removed. That puts the new atom on the far side from m, which gives a zig-zag.
	if (nb>1) {
		if (secondBond == firstBond)
			secondBond = b.getBond(1);
		MolAtom m = secondBond.getOtherAtom(b);
		x = b.getX() - m.getX() - x01;
		y = b.getY() - m.getY() - y01;
		z = b.getZ() - m.getZ() - z01;
		// the projection of r along x must become 0;
		x01 /=  r01; y01 /=  r01; z01 /=  r01;

		double proj = x01*x + y01*y + z01*z; // tmp variable
		x -= x01*proj;
		y -= y01*proj;
		z -= z01*proj;
		// normalize
		if ((r = Math.sqrt(x*x + y*y + z*z)) < epsilon) {
			x = -y01; y = x01; z = 0.;
		} else {
			x /= r; y /= r; z /= r;
		}
		// Offset = 0.5·blen along b→a plus (√3/2)·blen sideways, so the angle b–a–new is 120
		// degrees.
		double q = Math.sqrt(3./4.)*blen;
		double q01 = .5*blen;
		x = q01*x01 + x*q;
		y = q01*y01 + y*q;
		z = q01*z01 + z*q;
	} else {
		// With b terminal, the xy part of b→a is rotated by −60 degrees. Example: a direction (1,
		// 0, 0) gives an offset (0.5·blen, −0.866·blen, 0).
		x01 /= r01; y01 /= r01; z01 /= r01;
		double a0 =  .5*blen;
		double b0 = Math.sqrt(3./4.)*blen;
		x  =  a0*x01 + b0*y01;
		y  = -b0*x01 + a0*y01;
		z  =  blen*z01;
	}
	// end calculation

	// set coordinates
	if (piece != null && MoleculeDrawingUtil.isAtom(piece)) {
		c = piece.getAtom(0).clone();
		c.setXYZ(a.getX()+x, a.getY()+y, a.getZ()+z);
	}
	else {
		// Without an atom piece the new atom gets atomic number 0, not carbon as in branch.
		c = new MolAtom(0, a.getX()+x, a.getY()+y, a.getZ()+z);
	}

	return c;
}

	private void detAngles(MolAtom a) {

		// The ligand at index res[1].length, the one just added, is the free ligand; the angle
		// gaps between the other bonds decide where it goes.
		int res[][] = GeomUtil.bondIndices1(a);
		double ang[] = GeomUtil.bondAngles(a, res[1]);
		double diff[] = GeomUtil.calcAngleDiffs(ang,
		                                        res[1],
		                                        res[0].length > 0 ? res[0] : null);
		GeomUtil.sortDiffs(diff,
		                   ang,
		                   res[1],
		                   res[0].length > 0 ? res[0] : null);
		// Detect the free ligand & determine its direction
		int desBondIndex = res[1].length - 1;
		// The gap with index res[1].length − 1 is taken, unless there are exactly three bonds with
		// a regular spread, where detDesBondIndex (or 0) chooses it.
		if (res[1].length == 3 && DrawingUtil.regular(diff)) { //  if the average deg == regular
			desBondIndex = res[0].length > 0 ? DrawingUtil.detDesBondIndex(ang,
			               res[0]) : 0;
		}

		// phi is the start angle of the chosen gap plus half its width, its bisector; z is left
		// unchanged.
		double phi = diff[desBondIndex]/2 + ang[desBondIndex];
		MolAtom c = a.getLigand(res[1].length);
		// place the ligand at the bisector of the chosen angle gap
		double l = MolBond.desiredLength(a.getAtno(), c.getAtno(), 1, medit.getMolDim());
		c.setXYZ(a.getX() + l*Math.cos(phi), a.getY()+ l*Math.sin(phi), a.getZ());

		// The joined selection holds a, its listed ligands except those with atomic number 137,
		// and the new ligand with its bond; it goes to medit.join with the editor's stick and
		// merge distances.
		SelectionMolecule ssm = new SelectionMolecule();
		ssm.add(a); // add a
		for (int k = 0; k < res[1].length; k++) {
			MolBond b = a.getBond(res[1][k]);
			MolAtom a1 = b.getOtherAtom(a);
			// ligands with atomic number 137 are left out
			if (a1.getAtno() != 137) {
				ssm.add(a1);
				ssm.add(b);
			}
		}
		ssm.add(c);
		ssm.add(a.getBond(res[1].length));
		Molecule mol = medit.getMol();
		MolJoin mj = new MolJoin(mol, ssm, medit.getStickdst(), medit.getMergedst(), a,
		                         medit.getPainter().getTransformations().getViewTransform());
		medit.join(mj, new MSelectionDocument(ssm), 0);
	}

    public static void addRgroupAttachment(MolAtom atom) {
        if (BondDrawing.isAllowedFrom(atom)) {
            MoleculeGraph parent = atom.getParent();
            // The new point takes the next order in the fragment: existing orders 1 and 2 give 3,
            // and none gives 1.
            int order = AtomActions.getMaxRgroupAttachmentPointOrderInFragment(atom);
            MolAtom attachmentAtom = atom.addRgroupAttachmentPoint(order + 1, 1);
            if (parent.isValenceCheckEnabled()) {
                ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                parent.setValenceCheckOptions(builder.build());
            }
            parent.valenceCheck();
            // Valence is checked before the attachment atom is positioned by
            // setBestLigandPosition.
            CleanUtil.setBestLigandPosition(atom, attachmentAtom);
        }
    }

    /**
     * Returns 0 when no atom in the fragment has a positive order, or when the fragment is empty.
     */
    public static int getMaxRgroupAttachmentPointOrderInFragment(MolAtom atom) {
        int i = 0;
        for (MolAtom a : AtomActions.findFragmentFromAtom(atom).getAtomArray()) {
            if (a.getRgroupAttachmentPointOrder() > i) {
                i = a.getRgroupAttachmentPointOrder();
            }
        }
        return i;
    }

    /**
     * Returns with the smallest set of connected atoms containing the given atom.
     *
     * @param atom a valid (contained in a molecule) atom.
     * @return the smallest connected set, never null.
     */
    public static SelectionMolecule findFragmentFromAtom(MolAtom atom) {
        // An atom with no parent, or one its parent does not list, yields an empty selection.
        MoleculeGraph mol = atom.getParent();
        SelectionMolecule selMol = new SelectionMolecule();
        if (mol != null) {
            int index = mol.indexOf(atom);
            if (index != -1) {
                mol.findFrag(mol.indexOf(atom), 0, selMol);
            }
        }
        return selMol;
    }

    /**
     * Closes the gap left by a's order: in a's fragment, every order greater than a's drops by
     * one. Example: orders 1, 2, 3 with a at 2 leaves 1, 2, and a's own order is unchanged.
     */
    public static void updateAttachmentPointOrder(MolAtom a) {
        MoleculeGraph mol = a.getParent();
        if (a.getRgroupAttachmentPointOrder() > 0 && mol instanceof Molecule) {
            int order = a.getRgroupAttachmentPointOrder();
            IteratorFactory factory = new IteratorFactory((Molecule) mol) {
                @Override
                public boolean isExcludedAtom(MolAtom ma) {
                    // The iterator skips atoms that neither have atomic number 138 nor carry an
                    // attachment order.
                    return ma.getAtno() != 138 && ma.getRgroupAttachmentPointOrder() == 0;
                }
            };
            IteratorFactory.AtomIterator iterator = factory.createAtomIterator();
            SelectionMolecule frag = AtomActions.findFragmentFromAtom(a);
            while (iterator.hasNext()) {
                MolAtom atom = iterator.next();
                if (frag.contains(atom)) {
                    int ord = atom.getRgroupAttachmentPointOrder();
                    if (ord > order) {
                        atom.setRgroupAttachmentPointOrder(ord - 1);
                    }
                }
            }
        }
    }

    public static void removeRgroupAttachmentPointOnAtomDeletion(MolAtom a, EditorContext context) {
        for (MolAtom atom : a.getLigands()) {
            removeAttachmentPoint(atom, context);
        }
    }

    public static void removeAttachmentPoint(MolAtom atom, EditorContext context) {
        // Only atoms with atomic number 138 that are not in the selection's main molecule graph
        // are removed. Renumbering comes first, while the atom can still find its fragment through
        // its parent.
        if (atom.getAtno() == 138 && !context.getSelection().getMainMoleculeGraph().contains(atom)) {
            AtomActions.updateAttachmentPointOrder(atom);
            AtomActions.removeAtom(context.getDocument(), atom);
        }
    }

    public static void removeAtom(MDocument doc, MolAtom atom) {
        // Electron containers and object references are cleared before the atom itself leaves the
        // document.
        removeMElectronContainersOfAtom(atom, doc);
        updateAtomObjects(atom, doc);
        doc.removeAtom(atom);
    }

    private static void removeMElectronContainersOfAtom(MolAtom atom, MDocument doc) {
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(atom);
        for (MElectronContainer container : containers) {
            doc.removeObject(container);
        }
    }

    private static void updateAtomObjects(MolAtom atom, MDocument doc) {
        // remove Atom from MPolyline, MAssigns and all kind of objects containing references to the atom
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            MObject object = doc.getObject(i);
            // Containment is read before removeAtom, because the object no longer refers to the
            // atom afterwards.
            boolean contained = object.containsAtom(atom);
            object.removeAtom(atom);
            if (contained) {
                // An assigner that referred to the atom makes the other assigners' orders close up
                // behind it.
                if (object instanceof MAssigner) {
                    updateObjects(object, doc);
                }
            }
        }

        removeAtomFromAminoAcidBonds(atom, doc);
    }

    private static void removeAtomFromAminoAcidBonds(MolAtom atom, MDocument doc) {
        // S-group bond connections recorded in the document also drop the atom; nothing is done
        // when no container is built.
        SgroupBondContainer bondContainer = SgroupBondUtil.initBondContainerFromDocument(doc);
        if (bondContainer != null) {
            bondContainer.removeAtom(atom);
        }
    }

    private static void updateObjects(MObject obj, MDocument doc) {
        if (obj instanceof MAssigner) {
            for (MObject object : doc.getAllObjects()) {
                if (object instanceof MAssigner) {
                    MAssigner assigner = ((MAssigner) object);
                    // Other assigners with an order above 1 and above obj's order drop by one.
                    // Example: orders 1, 2, 3 with obj at 2 gives 1, 2.
                    if (assigner != obj && assigner.getOrder() > 1) {
                        if (assigner.getOrder() > ((MAssigner) obj).getOrder()) {
                            assigner.setOrder(assigner.getOrder() - 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes an object from the document.
     * @param selected The selected object to remove.
     * @param context The editor context to remove the object from.
     */
    public static void removeObject(MObject selected, EditorContext context) {
        MDocument doc = context.getDocument();
        MObject obj = selected;
        // An electron flow arrow releases its base electrons before removal.
        if (obj instanceof MEFlow) {
            ((MEFlow) obj).releaseBaseMElectrons();
        }
        // A selected inner part is replaced by its container, except when the container's class
        // name contains "MPolyline" and it is not an arrow; then the part itself is removed.
        if (selected.isInternalSelectable()) {
            MObject container = selected.getContainerMObject(context.getDocument());
            if (container.getClass().getName().contains("MPolyline")) {
                if(((MPolyline) container).isArrow()) {
                    obj = container;
                }
            } else {
                obj = container;
            }
        }

        Sgroup sg = null;
        Molecule molecule = context.getContainedMolecule();
        // The S-group of a bracket is looked up before the bracket is removed from the document.
        if (obj instanceof MBracket) {
            sg = SgroupUtilShadow.findContainingSgroup((MBracket)obj, molecule);
        }
        doc.removeObject(obj);
        context.getSelection().removeObject(obj);
        updateObjects(obj, doc);
        if (sg != null) {
            // After a repeating-unit bracket goes, the star atoms are removed, empty DATA child
            // S-groups are ungrouped, and then the S-group itself is ungrouped.
            if (sg.getSgroupType() == SgroupType.SRU){
                ((RepeatingUnitSgroup)sg).removeStarAtoms();
            }
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                if (sg.getChildSgroup(i).getSgroupType() == SgroupType.DATA && sg.getChildSgroup(i).isEmpty()) {
                    molecule.ungroupSgroup(sg.getChildSgroup(i), 0);
                }
            }
            molecule.ungroupSgroup(sg, 0);
        }
        // Removing a reaction arrow from a reaction rebuilds the reaction and may simplify it back
        // to a plain molecule.
        if (RxnMolecule.getReaction(molecule) != null && obj instanceof MRArrow) {
            RxnActions.restoreNonReactionIfPossible(context);
            RxnActions.rebuildReaction(context.getContainedMolecule());
            RxnActions.simplifyToMolecule(context);
        }
    }

}
