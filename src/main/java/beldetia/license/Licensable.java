package beldetia.license;

/**
 * A component whose use needs a licence.
 */
public interface Licensable {

    /**
     * Sets the licence environment, the context (such as an integrating product) in which the
     * licence of this component is checked.
     */
    void setLicenseEnvironment(String env);

    /** @return true if this component may be used in its licence environment */
    boolean isLicensed();
}
