/*
 * Treats a ring as one shape element placed at the mean of its member atoms' coordinates. The
 * constructor computes that centre through update(), which has to be called again whenever the
 * members' coordinates change. markAtoms reports the member atoms' indices rather than an index
 * for the centre itself.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class ShapeElementRingCenter extends ShapeElementNode {

	private static final long serialVersionUID = 1L;

	private final ShapeElementAtomic[] members;

	ShapeElementRingCenter(int atomSeq, int type, double vanDerWaalsRadius, ElementFn elementFn, ShapeElementAtomic[] members) {
		super(atomSeq, type, -1, vanDerWaalsRadius, elementFn);
		this.members = members;
		update();
	}

	/**
	 * This overloads equals with a ShapeElement parameter, so it does not override Object.equals.
	 * Members are compared pairwise in order, so the same atoms listed in a different order count
	 * as unequal.
	 */
	public boolean equals(ShapeElement node) {
		if (node instanceof ShapeElementRingCenter) {
			ShapeElementRingCenter mg = (ShapeElementRingCenter) node;
			if (mg.getMembers().length == members.length) {
				for (int i = 0; i < members.length; i++) {
					if (!members[i].equals(mg.getMembers()[i])) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public BitSet markAtoms(BitSet b) {
		// The passed set is cleared first, so on return it holds only this ring's member atoms;
		// the same set object is returned.
		b.clear();
		for (ShapeElementAtomic member : members) {
			b.set(member.atomSeq);
		}
		return b;
	}

	public ShapeElementAtomic[] getMembers() {
		return members;
	}

	public final void update() {
		double[] crd = elementFn.getCrd();
		crd[0] = 0.0;
		crd[1] = 0.0;
		crd[2] = 0.0;
		for (ShapeElementAtomic member : members) {
			double[] c = member.crd;
			crd[0] += c[0];
			crd[1] += c[1];
			crd[2] += c[2];
		}
		// Example: members at (0,0,0), (2,0,0) and (1,3,0) sum to (3,3,0), giving a centre of
		// (1,1,0). An empty member array gives 0.0/0, which is NaN.
		crd[0] /= members.length;
		crd[1] /= members.length;
		crd[2] /= members.length;
	}

	@Override
	public String toString() {
		String s = "Ring center Type: " + type + " " + super.toString() + "\nMembers:\n";
		for (ShapeElementAtomic member : members) {
			s += member.toString() + "\n";
		}
		return s;
	}

	@Override
	public boolean isSelected() {
		return true;
	}

	@Override
	public boolean equalsForDisabling(ShapeElement n) {
		return false;
	}
}
