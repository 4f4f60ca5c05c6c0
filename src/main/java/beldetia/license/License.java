/*
 * Holds one license as two string maps, general fields and restrictions, plus a signature kept
 * apart from both. Instances come only from the package-private LicenseBuilder or from clone, and
 * the private constructor adopts the builder's maps as they are. getLicenseData turns both maps
 * into sorted "name=value" lines, while toString and getRestrictions give "name: value" text for
 * display. Validation is handed to LicenseStateChecker, and ordering uses the support expiration
 * date, parsed as yyyy-MM-dd with "Never" treated as a far-future date.
 */
package beldetia.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Represents the content of a license file.
 */
public class License implements Cloneable, Comparable<License> {

    public static final String ROOT = "BeldeTia";
    public static final String LICENSE_TAG = "License";

    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";
    /**
     * Keys into the fields map: each typed getter below and the matching builder setter go through
     * one of these names, so changing a value here changes which entry both sides read and write.
     */
    public static final String SOFTWARE = "Software";
    public static final String LICENSE_TERM = "License Term";
    public static final String LICENSEE = "Licensee";
    public static final String LICENSED_UNIT_COUNT = "Number of Users";
    public static final String EXPIRATION_DATE = "Expiration Date";
    public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";

    public static final String RESTRICTION = "Restriction";
    public static final String SINGLE_BATCH_RESTRICTION = "Single/Batch";
    public static final String BSP_RESTRICTION = "B/S/P";
    public static final String BSPE_RESTRICTION = "B/S/P/E";
    public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";

    public static final String PASSWORD_ALLOWED = "Password Allowed";
    public static final String PASSWORD_NOT_ALLOWED = "Password Not Allowed";

    public static final String HELD_CONTENT = "Held Content Only";

    public static final String INTEGRATION_NOT_ALLOWED = "Integration Not Allowed";
    public static final String INTEGRATED = "Integrated With";
    public static final String SERVER_USE = "Server Use";
    public static final String IP_ADDRESS_RESTRICTION = "Academic Use";
    public static final String IP_RESTRICTION_1  = "KN";

    public static final String BASIC = "Basic";
    public static final String STANDARD = "Standard";
    public static final String PROFESSIONAL = "Professional";
    public static final String ENTERPRISE = "Enterprise";

    public static final String LICENSE_TERM_ANNUAL = "Annual";
    public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
    public static final String LICENSE_TERM_ACADEMIC_TEACHING = "Academic Teaching";

    public static final String LICENSE_TERM_ACADEMIC = "Academic";

    public static final String COMMENT = "Comment";

    public static final String SIGNATURE = "Signature";

    public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";

    public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";
    /**
     * getSupportExpirationAsDate matches this case-insensitively, so "Never", "NEVER" and "never"
     * all mean no support expiry.
     */
    public static final String NEVER_EXPIRES = "Never";

    public static final String SERVER_USE_ALLOWED = "Allowed";
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";

    public static final String VALIDATION = "Validation";
    public static final String VALID = "Valid";
    public static final String INVALID = "Invalid";
    public static final String EXPIRED = "Expired";
    public static final String ABOUT_TO_EXPIRE = "About to Expire";

    /**
     * @deprecated use {@link LicenseValidationState#VALID} instead
     */
    @Deprecated
    public static final int VALID_ID = 1;

    /**
     * @deprecated use {@link LicenseValidationState#INVALID} instead
     */
    @Deprecated
    public static final int INVALID_ID = 2;

    /**
     * @deprecated use {@link LicenseValidationState#EXPIRED} instead
     */
    @Deprecated
    public static final int EXPIRED_ID = 3;

    /**
     * @deprecated use {@link LicenseValidationState#ABOUT_TO_EXPIRE} instead
     */
    @Deprecated
    public static final int ABOUT_TO_EXPIRE_ID = 4;

    /**
     * Name-to-value pairs for everything except restrictions; HashMap iteration order is
     * unspecified, which is why getLicenseData sorts its lines.
     */
    private Map<String, String> fields = new HashMap<>();
    /**
     * Kept apart from fields so getRestrictions can list just these, though getLicenseData and
     * toString output both maps.
     */
    private Map<String, String> restrictions = new HashMap<>();
    /**
     * Not part of either map, so it never appears in getLicenseData or toString and is not
     * compared by equals.
     */
    private String signature = null;

    /**
     * Cloning method.
     * @return clone of this object
     * @see Object#clone()
     */
    public License clone() throws CloneNotSupportedException {
        // super.clone copies the map references only; the next two lines give the copy its own
        // maps so that putting into one license's maps leaves the other's alone.
        License l = (License)super.clone();
        l.fields = new HashMap<>(fields);
        l.restrictions = new HashMap<>(restrictions);
        return l; // objects are immutable, so no deep copy is needed.
    }

    /**
     * Returns the license data.
     */
    public String getLicenseData() {
        // Builds one "name=value" line per entry from both maps, sorts them and ends each with a
        // newline. For fields Software=A and Licensee=B the result is "Licensee=B\nSoftware=A\n"
        // whatever the map order; with both maps empty it is the empty string.
        ArrayList<String> array = new ArrayList<String>();
        String s = "";
        final Iterator iterField = fields.entrySet().iterator();
        while (iterField.hasNext()) {
            final Map.Entry nameAndValue = (Map.Entry)iterField.next();
            array.add(nameAndValue.getKey() + "=" + nameAndValue.getValue());
        }
        final Iterator iterRestriction = restrictions.entrySet().iterator();
        while (iterRestriction.hasNext()) {
            final Map.Entry restriction = (Map.Entry)iterRestriction.next();
            array.add(restriction.getKey() + "=" + restriction.getValue());
        }

        // Sorting whole lines makes the text independent of HashMap iteration order, so equal
        // content always yields identical output.
        Collections.sort(array);

        for (String str : array) {
            s += str + "\n";
        }
        return s;
    }

    /**
     * Returns a string containing license data.
     * @return license data
     * @see Object#toString()
     */
    public String toString() {
        // Unlike getLicenseData, lines use ": " and follow HashMap order unsorted, fields first
        // and restrictions after.
        String s = "";
        Iterator iterField = fields.entrySet().iterator();
        while (iterField.hasNext()) {
            Map.Entry nameAndValue = (Map.Entry)iterField.next();
            s += nameAndValue.getKey() + ": " + nameAndValue.getValue() + "\n";
        }
        Iterator iterRestriction = restrictions.entrySet().iterator();
        while (iterRestriction.hasNext()) {
            Map.Entry restriction = (Map.Entry)iterRestriction.next();
            s += restriction.getKey() + ": " + restriction.getValue() + "\n";
        }
        return s;
    }

    /**
     * HashMap.keySet is a view backed by the map, so removing a name through the returned set
     * removes that field from this license.
     */
    public Set<String> getFieldNames() { return fields.keySet(); }

    /**
     * Returns null for a name that was never set, and the typed getters below inherit that.
     */
    public String getFieldValue(String fName) { return fields.get(fName); }
    public String getSoftware() {return getFieldValue(SOFTWARE);}
    public String getLicenseTerm() {return getFieldValue(LICENSE_TERM);}
    public String getLicensee() {return getFieldValue(LICENSEE);}
    public String getLicensedUnitCount() {return getFieldValue(LICENSED_UNIT_COUNT);}
    public String getExpirationDate() {return getFieldValue(EXPIRATION_DATE);}
    public String getSupportExpirationDate() {return getFieldValue(SUPPORT_EXPIRATION_DATE);}

    public String getSignature() { return signature; }

    public Set<String> getRestrictionNames() { return restrictions.keySet(); }

    public String getRestriction(String rName) { return restrictions.get(rName); }

    /**
     * Each restriction becomes "name: value " plus a newline, in HashMap order; an empty map gives
     * an empty string. The license table shows this text in its Restriction cell.
     */
    public String getRestrictions() {
        String res = "";
        Iterator iter = restrictions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            res += entry.getKey() + ": " + entry.getValue() + " \n";
        }
        return res;
    }
    /**
     * Validates the license and returns its state.
     * @see #getSupportExpirationDate()
     * @see #getExpirationDate()
     * @deprecated Use {@link #getValidationState()}
     * @return 1 if the license is valid,
     *         2 if the license is invalid, or
     *         3 if the license has expired.
     *         4 if the license is about to expire.
     */
    @Deprecated
    public int getState() {
        // Converts the LicenseValidationState to its legacy integer through getInt.
        return getValidationState().getInt();
    }

    public LicenseValidationState getValidationState() {
        // Nothing is cached in this object; the result comes from LicenseStateChecker given this
        // license.
        return LicenseStateChecker.getValidation(this);
    }

    /**
     * @see #getState()
     * @deprecated use {@link #getValidationState()}
     */
    @Deprecated
    public String getStateText() {
        return getValidationState().getText();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        License license = (License)o;

        // Content equality: licenses with equal field and restriction maps are equal even when
        // their signatures differ.
        if (!fields.equals(license.fields)) return false;
        if (!restrictions.equals(license.restrictions)) return false;
        // signature ignored
        return true;
    }

    @Override
    public int hashCode() {
        int result = fields.hashCode();
        result = 31 * result + restrictions.hashCode();
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        result = 31 * result + 0;
        return result;
    }

    /**
     * Order the licences by support expiration date in ascending order.
     * @param other License that will be compared to this one
     * @return 0 - if the expiration date of this license equals to the other one's.
     * +number - if the expiration date of this licence is <i>after</i> the other one's.
     * -number - if the expiration date of this licence is <i>before</i> the other one's.
     * @see #getSupportExpirationDate()
     */
    public int compareTo(License other) {
        // Both dates go through getSupportExpirationAsDate, so a "Never" license sorts after any
        // real date earlier than the substituted one, and a date that does not parse throws
        // RuntimeException out of the comparison.
        Date otherExpTime = License.getSupportExpirationAsDate(other);
        Date expTime = License.getSupportExpirationAsDate(this);
        return expTime.compareTo(otherExpTime);
    }

    public static Date getSupportExpirationAsDate(License license) {
        // A license without this field yields null here, and date.toLowerCase() then throws
        // NullPointerException.
        String date = license.getSupportExpirationDate();
        if (date.toLowerCase().equals(License.NEVER_EXPIRES.toLowerCase())) {
            // A fixed far-future date lets "Never" pass through the same parser and order after
            // ordinary dates.
            date = "3000-12-31";
        }
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date expTime = null;
        try {
            expTime = sdf.parse(date);
        } catch (ParseException e) {
            // ParseException is checked; wrapping it lets compareTo, whose signature cannot
            // declare it, call this method.
            throw new RuntimeException(e);
        }
        return expTime;
    }

    /**
     * With the constructor private, code outside this class obtains a License only through this
     * builder or by cloning one.
     */
    static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    private License(LicenseBuilder builder) {
        // The builder's maps are adopted without copying, so setField or setRestriction calls on
        // the same builder after build() change the license already built.
        this.fields = builder.fields;
        this.restrictions = builder.restrictions;
        this.signature = builder.signature;
    }

    /**
     * Collects fields, restrictions and signature through chained setters that each return the
     * builder, then build() hands them to License.
     */
    static class LicenseBuilder {
        private Map<String, String> fields = new HashMap<String, String>();
        private Map<String, String> restrictions = new HashMap<String, String>();
        private String signature;

        private LicenseBuilder() {
        }

        License build() {
            return new License(this);
        }

        LicenseBuilder setField(String name, String value) {
            // put replaces any earlier value, so setting the same name twice keeps the last value.
            fields.put(name, value);
            return this;
        }

        LicenseBuilder setSoftware(String software) {
            return setField(SOFTWARE, software);
        }

        LicenseBuilder setLicenseTerm(String licenseTerm) {
            return setField(LICENSE_TERM, licenseTerm);
        }

        LicenseBuilder setLicensee(String licensee) {
            return setField(LICENSEE, licensee);
        }

        LicenseBuilder setLicensedUnitCount(String licensedUnitCount) {
            return setField(LICENSED_UNIT_COUNT, licensedUnitCount);
        }

        LicenseBuilder setExpirationDate(String expirationDate) {
            return setField(EXPIRATION_DATE, expirationDate);
        }

        LicenseBuilder setSupportExpirationDate(String supportExpirationDate) {
            return setField(SUPPORT_EXPIRATION_DATE, supportExpirationDate);
        }

        LicenseBuilder setSignature(String signature) {
            // The signature goes into its own field rather than the fields map, matching how
            // License keeps it.
            this.signature = signature;
            return this;
        }

        LicenseBuilder setRestriction(String name, String value) {
            restrictions.put(name, value);
            return this;
        }
    }
}
