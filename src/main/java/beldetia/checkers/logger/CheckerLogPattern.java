package beldetia.checkers.logger;

/**
 * The text layout of a {@link TemplateBasedLogger}: a header written before the first record, a
 * record per checked molecule and a footer written at close. Placeholders: in records
 * {@code {file}}, {@code {index}}, {@code {name}}, {@code {found}}, {@code {fixes}},
 * {@code {remaining}}; in the footer {@code {count}}, {@code {problemCount}}, {@code {fixedCount}}.
 */
public final class CheckerLogPattern {

    /** A summary of a check-only run. */
    public static final CheckerLogPattern CHECK_MODE_PATTERN = new CheckerLogPattern("", "",
            "Checked {count} molecules, {problemCount} with problems\n", false);

    /** A summary of a fixing run. */
    public static final CheckerLogPattern FIX_MODE_PATTERN = new CheckerLogPattern("", "",
            "Checked {count} molecules, {problemCount} with problems, {fixedCount} fixed\n", false);

    /** One CSV line per molecule. */
    public static final CheckerLogPattern CSV_FULL = new CheckerLogPattern(
            "File,Index,Name,Problems Found,Fixes Applied,Problems Remaining\n",
            "{file},{index},{name},{found},{fixes},{remaining}\n", "", true);

    /** A block of lines per molecule. */
    public static final CheckerLogPattern DEFAULT_MULTILINED = new CheckerLogPattern("",
            "Molecule {index} {name} ({file})\n  Problems found: {found}\n  Fixes applied: {fixes}\n"
                    + "  Problems remaining: {remaining}\n", "", false);

    /**
     * An empty record means no per-molecule lines are written, and then the header is never
     * written either. The check and fix mode patterns produce only their footer.
     */
    private final String header;
    private final String record;
    private final String footer;
    /**
     * The CSV quoting applies to record values only. Footer values are inserted as they are.
     */
    private final boolean csv;

    /**
     * @param csv whether the record's values are quoted as CSV fields
     */
    public CheckerLogPattern(String header, String record, String footer, boolean csv) {
        this.header = header;
        this.record = record;
        this.footer = footer;
        this.csv = csv;
    }

    public String getHeader() {
        return header;
    }

    public String getRecord() {
        return record;
    }

    public String getFooter() {
        return footer;
    }

    /** Whether record values are written as CSV fields. */
    public boolean isCsv() {
        return csv;
    }
}
