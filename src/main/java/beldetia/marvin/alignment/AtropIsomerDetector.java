/*
 * Finds bonds whose rotation meets a high energy barrier. calculate relaxes a copy of the input
 * with MMFF and builds a flexible alignment model from it. For each qualifying dihedral it turns
 * the bond through a full circle in accuracy steps and minimises the energy at every step. Bonds
 * whose energy span exceeds barrierLimit are kept in results, which feed getAtropBonds and the
 * rotatable-bond counts. Setters take effect only on the next calculate.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

public class AtropIsomerDetector implements Licensable {

	/**
	 * Steps is the number of samples per full turn, so NORMAL's 20 samples are 18° apart.
	 */
	public enum Accuracy {

		NORMAL(20), FAST(10), ACCURATE(100);
		private final int steps;

		Accuracy(int steps) {
			this.steps = steps;
		}

		public int getSteps() {
			return steps;
		}
	}
	private final AlignmentMoleculeFactory amf;
	private FlexibleMolecule fm;
	private int realRotatableBondCount = 0;
	private int possibleRotatableBondCount = 0;
	private Molecule resultMolecule;
	private Visualizer vis;
	private int accuracy = Accuracy.NORMAL.getSteps();
	private FunctionOneFlexibleMol f;
	private final boolean debug = false;
	private double barrierLimit = 200.;
	private ArrayList<Atrop> results;
	/**
	 * Each side of a dihedral must hold at least this many atoms for the bond to be scanned.
	 */
	private int numberOfAtomsAcceptToRotate = 2;
	private boolean methylsRotatable = false;
	private String licenseEnvironment="";

    final void checkLicense() throws LicenseException {
                LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", licenseEnvironment);
    }

	@Override
     public boolean isLicensed() {
                return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group", licenseEnvironment);
    }

	@Override
     public void setLicenseEnvironment(String env) {
                licenseEnvironment = env;
    }


	/**
	 * Record of one scanned dihedral: each vals row is {angle, relaxed energy}, and min and max
	 * hold the energy extremes.
	 */
	private class Atrop {

		Dihedral d;
		double min;
		double max;
		double[][] vals;

		public Atrop(Dihedral d) {
			this.d = d;
			// The number of rows is fixed by accuracy when the record is created, which matches
			// the scan loop inside one calculate call.
			vals = new double[accuracy][2];
		}

		public void setMax(double max) {
			this.max = max;
		}

		public void setMin(double min) {
			this.min = min;
		}
	}

	public void setMethylsRotatable(boolean methylsRotatable) {
		this.methylsRotatable = methylsRotatable;
	}

	public void setNumberOfAtomsAcceptToRotate(int numberOfAtomsAcceptToRotate) {
		this.numberOfAtomsAcceptToRotate = numberOfAtomsAcceptToRotate;
	}

	public void setBarrierLimit(double barrierLimit) {
		this.barrierLimit = barrierLimit;
	}

	public void setSamplingAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setSamplingAccuracy(Accuracy a) {
		this.accuracy = a.getSteps();
	}

	public void setFlexibleRingRotatableBondCount(int i) {
		amf.setFlexibleRingRotatableBondCount(i);
	}

	public void setFlexibleRingSize(int size) {
		amf.setFlexibleRingSize(size);
	}

	void setVis(Visualizer vis) {
		this.vis = vis;
	}

	/*
	 * If methyl is capped shouldnt rotate.
	 */
	private boolean isMethylCapped(int atom, BitSet toRotate) {
		if (resultMolecule.getAtom(atom).getAtno() != 6) {
			return false;
		}
		if (toRotate.cardinality() != 3) {
			return false;
		}
		int hCount = 0;
		// BitSet.length() is the highest set index plus one, so the loop visits every member of
		// the side.
		for (int i = 0; i < toRotate.length(); i++) {
			if (toRotate.get(i) && resultMolecule.getAtom(i).getAtno() == 1) {
				hCount++;
			}
		}
		return hCount == 3;
	}

	/**
	 * Overwrites the coordinates of m in place with the MMFF-optimised geometry.
	 */
	private static void optimizeWithMMFF(Molecule m) throws MMFF94Exception {
		MMFF mmff = new MMFF();
		mmff.init(m);

		double[][] crd = mmff.optimize();
		MolGeom.putCoordinates(m, crd);
	}

	/**
	 * Works on a clone, so the caller's molecule is unchanged. Checking valences, adding explicit
	 * hydrogens and ensuring 3D coordinates must come before the MMFF optimisation.
	 */
	public void calculate(Molecule input) throws AlignmentException {
checkLicense();
		Molecule m = input.cloneMolecule();
		m.valenceCheck();
		Hydrogenize.convertImplicitHToExplicit(m);
		if (m.getDim() != 3) {
			Cleaner.clean(m, 3);
		}

		try {
			optimizeWithMMFF(m);
		} catch (MMFF94Exception e) {
			throw new AlignmentException(e);
		}
		// Results and counts are reset on every call, so earlier runs never leak into later ones.
		results = new ArrayList<Atrop>(m.getBondCount());

		realRotatableBondCount = 0;
		possibleRotatableBondCount = 0;

		AlignmentMolecule am = amf.createFixedAndFlexible(m);

		resultMolecule = am.getMoleculeOrig();
		// A rigid molecule returns with empty results and both counts at zero, but resultMolecule
		// is still set.
		if (am.isRigid()) {
			return;
		}

		fm = (FlexibleMolecule) am;
		fm.setOneSideRotationForAllDihedrals(true);
		possibleRotatableBondCount = fm.getDihedrals().size();

		f = new FunctionOneFlexibleMol(fm);
		if (vis != null) {
			ArrayList<AlignmentMolecule> v = new ArrayList<AlignmentMolecule>();
			v.add(fm);
			vis.init(v, null);
			f.setVis(vis);
		}
		// The angle step in radians: accuracy 20 gives π/10, so the dihedral is back at its start
		// after the last sample.
		final double dt = 2 * Math.PI / accuracy;

		D:
		for (int i = 0; i < fm.getDihedrals().size(); i++) {
			Dihedral d = fm.getDihedrals().get(i);

			if (d.atomsOnBside.cardinality() < numberOfAtomsAcceptToRotate
					|| d.atomsOnCside.cardinality() < numberOfAtomsAcceptToRotate) {
				continue D;
			}
			if (!methylsRotatable
					&& (isMethylCapped(d.nB.getFirstAtomSeq(), d.atomsOnBside)
					|| isMethylCapped(d.nC.getFirstAtomSeq(), d.atomsOnCside))) {
				continue D;
			}

			// The scanned dihedral is switched off for the whole scan and switched back on
			// afterwards, so later dihedrals see it enabled again.
			d.setEnabled(false);

			double min = -1;
			double max = -1;
			Atrop at = new Atrop(d);
			for (int j = 0; j < accuracy; j++) {
				d.rotateBy(dt);
				double e = getEnergy();

				at.vals[j][0] = d.getAngle();
				at.vals[j][1] = e;

				// The first sample seeds both extremes, so the -1 starting values never survive
				// when accuracy is positive.
				if (j == 0) {
					min = e;
					max = e;
				}
				if (e > max) {
					max = e;
				}
				if (e < min) {
					min = e;
				}
			}
			at.setMax(max);
			at.setMin(min);

			// For example, energies ranging from 10 to 250 give a span of 240, which exceeds the
			// default limit of 200, so the bond is recorded.
			double diff = max - min;

			int a = 1;
			if (diff > barrierLimit) {
				results.add(at);
			}

			d.setEnabled(true);
		}

		// For example, 5 dihedrals with 2 barriers leave 3 truly rotatable bonds.
		realRotatableBondCount = possibleRotatableBondCount - results.size();
	}

	/**
	 * Returns bond indices in resultMolecule, found from the first atom of each dihedral node;
	 * calculate must have run first.
	 */
	public int[] getAtropBonds() {
		int[] ret = new int[results.size()];
		for (int i = 0; i < ret.length; i++) {
			int a1 = results.get(i).d.nB.getFirstAtomSeq();
			int a2 = results.get(i).d.nC.getFirstAtomSeq();
			ret[i] = resultMolecule.getBondTable().getBondIndex(a1, a2);
		}
		return ret;
	}

	/**
	 * Minimises the energy function from a reset state, with each step component capped at π/4,
	 * until the gradient RMS falls to 0.01. It returns the final function value, and an
	 * optimisation failure becomes an AlignmentException.
	 */
	private double getEnergy() throws AlignmentException {
		f.reset();
		GradientOptimization opt = new GradientOptimization(f);
		opt.setMaxStepComponent(Math.PI / 4.);
		opt.setGradientRMSLimit(0.01);

		try {
			opt.run();
		} catch (GradientOptimization.GradientOptimizationException ex) {
			throw new AlignmentException(ex);
		}

		if (vis != null) {
			vis.showSteps();
		}
		return f.getFunctionValue();
	}

	public int getRealRotatableBondCount() {
		return realRotatableBondCount;
	}

	public int getPossibleRotatableBondCount() {
		return possibleRotatableBondCount;
	}

	public Molecule getResultMolecule() {
		return resultMolecule;
	}

	/**
	 * Sets up the factory without ring centres or distance ranges, with uniform colouring,
	 * spherical nodes, no orientation anchor and the MMFF potential.
	 */
	public AtropIsomerDetector() throws AlignmentException {
		amf = new AlignmentMoleculeFactory();
		amf.setCreateRingCenters(false);
		amf.setColor(AlignmentProperties.ColoringScheme.SAME);
		try {
			amf.setForceFieldPotential(new MMFF());
		} catch (MMFF94Exception ex) {
			throw new AlignmentException(ex);
		}
		amf.setGenerateDistanceRanges(false);
		amf.setNodeType(AlignmentProperties.NodeType.SPHERIC);
		amf.setShape(AlignmentProperties.OrientationAnchor.NOTHING);
	}
}
