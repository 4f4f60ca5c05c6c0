/*
 * Decides whether a string looks like a chemical name worth keeping and, if so, returns an empty
 * Molecule that carries only that name. The standardized string is lexed first. If it lexes but
 * fails to parse, or is shorter than 15 characters, it is reported as a prefix through
 * NamePrefixException. If it does not lex, it is a candidate only when it has at least 15
 * characters, contains "yl" and "-", and has no space.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class CandidateConverter implements NameConverter {
    /**
     * A shared instance; the class keeps no per-call state.
     */
    static final NameConverter instance = new CandidateConverter();
    private static final int minLength = 15;
    
    public Molecule convert(String name) throws NameFormatException {
        if(!isNameCandidate(name)) {
            return null;
        }       
        // The returned molecule has no atoms, only the name, and marks the string as a candidate.
        Molecule res = new Molecule();
        res.setName(name);
        return res;
    }

    private boolean isNameCandidate(String name) throws NamePrefixException {
        if(name.isEmpty()) {
            return false;
        }
        name = Standardize.get(name);
        ArrayList<Token> tokens; 
        try {
            tokens = NameLexer.parse(name, N2S.getOptions().ocrCorrection);
        } catch (NameFormatException e) {
            // A lexing failure is not final; it routes the string to the looser shape checks
            // below.
            tokens = null;
        }
        if(tokens != null) { // check if the name parses
            try {
                // Only the absence of an exception matters; the parse result is discarded.
                new RevolutionParser().parse(tokens, N2S.getOptions().dataMining);
            } catch (RuntimeException e) {
                throw new NamePrefixException(name);
            }
            // For example, "ethanol" lexes and parses but has length 7, under 15, so it is treated
            // as a prefix of a longer name.
            if(name.length() < minLength) {
                throw new NamePrefixException(name);
            }
            return true;
        }
        // These heuristics apply only to strings that did not lex. A single word of at least 15
        // characters that contains "yl" and a hyphen passes.
        if(name.length() < minLength) {
            return false;
        }
        if(!name.contains("yl")) {
            return false;
        }
        if(!name.contains("-")) {
            return false;
        }
        if(name.contains(" ")) {
            return false;
        }
        return true;
    }
    
    /**
     * Accepts either mode without storing it.
     */
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
