/*
 * Holds a text template with placeholders of the form #{target.property} and fills them with
 * molecule property values. A target ending in a number n picks the n-th reactant (1-based);
 * otherwise the reaction itself is used. isValid checks the template's shape; getValue does the
 * substitution. Static helpers split a separated list of name=value entries into a map.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternProperty implements Serializable {

    private static final long serialVersionUID = -3617253669859174882L;
    private static final String VARIABLE_PREFIX = "#{";
    private static final String VARIABLE_POSTFIX = "}";
    private static final String PROPERTY_SEPARATOR = ".";
    private static final String PARAMETER_SEPARATOR = "=";
    private static final String PATTERN_SEPARATOR = "..";
    private String representation;

    public PatternProperty() {
    };

    public PatternProperty(String representation) {
        this.representation = representation;
    };

    public boolean isValid() {
        if (this.representation != null && !this.representation.isEmpty()) {
            // Valid means at least one #{X.Y} where X and Y hold only letters, digits, "_" or "-".
            // "a#{2.mass}b" passes; "#{mass}" and "#{1.PROD.x}" fail, since a dot in the property
            // part is not allowed.
            Pattern pattern = Pattern.compile(String
                    .format("(.*)(\\Q%s\\E([\\p{Alnum}_-]*)\\Q%s\\E([\\p{Alnum}_-]*)\\Q%s\\E(.*))+", VARIABLE_PREFIX, PROPERTY_SEPARATOR, VARIABLE_POSTFIX));
            Matcher matcher = pattern.matcher(this.representation);
            return matcher.matches();
        } else {
            return false;
        }

    }

    /**
     * Return value of a molecule property. Reactant must be numbered in a
     * Reaction. Example: 2[#{1.PROD.dgcocmp...}#][#{2.descl...}#]
     * 
     * @throws IllegalArgumentException
     */
    String getValue(Molecule reaction, Molecule[] reactants)
            throws IllegalArgumentException {
        StringBuffer result = new StringBuffer();
        try {

            // For "m=#{2.mass} g" the split gives ["m=", "2.mass} g"]. The text before the first
            // placeholder is copied as is.
            String[] splits = this.representation.split("\\Q#{\\E");
            String definition = null;
            String reactant = null;
            String propertyName = null;
            Molecule target = null;
            int firstNumeric = -1;
            int index = 0;
            result.append(splits[index++]);
            for (; index < splits.length; index++) {
                definition = splits[index].substring(0, splits[index].indexOf(VARIABLE_POSTFIX));
                // Splits at the first dot, so "1.PROD.formula" gives target "1" and property
                // "PROD.formula".
                reactant = definition.substring(0, definition.indexOf(PROPERTY_SEPARATOR));
                char[] reactantDef = reactant.toCharArray();
                firstNumeric = reactantDef.length - 1;
                boolean isDigit = Character.isDigit(reactantDef[firstNumeric]);
                // Loop to the first char of the last number.
                while (firstNumeric>=0 && isDigit) {
                    firstNumeric--;
                    isDigit=firstNumeric>=0 && Character.isDigit(reactantDef[firstNumeric]);
                }
                // No trailing digit means the reaction itself is the target.
                if (firstNumeric+1 == reactant.length()) {
                    target = reaction;
                } else {
                    // The number is 1-based: "2" selects reactants[1].
                    target = reactants[Integer.parseInt(reactant.substring(firstNumeric + 1)) - 1];
                }
                propertyName = definition.substring(definition.indexOf(PROPERTY_SEPARATOR)+1,definition.length());
                
                // A missing property appends "null", as StringBuffer.append(Object) does.
                result.append(target.getProperty(propertyName));
                // Text after the closing brace, up to the next placeholder, is kept verbatim.
                result.append(splits[index].substring(splits[index].indexOf(VARIABLE_POSTFIX)+1));
            }

            return result.toString();
        } catch (Exception e) {
            // Any failure, such as a missing dot or brace, an empty target or an index out of
            // range, becomes an IllegalArgumentException with the original message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Example: toolkit=Marvin..formula1=#{0.PROD.formula}..formula0=#{
     * 1.1.formula}..formula#=...
     */
    public static Map<String, String> parsePatternsOfProperties(
            String patternList, String separator) {

        // A leading sep='X' overrides the separator, and the list starts after the closing quote:
        // "sep=';'a=1;b=2" gives {a=1, b=2}.
        if (patternList.startsWith("sep=")) {
            int start = patternList.indexOf("'")+1;
            int end=patternList.indexOf("'", start);
            separator = patternList.substring(start, end);
            patternList=patternList.substring(end+1);
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        String[] patterns = patternList.split("\\Q" + separator + "\\E");
        int separatorIndex = 0;
        for (int i = 0; i < patterns.length; i++) {
            // Splits at the first "=", so values may contain "=". An entry with no "=" makes
            // substring throw. A repeated name keeps its last value.
            separatorIndex = patterns[i].indexOf(PARAMETER_SEPARATOR);
            parameters.put(
                    patterns[i].substring(0, separatorIndex),
                    patterns[i].substring(separatorIndex + 1,
                            patterns[i].length()));
        }
        return parameters;
    }

    public static Map<String, String> parsePatternsOfProperties(
            String patternList) {

        // The default separator is "..".
        return parsePatternsOfProperties(patternList, PATTERN_SEPARATOR);
    }

}
