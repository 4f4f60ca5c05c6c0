package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.marvin.io.formats.peptide.BasicAminoAcidSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Peptide file format recognizer
 * 
 */
@Deprecated
public class PeptideRecognizer extends Recognizer {

    /**
     *  See if file contains peptide file or not
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(final String line, final int lineNumber) {
        // After line 5 reading stops, whatever this line turns out to be.
        if (lineNumber > 5) {
            needsMore = false;
        }
        if (line == null || line.trim().equals("")) {
            return super.tryToRecognize(line, lineNumber);
            
        }else if (isInchiKey(line)) {
            // InChIKey lines are not peptides
            needsMore = false;
            // The InChIKey shape is 27 characters with dashes at indices 14 and 25. All peptide
            // variants are ruled out.
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("peptide", "peptide:1", "peptide:3"));
        }
        
        if (canBe3LetterPeptide(line)) {
            // A 3-letter match shorter than 6 characters that is not the last line is too weak to
            // decide. Only the formats it rules out are removed, and reading goes on.
            if (line.length() < 6 && !isLastLine()) {
                if (!canBe1LetterPeptide(line)) {
                    // 3 letter peptide only
                    return new Pair<Boolean, Collection<String>>(false, Arrays.asList("peptide", "peptide:1"));
                } else {
                    return new Pair<Boolean, Collection<String>>(false, Arrays.asList("peptide"));
                }                    
            } else {
                needsMore = false;
                // A 3-letter match of at least 6 characters, or on the last line, confirms
                // peptide:3.
                return new Pair<Boolean, Collection<String>>(true, Arrays.asList("peptide:3"));
            }
        } else if (canBe1LetterPeptide(line)) {
            // A line that is only a valid 1-letter sequence keeps peptide:1 alone.
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("peptide", "peptide:3"));
        } else {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("peptide", "peptide:1", "peptide:3"));
        }
    }
    

    private boolean isInchiKey(String line){
        return line.length() == 27 && line.charAt(14) == '-' && line.charAt(25) == '-';
    }
    
    
    /**
     *  Check if the given string can be a 1-letter sequence (aa chars) 
     *  @param s String to test
     *  @return true if the given string can be a 1-letter sequence
     */
    public static boolean canBe1LetterPeptide(String s) {
        if (s == null || s.trim().equals("")) {
            return false;
        }
        boolean canBePeptide = !containsInvalidPeptideChar(s) &&
                            isCustomAAPatternValid(s);
        if (canBePeptide) {
            // After custom residues are removed, any lowercase letter rules out the 1-letter form.
            s = removeCustomAAs(s);
            String uc = s.toUpperCase();
            canBePeptide = uc.equals(s);
        }

        if (canBePeptide && isLetterSequence(s)) {
            // peptide file can also contain X if it not among ( ))

            int xIdx = s.indexOf("X");
            int leftParen = s.indexOf("(");
            int rightParen = s.indexOf(")");
            // A leftover parenthesis is tolerated only with an X at or before both parentheses. A
            // parenthesis without any X rejects the line.
            if (xIdx <= leftParen && xIdx <= rightParen) {
                if (xIdx < 0 && (leftParen >= 0 || rightParen >= 0)) {
                    canBePeptide =false;
                } else if (xIdx < 0 && leftParen <0 && rightParen<0) {
                    // accept non-aa letters if the string does not contain X
                    String nonAcids = "xbjuoz1234567890";
                    for (int i=0; i<s.length() && canBePeptide; i++) {
                        char c = s.charAt(i);
                        if (c != '-') {
                            canBePeptide = nonAcids.indexOf(c) < 0;
                        }
                    }
                }
            } else {
                canBePeptide = false;
            }
        }
        return canBePeptide;
    }

    
    /**
     *  Given a 1-letter sequence, guess if its contents can represent a 
     *  3-letter sequence too. 
     *  @param header Sequence to test
     *  @return "peptide:3" if this is a 3-letter sequence, and "peptide:1" if not.
     */
    @Deprecated
    public static String guessPeptideFormat(String header){
        // Only the first line is used. Headers of 3 or fewer characters stay peptide:1. Longer
        // ones become peptide:3 when their length is a multiple of 3 and they contain lowercase,
        // e.g. "AlaGly". "ACDEFG" stays peptide:1.
        String format = "peptide:1";
        header = header.trim();
        int fnlIdx = header.indexOf('\n');
        if (fnlIdx >= 0) {
            header = header.substring(0, fnlIdx);
        }
        if (header.length() > 3){
            header = removeCustomAAs(header);
            if (header.length() % 3 == 0 && !header.toUpperCase().equals(header)){
                format = "peptide:3";
            } else {
                format = "peptide:1";
            }
        }
        return format;
    }
            
    /**
     * Checks the custom amino acid pattern: X(nnn)
     * @param s
     * @return false if the parentheses are not a valid custom amino acid pattern
     */
    private static boolean isCustomAAPatternValid(String s) {
        
        // Parentheses are allowed only when the first X is directly followed by '('. Nesting depth
        // must stay 0 or 1, so a stray ')' or "((" fails. Once the first X opens a bracket, every
        // later X except a final one must do so too. For example "AX(Ome)XG" fails.
        int xIdx = getIndexOfCustomAAX(s);
        boolean areValidCAAs = xIdx >= 0 || (s.indexOf('(') < 0 && s.indexOf(')') < 0);
        // only letters are permitted
        if (areValidCAAs) {
            areValidCAAs = isLetterSequence(s);
        }
        int parenIncr = 0;
        for (int i = 0; i < s.length() && areValidCAAs; ++i) {
            if (s.charAt(i) == '(') {
                ++parenIncr;
            } else if (s.charAt(i) == ')') {
                --parenIncr;
            }
            areValidCAAs = parenIncr >= 0 && parenIncr < 2;
        }
        while (areValidCAAs && xIdx >= 0 && xIdx < s.length() -1) {
            char next = s.charAt(xIdx + 1);
            areValidCAAs = next == '(';
            s = s.substring(xIdx + 1);
            xIdx = s.indexOf('X');
        }
        return areValidCAAs;
    }
    
    /**
     * Only digits are rejected, and only within the first 100 characters. Digits pass when both
     * '(' and ')' occur anywhere.
     */
    private static boolean isLetterSequence(String s) {
        boolean numSeq = true;
        // for proteins with custom AA, it's OK to have numbers inside the custom AA. E.g. X(n1)
        if (s.indexOf('(') < 0 || s.indexOf(')') < 0) {
            int sMaxLength = s.length() > 100 ? 100 : s.length(); 
            String nums = "0123456789"; 
            for (int i = 0; i < sMaxLength && numSeq; ++i) {
                numSeq = (nums.indexOf(s.charAt(i)) < 0); 
            }
        }
        return numSeq;
    }
    
    
    /**
     * If any of the first 100 characters is not among  
     * ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,
     * digits, dash or brackets, then its probable invalid. 
     * @param s
     * @return true if an invalid character was found
     */
    private static boolean containsInvalidPeptideChar(String s) {
        // Characters after the first 100 are not checked.
        boolean containsInvalidChar = false;

        int sMaxLength = s.length() > 100 ? 100 : s.length(); 
        String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-()"; 
        String validNonAlphabetic = "0123456789()-";
        for(int i=0; i < sMaxLength && !containsInvalidChar; ++i) {
            char c = s.charAt(i);
            containsInvalidChar = validChars.indexOf(c) < 0;
            containsInvalidChar |= !Character.isLetter(c) && validNonAlphabetic.indexOf(c) < 0; 
        }
        return containsInvalidChar;
    }
    
    /**
     * Check if the given string can be a 3-letter sequence (AA3 list)         
     * because of something that looks like a valid amino acid code 
     * @param s String to test
     * @return true if the given string can be a 3-letter sequence
     */
    public static boolean canBe3LetterPeptide(String s){
        if (s == null || s.trim().equals("")) {
            return false;
        }

        boolean canBeAA = !containsInvalidPeptideChar(s) && 
                            isCustomAAPatternValid(s) &&
                            isLetterSequence(s);
        
        // The character checks cover the whole line, but the residue test uses only the first
        // whitespace-separated token.
        StringTokenizer st = new StringTokenizer(s, " \t\n");
        s = st.nextToken().trim();
        if (s.startsWith("H-")){ 
           s = s.substring(2);
        }else if (s.startsWith("OH-")){ 
           s = s.substring(3);
        }
        if (s.endsWith("-H")){
           s = s.substring(0, s.length() - 2);
        }else if (s.endsWith("-OH")){
            s = s.substring(0, s.length() - 3);
        }
        // Tokens of 2 or fewer characters after removing the terminal H/OH caps are rejected.
        if (canBeAA && s.length() > 2) {
            s = removeCustomAAs(s);
            if (isCorrect3LetterFormat(s)) {
                BasicAminoAcidSource baas = BasicAminoAcidSource.getInstance();
                List<String> acids = baas.getAminoAcid3Letter();
                s = s.replace("-", ""); // remove '-' from structure to test
                // Without dashes the length must be a multiple of 3. The line is accepted only if
                // deleting every known 3-letter code leaves nothing.
                canBeAA = s.length() % 3 == 0;
                if (canBeAA) {
                    for (String acid : acids) {
                        // H and OH are terminal caps, not residues. Deleting them would also strip
                        // letters from codes such as His.
                        if (acid.equals("H") || acid.equals("OH")){
                            continue;
                        } else {
                            s = s.replace(acid, "");  // remove aa3 from a structure to test
                        }
                    }
                }
            }
            canBeAA = s.equals(""); 
            
        } else {
            canBeAA = false;
        }
        return canBeAA;
   }

    /**
     * Check if every amino acid consists of one uppercase 
     * and two lowercase letters.
     * @param s String to test
     * @return true if s has valid amino acid code chunk-strings
     */
    private static boolean isCorrect3LetterFormat(String s) {
        // Only the part before the last uppercase letter (at index above 0) is split into
        // 3-character chunks, so the last residue is not checked here. In "AlaGly" only "Ala" is
        // checked. A dash inside that part breaks the multiple-of-3 rule.
        boolean isCorrect = s.length() > 2;
        if (isCorrect) {
            int ucIdx = 0;
            for (int i = s.length( ) - 1; i > 0 && ucIdx == 0; --i) {
                if (Character.isUpperCase(s.charAt(i))) {
                    ucIdx = i;
                }
            }
            s = s.substring(0, ucIdx);
            isCorrect = s.length() % 3 == 0;
            if (isCorrect) {
                while (s.length() > 2 && isCorrect){
                    String chunk = s.substring(0,3);
                    isCorrect = (Character.isUpperCase(chunk.charAt(0)) &&
                                Character.isLowerCase(chunk.charAt(1)) &&
                                Character.isLowerCase(chunk.charAt(2)));
                    s = s.substring(3);
                }
            }
        }
        return isCorrect;
    }
    
    /**
     * Removes the substrings representing a custom aa pattern
     * @param p
     * @return the string without the custom aa patterns
     */
    private static String removeCustomAAs(String p) {
        // Each span from the first '(' to the first ')' is cut out, repeating until none is left.
        // Stray X characters are then dropped.
        int lastClosingParen = p.lastIndexOf(')');
        int lastStartParen = p.lastIndexOf('(');
        String tp = p;
        if (lastStartParen >= 0 && lastClosingParen < lastStartParen) {
            // unbalanced parentheses. it can be a custom aa pattern, but it's fishy.
            // mostly for removing unnecessary parentheses
            tp = tp.substring(0, lastStartParen-1);
        }
        int spIdx = tp.indexOf('(');
        int epIdx = tp.indexOf(')');
        while (spIdx >= 0 && epIdx >= 0) {
            String ss = tp.substring(0, spIdx);
            String es = tp.substring(epIdx + 1);
            tp = ss + es;
            spIdx = tp.indexOf('(');
            epIdx = tp.indexOf(')');
        }
        tp = replaceCustomAAX(tp);
        return tp;
    }
    
    // returns -1 if X is not followed by bracket pair
    private static int getIndexOfCustomAAX(String s) {
        // Only the first X in the string is considered.
        int xIdx = s.indexOf('X');
        if (xIdx > -1 && (s.length() == xIdx + 1 || s.charAt(xIdx+1) != '(')) {
            xIdx = -1;
        }
        return xIdx;
    }
    
    // remove X unless it is followed by a lowercase letter
    private static String replaceCustomAAX(String tp) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<tp.length(); i++){
           // An X in the last two positions is always dropped, e.g. in "GXa".
           if ( tp.charAt(i) != 'X' ||  
                    (i < tp.length() - 2 && tp.charAt(i) == 'X' && Character.isLowerCase(tp.charAt(i+ 1)))) {
               sb.append(tp.charAt(i));
           }
        }
        return sb.toString();
    }

    @Override
    String guessFormat(String line) {
        // The 3-letter reading takes precedence when a line fits both.
        if (canBe3LetterPeptide(line)) {
            return "peptide:3";
        } else if (canBe1LetterPeptide(line)) {
            return "peptide:1";
        }
        return null;
    }
    
}
