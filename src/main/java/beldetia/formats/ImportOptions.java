package beldetia.formats;

/**
 * Import format and options, given to {@link MolImporter#importMol(String, ImportOptions)};
 * {@link #toString()} gives the option string ("format:options").
 */
public class ImportOptions {

    private final String format;
    private final String options;

    /**
     * @param format the format name, or null to recognize it
     * @param options the import options, or null
     */
    public ImportOptions(String format, String options) {
        this.format = format;
        this.options = options;
    }

    @Override
    public String toString() {
        String o = options == null ? "" : options;
        // Keeps the options readable as options when no format is given: (null, "u") gives ":u",
        // ("mol", null) gives "mol:", and (null, null) or (null, "") gives null.
        return format == null ? (o.length() == 0 ? null : ":" + o) : format + ":" + o;
    }
}
