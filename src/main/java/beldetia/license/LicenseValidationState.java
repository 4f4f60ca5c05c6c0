package beldetia.license;

/**
 * The validation state of a licence, with the legacy int code and the text shown to users.
 */
public enum LicenseValidationState {
    VALID(License.VALID_ID, License.VALID),
    INVALID(License.INVALID_ID, License.INVALID),
    EXPIRED(License.EXPIRED_ID, License.EXPIRED),
    ABOUT_TO_EXPIRE(License.ABOUT_TO_EXPIRE_ID, License.ABOUT_TO_EXPIRE);

    private final int id;
    private final String text;

    LicenseValidationState(int id, String text) {
        this.id = id;
        this.text = text;
    }

    /** @return the legacy code: 1 valid, 2 invalid, 3 expired, 4 about to expire */
    public int getInt() {
        return id;
    }

    /** @return the state as shown to users, such as "About to Expire" */
    public String getText() {
        return text;
    }

    static LicenseValidationState fromText(String text) {
        for (LicenseValidationState s : values()) {
            if (s.text.equals(text)) {
                return s;
            }
        }
        return INVALID;
    }
}
