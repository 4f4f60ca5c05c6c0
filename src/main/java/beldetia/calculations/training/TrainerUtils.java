package beldetia.calculations.training;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores and loads the training results of user trained predictions. A training id has the form
 * {@code <prediction>:<name>} (e.g. {@code logp:mylogp}); its results are kept in
 * {@code calculations/training/<prediction>/<name>.training} under the user's settings directory
 * ({@link DotfileUtil#getDotDir()}).
 */
public class TrainerUtils {

    /** Folder of the trainings inside the settings directory. */
    public static final String TRAINING_FOLDER = "calculations/training/";
    private static final String EXTENSION = ".training";

    private TrainerUtils() {
    }

    /** @return the folder holding the trainings */
    public static File getTrainingDir() {
        return DotfileUtil.getDotFile(TRAINING_FOLDER);
    }

    /**
     * @return every stored training id, as {@code prediction:name}, sorted
     */
    public static String[] getTrainingIds() {
        List<String> ids = new ArrayList<>();
        // listFiles returns null while the folder does not exist yet, so having no trainings gives
        // an empty array.
        File[] kinds = getTrainingDir().listFiles(File::isDirectory);
        if (kinds != null) {
            for (File kind : kinds) {
                File[] files = kind.listFiles((d, n) -> n.endsWith(EXTENSION));
                if (files != null) {
                    for (File f : files) {
                        String n = f.getName();
                        // The id is the folder name plus the file name without its extension:
                        // logp/mylogp.training becomes "logp:mylogp".
                        ids.add(kind.getName() + ":" + n.substring(0, n.length() - EXTENSION.length()));
                    }
                }
            }
        }
        Collections.sort(ids);
        return ids.toArray(new String[0]);
    }

    /**
     * Loads the results of a training.
     * @param trainingId the id, {@code prediction:name}
     * @return the training results
     * @throws IOException if the training does not exist or cannot be read
     */
    public static SVDTrainingResult loadParameters(String trainingId) throws IOException {
        File f = getFile(trainingId);
        if (!f.isFile()) {
            throw new IOException("No training with id '" + trainingId + "' (" + f + ").");
        }
        // Uses the same ISO-8859-1 charset as saveParameters. Changing only one side would garble
        // any non-ASCII text.
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
            return SVDTrainingResult.read(r);
        }
    }

    /**
     * Saves the results of a training, replacing an earlier training of the same id.
     * @param trainingId the id, {@code prediction:name}
     * @param result the training results
     * @return the file written
     */
    public static File saveParameters(String trainingId, SVDTrainingResult result) throws IOException {
        File f = getFile(trainingId);
        // The mkdirs result is not checked; if the folder cannot be created, opening the writer
        // fails with an IOException.
        f.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.ISO_8859_1)) {
            result.write(w, "training " + trainingId);
        }
        return f;
    }

    private static File getFile(String trainingId) throws IOException {
        int c = trainingId.indexOf(':');
        // An id without a colon gets an empty kind and is rejected below. Only the first colon
        // splits the id.
        String kind = c < 0 ? "" : trainingId.substring(0, c);
        String name = trainingId.substring(c + 1);
        // The name may hold only word characters, dots and hyphens, and may not start with a dot.
        // This excludes path separators and "..", and it keeps the name a plain file name.
        if (kind.isEmpty() || name.isEmpty() || !name.matches("[\\w.\\-]+") || name.startsWith(".")) {
            throw new IOException("Invalid training id: '" + trainingId + "'.");
        }
        return new File(new File(getTrainingDir(), kind), name + EXTENSION);
    }
}
