package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class ChargeContext {

	/**
	 * Target atom which charge is connected to
	 */
	private MolAtom atom;

	/**
	 * Coordinate transformation matrix of the source molecule's coordinates  
	 */
	private CTransform3D transform;

	/**
	 * Geometric shape of the charge sign
	 */
	private Area chargeSign;

	/**
	 * Geometric shape of the atom label
	 */
	private Area atomLabelArea;
	
	/**
	 * This is in molecule coordinates; getAtomMargin scales it by the transform, so the margin
	 * grows with zoom.
	 */
	private static double ATOMMARGIN = 0.04;

	/**
	 *
	 * @param atom atoms own coordinates (always the molecule's local coordinates 
	 * @param transform this transformation matrix should be contains atoms's coordinate tranformations
	 * @param chargeSign sign
	 * @param atomLabelArea geometric shape of the atom label
	 */
	public ChargeContext(MolAtom atom, CTransform3D transform,
			Area chargeSign, Area atomLabelArea) {
		this.transform = transform;
		this.atom = atom;
		this.chargeSign = chargeSign;
		this.atomLabelArea = atomLabelArea;
	}

	public DPoint3 getTransformedAtomLocation() {
		// The transform is applied to the point returned by getLocation, and that point is
		// returned.
		DPoint3 loc = atom.getLocation();
		transform.transform(loc);
		return loc;
	}

	/**
	 * Margin that should surrround the atom 
	 * This depends on the zooming level
	 */
	public double getAtomMargin() {
		return ATOMMARGIN * transform.getScale();
	}

	public Area getAtomLabelArea() {
		return atomLabelArea;
	}

	public Area getChargeSignArea() {
		return chargeSign;
	}

	public boolean hasCharge() {
		return atom.hasCharge();
	}

	public MolAtom getAtom() {
		return atom;
	}

	public CTransform3D getTransform() {
		return transform;
	}

	/**
	 * This returns the larger side of the label's bounding box, for example 12 for a 12x8 label.
	 */
	public double getAtomAreaMaxBound() {
		Rectangle2D r = atomLabelArea.getBounds2D();
		return r.getWidth() > r.getHeight()?r.getWidth():r.getHeight(); 
	}
}
