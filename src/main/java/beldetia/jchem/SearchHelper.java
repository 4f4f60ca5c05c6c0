/*
 * Static helpers for command-line parsing that name the current input and turn flag arguments
 * written as "--name:value" or "--name=value" into values. Each flag parser skips the flag name by
 * its length, checks the next character with isColonOrEqualSign and reads the rest of the
 * argument. A bad value prints a message to standard error and then throws. parseExpressionOptions
 * reads the argument after the option, either as the content of a file or as literal text. The
 * methods share no state.
 */
package beldetia.jchem;

import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.util.ConfigTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class SearchHelper {
    /**
     * Both separators are accepted, so "--x:v" and "--x=v" parse the same way.
     */
    static boolean isColonOrEqualSign(char c) {
        return c == ':' || c == '=';
    }

    /**
     * A String entry is returned as it is and a File entry gives its path. Any other entry gives a
     * 1-based label, so index 2 yields "file 3". An index outside the list gives an empty string.
     */
    static String currentFileName(List<Object> inFiles, int inFileIndex) {
        String inFileName;
        if (inFileIndex >= 0 && inFileIndex < inFiles.size()) {
            Object inFile = inFiles.get(inFileIndex);
            if (inFile instanceof String) {
                inFileName = (String)inFile;
            } else if (inFile instanceof File) {
                File f = (File)inFile;
                inFileName = f.getPath();
            } else {
                inFileName = "file " + (inFileIndex + 1);
            }
        } else {
            inFileName = "";
        }
        return inFileName;
    }

    /**
     * arg must be longer than the flag name, because the character after the name is read without
     * a length check. For example, "--maxResults=50" gives 50. A non-numeric value rethrows the
     * NumberFormatException after printing, and a missing separator throws IllegalStateException.
     */
    static int parseMaxResultsOption(String arg) {
        int maxResults;
        int index = "--maxResults".length();
        char c = arg.charAt(index);
        if (isColonOrEqualSign(c)) {
            try {
                maxResults = Integer.parseInt(arg.substring(index + 1));
            } catch (NumberFormatException e) {
                System.err.println("error: wrong maxResults flag:" + arg + "\nUse -h for help.");
                throw e;
            }
        } else {
            System.err.println("error: unknown flag:" + arg + "\nUse -h for help.");
            throw new IllegalStateException("error: unknown flag:" + arg);
        }
        return maxResults;
    }

    /**
     * Only the value "N" (any case) turns optimization off, so "--optimizeQueries=n" gives false
     * and "--optimizeQueries=x" gives true. If no separator follows the name, the result is true.
     */
    static boolean parseOptimizeQueryOption(String arg) {
        boolean optimizeQuery;
        int index = "--optimizeQueries".length();
        char c = arg.charAt(index);
        if (isColonOrEqualSign(c)) {
            String isOptimizeQuery = arg.substring(index + 1);
            optimizeQuery = !isOptimizeQuery.equalsIgnoreCase("N");
        } else {
            optimizeQuery = true;
        }
        return optimizeQuery;
    }

    /**
     * T, C and A (any case) map to 0, 1 and 2, so "--DBAbsoluteStereo:c" gives 1. Any other
     * letter, or a missing separator, throws IllegalStateException.
     */
    static int parseDbAbsoluteStereoOption(String arg) {
        int match;
        int index = "--DBAbsoluteStereo".length();
        char c = arg.charAt(index);
        if (isColonOrEqualSign(c)) {
            String mode = arg.substring(index + 1);
            if (mode.equalsIgnoreCase("T")) {
                match = 0;
            } else if (mode.equalsIgnoreCase("C")) {
                match = 1;
            } else if (mode.equalsIgnoreCase("A")) {
                match = 2;
            } else {
                System.err.println("error: unknown DBAbsoluteStereo flag:" + arg + "\nUse -h for help.");
                throw new IllegalStateException("error: unknown DBAbsoluteStereo flag:" + arg);
            }
        } else {
            System.err.println("error: unknown DBAbsoluteStereo matching flag:" + arg + "\nUse -h for help.");
            throw new IllegalStateException("error: unknown DBAbsoluteStereo matching flag:" + arg);
        }
        return match;
    }

    /**
     * Unlike the other parsers, this one checks the length first. A bare "--haltOnError", or any
     * non-separator character after it, gives DEFAULT. After a separator, only y or n is accepted.
     */
    static HaltOnErrorOption parseHaltOnErrorOption(String arg) {
        HaltOnErrorOption haltOnErrorOption;
        int index = "--haltOnError".length();
        if (arg.length() > index) {
            char c = arg.charAt(index);
            if (isColonOrEqualSign(c)) {
                if (arg.substring(index + 1).equalsIgnoreCase("y")) {
                    return HaltOnErrorOption.YES;
                } else if (arg.substring(index + 1).equalsIgnoreCase("n")) {
                    return HaltOnErrorOption.NO;
                } else {
                    System.err.println("error: unknown haltOnError flag:" + arg + "\nUse -h for help.");
                    throw new IllegalStateException("error: unknown haltOnError flag:" + arg);
                }
            } else {
                haltOnErrorOption = HaltOnErrorOption.DEFAULT;
            }
        } else {
            haltOnErrorOption = HaltOnErrorOption.DEFAULT;
        }
        return haltOnErrorOption;
    }

    /**
     * i is the index of the option itself, and the expression is taken from args[i + 1]. The
     * method throws when the option is the last argument.
     */
    static String parseExpressionOptions(String[] args, int i) {
        String result;
        if (i >= args.length - 1) {
            String mes = "error: No expression is specified!";
            System.err.println(mes);
            throw new IllegalStateException(mes);
        }
        // This changes only the local copy of i, so the caller must advance its own index past the
        // expression.
        ++i;
        String filter = args[i];
        try {
            // If the argument names an existing file, the file's content is returned in place of
            // the literal text. An IOException is rethrown wrapped in IllegalArgumentException.
            if (new File(filter).exists()) {
                BufferedReader in = new BufferedReader(new FileReader(filter));
                result = ConfigTools.getContent(in);
            } else {
                result = filter;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }
}
