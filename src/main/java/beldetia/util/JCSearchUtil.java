package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the jcsearch command line.
 */
public class JCSearchUtil {

    /**
     * Opens an importer on a query given on the command line: the name of a molecule file, or a
     * structure string, optionally followed by import options in braces ({@code "file{sdf}"},
     * {@code "C1CC1{smiles}"}). A string without a format is read as SMARTS, or as SMILES where
     * the search type reads string queries as SMILES (duplicate search).
     * @param mso the search options, which decide how a string is read
     * @param source the query source
     * @return the importer of the query molecules
     * @throws IOException if the file cannot be opened or its format is not recognized
     */
    public static MolImporter getQueryImporter(MolSearchOptions mso, String source) throws IOException {
        String[] fileAndOptions = MFileFormatUtil.splitFileAndOptions(source);
        String query = fileAndOptions[0];
        String options = fileAndOptions[1];
        File file = new File(query);
        // An existing file wins. A relative name is resolved against the working directory, so a
        // structure string that also names a file there is read as that file.
        if (file.isFile()) {
            return options == null ? new MolImporter(file) : new MolImporter(file, options);
        }
        if (options == null) {
            // Without options in braces, SearchUtil.isSmartsQuery decides between SMARTS and
            // SMILES.
            options = SearchUtil.isSmartsQuery(mso) ? "smarts" : "smiles";
        }
        // The string is passed as UTF-8 bytes, so the importer reads it as it would read file
        // content.
        return new MolImporter(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)), options);
    }
}
