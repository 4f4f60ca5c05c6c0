package beldetia.clustering;

import static org.junit.Assert.assertTrue;

import beldetia.license.LicenseException;

import org.junit.Test;

/** Library MCS: the "JKlustor" licence stays in force from the start. */
public class LibraryMCSTest {

    @Test
    public void startRefusedWithoutLicence() {
        try {
            // Loading the class runs its static initializer, which must throw before any
            // clustering starts.
            Class.forName("beldetia.clustering.LibraryMCS");
            throw new AssertionError("LibraryMCS started without a licence");
        } catch (ExceptionInInitializerError e) {
            // the command line's static clustering run checks the licence when the class loads
            assertTrue(e.getCause() instanceof LicenseException);
            // The refusal names the product the licence is checked for.
            assertTrue("JKlustor".equals(((LicenseException) e.getCause()).getProduct()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
