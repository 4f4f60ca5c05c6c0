package beldetia.marvin.paint.internal.bounds;

/**
 * What a bound calculation takes into account beside atoms and bonds.
 */
public class BoundCalculationSettings {

    /**
     * Defaults: the absolute label, document objects and R-logic count. Edge-atom caching,
     * selection dots on carbons, 3D rotation enlargement and toolbar mode are off until set.
     */
    private boolean cacheAtoms;
    private boolean calcAbs = true;
    private boolean calcDoc = true;
    private boolean calcRlogic = true;
    private boolean calcSelectionDotsOnCarbons;
    private boolean enlargeFor3dRot;
    private boolean inToolbar;

    /** @return true if only the edge atoms of the previous calculation are measured again */
    public boolean isCacheAtoms() {
        return cacheAtoms;
    }

    public void setCacheAtoms(boolean b) {
        cacheAtoms = b;
    }

    /** @return true if the absolute stereo label counts */
    public boolean isCalcAbs() {
        return calcAbs;
    }

    public void setCalcAbs(boolean b) {
        calcAbs = b;
    }

    /** @return true if the document's graphical objects count */
    public boolean isCalcDoc() {
        return calcDoc;
    }

    public void setCalcDoc(boolean b) {
        calcDoc = b;
    }

    /** @return true if the R-logic text counts */
    public boolean isCalcRlogic() {
        return calcRlogic;
    }

    public void setCalcRlogic(boolean b) {
        calcRlogic = b;
    }

    /** @return true if the selection dots drawn on carbons count */
    public boolean isCalcSelectionDotsOnCarbons() {
        return calcSelectionDotsOnCarbons;
    }

    public void setCalcSelectionDotsOnCarbons(boolean b) {
        calcSelectionDotsOnCarbons = b;
    }

    /** @return true if the bounds are enlarged so that a 3D rotation stays inside */
    public boolean isEnlargeFor3dRot() {
        return enlargeFor3dRot;
    }

    public void setEnlargeFor3dRot(boolean b) {
        enlargeFor3dRot = b;
    }

    /** @return true for bounds of a structure drawn on a toolbar button */
    public boolean isInToolbar() {
        return inToolbar;
    }

    public void setInToolbar(boolean b) {
        inToolbar = b;
    }
}
