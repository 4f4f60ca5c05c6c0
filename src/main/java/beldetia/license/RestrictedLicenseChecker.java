package beldetia.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Checks the hidden restriction of academic licences: they are valid only on a machine of an
 * academic network, which is recognised by the domain name that the machine's own non-loopback
 * addresses resolve to ({@code .edu}, or an {@code ac}/{@code edu} second-level domain such as
 * {@code .ac.uk} or {@code .edu.au}). The check is made once per run.
 */
final class RestrictedLicenseChecker {

    private static boolean checked;
    private static boolean valid;

    private RestrictedLicenseChecker() {
    }

    /** @return true once the check has been made in this run, whatever its result */
    static synchronized boolean isValidIPChecked() {
        return checked;
    }

    /** @return true if this machine is on an academic network */
    static synchronized boolean checkAcademicRestriction() {
        if (!checked) {
            valid = onAcademicNetwork();
            checked = true;
            LicenseHandler.verifyLogger.fine("Academic network check: " + valid);
        }
        return valid;
    }

    private static boolean onAcademicNetwork() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLinkLocalAddress() && isAcademicDomain(a.getCanonicalHostName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LicenseHandler.verifyLogger.fine("Academic network check failed: " + e);
        }
        return false;
    }

    static boolean isAcademicDomain(String host) {
        String[] labels = host.toLowerCase(Locale.ENGLISH).split("\\.");
        int n = labels.length;
        if (n >= 2 && labels[n - 1].equals("edu")) {
            return true;
        }
        return n >= 3 && labels[n - 1].matches("[a-z]{2}")
                && (labels[n - 2].equals("ac") || labels[n - 2].equals("edu"));
    }
}
