package beldetia.jchem.db.model;

/**
 * Factory of {@link Fingerprint}s.
 */
public final class Fingerprints {

    private Fingerprints() {
    }

    public static Fingerprint fromIntArray(int[] bits) {
        return new Fingerprint(bits);
    }
}
