/*
 * Structure token for a generic (Markush) fragment. Creating one sets the global generic flag.
 * consume stores only carbon atom-locant ranges. generate adds an R-group attachment atom when the
 * fragment has no parent and records a stored two-locant range as a text note on the first atom.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class MarkushStr extends StructureToken {

	public MarkushStr(String name, String struc) {
		super(name, struc);
		// Side effect on shared parser state at construction time.
		N2S.getState().generic = true;
		
	}

	@Override
	public boolean isMarkush() {
		return true;
	}

	@Override
	protected void addExplicitRadical() {
		//do nothing
	}

	private LocantList rangeLocants = new LocantList();
	public static final String TEXTNOTES = "TEXTNOTES";

	@Override
	public boolean consume(LocantList locants, int mul) {
		// Accepted only with multiplier -1. Every locant must be a carbon AtomLocant with a
		// non-negative index; any other locant rejects the whole list without storing anything.
		if (mul != -1) {
			return false;
		}
		for (Locant l : locants.getLocantsList()) {
			if (!(l instanceof AtomLocant)) return false;
			AtomLocant al = (AtomLocant)l;
			if (al.getAtno() != 6) return false;
			if (al.getLocantIndex() < 0) return false;
		}
		rangeLocants.tryAddLocant(locants);
		return true;
	}

	@Override
	public void generate() {
		super.generate();
		MolAtom firstAtom = getMol().getAtom(0);
		// Without a parent, the radical atom, or else the first atom, is bonded to a new atom with
		// attachment order 1.
		if (!hasParent()) {
			MolAtom rad = getRadical();
			if (rad == null) {
				rad = firstAtom;
			}
			MolAtom attachmentPoint = new MolAtom(138);
			attachmentPoint.setRgroupAttachmentPointOrder(1);
			getMol().add(attachmentPoint);
			getMol().add(new MolBond(rad, attachmentPoint));
		}
		if (rangeLocants.size() == 0) return;
		// Exactly two locants give a note of the form "C<second>-<first>", so indexes 1 then 4
		// give "C4-1"; any other non-zero count throws.
		if (rangeLocants.size() == 2) {
			AtomLocant l0 = (AtomLocant)rangeLocants.getLocant(0);
			AtomLocant l1 = (AtomLocant)rangeLocants.getLocant(1);
			firstAtom.putProperty(TEXTNOTES,"C" + l1.getLocantIndex() +"-" + l0.getLocantIndex());
			return;
		}
		throw new RuntimeException("Unexpected number of range locants in " + this);
	}

	@Override
	public String toString() {
		if (rangeLocants.hasLocant()) {
			return "[" + rangeLocants +"]" + super.toString();
		}
		return super.toString();
	}
}
