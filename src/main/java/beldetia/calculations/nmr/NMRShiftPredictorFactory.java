package beldetia.calculations.nmr;

import beldetia.calculations.nmr.clustering.AbstractCluster;
import beldetia.calculations.nmr.clustering.ClusteringPredictor;
import beldetia.calculations.nmr.clustering.TreeNode;
import beldetia.calculations.nmr.clustering.TreeNodePredictor;
import beldetia.calculations.nmr.reader.XMLBasedTrainingResultReader;
import beldetia.calculations.training.Predictor;
import beldetia.calculations.training.TrainingModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Prediction factory class. It is responsible for building predictors from model loaders. 
 * Predictor is chosen by nucleus type {@link NMRSpectrum#getNucleusType()}.
 * 
 */
public class NMRShiftPredictorFactory {
    
    /**
     * Specifies the descriptor type.
     */
    public enum DescriptorType {
        /**
         * Sum descriptors, not atom index based (spherical model).
         */ 
        SUM,
        /**
         * Detailed atom environment information based descriptor.
         */ 
        DETAILED;
    }    

    /**
     * Factory for specific NMR predictors. Implements Factory method pattern.
     * The new instance is configured with NMRShiftPredictionAlgorithm and SphericalNMRTrainingModel. 
     * @return A new NMRShiftPredictor instance.
     */
    public static NMRShiftPredictor createNMRShiftPredictor() {
        return createNMRShiftPredictor(DescriptorType.SUM);
    }
    
    
    /**
     * Factory method for creation of  different types of NMR predictors. 
     * @param type Specifies the descriptor type.
     * @return A new NMRShiftPredictor instance using the model belonging to the descriptor type.
     */
    public static NMRShiftPredictor createNMRShiftPredictor(DescriptorType type) {
        final NMRShiftPredictionAlgorithm algorithm = new NMRShiftPredictionAlgorithm();
        TrainingModel<MoleculeWithFocusAtom> model = null;
        // Any type other than SUM, including DETAILED, gets NMRModel; a null type throws
        // NullPointerException here.
        if (type.equals(DescriptorType.SUM)) {
            model = new SphericalNMRTrainingModel();
        } else {
            model = new NMRModel();
        }
        // Each call builds a fresh algorithm and model, so predictors never share error state.
        return new NMRShiftPredictor(algorithm, model);
    }

    /**
     * Factory method, if training results cannot be read it returns null.<br>
     * Uses NMRModel as training model for 13C and SphericalNMRTrainingModel otherwise. 
     * @param nucleus Specifies the atom type.
     * @return Prediction structure.
     */
    public static ClusteringPredictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>>
            createM5PNMRShiftPredictor(NMRSpectrum.Nucleus nucleus) {
        int clusterCount = 0;
        String coefficientPath = null;
        TrainingModel<MoleculeWithFocusAtom> trainingModel = null;
        DescriptorType type = null;
        // Only C13 selects the detailed model; every other nucleus, including H1, falls through to
        // the spherical H setup.
        if (nucleus.equals(NMRSpectrum.Nucleus.C13)) {
            // The cluster count must match the number of clusters in the coefficient file read
            // below, one predictor per cluster.
            clusterCount = 9;  
            trainingModel = new NMRModel();
            coefficientPath     = "wekaTrainingResultC_detailed.xml.zip";
            type = DescriptorType.DETAILED;
        } else {  // default is the H
            clusterCount = 2;  
            trainingModel = new SphericalNMRTrainingModel();
            coefficientPath     = "wekaTrainingResultH_spherical.xml.zip";
            type = DescriptorType.SUM;
        }
        final InputStream in = NMRShiftPredictorFactory.class.getResourceAsStream(coefficientPath);
        if (in == null) {
            // the built-in model is not in the build
            return null;
        }
        try {
            final ZipInputStream zstream = new ZipInputStream(in);
            // Only the first zip entry is positioned and read; further entries are ignored.
            zstream.getNextEntry();
            final Map<AbstractCluster<MoleculeWithFocusAtom>, TreeNode<MoleculeWithFocusAtom, double[]>> coefficients 
                    = new XMLBasedTrainingResultReader<MoleculeWithFocusAtom>().read(zstream, trainingModel);
            
            final Predictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>>[] predictors =
                    new Predictor[clusterCount];
            // Each slot gets its own predictor built with the same descriptor type as the training
            // model, so descriptors stay consistent.
            for (int i = 0; i < predictors.length; i++) {
                predictors[i] = new TreeNodePredictor<MoleculeWithFocusAtom, double[], TreeNode<MoleculeWithFocusAtom, double[]>>(createNMRShiftPredictor(type));
            }

            final ClusteringPredictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>>
                    predictor = new ClusteringPredictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>>(predictors);
            predictor.setTrainingResults(coefficients);
            return predictor;
            
        } catch (IOException e) {
            // A read failure is reported and swallowed; callers must check for a null result.
            e.printStackTrace();
            return null;
        }
    }
    
}
