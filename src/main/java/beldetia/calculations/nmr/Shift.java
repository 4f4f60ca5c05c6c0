/*
 * Holds one atom's predicted chemical shift together with its error and error class. NMRSpectrum
 * calls scaleShift during unit or frequency conversion and setAtomIndex when it switches between
 * implicit and explicit hydrogen indexing.
 */
package beldetia.calculations.nmr;

/**
 * Details a NMR Shift.
 */
public class Shift {
    
    /**
     * Index of the atom in the spectrum's molecule; it changes whenever implicit-hydrogen mode is
     * toggled.
     */
    private int atomIndex;
    private double storedShift;
    /**
     * Stays 0.0 until setShiftError is called.
     */
    private double error;
    private NMRCoefficient.ErrorClassification classification;
    
    public Shift(int atomIndex, double shift) {
        this.atomIndex = atomIndex;
        storedShift = shift;
    }
    
    public void setAtomIndex(int atomIndex) {
        this.atomIndex = atomIndex;
    }

    public int getAtomIndex() {
        return atomIndex;
    }
    
    
    public void setShift(double shift) {
        storedShift = shift;
    }

    public double getShift() {
        return storedShift;
    }
    
    /**
     * The error is scaled with the shift so both stay in the same unit. For example, scale 2 turns
     * shift 3.5 and error 0.1 into 7.0 and 0.2, and the classification is left unchanged.
     */
    public void scaleShift(double scale) {
        this.storedShift = scale * this.storedShift;
        this.error       = scale * this.error;
    }
    
    public double getShiftError() {
        return error;
    }
    
    
    /**
     * Stores the shift error.
     * @param error the shift error for atom of atomIndex.
     */
    public void setShiftError(double error) {
        this.error = error;
    }

    public NMRCoefficient.ErrorClassification getShiftErrorClassification() {
        return classification;
    }
    
    public void setClassification(NMRCoefficient.ErrorClassification classification) {
        this.classification = classification;
    }
    
    @Override
    public String toString() {
        // For example, index 4 with shift 7.26 gives "4 7.26".
        return getAtomIndex() + " " + getShift();
    }
}
