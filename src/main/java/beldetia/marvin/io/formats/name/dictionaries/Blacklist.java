package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.N2S;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Words of common language that must not be taken for chemical names although a dictionary
 * knows them: the exclusion list of the naming options (a file, one word a line).
 */
public class Blacklist {

    /** What the blacklist knows of a word. */
    public enum Status {
        /** not listed */
        Unknown,
        /** a listed word of common language */
        CommonWord
    }

    /**
     * The path the current words were read from; null while no list is loaded.
     */
    private static String loadedPath;
    private static Set<String> words = new HashSet<>();

    private Blacklist() {
    }

    /**
     * @param word the word
     * @param ignoreCase whether the case of the word is ignored
     * @param plural whether a plural "s" is ignored
     * @param extraWords more words to count as common, or null
     */
    public static Status isCommonLanguageWord(String word, boolean ignoreCase, boolean plural, Collection<String> extraWords) {
        Set<String> list = getWords();
        String w = ignoreCase ? word.toLowerCase(Locale.ROOT) : word;
        // With plural set, a word ending in "s" is also tried without it, so "cats" counts as
        // common when "cat" is listed.
        if (contains(list, extraWords, w, ignoreCase)
                || plural && w.endsWith("s") && contains(list, extraWords, w.substring(0, w.length() - 1), ignoreCase)) {
            return Status.CommonWord;
        }
        return Status.Unknown;
    }

    private static boolean contains(Set<String> list, Collection<String> extra, String w, boolean ignoreCase) {
        if (list.contains(w)) {
            return true;
        }
        if (extra != null) {
            for (String e : extra) {
                if (ignoreCase ? e.equalsIgnoreCase(w) : e.equals(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static synchronized Set<String> getWords() {
        String path = N2S.getOptions().excludeList;
        // Reload only when the options name a different path than the one loaded; a null path
        // gives an empty list.
        if (path == null ? loadedPath != null : !path.equals(loadedPath)) {
            Set<String> w = new HashSet<>();
            if (path != null) {
                try {
                    for (String l : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                        if (!l.trim().isEmpty()) {
                            // Each word is kept both lowercased and as written, so it is found
                            // with ignoreCase (the word is lowercased with the same locale) and
                            // without.
                            w.add(l.trim().toLowerCase(Locale.ROOT));
                            w.add(l.trim());
                        }
                    }
                } catch (IOException ex) {
                    // an unreadable list excludes nothing
                }
            }
            // A new set replaces the old one rather than being changed, so a set already handed
            // out stays as it was.
            words = w;
            // Recorded even when reading failed, so an unreadable file is not read again until the
            // path changes.
            loadedPath = path;
        }
        return words;
    }
}
