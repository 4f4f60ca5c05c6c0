package beldetia.marvin.space;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Smolecule;

/**
 * This class is only a container of the property calculator classes.
 * 
 */

public class AtomProperty {

	
	/**
	 * Class for calculating partial atom charges.
	 */
	public class MoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface {

		
		/**
		 * Holds the molecule set through setMolecule; every getter fails until that call.
		 */
		protected Molecule mol = null;
		/**
		 * Partial charges are computed lazily and cached here; null means they need computing.
		 */
		private ChargePlugin chargeCalc = null;

		/**
		 * Empty constructor.
		 */
		public MoleculeAtomProperty() {}

		/**
		 * This sets <code>mol</code> to the Molecule instance, which atom properties will be calculated.
		 */
		public void setMolecule(Object mol) {
			this.mol = (Molecule)mol;
			// A new molecule makes any cached charges stale, so the cache is dropped.
			this.chargeCalc = null;
		}

		/**
		 * Returns an integer representing the type of the <code>idx</code>.th atom.
		 */
		public int getType(int idx) {
			return mol.getAtom(idx).getAtno();
		}

		/**
		 * Returns the <code>idx</code>.th atom label as string.
		 */
		public String getLabel(int idx) {
			// An alias string, when present, takes priority over the element symbol.
			String atomLabel = mol.getAtom(idx).getAliasstr();
			if (atomLabel != null) {
				return atomLabel;
			}
			return PeriodicSystem.getSymbol(mol.getAtom(idx).getAtno());
		}

		/**
		 * Returns the charge of the <code>idx</code>.th atom.
		 */
		public float getCharge(int idx) {
			return mol.getAtom(idx).getCharge();
		}

		/**
		 * This method is always returns 0.
		 */
		public float getBFactor(int idx) {
			return 0;
		}

		/**
		 * Returns the partial atomic charge of the <code>idx</code>.th atom calculated by Marvin's partial charge calc.
		 */
		public float getPartialAtomCharge(int idx) throws Exception {
			// The first request runs the charge calculation; later calls reuse its result until
			// the molecule changes.
			if (chargeCalc == null) {
				calcCharges();
			}
			return (float)(chargeCalc.getTotalCharge(idx));
		}

		/**
		 * This method is always returns -1.
		 */
		public int getResidueTypeId(int idx) {
			return -1;
		}

		/**
		 * This method is always returns 0.
		 */
		public int getSecondaryStructureType(int idx) {
			return 0;
		}

		/**
		 * Returns the x coordinate of the <code>idx</code>.th atom.
		 */
		public float getX(int idx) {
			return (float)mol.getAtom(idx).getX();
		}

		/**
		 * Returns the y coordinate of the <code>idx</code>.th atom.
		 */
		public float getY(int idx) {
			return (float)mol.getAtom(idx).getY();
		}

		/**
		 * Returns the z coordinate of the <code>idx</code>.th atom.
		 */
		public float getZ(int idx) {
			return (float)mol.getAtom(idx).getZ();
		}

		/**
		 * Performs the partial atomic charge calculation by calling Marvin's charge calc.
		 * 
		 * @throws PluginException if the charge calculation fails
		 */
		private void calcCharges() throws PluginException {
			chargeCalc = new ChargePlugin();
	        	chargeCalc.setMolecule(mol);
	        	chargeCalc.run();
		}
	}
	
	/**
	 * Class for setting atom properties of smolecule atoms.
	 */
	public class SmoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface {

		/**
		 * The source object for atom types; coordinates come separately through setCoordinates.
		 */
		Smolecule smol = null;
		public float[] xCoords = null;
		public float[] yCoords = null;
		public float[] zCoords = null;

		/**
		 * Empty constructor.
		 */
		public SmoleculeAtomProperty() {}

		/**
		 * This sets <code>mol</code> to the Molecule instance, which atom properties will be calculated.
		 */
		public void setMolecule(Object mol) {
			this.smol = (Smolecule)mol;
		}

		/**
		 * Index 0, 1 and 2 set the x, y and z arrays; any other index is ignored. The arrays are
		 * kept as given, not copied.
		 */
		public void setCoordinates(Object c, int ind) {
			switch (ind) {
			case 0:
				xCoords = (float[])c;
				break;
			case 1:
				yCoords = (float[])c;
				break;
			case 2:
				zCoords = (float[])c;
				break;
			default:
				break;
			}
		}

		/**
		 * Returns an integer representing the type of the <code>idx</code>.th atom.
		 */
		public int getType(int idx) {
			return smol.getAtomType(idx);
		}

		/**
		 * This method is always returns null.
		 */
		public String getLabel(int idx) {
			return null;
		}

		/**
		 * This method is always returns 0.
		 */
		public float getCharge(int idx) {
			return 0;
		}

		/**
		 * This method is always returns 0.
		 */
		public float getBFactor(int idx) {
			return 0;
		}

		/**
		 * This method is always returns 0.
		 */
		public float getPartialAtomCharge(int idx) throws Exception {
			return 0;
		}

		/**
		 * This method is always returns 0.
		 */
		public int getResidueTypeId(int idx) {
			return 0;
		}

		/**
		 * This method is always returns 0.
		 */
		public int getSecondaryStructureType(int idx) {
			return 0;
		}

		/**
		 * Returns the x coordinate of the <code>idx</code>.th atom.
		 */
		public float getX(int idx) {
			// The coordinate getters need the matching array to be set and long enough for idx, or
			// they throw.
			return xCoords[idx];
		}

		/**
		 * Returns the y coordinate of the <code>idx</code>.th atom.
		 */
		public float getY(int idx) {
			return yCoords[idx];
		}

		/**
		 * Returns the z coordinate of the <code>idx</code>.th atom.
		 */
		public float getZ(int idx) {
			return zCoords[idx];
		}
	}

	/**
	 * Returns an instance of MoleculeAtomProperty class.
	 * @return an instance of MoleculeAtomProperty class.
	 */
	public MoleculeAtomProperty getAtomProperty() {
		return new MoleculeAtomProperty();
	}
	
	/**
	 * Returns an instance of SmoleculeAtomProperty class.
	 * @return an instance of SmoleculeAtomProperty class.
	 */
	public SmoleculeAtomProperty getSmoleculeAtomProperty() {
		return new SmoleculeAtomProperty();
	}
}
