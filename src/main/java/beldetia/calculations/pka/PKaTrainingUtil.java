package beldetia.calculations.pka;

import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and writes pKa correction libraries ({@code .pkadata} files). Each line holds a center
 * description key, the direction ("acidic" or "basic") and the correction, separated by tabs;
 * lines starting with '#' are comments.
 */
public class PKaTrainingUtil {

    private PKaTrainingUtil() {
    }

    /**
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException if it cannot be read or a line is malformed
     */
    public static PKaTrainingResult loadCorrectionData(File f) throws IOException {
        if (!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        PKaTrainingResult result = new PKaTrainingResult();
        try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                // Blank and '#' lines are skipped, but the counter still advances, so error
                // messages give the file's real line number.
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // split drops trailing empty strings, so a line ending in a tab with no value has
                // two parts and is rejected.
                String[] p = line.split("\t");
                if (p.length != 3 || !(p[1].equals("acidic") || p[1].equals("basic"))) {
                    throw new IOException(f + ":" + no + ": expected <center>\\t<acidic|basic>\\t<value>");
                }
                try {
                    // A later line with the same key and direction overwrites the earlier value.
                    result.setCorrection(p[0], p[1].equals("acidic") ? PKaTrainingResult.ACIDIC_DIRECTION
                            : PKaTrainingResult.BASIC_DIRECTION, Double.parseDouble(p[2]));
                } catch (NumberFormatException e) {
                    throw new IOException(f + ":" + no + ": not a number: " + p[2]);
                }
            }
        }
        return result;
    }

    /**
     * Loads the correction library of the given id: {@code calculations/training/<id>.pkadata}
     * in the user's settings folder.
     *
     * @throws FileNotFoundException if there is no such library
     */
    public static PKaTrainingResult loadCorrectionLibrary(String id) throws IOException {
        return loadCorrectionData(getLibraryFile(id));
    }

    /** The file of the correction library of the given id in the user's settings folder. */
    static File getLibraryFile(String id) {
        return DotfileUtil.getDotFile(Ionizer.PKA_PARAMETER_FOLDER_NAME + id + "." + Ionizer.PKA_PARAMETER_FILE_SUFFIX);
    }

    /** The ids of the correction libraries in the user's settings folder, sorted. */
    public static String[] getLibraryIds() {
        String suffix = "." + Ionizer.PKA_PARAMETER_FILE_SUFFIX;
        File[] files = DotfileUtil.getDotFile(Ionizer.PKA_PARAMETER_FOLDER_NAME)
                .listFiles((d, n) -> n.endsWith(suffix));
        // listFiles gives null when the folder does not exist or cannot be read; that means no
        // libraries.
        if (files == null) {
            return new String[0];
        }
        // Strips the suffix, so "x.pkadata" gives the id "x".
        return Arrays.stream(files).map(f -> f.getName().substring(0, f.getName().length() - suffix.length()))
                .sorted().toArray(String[]::new);
    }

    /** Writes the library to the file, creating its folder. */
    static void saveCorrectionData(PKaTrainingResult result, File f) throws IOException {
        if (f.getParentFile() != null) {
            Files.createDirectories(f.getParentFile().toPath());
        }
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8))) {
            // The header starts with '#', so loadCorrectionData skips it when reading the file
            // back.
            w.println("# pKa correction library: center\tdirection\tcorrection");
            for (Map.Entry<String, double[]> e : result.getCorrections().entrySet()) {
                // dir 0 is acidic and 1 is basic, matching the direction constants; directions
                // that are not set (NaN) are not written.
                for (int dir = 0; dir < 2; dir++) {
                    if (!Double.isNaN(e.getValue()[dir])) {
                        // Locale.ROOT keeps '.' as the decimal separator, which Double.parseDouble
                        // reads back. Four decimals mean a saved and reloaded value can differ by
                        // up to 0.00005.
                        w.println(e.getKey() + "\t" + (dir == 0 ? "acidic" : "basic") + "\t"
                                + String.format(Locale.ROOT, "%.4f", e.getValue()[dir]));
                    }
                }
            }
        }
    }
}
