/*
 * Turns one FASTA record into a molecule: readMol reads the definition line into molecule
 * properties, preprocesses the sequence text, and builds the structure with a SequenceReader whose
 * residue dictionary depends on the format. The format is either fixed once by setOptions (dna,
 * rna or peptide), which also builds the reader, or guessed from the sequence text on every record
 * while no option is set. The format and reader fields carry that choice across calls, so
 * setOptions must come before reading for a fixed format to apply.
 */
package beldetia.marvin.io.formats.fasta;

import beldetia.core.SequenceBuildingException;
import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.fasta.fastaimport.FastaUtil;
import beldetia.struc.DefaultSequenceBuilderFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SequenceReader;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Map;

public class FastaImport extends MolImportModule {

    /**
     * Set by initMolImport; readMol reads from it, so initMolImport must be called first.
     */
    MolInputStream inputStream;
    /**
     * Stays null while detection is on, because only setOptions assigns it.
     */
    private FastaUtil.Format format = null;
    private SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> reader = null;
    /**
     * Cleared by any non-empty option string, even one setOptions rejects.
     */
    private boolean detectFormat = true;

    public FastaImport() {
    }

    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        this.inputStream = is;
    }

    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        String comment = inputStream.readLine();
        FastaUtil.FastaHeaderInfo headerInfo = FastaUtil.readDefLine(comment);
        // Each parsed header property is copied onto the molecule as a string property.
        for (Map.Entry<String, String> prop : headerInfo.properties.entrySet()) {
            m.properties().setString(prop.getKey(), prop.getValue());
        }
        FastaUtil.Format guessedFormat = FastaUtil.Format.UNSPECIFIED;
        String input = FastaUtil.preprocess(inputStream);
        if (detectFormat && guessedFormat == FastaUtil.Format.UNSPECIFIED) {
            guessedFormat = guessInputFormatFromSeq(input);
        }
        // While detecting, format is null and the guess never is, so a new reader is built for
        // every record.
        if (detectFormat && format != guessedFormat) {
            reader = getReaderForFormat(guessedFormat);
        }
        // Names the format used in error messages and in the input format, e.g. "DNA" for a fixed
        // dna option.
        String inputFormat = format == null ? guessedFormat.name() : format.name();
        // The reader is still null when detection is off and no valid format option was accepted.
        if (reader == null) {
            throw new MolFormatException("Please specify the fasta input format as fasta:dna, fasta:rna or fasta:peptide.");
        }
        Sequence<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sequence = null;
        try {
            sequence = reader.read(input);
        } catch (SequenceBuildingException sbex) {
            String errorKey = sbex.getErrorKey();
            if (errorKey != null) {
                // For a DNA guess and a bad code X this reads "Recognized format: DNA. X is not a
                // valid residue code for DNA".
                String error = detectFormat ? "Recognized format: " + inputFormat + ". " : "";
                error += errorKey + " is not a valid residue code for " + inputFormat;
                throw new MolFormatException(error, sbex);
            } else {
                throw new MolFormatException(sbex);
            }
        }
        // Gives e.g. "fasta:peptide".
        m.setInputFormat("fasta:" + inputFormat.toLowerCase());
        // The feature switch decides whether the sequence is fused into m or copied with terminal
        // groups created.
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            MoleculeUtil.fuse(m, (Molecule) sequence.getStructure());
        } else {
            MoleculeUtil.createTerminalGroups(m, (Molecule) sequence.getStructure());
        }
        // Dimension 0 marks the molecule as having no coordinates.
        m.setDim(0);
        return true;
    }


    private static SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> getReaderForFormat(FastaUtil.Format f) {
        Map<String, SuperatomSgroup> dictionary = getDictionary(f);
        SequenceFactory<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sequenceFactory = new DefaultSequenceBuilderFactory();
        return new SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>>(sequenceFactory, dictionary);
    }

    /**
     * DNA and RNA get their FASTA dictionaries; every other value, PEPTIDE and UNSPECIFIED
     * included, gets the amino acid dictionary.
     */
    private static Map<String, SuperatomSgroup> getDictionary(FastaUtil.Format f) {
        if (f == FastaUtil.Format.DNA) {
            return Dictionaries.getFastaDNADictionary();
        } else if (f == FastaUtil.Format.RNA) {
            return Dictionaries.getFastaRNADictionary();
        } else {
            return Dictionaries.getAminoAcidDictionary(false);
        }
    }

    /**
     * Only a length divisible by three can give DNA or RNA: "ACGTTA" (6) gives DNA, "ACGUAC" gives
     * RNA, a string of only A, C and G gives PEPTIDE, and "ACGT" (4) falls through to PEPTIDE.
     */
    private static FastaUtil.Format guessInputFormatFromSeq(String line) {
        if (line.length() % 3 == 0) {
            if (line.matches("[ACG]+")) {
                return FastaUtil.Format.PEPTIDE;
            } else if (line.matches("[ACGT]+")) {
                return FastaUtil.Format.DNA;
            } else if (line.matches("[ACGU]+")) {
                return FastaUtil.Format.RNA;
            }
        }
        return FastaUtil.Format.PEPTIDE;
    }


    public Molecule createMol() {
        return new Molecule();
    }


    @Override
	public void setOptions(String options) throws IllegalArgumentException {
        // Null or empty options leave auto-detection on.
        if (options == null || options.length() == 0) {
            return;
        }
        format = null;
        detectFormat = false;
        if ("dna".equals(options)) {
            format = FastaUtil.Format.DNA;
        } else if ("rna".equals(options)) {
            format = FastaUtil.Format.RNA;
        } else if ("peptide".equals(options)) {
            format = FastaUtil.Format.PEPTIDE;
        }
        if (format != null) {
            reader = getReaderForFormat(format);
        } else {
            // Here detection is already off and format is null, so a later readMol fails unless an
            // earlier call built a reader.
            throw new IllegalArgumentException("Unknown import options in Fasta format\"" + options + "\"");
        }
    }

}
