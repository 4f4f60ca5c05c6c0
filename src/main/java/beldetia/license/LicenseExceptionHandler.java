/*
 * Keeps process-wide state about license reading, set by other code through its setters: whether
 * any license file was read, permission problems met, a read timeout and a failed remote check.
 * getProblemMessage turns that state into one reason, and generateMessage wraps it with the
 * product name, the license path from LicenseReader and contact text. clearCache resets the read
 * flag, permission problems and timeout flag, leaving the remote-check flag and stored path as
 * they were.
 */
package beldetia.license;

import java.util.HashSet;
import java.util.Set;

public class LicenseExceptionHandler {

    final static String LICENSE_FILE_NOT_FOUND = "No license file was found";
    final static String LICENSE_PROBLEM = "No valid license has been found";
    final static String REMOTE_CHECK_FAILURE = "The license server did not validate the academic licenses";
    /**
     * The time limit is built into this text once, when the class is initialised.
     */
    final static String VERIFICATION_TIMEOUT =
            "Reading one or more license file has caused a time out after " + XMLReader.LICENSE_READ_TIME_LIMIT +
                    " milliseconds. It probably means that (at least) one of the license files' size is unexpectedly big.\n";
    final static String EVALUATION_ONLY = "The product will run in Evaluation Mode.";

    final static String LICENSE_CONTACT = "Please visit http://www.vendor.example/contact-us/ or contact sales@vendor.example to obtain the corresponding license.\n";

    final static String LICENSE_CONTACT_HTML = "Please visit <a href=\"http://www.vendor.example/contact-us/\">http://www.vendor.example/contact-us/</a> or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n";
    final static String LICENSE_EVAL_CONTACT_HTML = "To disable this dialog please visit http://www.vendor.example/contact-us/ or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n";

    private String lastReadLicensePath = "";
    private boolean licenseEverRead = false;
    private boolean remoteCheckFailed = false;
    /**
     * A set, so each distinct problem is listed once, in no fixed order.
     */
    private Set<String> permissionProblems=new HashSet<>();
    private boolean licenseReadingHasTimeouted = false;

    protected LicenseExceptionHandler() {
    }

    /**
     * sets remoteCheckFailed field
     */
    public void setRemoteLicenseCheckFailed(boolean b){
        this.remoteCheckFailed = b;
    }

    public void setLicenseVerificationHasTimeouted(boolean licenseReadingHasTimeouted) {
        this.licenseReadingHasTimeouted = licenseReadingHasTimeouted;
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialisation makes that happen once.
     */
    private static class SingletonHolder {
        private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();
    }

    public static LicenseExceptionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setLicensePath(String path) {
        this.lastReadLicensePath = path;
    }

    public void setLicenseRead(boolean read) {
        this.licenseEverRead = read;
    }

    public String generateMessage(String product) {
        return generateMessage(product, getProblemMessage());
    }


    public String generateMessage(String product, String problemMessage) {
        // For problem "P" and product "X" the result starts "P.\nProduct name: X\n", followed by
        // the path line and the contact text.
        return problemMessage + ".\n" +
                "Product name: " + product + "\n" +
                generateLicensePathMessage() +
                LICENSE_CONTACT;
    }

    public String getProblemMessage() {

        final StringBuffer sb = new StringBuffer();

        if (!licenseEverRead) {
            sb.append(LICENSE_FILE_NOT_FOUND);
        }

        if (!permissionProblems.isEmpty()) {
            sb.append("The following permission problems are found that may caused the failure:\n");
            for (String permissionProblem : permissionProblems) {
                sb.append(permissionProblem).append("\n");
            }
        }

        if (licenseReadingHasTimeouted){
            sb.append(VERIFICATION_TIMEOUT);
        }

        // Missing file, permission problems and timeout are reported together and take priority;
        // the remote-check failure shows only when none of them applies, and the generic text only
        // when nothing is flagged.
        if (sb.length()>0){
            return sb.toString();
        }

        if (remoteCheckFailed) {
            return REMOTE_CHECK_FAILURE;
        }

        return LICENSE_PROBLEM;
    }

    private String generateLicensePathMessage() {
        // The path comes from LicenseReader at call time, not from lastReadLicensePath.
        return "Licenses are read from: " + LicenseReader.getInstance().getFullLicensePath() + "\n";
    }


    /**
     * Fixed text that ignores the collected state, unlike getProblemMessage.
     */
    public String getLicenseExceptionMessage(){
        return LICENSE_PROBLEM + ".\n" +
                LICENSE_CONTACT;
    }

    public String getLicenseExceptionMessage(String product){
        return LICENSE_PROBLEM + " for " + product + ".\n" +
                LICENSE_CONTACT;
    }

    void addPermissionProblem(String permissionProblem){
        permissionProblems.add(permissionProblem);
    }

    void clearCache(){
        setLicenseRead(false);
        permissionProblems.clear();
        licenseReadingHasTimeouted = false;
    }

}
