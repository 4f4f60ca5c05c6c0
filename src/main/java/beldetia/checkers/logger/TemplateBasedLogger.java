package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a text log of a checker run after a {@link CheckerLogPattern}: a record per molecule at
 * its last check and a summary footer at close.
 */
public class TemplateBasedLogger implements StructureCheckerLogger, Closeable, Flushable {

    private final CheckerLogPattern pattern;
    private final Writer out;
    /**
     * The index restarts with each file, while count runs across the whole log.
     */
    private String fileName = "";
    private boolean headerWritten;
    private int index;
    private int count;
    private int problemCount;
    private int fixedCount;
    private String found = "";
    private final List<String> fixes = new ArrayList<>();
    private boolean closed;

    public TemplateBasedLogger(CheckerLogPattern pattern, OutputStream out) {
        this.pattern = pattern;
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    /** Sets the input file named in the following records; the molecule index restarts at 1. */
    public void setFileName(String fileName) {
        this.fileName = fileName == null ? "" : fileName;
        // The index is set to 0 because onLastCheck increments it before writing, so the first
        // record of a file gets index 1.
        this.index = 0;
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        found = PropertyCheckerLogger.describe(resultList);
        fixes.clear();
        // problemCount counts molecules that had any problem at their first check, not the number
        // of problems.
        if (resultList != null && !resultList.isEmpty()) {
            problemCount++;
        }
    }

    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
                      StructureFixer appliedFixer, boolean fixResult) {
        if (fixResult && appliedFixer != null) {
            fixes.add(appliedFixer.getDescriptor().getName());
        }
    }

    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // One record is written per molecule, and only at its last check. A molecule with a first
        // check but no last check leaves no record.
        index++;
        count++;
        String remaining = PropertyCheckerLogger.describe(resultList);
        // A molecule counts as fixed only when it had problems at first and has none left.
        if (!found.isEmpty() && remaining.isEmpty()) {
            fixedCount++;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("file", fileName);
        values.put("index", String.valueOf(index));
        values.put("name", molecule == null || molecule.getName() == null ? "" : molecule.getName());
        values.put("found", found);
        values.put("fixes", String.join(", ", fixes));
        values.put("remaining", remaining);
        write(pattern.getRecord(), values, pattern.isCsv());
        // This state is reset so that a molecule whose first check is not reported cannot inherit
        // the previous molecule's findings.
        found = "";
        fixes.clear();
    }

    private void write(String template, Map<String, String> values, boolean csv) {
        if (template.isEmpty()) {
            return;
        }
        try {
            // The header is written lazily before the first record, so a run with no records
            // writes no header.
            if (!headerWritten) {
                out.write(pattern.getHeader());
                headerWritten = true;
            }
            String text = template;
            for (Map.Entry<String, String> e : values.entrySet()) {
                text = text.replace("{" + e.getKey() + "}", csv ? csvField(e.getValue()) : e.getValue());
            }
            out.write(text);
        } catch (IOException e) {
            // The logger interface methods cannot throw IOException, so write failures are
            // rethrown unchecked.
            throw new IllegalStateException("Cannot write the checker log", e);
        }
    }

    private static String csvField(String s) {
        // A field is quoted only when it holds a comma, quote or newline, and inner quotes are
        // doubled. For example, a"b becomes "a""b".
        return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /** Writes the footer and closes the stream. */
    @Override
    public void close() throws IOException {
        // A second close does nothing, so the footer is written at most once.
        if (closed) {
            return;
        }
        closed = true;
        Map<String, String> values = new LinkedHashMap<>();
        values.put("count", String.valueOf(count));
        values.put("problemCount", String.valueOf(problemCount));
        values.put("fixedCount", String.valueOf(fixedCount));
        String text = pattern.getFooter();
        for (Map.Entry<String, String> e : values.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        // The footer is written even when no record was written. For example, after 3 molecules
        // with 1 problem molecule it gives "Checked 3 molecules, 1 with problems".
        out.write(text);
        // Closing the writer also closes the output stream given to the constructor.
        out.close();
    }
}
