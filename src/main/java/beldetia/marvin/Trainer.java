/*
 * Command-line entry point that trains either a pKa or a logP prediction from a molecule file or
 * standard input and stores the result under a training ID. The first argument picks the
 * prediction. The remaining arguments are parsed with CLQ into flags and values, and the one
 * argument left unclaimed is taken as the input file. The pKa path hands the whole importer to
 * PKaTraining. The logP path works out the property tag, optionally sets the pH and adds the
 * built-in data, then feeds molecules one by one into a LogPTrainer and saves it.
 */
package beldetia.marvin;

import beldetia.calculations.pka.PKaTraining;
import beldetia.calculations.training.logp.LogPTrainer;
import beldetia.calculations.training.logp.LogPTrainerFactory;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.logging.CustomFormatter;

import com.beldetia.version.VersionInfo;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Trainer {

    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";
    private static final String lineSep = System.getProperty("line.separator");
    /**
     * Printed together with examplestext when there are no arguments or when -h/--help is given.
     */
    private static final String helptext = lineSep
            + "Molecular Property Prediction Trainer, (C) 1998-2016 Example Corp." + lineSep
            + "version " + VersionInfo.getVersion() + lineSep
            + "Trains molecular property predictions: pKa, logP, etc." + lineSep + lineSep
            + "Usage:" + lineSep
            + "  cxtrain <prediction> [options] [input file (training set)]" + lineSep + ""
            + lineSep + "" + "Prediction: " + lineSep
            + "  pka                              train pKa prediction" + lineSep
            + "  logp                             train logP prediction" + lineSep + ""
            + lineSep + "" + "General options: " + lineSep
            + "  cxtrain -h, --help               this help message" + lineSep
            + "  -i, --training-id <training ID>  sets the training ID" + lineSep
            + "  -p, --path <training dir>        sets the training directory" + lineSep
            + "                                   (only at pKa training)" + lineSep
            + "  -l, --list                       list available training ID's" + lineSep
            + "  -g, --ignore-error               continue with next molecule on error" + lineSep
            + "" + lineSep + "" + "pKa options: " + lineSep
            + "  -V, --validation <filepath>      validation results file path" + lineSep
            + "" + lineSep + "" + "logP options: " + lineSep
            + "  -t, --tag <tag name>             name of the SDFile tag that stores the"
            + lineSep + "                                   experimental logP values" + lineSep
            + "  -a, --add-built-in-training-set  add built-in logP training set" + lineSep
            + "" + lineSep + "" + "Custom prediction options: " + lineSep
            + "  -t, --tag <tag name>             name of the SDFile tag that stores the"
            + lineSep + "                                   experimental property values" + lineSep;

    private static final String examplestext = lineSep + "Examples:" + lineSep
            + "  cxtrain pka -i mypka pKa_trainingset.sdf" + lineSep
            + "  cxtrain logp -t LOGP -i mylogp -a logP_trainingset.sdf" + lineSep
            + "  cxtrain logp --list" + lineSep;

    private static final Logger logger = Logger.getLogger(Trainer.class.getName());

    /**
     * Sends this logger's records to a console handler using CustomFormatter. Turning off parent
     * handlers keeps each record from also reaching the parent's handlers. A second call would add
     * a second handler and print each record twice.
     */
    private static void initLogger(Logger logger) {
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new CustomFormatter());
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }

    /**
     * Valid prediction names, all in lower case; the parsed name is lowercased before the check,
     * so "PKA" or "LogP" are accepted too.
     */
    private static final String[] PREDICTIONS = { "pka", "logp" };

    private static void printIds(String[] ids) {
        for (String id : ids) {
            System.out.println(id);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        CLQ clq = new CLQ(args, null);
        // An empty argument list is treated like a help request, so the index into args further
        // down is never reached with zero arguments.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext + examplestext);
            return;
        }

        CLQ.Parameter pPrediction = clq.lookup(0, 1, "", true, false);
        // A missing prediction yields null, and contains(null) is false, so it falls into the same
        // error message as an unknown name.
        String prediction = pPrediction != null ? pPrediction.name().toLowerCase() : null;
        if (!Arrays.asList(PREDICTIONS).contains(prediction)) {
            System.err.println("Prediction has to be one of the following: pka, logp.");
            return;
        }
        // Rebuilds the parser on args without args[0], the slot taken here as the prediction word,
        // so that word cannot come back from notUsed as the input file.
        String[] argsAfterPrediction = new String[args.length - 1];
        System.arraycopy(args, 1, argsAfterPrediction, 0, (args.length - 1));
        clq = new CLQ(argsAfterPrediction, null);

        // Listing needs no training ID or input; it prints the stored IDs for the chosen
        // prediction and exits.
        boolean listIds = clq.lookup("-l", "--list", "", 1, false, false) != null;
        if (listIds) {
            if (prediction.equalsIgnoreCase("pka")) {
                printIds(pKaPlugin.getCorrectionLibraryIds());
            } else if (prediction.equalsIgnoreCase("logp")) {
                printIds(logPPlugin.getTrainingIds());
            }            
            return;
        }

        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

        // The long form --training-id is tried first; -I/--trainingid is accepted as a fallback
        // spelling. Training cannot run without an ID, since results are saved under it.
        CLQ.Parameter pTrainingId = clq.lookup("-i", "--training-id", "", 2, false, false);
        if (pTrainingId == null) {
            pTrainingId = clq.lookup("-I", "--trainingid", "", 2, false, false);
        }
        String trainingId = pTrainingId != null ? pTrainingId.getString() : null;
        if (trainingId == null) {
            System.err.println("Training ID is missing. Use the --training-id option to specify the training ID.");
            return;
        }
        
        // May stay null; it is only passed on to the pKa training.
        CLQ.Parameter pTrainingPath = clq.lookup("-p", "--path", "", 2, false, false);
        String trainingPath = pTrainingPath != null ? pTrainingPath.getString() : null;

        CLQ.Parameter pValidationFilePath = clq.lookup("-V", "--validation", "", 2, false, false);
        String validationFilePath = pValidationFilePath != null ? pValidationFilePath.getString() : null;

        // Only the logP branch reads the tag; when it is null, that branch tries to detect it from
        // the file.
        CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
        String tag = pTag != null ? pTag.getString() : null;

        boolean addBuiltInTrainingSet = clq.lookup("-a", "--add-built-in-training-set", "", 1, false, false) != null;

        // Read for every prediction but applied only to the logP trainer.
        CLQ.Parameter pHValue = clq.lookup("-H", "--pH", "", 2, false, false);

        MolImporter importer = null;
        String input = null;
        // The argument no lookup consumed becomes the input file; if there is none, molecules are
        // read from standard input.
        if ((input = clq.notUsed()) != null) {
            importer = new MolImporter(input);
        } else {
            importer = new MolImporter(System.in);
        }

        initLogger(logger);

        if (prediction.equalsIgnoreCase("pka")) {
            if (importer != null) {
                PKaTraining.calculatepKaIncrements(importer, trainingPath, trainingId, validationFilePath);
            }
        } else if (prediction.equalsIgnoreCase("logp")) {
            if (importer != null) {
                // Autodetection reads the field names of the input file, preferring LOGP over
                // FIELD_0. With standard input there is no file name, the field list stays empty,
                // and the run stops with an error asking for --tag.
                if (tag == null) {
                    String filename = importer.getFileName();
                    FileInputStream is = null;
                    Vector<String> fields = new Vector<String>();
                    if (filename != null) {
                        is = new FileInputStream(filename);
                        MolFileHandler.collectFileInfo(is, 1, fields);
                    }

                    if (fields.contains("LOGP")) {
                        tag = "LOGP";
                    } else if (fields.contains("FIELD_0")) {
                        tag = "FIELD_0";
                    }

                    if (tag == null) {
                        System.err.println("Error: no SDFile tag specified. Use the --tag option to specify the name of the field which contains the logP values.");
                        return;
                    }
                    System.err.println("No SDFile tag specified, reading logP values from field: " + tag);
                }

                LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
                if (pHValue != null) {
                    trainer.setPH(pHValue.getDouble());
                }
                // The built-in set is added before any molecule from the input, and a false return
                // ends the run with no results saved.
                if (addBuiltInTrainingSet && !trainer.addPrimerData()) {
                    throw new PluginException("Failed to add built-in logP training set.");
                }

                Molecule mol = null;
                int counter = 0;
                // counter is 1-based, so the third molecule read is reported as "molecule 3".
                while ((mol = importer.read()) != null) {
                    counter++;
                    try {
                        trainer.add(mol, tag);
                    } catch (Exception e) {
                        // Without -g, the first bad molecule is logged with its tag value and the
                        // exception is rethrown, so saveResults is never reached. With -g, it is
                        // logged and skipped.
                        if (!ignoreError) {
                            logger.log(Level.WARNING, "Invalid property at molecule " + counter + ":"
                                + " \"" + mol.getProperty(tag) + "\".");
                            throw e;
                        }
                        logger.log(Level.WARNING, "Ignored invalid property at molecule " + counter + ":"
                                + " \"" + mol.getProperty(tag) + "\".");
                    }
                }

                // Runs only once every molecule has been read and added.
                trainer.saveResults(trainingId);                
            }
        }        
    }
}
