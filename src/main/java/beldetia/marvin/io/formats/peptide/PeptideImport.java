/*
 * Reads peptide text into molecules, one line per readMol call. initMolImport must run first: it
 * takes the notation from the options string or the stream format, or leaves it undecided so that
 * readMol guesses it from the first line. readMol checks the line, cuts off any text from '{' on
 * and passes the rest to PeptideReader.convert.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Implements an importer for the peptide input format.
 *
 */
public class PeptideImport extends MolImportModule {
    private MolInputStream istream;
    private String options = null;
    /**
     * Notation in use: 1 for one-letter, 3 for three-letter, -1 while undecided.
     */
    private int abbrev;

    public static final String ONE_LETTER_NAME = "1";
    public static final String THREE_LETTER_NAME = "3";

    @Override
    public void setOptions(String opts) {
        options = opts;
    }

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        istream = is;
        // The stream format is looked at only when options are non-empty, so missing or empty
        // options always leave the notation undecided.
        if (options == null || options.length() == 0) {
            abbrev = -1;
        } else if (ONE_LETTER_NAME.equals(options.substring(0, 1)) || istream.getFormat().equals("peptide:1")) {
            abbrev = 1;
        } else if (THREE_LETTER_NAME.equals(options.substring(0, 1)) || istream.getFormat().equals("peptide:3")) {
            abbrev = 3;
        } else {
            abbrev = -1;
        }
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        String line;
        boolean isCorrectFormat;
        line = istream.readLine();
        if (abbrev < 0) {
             // The guess is stored in the field, so later lines from the same stream reuse it.
             abbrev = PeptideRecognizer.canBe3LetterPeptide(line) ? 3 : 1;
        }
        String format = "peptide:" + abbrev;
        m.clearForImport(format);


        // A null line means end of input and returns false, while a blank line returns true with
        // the cleared molecule.
        isCorrectFormat = line != null;
        if (isCorrectFormat && line.trim().equals("")) {
            return true;
        }
        // Only one-letter text is checked here; three-letter text is checked inside convert.
        if (isCorrectFormat && (abbrev == 1)) {
            isCorrectFormat = PeptideRecognizer.canBe1LetterPeptide(line);
        }
        if (!isCorrectFormat && line != null) {
            int maxReportLength = 50;
            if (line.length() > maxReportLength) {
                line = line.substring(0, maxReportLength) + "...";
            }
            throw new MolFormatException("Incorrect peptide format: " + line + "\n Use " +
                    "all uppercase for one letter peptides and \"AlaTyrGly\"" +
                    " format for three-letter notation.");
        }
        /*  convert the line into "m", ignoring everything from '{' on */
        if (isCorrectFormat) {
            try {
                int brInd = line.indexOf('{');
                if (brInd > -1) {
                    line = line.substring(0, brInd);
                }
                new PeptideReader().convert(m, line, (abbrev == 1));
                m.setInputFormat(format);
            } catch (Exception e) {
                // Any failure, including a MolFormatException from convert, is rewrapped with the
                // line as its message.
                throw new MolFormatException(line + " : error in molecule file", e);
            }
        }
        return isCorrectFormat;
    }

    @Override
    public Molecule createMol() {
        return new Molecule();
    }
}
