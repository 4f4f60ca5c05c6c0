package beldetia.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.util.Enumeration;

/**
 * Enumerates the structures a (Markush) molecule stands for.
 */
public abstract class MolEnumerator implements Enumeration<Molecule>, Cloneable {

    private boolean origNeeded;
    private String licenseEnvironment = "";
    private int randomCount;

    @Override
    public abstract boolean hasMoreElements();

    @Override
    public abstract Molecule nextElement();

    /** If set, each enumerate keeps its source structure. */
    public void setOrigNeeded(boolean origNeeded) {
        this.origNeeded = origNeeded;
    }

    public boolean isOrigNeeded() {
        return origNeeded;
    }

    public void setLicenseEnvironment(String env) {
        // Null is stored as "", so the license check never receives null.
        licenseEnvironment = env == null ? "" : env;
    }

    public void setLicenseEnvironment(Object env) {
        // Null goes through the String overload and becomes "".
        setLicenseEnvironment(env == null ? null : env.toString());
    }

    /** Returns true if Markush enumeration is licensed in the environment. */
    public boolean isLicensed() {
        // The license is checked for this feature name in the stored environment.
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    /** Asks for that many random enumerates instead of all (0 for all). */
    public void setNumberOfRandomEnumeratesToGenerate(int n) {
        // 0 means all. RandomEnumerator also treats negative values as having no limit.
        randomCount = n;
    }

    protected int getNumberOfRandomEnumeratesToGenerate() {
        return randomCount;
    }

    @Override
    public MolEnumerator clone() {
        try {
            // This class implements Cloneable, so the exception cannot occur. The copy is field by
            // field; subclasses with lists or sources replace those themselves.
            return (MolEnumerator) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
