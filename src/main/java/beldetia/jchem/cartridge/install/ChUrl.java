package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares the cartridge's PL/SQL script for one installation: every occurrence of the owner
 * placeholder {@value #OWNER_PLACEHOLDER} (in any case) is replaced by the cartridge owner schema,
 * so that the objects refer to each other by qualified names.
 */
public class ChUrl {

    public static final String OWNER_PLACEHOLDER = "<jcc-owner-schema>";

    /**
     * The placeholder is quoted so it is matched as literal text, whatever characters it contains.
     */
    private static final Pattern OWNER_PATTERN =
            Pattern.compile(Pattern.quote(OWNER_PLACEHOLDER), Pattern.CASE_INSENSITIVE);

    private ChUrl() {
    }

    /**
     * Copies <code>in</code> to <code>out</code> line by line with the owner filled in.
     *
     * @param owner the cartridge owner schema
     */
    public static void prepareSqlScript(String owner, File in, File out) throws IOException {
        // The owner name is quoted so that '$' or '\' in it is written as is, not read as a group
        // reference.
        String replacement = Matcher.quoteReplacement(owner);
        // Both files are read and written as UTF-8, whatever the platform default is.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(in), StandardCharsets.UTF_8));
             Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(out), StandardCharsets.UTF_8))) {
            // Every line end is written as '\n' whatever the input used, and a last line without
            // one gets one.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                writer.write(OWNER_PATTERN.matcher(line).replaceAll(replacement));
                writer.write('\n');
            }
        }
    }
}
