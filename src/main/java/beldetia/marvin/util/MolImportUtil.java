package beldetia.marvin.util;

import beldetia.common.util.IntVector;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolFormatException;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MolImportUtil {

	private static final String ORDER = "ORDER R"; // NOI18N
	private static final String ATTACH = "ATTACH"; // NOI18N
	private static final String SEPARATOR = ","; // NOI18N

	/**
	 * Adds properties of {@code source} object to {@code target} object.
	 * 
	 * @param target
	 *            the properties of this object will be modified
	 * @param source
	 *            copy the properties of this object
	 */
	public static void addProperties(MPropertyContainer target, MPropertyContainer source) {
		if (target == source) {
			return;
		}
		for (int i = 0; i < source.size(); i++) {
			String key = source.getKey(i);
			MProp p = source.get(key);
			target.set(key, p);
		}
	}

	/**
	 * Fixes Beilstein RDFiles that have lost their head. The head is stored
	 * separately in each properties.
	 */
	public static void fixBeilsteinRDF(Molecule mol) {
		if (mol == null) {
			return;
		}
		if (!mol.isEmpty()) {
			return;
		}
		MPropertyContainer props = mol.properties();
		String[] keys = props.getKeys();
		Molecule realmol = null;
		List<Object> v = new ArrayList<Object>();
		for (int i = 0; i < keys.length; i++) {
			Object o = props.getObject(keys[i]);
			if (o != null) {
				if (realmol == null && (o instanceof Molecule)) {
					realmol = (Molecule) o;
				}
				v.add(keys[i]);
				v.add(o);
			}
		}
		if (realmol != null) {
			if (mol instanceof RgMolecule && !(realmol instanceof RgMolecule)) {
				RgMolecule rgmol = (RgMolecule) mol;
				rgmol.setRoot(realmol);
			} else {
				realmol.clonecopy(mol);
			}
			for (int i = 0; i < v.size(); i += 2) {
				String key = (String) v.get(i);
				Object o = v.get(i + 1);
				if (o == realmol) {
					Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
					mol.setPropertyObject(key, m);
				} else {
					mol.setPropertyObject(key, o);
				}
			}
		}
	}

	public static void setSgroupParentSgroups(Molecule mol) throws IOException {
		Sgroup[] sortedSgroups = mol.getSgroupArray();
		// The S-groups are sorted before the parent search, while the inner loop walks the
		// molecule's own unsorted list; i indexes the sorted array and j the molecule list.
		Sgroup.sort(sortedSgroups, 2);
		for (int i = 0; i < sortedSgroups.length; i++) {
			Sgroup groupToBeParent = sortedSgroups[i];
			int parentSgroupIndex = mol.indexOf(groupToBeParent);
			// Data S-groups cannot be parent
			if (groupToBeParent.getSgroupType().equals(SgroupType.DATA)) {
				continue;
			}
			int atomCountInParentGroup = groupToBeParent.getAtomCount();
			// check all S-groups
			List<Sgroup> children = new ArrayList<Sgroup>();
			for (int j = 0; j < mol.getSgroupCount(); j++) {
				// Both sides are molecule indexes, so the parent itself is always skipped as a
				// candidate; containsAllAtomsOf and the equal-size index rule decide the
				// remaining cases.
				if (j == parentSgroupIndex) {
					continue;
				}
				Sgroup groupToBeChild = mol.getSgroup(j);
				int atomCountIntChildGroup = groupToBeChild.getAtomCount();
				// if superset is found
				if (groupToBeParent.containsAllAtomsOf(groupToBeChild)) {
					// Because && binds tighter than ||, the parent-not-equal test guards only the
					// equal-size case; a strictly smaller contained group is always taken as a
					// child.
					if (atomCountIntChildGroup < atomCountInParentGroup
							|| (atomCountIntChildGroup == atomCountInParentGroup && j < parentSgroupIndex)
							&& groupToBeParent.getParentSgroup() != groupToBeChild) {
						// set parent S-group of the S-group based on its size
						// and index for S-groups having the same number of
						// atoms
						children.add(groupToBeChild);
					} else if (atomCountIntChildGroup > atomCountInParentGroup) {
						// A contained group with more atoms than its container cannot occur with a
						// consistent atom-containment relation, so it is reported as malformed
						// input.
						throw new MolFormatException("a parent S-group has smaller " + "number of atoms than its child");
					}
				}
			}
			if (children.size() != 0) {
				MolImportUtil.setSgroupParentSgroups(groupToBeParent, children);
			}
		}
	}

	/**
	 * Keeps only the direct children: any candidate contained in another candidate is dropped, so
	 * each group is attached to its nearest enclosing parent only.
	 */
	private static void setSgroupParentSgroups(Sgroup parent, List<Sgroup> children) throws IOException {
		for (int j = 0; j < children.size(); j++) {
			Sgroup gj = children.get(j);
			for (int k = children.size() - 1; k >= 0; k--) {
				if (j == k) {
					continue;
				}
				Sgroup childSgroup = children.get(k);
				if (gj.containsAllAtomsOf(childSgroup)) {
					// Removal shifts the later elements left, so when the removed entry lies
					// before j, j is decremented to keep pointing at the same group.
					children.remove(k);
					if (k < j) {
						j--;
					}
				}
			}
		}
		for (int j = 0; j < children.size(); j++) {
			Sgroup childSgroup = children.get(j);
			// Children that already have a parent are left alone, so an earlier assignment in the
			// sorted pass takes precedence.
			if (childSgroup.getParentSgroup() == null) {
				parent.addChildSgroup(childSgroup);
			}
		}
	}

	/**
	 * A child S-group that is not registered in its parent molecule's S-group list is added there,
	 * so later index-based lookups can find it.
	 */
	public static void reparentEmptySgroups(Molecule mol) {
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			Molecule parentMol = sg.getParentMolecule();
			for (int j = 0; j < sg.getChildSgroupCount(); j++) {
				if (parentMol.indexOf(sg.getChildSgroup(j)) == -1) {
					parentMol.addSgroup(sg.getChildSgroup(j), true);
				}
			}
		}
	}

	/**
	 * Re-calculates the bracket coordinates of each Sgroup.
	 * 
	 * Scaling changes in the bond length has to be followed by this method.
	 */
	public static void recalcBrackets(Molecule mol, double bondlength) {
		// Brackets are recomputed with the S-groups contracted, and the caller's contraction state
		// is restored at the end.
		boolean oldState = mol.hasContractedSgroup();
		mol.setGUIContracted(true);
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			// Only S-groups with exactly two brackets are merged; the outer endpoints of both
			// brackets (points 0 and 3) give four corners, and one bounding bracket replaces the
			// pair.
			if (sg.getBracketCount() == 2) {
				ArrayList<MBracket> brackets = sg.getBrackets();
				MBracket bracket = null;
				DPoint3[] p = new DPoint3[4];
				MolImportUtil.checkBracketOrientation(brackets.get(0), sg, bondlength);
				MolImportUtil.checkBracketOrientation(brackets.get(1), sg, bondlength);
				p[0] = brackets.get(0).getPoint(0).getLocation();
				p[1] = brackets.get(0).getPoint(3).getLocation();
				p[2] = brackets.get(1).getPoint(0).getLocation();
				p[3] = brackets.get(1).getPoint(3).getLocation();
				if (sg instanceof RepeatingUnitSgroup) {
					// Repeating units with crossing bonds are merged only when the four corners
					// form a rectangle, so slanted brackets that cut bonds keep their own shape.
					if (sg.findCrossingBonds().length == 0 || GeomUtil.isRectangle(p[0], p[1], p[2], p[3])) {
						bracket = new MBracket(new MPoint(GeomUtil.findTopLeft(p)), new MPoint(GeomUtil.findBottomRight(p)));
						bracket.setType(brackets.get(0).getType());
					}
				} else {
					bracket = new MBracket(new MPoint(GeomUtil.findTopLeft(p)), new MPoint(GeomUtil.findBottomRight(p)));
					bracket.setType(brackets.get(0).getType());
				}
				if (bracket != null) {
					// Orientation 5 marks the merged box-style bracket; readBrackets creates
					// single brackets with orientation 4.
					bracket.setBracketOrientation(MBracket.DOUBLE);
					sg.initBrackets();
					sg.addBracket(bracket);
				}
			}
		}
		mol.setGUIContracted(oldState);
	}

	/**
	 * Checks whether any crossing bond of the S-group crosses the bracket. If
	 * it is the case end-points of the bracket are re-calculated
	 * 
	 * @param bracket
	 * @param sg
	 * @param bondlength
	 */
	private static void checkBracketOrientation(MBracket bracket, Sgroup sg, double bondlength) {
		DPoint3[] p = new DPoint3[2];
		p[0] = bracket.getPoint(0).getLocation();
		p[1] = bracket.getPoint(3).getLocation();
		MolBond[] b = sg.findCrossingBonds();
		MolBond[] bonds = GeomUtil.getCrossingBonds(b, p[0], p[1], false);
		if (bonds.length > 0) {
			setBracketEndPoints(bracket, p, bondlength, sg, b);
		}
	}

	/**
	 * Reads bracket coordiantes and transforms them into left and right angle
	 * bracket.
	 * 
	 * @param sg
	 * @param p
	 * @param use3D
	 * @param blen
	 */
	public static void readBrackets(Sgroup sg, DPoint3[] p, boolean use3D, double blen) {
		// Repeating units with crossing bonds get bracket ends pointed toward the inner atom of a
		// crossing bond; the first two-bond crossing set is stored as head, and a different one as
		// tail.
		MBracket bracket = null;
		if (sg instanceof RepeatingUnitSgroup && sg.findCrossingBonds().length != 0) {
			RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sg;
			MolBond[] b = sru.findCrossingBonds();
			MolBond[] bonds = GeomUtil.getCrossingBonds(b, p[0], p[1], use3D);
			if (sru.getAtomCount() > 0) {
				bracket = new MBracket();
				bracket = setBracketEndPoints(bracket, p, blen, sru, bonds);
				bracket.setBracketOrientation(MBracket.SINGLE);
				bracket.setType(MBracket.SQUARE);
				if (bonds.length == 2) {
					// Head is filled first; tail is set only if the bonds differ from the head and
					// no tail exists yet, so later crossing sets are ignored.
					if (sru.getHeadCrossingBonds() == null) {
						sru.setHeadCrossingBonds(bonds);
					} else if (!sru.equalsHead(bonds)) {
						if (sru.getTailCrossingBonds() == null) {
							sru.setTailCrossingBonds(bonds);
						}
					}
				}
				bracket.setType(MBracket.SQUARE);
				sru.addBracket(bracket);
			} else {
				// A repeating unit with no atoms has no inner atom to aim at, so its brackets are
				// generated from scratch.
				SgroupBracketGenerator.generateBracketCoords(sru, 1, false);
			}
		} else {
			bracket = new MBracket();
			DPoint3[] r;
			if (sg.getAtomCount() > 0) {
				r = SgroupBracketGenerator.calcBracketEndPoints(p, sg.getAtom(0).getLocation(), blen);
			} else {
				// With no atoms in the group, the first atom of the parent molecule orients the
				// bracket ends; this requires the parent molecule to have at least one atom.
				r = SgroupBracketGenerator.calcBracketEndPoints(p, sg.getParentMolecule().getAtom(0).getLocation(), blen);
			}
			MPoint[] points = new MPoint[4];
			points[0] = new MPoint(p[0]);
			points[1] = new MPoint(r[0]);
			points[2] = new MPoint(r[1]);
			points[3] = new MPoint(p[1]);
			bracket.setPoints(points);
			bracket.setType(MBracket.SQUARE);
			bracket.setBracketOrientation(MBracket.SINGLE);
			sg.addBracket(bracket);
		}
	}

	/**
	 * The inner atom is the crossing bond's end inside the group; with no crossing bond the
	 * group's first atom is used, so the group must not be empty.
	 */
	private static MBracket setBracketEndPoints(MBracket bracket, DPoint3[] p, double blen, Sgroup sru, MolBond[] bonds) {
		MolAtom innerAtom = null;
		if (bonds.length > 0) {
			innerAtom = sru.contains(bonds[0].getAtom1()) ? bonds[0].getAtom1() : bonds[0].getAtom2();
		} else {
			innerAtom = sru.getAtom(0);
		}
		DPoint3[] r = SgroupBracketGenerator.calcBracketEndPoints(p, innerAtom.getLocation(), blen);
		// Bracket points run outer-end, inner tip, inner tip, outer-end; other code reads points 0
		// and 3 as the bracket's outer endpoints.
		MPoint[] points = new MPoint[4];
		points[0] = new MPoint(p[0]);
		points[1] = new MPoint(r[0]);
		points[2] = new MPoint(r[1]);
		points[3] = new MPoint(p[1]);
		bracket.setPoints(points);
		return bracket;
	}

	/**
	 * Generate polymer brackets.
	 * 
	 * @param mol
	 */
	public static void generateBrackets(Molecule mol) {
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			if (mol.getSgroup(i).getBracketCount() == 0) {
				SgroupBracketGenerator.generateBracketCoords(mol.getSgroup(i), 1);
			}
		}
	}

	public static void convertRgroupAttachments(Molecule mol) {
		boolean oldState = mol.hasContractedSgroup();
		mol.setGUIContracted(false);
		// Attachment data S-groups are honoured only for R-group molecules; otherwise the
		// S-group-style attach flags on atoms are converted.
		if (hasDataSgroupAttachment(mol) && mol instanceof RgMolecule) {
			convertAllRgroupAttachments((RgMolecule) mol);
		} else {
			convertSgroupLikeRgroupAttachments(mol);
		}
		mol.setGUIContracted(oldState);
	}

	/**
	 * Attachment data is carried by data S-groups (type 10) whose field name starts with "ORDER R"
	 * or equals "ATTACH".
	 */
	static boolean hasDataSgroupAttachment(Molecule mol) {
		for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
			Sgroup sgroup = mol.getSgroup(i);
			if (sgroup.getType() == Sgroup.ST_DATA) {
				String key = ((DataSgroup) sgroup).getFieldName();
				if (key.startsWith(ORDER) || key.equals(ATTACH)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void clearDataSgroupAttachments(Molecule mol) {
		for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
			Sgroup sgroup = mol.getSgroup(i);
			if (sgroup.getType() == Sgroup.ST_DATA) {
				String key = ((DataSgroup) sgroup).getFieldName();
				if (key.startsWith(ORDER) || key.equals(ATTACH)) {
					mol.ungroupSgroup(sgroup);
				}
			}
		}

		// Atoms are walked in reverse over the graph union; properties are cleared on
		// attachment-point atoms, which may have received copied order data.
		for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				atom.clearProperties();
			}
		}
	}

	static void convertAllRgroupAttachments(RgMolecule rgmol) {
		int count = rgmol.getGraphUnion().getAtomCount();
		for (int i = 0; i < count; i++) {
			MolAtom atom = rgmol.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP) {
				convertAllRgroupAttachments(rgmol, atom);
			}
		}
		// Within an R-group, members are scanned from last to first, and scanning stops at the
		// first member that already has attachment points; earlier members are not converted.
		for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
			for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
				Molecule m = rgmol.getRgroupMember(i, j);
				if (hasAttachment(m)) {
					break;
				}
				convertAllRgroupAttachmentsInMember(rgmol, m, null);
			}
		}
		convertAllRgroupAttachmentsInMember(rgmol, rgmol.getRoot(), null);
		clearDataSgroupAttachments(rgmol);
	}

	private static void convertAllRgroupAttachments(RgMolecule rgmol, MolAtom ratom) {
		int rid = ratom.getRgroup();
		int rgindex = rgmol.findRgroupIndex(rid);
		if (rgindex == -1) {
			return;
		}
		// Ligand orders come from order data when it is complete; otherwise they fall back to
		// ligand atom index order.
		if (!setLigandOrdersByOrderData(ratom)) {
			setLigandOrdersByAtomIndex(rgmol, ratom);
		}
		// An R-group whose members already carry attachment points is taken as converted, which
		// also ends the recursion through nested R-atoms.
		if (hasAttachment(rgmol, rgindex)) {
			return;
		}
		int memberCount = rgmol.getRgroupMemberCount(rgindex);
		ArrayList<MolAtom> ratoms = new ArrayList<MolAtom>();
		for (int i = 0; i < memberCount; i++) {
			Molecule m = rgmol.getRgroupMember(rgindex, i);
			addRAtoms(ratoms, m);
			convertAllRgroupAttachmentsInMember(rgmol, m, ratom);
		}
		// R-atoms found in members are processed only after all members of this group are
		// converted, so nested R-groups are handled depth-first.
		for (MolAtom atom : ratoms) {
			convertAllRgroupAttachments(rgmol, atom);
		}
	}

	private static int convertAllRgroupAttachmentsInMember(RgMolecule rgmol, Molecule m, MolAtom ratom) {
		int attachmentCount = 0;
		for (int j = m.getSgroupCount() - 1; j >= 0; j--) {
			Sgroup sgroup = m.getSgroup(j);
			if (sgroup.getType() == Sgroup.ST_DATA) {
				DataSgroup dsg = (DataSgroup) sgroup;
				String key = dsg.getFieldName();
				if (key.equals(ATTACH)) {
					MolAtom atom = dsg.getAtom(0);
					// "ATTACH" data is a comma-separated list of attachment orders; each order
					// gets a new attachment-point atom on the data group's first atom. A
					// non-numeric entry throws NumberFormatException.
					int[] orders = getAttachmentData(dsg.getData());
					for (int order : orders) {
						addCleanedRgroupAttachmentPoint(atom, order, 1);
					}
					attachmentCount += orders.length;
				}
			}
		}
		// S-group-style attach flags are converted as well, but only when there is no R-atom or
		// the data gave fewer attachments than the R-atom has bonds.
		if (ratom == null || attachmentCount < ratom.getBondCount()) {
			attachmentCount += convertSgroupLikeRgroupAttachmentsInMember(rgmol, m);
		}
		// A single-atom member gets one attachment per bond of the R-atom, numbered 1 to n, even
		// if attachments were already added above.
		if (ratom != null && m.getAtomCount() == 1) {
			MolAtom atom = m.getAtom(0);
			attachmentCount = ratom.getBondCount();
			for (int order = 1; order <= attachmentCount; order++) {
				addCleanedRgroupAttachmentPoint(atom, order, 1);
			}
		}
		if (ratom != null) {
			int rid = ratom.getRgroup();
			MolAtom[] attachments = getAttachments(m);
			// Capped at the smaller count so a file with fewer attachments than R-atom bonds (or
			// more) does not index past either array.
			int count = Math.min(ratom.getBondCount(), attachments.length);
			for (int j = 0; j < count; j++) { // being careful in wrong files...
				MolAtom atom = attachments[j].getLigand(0);
				if (atom.getAtno() == MolAtom.RGROUP) {
					copyOrderData(ratom.getLigand(j), attachments[j], rid);
				}
			}
		}
		return attachmentCount;
	}

	private static void copyOrderData(MolAtom from, MolAtom to, int rid) {
		Molecule mol = (Molecule) from.getParent();
		Sgroup[] sgroups = mol.findAllSgroupContaining(from);
		for (int i = 0; i < sgroups.length; i++) {
			if (sgroups[i].getType() == Sgroup.ST_DATA) {
				DataSgroup dsg = (DataSgroup) sgroups[i];
				String key = dsg.getFieldName();
				// Copies order data for other R-groups only; the key for this rid is skipped,
				// since it is handled by this group's own conversion.
				if (key.startsWith(ORDER) && !key.endsWith(rid + "")) { // NOI18N
					to.putProperty(key, dsg.getData());
				}
			}
		}
	}

	private static DataSgroup getOrderData(MolAtom atom, int rid) {
		Molecule mol = (Molecule) atom.getParent();
		Sgroup[] sgroups = mol.findAllSgroupContaining(atom);
		for (int i = 0; i < sgroups.length; i++) {
			if (sgroups[i].getType() == Sgroup.ST_DATA) {
				DataSgroup dsg = (DataSgroup) sgroups[i];
				String key = dsg.getFieldName();
				// Matches exactly "ORDER R" followed by the id, e.g. rid 2 gives "ORDER R2".
				if (key.equals(ORDER + rid)) {
					return dsg;
				}
			}
		}
		return null;
	}

	private static int[] getAttachmentData(String data) {
		if (data == null) {
			return new int[0];
		}
		return convertToInt(data.split(SEPARATOR));
	}

	private static int[] convertToInt(String[] data) {
		int[] intData = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			intData[i] = Integer.parseInt(data[i]);
		}
		return intData;
	}

	/**
	 * Returns true when every ligand got a nonzero order, with zero or one bond trivially
	 * complete; false as soon as one ligand lacks data, leaving earlier ligands already set.
	 */
	private static boolean setLigandOrdersByOrderData(MolAtom ratom) {
		int bondCount = ratom.getBondCount();
		if (bondCount == 0) {
			return true;
		}
		if (bondCount == 1) {
			ratom.setLigandOrder(1, ratom.getLigand(0));
			return true;
		}
		int rid = ratom.getRgroup();
		for (int i = bondCount - 1; i >= 0; i--) {
			MolAtom ligand = ratom.getLigand(i);
			int order = 0;
			// Attachment-point ligands keep the order as an atom property; other ligands carry it
			// in a data S-group.
			if (ligand.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				String prop = (String) ligand.getProperty(ORDER + rid);
				if (prop != null) {
					order = Integer.parseInt(prop);
				}
			} else {
				DataSgroup dsg = getOrderData(ligand, rid);
				if (dsg != null) {
					order = Integer.parseInt(dsg.getData());
				}
			}
			if (order == 0) { // order data is not complete.
				return false;
			}
			ratom.setLigandOrder(order, ligand);
		}
		return true;
	}

	public static void convertSgroupLikeRgroupAttachments(Molecule mol) {
		// Nothing is done if an attachment-point atom already exists or no atom has an attach flag
		// of 1, 2 or 3.
		if (checkAttachment(mol.getGraphUnion())) {
			return;
		}
		if (mol instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule) mol;
			int count = rgmol.getGraphUnion().getAtomCount();
			for (int i = 0; i < count; i++) {
				MolAtom atom = rgmol.getAtom(i);
				if (atom.getAtno() == MolAtom.RGROUP) {
					convertSgroupLikeRgroupAttachments(rgmol, atom);
				}
			}
			for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
				for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
					Molecule m = rgmol.getRgroupMember(i, j);
					if (hasAttachment(m)) {
						break;
					}
					convertSgroupLikeRgroupAttachmentsInMember(rgmol, m);
				}
			}
		}
		// The root molecule is always converted last, without R-group context, so superatom atoms
		// there are not used as fallback attachments.
		convertSgroupLikeRgroupAttachmentsInMember(null, mol);
	}

	private static boolean checkAttachment(MoleculeGraph graphUnion) {
		boolean sgroupAttach = false;
		for (int i = 0; i < graphUnion.getAtomCount(); i++) {
			MolAtom atom = graphUnion.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				return true;
			}
			// Attach values 1 and 2 mark first and second attachment, 3 marks both.
			if (atom.getAttach() == 1 || atom.getAttach() == 2 || atom.getAttach() == 3) {
				sgroupAttach = true;
			}
		}
		return !sgroupAttach;
	}

	private static void convertSgroupLikeRgroupAttachments(RgMolecule rgmol, MolAtom ratom) {
		int rid = ratom.getRgroup();
		int rgindex = rgmol.findRgroupIndex(rid);
		if (rgindex == -1) {
			return;
		}
		setLigandOrdersByAtomIndex(rgmol, ratom);
		if (hasAttachment(rgmol, rgindex)) {
			return;
		}
		int memberCount = rgmol.getRgroupMemberCount(rgindex);
		ArrayList<MolAtom> ratoms = new ArrayList<MolAtom>();
		for (int i = 0; i < memberCount; i++) {
			Molecule m = rgmol.getRgroupMember(rgindex, i);
			addRAtoms(ratoms, m);
			convertSgroupLikeRgroupAttachmentsInMember(rgmol, m);
		}
		for (MolAtom atom : ratoms) {
			// R-atoms referring to the group being processed are skipped, since following them
			// would recurse without end.
			if (isValidRgroupAtom(rid, atom)) {
				convertSgroupLikeRgroupAttachments(rgmol, atom);
			}
		}
	}

	/**
	 * Checks whether the atom is not an R-atom referencing the R-group
	 * {@code rid}. Such atoms are skipped to avoid infinite recursion.
	 * 
	 * @param rid
	 *            the R-group id of the parent R-group atom
	 * @param atom
	 *            the atom to check
	 * @return {@code false} if the atom is an R-atom of the same R-group
	 */
	public static boolean isValidRgroupAtom(int rid, MolAtom atom) {
		return atom.getAtno() != MolAtom.RGROUP || rid != atom.getRgroup();
	}

	private static void addRAtoms(ArrayList<MolAtom> ratoms, Molecule m) {
		// Atoms are collected last to first, so nested R-atoms are visited in reverse atom order.
		for (int j = m.getAtomCount() - 1; j >= 0; j--) {
			MolAtom atom = m.getAtom(j);
			if (atom.getAtno() == MolAtom.RGROUP) {
				ratoms.add(atom);
			}
		}
	}

	/**
	 * At most two attachment points are made. Plain atoms with attach flags take priority and
	 * their flags are reset to 0; atoms inside superatom S-groups are used only to fill empty
	 * slots.
	 */
	private static int convertSgroupLikeRgroupAttachmentsInMember(RgMolecule rgmol, Molecule m) {
		MolAtom attachAtom1 = null;
		MolAtom attachAtom2 = null;
		MolAtom sgAtom1 = null;
		MolAtom sgAtom2 = null;
		for (int j = 0; j < m.getAtomCount(); j++) {
			MolAtom atom = m.getAtom(j);
			int attach = atom.getAttach();
			if (attach == 0) {
				continue;
			}
			// See if atom is in a superatom Sgroup
			Sgroup sgroup = (atom.getParent() instanceof Molecule) ? beldetia.struc.MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) atom.getParent(), atom) : null;

			if (sgroup == null) { // Not in any superatom Sgroup
				switch (attach) {
				case 1:
					if (attachAtom1 == null) {
						attachAtom1 = atom;
					}
					break;
				case 2:
					if (attachAtom2 == null) {
						attachAtom2 = atom;
					}
					break;
				case 3:
					if (attachAtom1 == null) {
						attachAtom1 = atom;
					}
					if (attachAtom2 == null) {
						attachAtom2 = atom;
					}
					break;
				default:
					break;
				}
				// The flag is cleared so the atom is not converted again on a later pass.
				atom.setAttach(0);
			} else if (rgmol != null && rgmol.rgroupIdOf(atom) != -1) {
				switch (getFreeRgroupAttachmentCount(atom, sgroup)) {
				case 2:
					sgAtom1 = atom;
					sgAtom2 = atom;
					break;
				case 1:
					/**
					 * store the first if this is the first otherwise store the
					 * second attachment point.
					 */
					if (sgAtom1 == null) {
						sgAtom1 = atom;
					} else if (sgAtom2 == null) {
						sgAtom2 = atom;
					}
					break;
				default:
					break;
				}
			}
		}
		// Example: one plain atom flagged 1 and one superatom atom with one free point gives
		// attachment 1 on the plain atom and 2 on the superatom atom.
		if (attachAtom1 == null) {
			attachAtom1 = sgAtom1;
			if (attachAtom2 == null) {
				attachAtom2 = sgAtom2;
			}
		} else if (attachAtom2 == null) {
			attachAtom2 = sgAtom1;
		}
		int attachmentCount = 0;
		if (attachAtom1 != null) {
			addCleanedRgroupAttachmentPoint(attachAtom1, 1, 1);
			attachmentCount++;
		}
		if (attachAtom2 != null) {
			addCleanedRgroupAttachmentPoint(attachAtom2, 2, 1);
			attachmentCount++;
		}
		return attachmentCount;
	}

	/**
	 * <p>
	 * Calculates the number of free attachment points of the atom.
	 * </p>
	 * 
	 * @param atom
	 *            the atom to be checked
	 * @return number of free attachment points
	 * @deprecated use
	 *             {@link #getFreeRgroupAttachmentCount(MolAtom, Sgroup)} with
	 *             the same parameter
	 */
	@Deprecated
	public static int getFreeRgroupAttachmentCount(MolAtom atom) {
		int attach = atom.getAttach();
		if (attach == 0) {
			return 0;
		}
		return getFreeRgroupAttachmentCount(atom, getContainingSuperatomSgroup(atom));
	}

	/**
	 * <p>
	 * Calculates the number of free attachment points of the atom.
	 * </p>
	 * 
	 * @param atom
	 *            the atom to be checked
	 * @param sgroup
	 *            the containing superatom Sgroup (can be null)
	 * @return number of free attachment points
	 */
	public static int getFreeRgroupAttachmentCount(MolAtom atom, Sgroup sgroup) {
		// Attach value 3 offers two points, other values one; each bond leaving the S-group uses
		// one, and the count never drops below 0.
		int count = (atom.getAttach() == 3) ? 2 : 1;
		if (sgroup == null) {
			return count;
		}
		// each ligand outside the Sgroup occupies an attachment point
		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
			if (!sgroup.hasAtom(atom.getLigand(i)) && --count == 0) {
				break;
			}
		}
		return count;
	}

	/**
	 * <p>
	 * Returns the smallest parent superatom Sgroup of the atom. Uses
	 * {@link beldetia.struc.MoleculeUtil#getSmallestParentSuperatomSgroupOfAtom(Molecule,MolAtom)}.
	 * </p>
	 * 
	 * @param atom
	 *            the atom to be checked
	 * @return the smallest parent superatom Sgroup (can be null)
	 */
	@Deprecated
	public static SuperatomSgroup getContainingSuperatomSgroup(MolAtom atom) {
		if (!(atom.getParent() instanceof Molecule)) {
			return null;
		}
		Molecule mol = (Molecule) atom.getParent();
		return beldetia.struc.MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom(mol, atom);
	}

	/**
	 * Sets the ligand order of an atom according to their atom index. The first
	 * atom has order 1, the second 2, and so on.
	 * 
	 * @param mol
	 *            the {@code Molecule} containing the {@code ratom}
	 * @param ratom
	 *            the R-group atom
	 */
	private static void setLigandOrdersByAtomIndex(final Molecule mol, MolAtom ratom) {
		int bondCount = ratom.getBondCount();
		if (bondCount == 0) {
			return;
		}
		if (bondCount == 1) {
			ratom.setLigandOrder(1, ratom.getLigand(0));
			return;
		}
		if (bondCount == 2) {
			MolAtom ligand1 = ratom.getLigand(0);
			MolAtom ligand2 = ratom.getLigand(1);
			// Exactly two ligands are ordered by their index in the molecule, lower index first.
			if (mol.indexOf(ligand1) < mol.indexOf(ligand2)) {
				ratom.setLigandOrder(1, ligand1);
				ratom.setLigandOrder(2, ligand2);
			} else {
				ratom.setLigandOrder(2, ligand1);
				ratom.setLigandOrder(1, ligand2);
			}
			return;
		}
		MolAtom[] ligands = ratom.getLigands();
		Arrays.sort(ligands, new Comparator<MolAtom>() {
			public int compare(MolAtom o1, MolAtom o2) {
				// Index subtraction cannot overflow, since indexes are non-negative ints.
				return mol.indexOf(o1) - mol.indexOf(o2); // ascending order
			}
		});
		for (int i = 0; i < ligands.length; i++) {
			ratom.setLigandOrder(i + 1, ligands[i]);
		}
	}

	public static MolAtom[] getLigandsInOrder(MolAtom atom) {
		return atom.getLigands();
	}

	public static MolAtom getLigandByOrder(MolAtom atom, int order) {
		// Order is 1-based; out-of-range orders give null instead of throwing.
		return order < 1 || order > atom.getBondCount() ? null : atom.getLigand(order - 1);
	}

	public static boolean setLigandOrders(MolAtom atom, MolAtom[] ligands) {
		for (int i = 0; i < ligands.length; i++) {
			// Stops at the first rejected ligand; orders set before it remain.
			if (!atom.setLigandOrder(i + 1, ligands[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns an array containing the {@code MolAtom}s representing the
	 * attachments of this {@code Molecule}.
	 * <p>
	 * The i+1-th {@code MolAtom} in the array corresponds to the i+1-th
	 * attachment point.
	 * 
	 * @return the attachments of the object
	 * @throws IllegalArgumentException
	 *             if the index of the set of the attachment-atoms is
	 *             inconsistent
	 */
	public static MolAtom[] getAttachments(Molecule m) {
		List<MolAtom> attachmentAtoms = new ArrayList<MolAtom>();
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom atom = m.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				attachmentAtoms.add(atom);
			}
		}
		MolAtom[] result = new MolAtom[attachmentAtoms.size()];
		for (MolAtom atom : attachmentAtoms) {
			int index = atom.getRgroupAttachmentPointOrder() - 1;
			// Orders must be exactly 1..n with no gaps or duplicates; e.g. two attachments with
			// orders 1 and 3 fail because 3 exceeds the length 2.
			if (index < 0 || index >= result.length || result[index] != null) {
				throw new IllegalArgumentException("Attachment point (attInd#" + (index + 1) + ") is inconsistent!");
			}
			result[index] = atom;
		}
		return result;
	}

	private static boolean hasAttachment(RgMolecule rgmol, int rgindex) {
		for (int i = rgmol.getRgroupMemberCount(rgindex) - 1; i >= 0; i--) {
			if (hasAttachment(rgmol.getRgroupMember(rgindex, i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether the specified {@code MoleculeGraph} has any attachment
	 * point.
	 * 
	 * @param m
	 *            the {@code MoleculeGraph} to check
	 * @return {@code true} if the specified {@code MoleculeGraph} has attachment
	 *         point(s), {@code false} if it has not.
	 */
	public static boolean hasAttachment(MoleculeGraph m) {
		for (int i = m.getAtomCount() - 1; i >= 0; i--) {
			if (m.getAtom(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts attachment points of the specified {@code MoleculeGraph}.
	 * 
	 * @param m
	 *            the {@code MoleculeGraph} to check
	 * @return the number of attachments
	 */
	public static int countAttachments(MoleculeGraph m) {
		int count = 0;
		for (int i = m.getAtomCount() - 1; i >= 0; i--) {
			if (m.getAtom(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds an attachment point to this atom.
	 * 
	 * @param atom
	 *            we add the attachment point to this atom
	 * @param order
	 *            the order of the attachment point
	 * @param bondtype
	 *            type of the connecting bond
	 * @return the {@code MolAtom} representing the new attachment point
	 */
	public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom atom, int order, int bondtype) {
		final MolAtom attachment = atom.addRgroupAttachmentPoint(order, bondtype);
		final SuperatomSgroup sgroup = (atom.getParent() instanceof Molecule) ? beldetia.struc.MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) atom.getParent(), atom) : null;

		ArrayList<SuperatomSgroup> sglist = null;
		// When the atom sits in a superatom S-group with XState 3, the group is expanded and its
		// superatom is positioned instead of the atom, so placement works on displayed
		// coordinates.
		if (sgroup != null && sgroup.getXState() == 3) {
			sgroup.setGUIStateRecursively(true);
			atom = sgroup.getSuperAtom();
			sglist = new ArrayList<SuperatomSgroup>();
			sglist.add(sgroup);
		}

		final MolAtom[] ligands = atom.getLigands();
		for (int i = 0; i < ligands.length; i++) {
			SuperatomSgroup sg = (ligands[i].getParent() instanceof Molecule) ? beldetia.struc.MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) ligands[i].getParent(), ligands[i]) : null;
			// Neighbouring S-groups with XState 3 are expanded too, and all expanded groups are
			// collapsed again after placement.
			if (sg != null && sg.getXState() == 3) {
				sg.setGUIStateRecursively(true);
				if (sglist == null) {
					sglist = new ArrayList<SuperatomSgroup>(ligands.length);
				}
				sglist.add(sg);
			}
		}

		CleanUtil.setBestLigandPosition(atom, attachment);
		
		if (sglist != null) {
			for (SuperatomSgroup sg : sglist) {
				sg.setGUIStateRecursively(false);
			}
		}

		return attachment;
	}

	/**
	 * Returns the atoms that are adjacent to attachments.
	 * 
	 * @param m
	 *            the {@code Molecule} to get the atoms from
	 * @return the atoms with attachments
	 * @throws IllegalArgumentException
	 *             if the index of the set of the attachment-atoms is
	 *             inconsistent: for example there are more atoms marked with the
	 *             same index or the index is out of range
	 */
	public static MolAtom[] getAtomsWithAttachments(Molecule m) {
		MolAtom[] attachments = getAttachments(m);
		MolAtom[] atoms = new MolAtom[attachments.length];
		for (int i = 0; i < atoms.length; i++) {
			// Each attachment-point atom must have exactly one bond, its anchor atom.
			if (attachments[i].getBondCount() != 1) {
				throw new IllegalArgumentException("Bad attachment data for attachment atom of index: " + i);
			}
			atoms[i] = attachments[i].getLigand(0);
		}
		return atoms;
	}

	/**
	 * Returns the number of the attachment points of the atom.
	 * 
	 * @param atom
	 * @return the count of attachments that are connected to the given atom
	 */
	public static int countAttachments(MolAtom atom) {
		int attachmentCount = 0;
		int n = atom.getBondCount();
		for (int i = 0; i < n; i++) {
			if (atom.getLigand(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				attachmentCount++;
			}
		}
		return attachmentCount;
	}

	/**
	 * Returns the number of atom's attachments if it is a single atom attached 
	 * to an R group list. Returns zero otherwise.
	 * 
	 * @param atom
	 * @return count of attachments
	 */
	public static int countSingleAtomAttachments(MolAtom atom) {
		int attachmentCount = 0;
		// Only a bondless atom that is a whole R-group member counts; it inherits the attachment
		// count of the R-atom referring to its group, following nested R-groups upward.
		if (attachmentCount == 0 && atom.getBondCount() == 0 &&
				atom.getParent() != null && atom.getParent().getParent() instanceof RgMolecule) {
			// Single atom member
			RgMolecule rgm = ((RgMolecule)atom.getParent().getParent());
			int atomCount = rgm.getGraphUnion().getAtomCount();
			// Repeats while the count is zero, moving up to the referring R-atom each time; it
			// stops when no R-group member or referring R-atom is found.
			while (attachmentCount == 0) {
				long rgMemInd = rgm.getRgroupMemberID(atom);
				if (rgMemInd < 0)
					return attachmentCount;
				int rgInd = rgm.getRgroupIndex(rgMemInd);
				int rgID = rgm.getRgroupId(rgInd);
				// Get R group id
				for (int i = 0; i < atomCount; i++) {
					MolAtom at = rgm.getAtom(i);
					if (at.getAtno() == MolAtom.RGROUP && at.getRgroup() == rgID) {
						atom = at;
						// This recursion adds the R-atom's bonds and, when the R-atom is itself
						// bondless, the count of its own referrer.
						attachmentCount += countBondsAndAttachments(atom);
						break;
					}
					else if (i == atomCount - 1) //Error, no R Group atom found
						return attachmentCount;
				}
			}
		}
		return attachmentCount;
	}
	
	/**
	 * Returns the sum of the number of the attachments of the atom and the number of bonds.
	 * <p>
	 * If the atom does not belong to a {@code Molecule} or the parent molecule
	 * does not have any R-groups only the atom's bonds are counted.
	 * <p>
	 * This method can be used to count the attachment points that would be generated.
	 * 
	 * @param atom
	 * @return the sum of count of attachments that are connected to the given atom and the bond count
	 */
	public static int countBondsAndAttachments(MolAtom atom) {
		return atom.getBondCount() + countSingleAtomAttachments(atom);
	}
	
	public static void clearAttachments(MolAtom atom) {
		MoleculeGraph parent = atom.getParent();
		if (!(parent instanceof Molecule)) {
			return;
		}
		Molecule mol = (Molecule) parent;
		// Removal changes the ligand list, so ligands are walked from the end.
		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
			if (atom.getLigand(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				mol.removeAtom(atom.getLigand(i));
			}
		}
	}

	public static void clearAttachments(Molecule mol) {
		// Reverse order keeps the remaining indexes valid while attachment atoms are removed.
		for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				mol.removeAtom(atom);
			}
		}
	}

	/**
	 * Returns the attachment point orders of the atom's attachment points.
	 * 
	 * @param atom
	 * @return an array containing the attachment point orders in ascending
	 *         order
	 */
	public static int[] getAttachmentOrders(MolAtom atom) {
		IntVector attachments = new IntVector();
		int n = atom.getBondCount();
		for (int i = 0; i < n; i++) {
			if (atom.getLigand(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				attachments.add(atom.getLigand(i).getRgroupAttachmentPointOrder());
			}
		}
		int[] ret = attachments.toArray();
		Arrays.sort(ret);
		return ret;
	}

	/**
	 * Returns the R-atom referencing the R-group that contains the given atom.
	 * 
	 * @param rgroupAtom
	 *            atom of an R-group member
	 * @return the R-atom of the R-group of the rgroupAtom, or null if
	 *         no any
	 */
	public static MolAtom findParentRAtom(RgMolecule rgmol, MolAtom rgroupAtom) {
		int rid = rgmol.rgroupIdOf(rgroupAtom);
		if (rid == -1) {
			return null;
		}
		return findRAtom(rgmol, rid);
	}

	/**
	 * Finds the first R-atom in the given Molecule, such that its R-group
	 * number equals rid.
	 * 
	 * @return the first R-atom, or null if none
	 */
	public static MolAtom findRAtom(Molecule mol, int rid) {
		int count = mol.getGraphUnion().getAtomCount();
		for (int i = 0; i < count; i++) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rid) {
				return atom;
			}
		}
		return null;
	}

	/**
	 * Converts any attachment point property in the MoleculeGraph to appropriate
	 * molecular structure
	 * 
	 * @param molecule a <code>MoleculeGraph</code>
	 */
	public static void convertAttachments(final MoleculeGraph molecule) {
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			final MolAtom atom = molecule.getAtom(i);
			// Any atom carrying a positive attachment order is turned into an attachment-point
			// atom (atomic number 138).
			if (atom.getRgroupAttachmentPointOrder() > 0) {
				atom.setAtno(MolAtom.RGROUP_ATTACHMENT);
			}
		}
	}

	public static void calcAttachmentPoints(MoleculeGraph mol, double scale) {
		final MoleculeGraph graph = mol.getGraphUnion();
		if (!hasAttachment(graph)) {
			return;
		}
		boolean contracted = true;
		if (mol instanceof Molecule) {
			contracted = ((Molecule) mol).hasContractedSgroup();
			// Attachment positions are computed with S-groups contracted; the original state is
			// restored afterwards.
			if (!contracted) {
				((Molecule) mol).setGUIContracted(true);
			}
		}
		// 1.54 is divided by the scale to give the bond length in this drawing's units; e.g. scale
		// 2 gives 0.77.
		final double bondlength = 1.54 / scale;
		for (int i = 0; i < graph.getAtomCount(); i++) {
			MolAtom atom = graph.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
				// Attachment-point atoms are expected to have at least one ligand; the first is
				// taken as the anchor.
				MolAtom neighbour = atom.getLigand(0);
				CleanUtil.setBestLigandPosition(neighbour, atom, bondlength);
			}
		}
		if (!contracted) {
			((Molecule) mol).setGUIContracted(false);
		}
	}

	/**
	 * Sets proper attach parent of RgAtoms of nested superatom sgroups.
	 */
	public static void fixAttachParentsFromHierarchy(Molecule mol) {
		for (MolAtom atom : mol.getAtomArray()) {
			Sgroup attachParentSgroup = atom.getAttachParentSgroup();
			if (attachParentSgroup != null) {
				attachParentSgroup = calcAttachParentFromHierarchy(atom, attachParentSgroup);
				atom.setAttachParentSgroup(attachParentSgroup);
			}
		}
	}

	/**
	 * Descends to the deepest superatom child that contains the atom, taking the first matching
	 * child at each level.
	 */
	private static Sgroup calcAttachParentFromHierarchy(MolAtom atom, Sgroup attachParentSgroup) {
		for (int i = 0; i < attachParentSgroup.getChildSgroupCount(); i++) {
			Sgroup sgroup = attachParentSgroup.getChildSgroup(i);
			if (sgroup instanceof SuperatomSgroup && sgroup.contains(atom)) {
				attachParentSgroup = calcAttachParentFromHierarchy(atom, sgroup);
				break;
			}
		}
		return attachParentSgroup;
	}

}
