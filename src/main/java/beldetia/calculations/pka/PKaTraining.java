package beldetia.calculations.pka;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Trains a pKa correction library from measured values (cxtrain pka).
 * <p>
 * Each training molecule carries its measured values in the property {@value #PKA_TAG} (or
 * "PKA"): entries {@code <atom number>:<pKa>} separated by spaces, semicolons or new lines, the
 * atom number counted from 1. For each entry at an atom the intrinsic model finds as a site, the
 * deviation of the measured value from the intrinsic one is collected for the site's center
 * description ({@link createpKaCenterDataFile}); the correction of a center, and of each leading
 * part of its description, is the mean deviation. The library is written as
 * {@code <training id>.pkadata} into the given folder, or into the user's
 * {@code calculations/training/} folder. With a validation file path, every entry is written there
 * with its measured, intrinsic and corrected value.
 */
public class PKaTraining {

    /** The property holding the measured values. */
    public static final String PKA_TAG = "pKa";

    private PKaTraining() {
    }

    /**
     * Trains the library.
     *
     * @param importer the training set
     * @param trainingPath the folder of the library, null for the user's training folder
     * @param trainingId the library's id (file name without extension)
     * @param validationFilePath where the validation table goes, null for none
     * @return the written library file
     */
    public static File calculatepKaIncrements(MolImporter importer, String trainingPath, String trainingId,
            String validationFilePath) throws IOException {
        // Keys join a leading part of a center description with the direction by a tab. Insertion
        // order fixes the order of the written library.
        Map<String, double[]> sums = new LinkedHashMap<>(); // key|dir -> {sum, count}
        java.util.List<Object[]> entries = new java.util.ArrayList<>();
        Molecule mol;
        int molIndex = 0;
        while ((mol = importer.read()) != null) {
            molIndex++;
            // Molecules with neither property are skipped without counting as an error.
            String data = mol.getProperty(PKA_TAG);
            if (data == null) {
                data = mol.getProperty("PKA");
            }
            if (data == null) {
                continue;
            }
            // The clone keeps the imported molecule unchanged. The same neutralized clone feeds
            // both the intrinsic model and the center descriptions, so atom numbers agree between
            // them.
            Molecule work = mol.cloneMolecule();
            ProtonationStates.neutralize(work, true);
            IntrinsicIonization ii = new IntrinsicIonization();
            ii.setMolecule(work);
            createpKaCenterDataFile centers = new createpKaCenterDataFile();
            centers.setMolecule(work);
            // A blank property gives a single empty entry, which fails the format check below.
            for (String entry : data.trim().split("[\\s;]+")) {
                String[] p = entry.split(":");
                if (p.length != 2) {
                    throw new IOException("Molecule " + molIndex + ": invalid pKa entry '" + entry
                            + "', expected <atom number>:<pKa>.");
                }
                int atom;
                double measured;
                try {
                    // Atom numbers in the property count from 1.
                    atom = Integer.parseInt(p[0].trim()) - 1;
                    measured = Double.parseDouble(p[1].trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Molecule " + molIndex + ": invalid pKa entry '" + entry + "'.");
                }
                if (atom < 0 || atom >= work.getAtomCount()) {
                    throw new IOException("Molecule " + molIndex + ": no atom " + (atom + 1) + ".");
                }
                // An atom that is both an acidic and a basic site is trained as an acid.
                boolean acid = !Double.isNaN(ii.getAcidicpKa(atom));
                double predicted = acid ? ii.getAcidicpKa(atom) : ii.getBasicpKa(atom);
                if (Double.isNaN(predicted)) {
                    // Entries at atoms the model does not see as sites add nothing to the library
                    // or to the validation table.
                    continue; // not a site of the model
                }
                int kind = acid ? IntrinsicIonization.ACID : IntrinsicIonization.BASE;
                int dir = acid ? PKaTrainingResult.ACIDIC_DIRECTION : PKaTrainingResult.BASIC_DIRECTION;
                String[] params = centers.describe(ii, atom, kind);
                // Every leading part of the description collects the deviation. For params {a, b,
                // c}, keys are made for a; a, b; and a, b, c.
                for (int len = 1; len <= params.length; len++) {
                    double[] s = sums.computeIfAbsent(PKaTrainingResult.key(params, len) + "\t" + dir,
                            k -> new double[2]);
                    // The deviation is measured minus intrinsic; for example, 4.0 against 4.76
                    // adds −0.76.
                    s[0] += measured - predicted;
                    s[1]++;
                }
                entries.add(new Object[] {molIndex, atom + 1, dir, measured, predicted, params});
            }
        }
        // Fails rather than writing an empty library.
        if (sums.isEmpty()) {
            throw new IOException("No measured pKa value at an ionizable atom in the training set.");
        }
        PKaTrainingResult result = new PKaTrainingResult();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            String[] kd = e.getKey().split("\t");
            // The stored correction is the mean deviation, sum / count.
            result.setCorrection(kd[0], Integer.parseInt(kd[1]), e.getValue()[0] / e.getValue()[1]);
        }
        File f = trainingPath != null ? new File(trainingPath, trainingId + "." + Ionizer.PKA_PARAMETER_FILE_SUFFIX)
                : PKaTrainingUtil.getLibraryFile(trainingId);
        PKaTrainingUtil.saveCorrectionData(result, f);
        if (validationFilePath != null) {
            StringBuilder validation = new StringBuilder("molecule\tatom\tdirection\tmeasured\tintrinsic\tcorrected\n");
            for (Object[] e : entries) {
                // Each corrected value uses the just-built library, so it includes that entry's
                // own deviation.
                double corr = result.getCorrectionFactor((String[]) e[5], (Integer) e[2], 0);
                // Locale.ROOT keeps a decimal point regardless of the default locale. Direction 0
                // is labelled acidic.
                validation.append(String.format(Locale.ROOT, "%d\t%d\t%s\t%.2f\t%.2f\t%.2f%n", e[0], e[1],
                        (Integer) e[2] == 0 ? "acidic" : "basic", e[3], e[4], (Double) e[4] + corr));
            }
            try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(new File(validationFilePath).toPath(),
                    StandardCharsets.UTF_8))) {
                w.print(validation);
            }
        }
        return f;
    }
}
