package beldetia.features;

import beldetia.formats.CloseableIterator;
import beldetia.formats.Importers;
import beldetia.struc.Molecule;
import beldetia.struc.features.FeatureCollector;
import beldetia.struc.features.FeatureType;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Analyzer for causal features in the given data set. FeatureAnalyzer analyzes the structure of molecules, their attached Sgroups and properties.
 * It then provides a report about the most common features detected.
 */
public class FeatureAnalyzer {

    /**
     * Counts every molecule read across all analyze calls; it is the denominator of the report
     * percentages.
     */
    private int moleculeCount = 0;
    /**
     * Holds one EnumSet per analyzed molecule for each feature type it produced.
     */
    Map<FeatureType, List<EnumSet<?>>> features = new HashMap<FeatureType, List<EnumSet<?>>>();

    /**
     * Creates a new FeatureAnalyzer object that does not contain any molecules to be analyzed yet.
     */
    public FeatureAnalyzer() {
    }

    /**
     * Iterates true all molecules in the given ISF data stream, and analyzes them. This feature collection method can be called multiple times each time with
     * a new data stream
     *
     * @param stream The ISF data stream containing molecules
     *
     * @throws IOException Thown if an error occurs accessing any of the molecules
     */

    public void analyze(InputStream stream) throws IOException {
        // The recognizing importer detects the input format from the stream.
        CloseableIterator<Molecule> importer = Importers.recognizingImporter().createImporter(stream);
        while (importer.hasNext()) {
            // Counted before collecting features, so a molecule with no features still lowers
            // every rate.
            moleculeCount++;
            Molecule currentMolecule = importer.next();
            Map<FeatureType, EnumSet<?>> currentFeatures = FeatureCollector.collectFeatures(currentMolecule);
            for (Map.Entry<FeatureType, EnumSet<?>> entry : currentFeatures.entrySet()) {
                addFeature(entry);
            }
        }
        // The stream is closed only on normal completion; an exception leaves it open.
        stream.close();
    }

    /**
     * Adds a new feature entry to the list of features.
     *
     * @param entry The entry to be added to the list of features.
     */

    private void addFeature(Map.Entry<FeatureType, EnumSet<?>> entry) {
        FeatureType featureType = entry.getKey();
        EnumSet<?> feature = entry.getValue();
        if (features.containsKey(featureType)) {
            features.get(featureType).add(feature);
        } else {
            List<EnumSet<?>> featureArray = new ArrayList<EnumSet<?>>();
            featureArray.add(feature);
            features.put(featureType, featureArray);
        }
    }

    /**
     * Returns a textual report about the features observed during analysis of the data set.
     *
     * @return The textual feature report
     */

    public String report() {
        StringBuilder builder = new StringBuilder();
        builder.append("Molecule count: ").append(moleculeCount).append("\n");
        for (Map.Entry<FeatureType, List<EnumSet<?>>> entry : features.entrySet()) {
            FeatureType featureType = entry.getKey();
            List<EnumSet<?>> featureList = entry.getValue();
            builder.append(featureType).append("\n");
            // Counts how many collected sets contain each element, which is at most once per
            // molecule.
            Map<Object, Integer> featureElements = new HashMap<Object, Integer>();
            for (EnumSet<?> feature : featureList) {
                Iterator<?> iterator = feature.iterator();
                while (iterator.hasNext()) {
                    Object featureElement = iterator.next();
                    if (featureElements.containsKey(featureElement)) {
                        featureElements.put(featureElement, featureElements.get(featureElement)+1);
                    } else {
                        featureElements.put(featureElement, 1);
                    }
                }
            }
            for (Map.Entry<Object, Integer> featureElement : featureElements.entrySet()) {
                // Percentage of all analyzed molecules, e.g. 3 of 8 molecules gives 37.5%. With no
                // molecules nothing is collected, so the division is never reached.
                double rate = (double) featureElement.getValue() / moleculeCount * 100;
                // Up to three decimals, without trailing zeros.
                DecimalFormat df = new DecimalFormat("#.###");
                builder.append("\t").append(featureElement.getKey()).append(":").append(df.format(rate)).append("%").append("\n");
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
