package beldetia.standardizer;

import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerActionStringReader;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers of {@link Standardizer}: choosing the reader of a configuration text, and switching
 * tasks (actions) on and off by their tags.
 */
public final class StandardizerUtil {

    /** Identifier of the built-in default configuration (aromatize, remove explicit H). */
    public static final String DEFAULT_CONFIGURATION_ID = "default";

    private StandardizerUtil() {
    }

    /**
     * Returns the reader of a configuration given as an existing XML file path, an XML text,
     * {@value #DEFAULT_CONFIGURATION_ID} (the built-in configuration), or an action string such
     * as {@code "aromatize..removeexplicith"}.
     *
     * @throws IllegalArgumentException if the configuration is null or empty
     */
    public static StandardizerConfigurationReader initializeReader(String configuration) throws IllegalArgumentException {
        // Null and blank text are rejected before any reader is created.
        if (configuration == null || configuration.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty standardizer configuration");
        }
        String text = configuration.trim();
        // Text starting with "<" is read as XML and encoded in UTF-8. This is checked before the
        // file, default and action-string cases.
        if (text.startsWith("<")) {
            return new StandardizerXMLReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }
        // Matches "default" in any case. If the resource is missing, the text falls through to the
        // file and action-string cases.
        if (DEFAULT_CONFIGURATION_ID.equalsIgnoreCase(text)) {
            InputStream in = StandardizerUtil.class.getResourceAsStream(StandardizerConfigurationReader.DEFAULT_STANDARDIZERS_CONFIG_PATH);
            if (in != null) {
                return new StandardizerXMLReader(in);
            }
        }
        File file = new File(text);
        // Only existing files whose names end in ".xml", in any case, are read as files. Every
        // other path becomes an action string.
        if (file.isFile() && text.toLowerCase().endsWith(".xml")) {
            try {
                StandardizerXMLReader reader = new StandardizerXMLReader(new FileInputStream(file));
                // The reader gets the file's directory, not the file itself.
                reader.setPath(file.getAbsoluteFile().getParent());
                return reader;
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("Configuration file can not be read: " + text, e);
            }
        }
        // The untrimmed configuration is passed, not the trimmed text.
        return new StandardizerActionStringReader(configuration);
    }

    /**
     * Makes the tasks named in the tag list (tags separated by "..") inactive and every other
     * task active.
     *
     * @throws IllegalArgumentException if a tag names no task
     */
    public static void setInactiveTasks(Standardizer standardizer, String tags) throws IllegalArgumentException {
        // findTasks runs before any change, so an unknown tag leaves every task as it was. An
        // empty tag list makes every task active.
        List<StandardizerAction> named = findTasks(standardizer, tags);
        for (StandardizerAction action : standardizer.getConfiguration().getActions()) {
            // Tasks are compared with contains, so equals decides which tasks count as named.
            action.setActive(!named.contains(action));
        }
    }

    /**
     * Makes the tasks named in the tag list inactive too.
     *
     * @return whether a task became inactive
     * @throws IllegalArgumentException if a tag names no task
     */
    public static boolean addInactiveTasks(Standardizer standardizer, String tags) throws IllegalArgumentException {
        // Returns false when nothing changed, including for an empty tag list.
        return setActive(findTasks(standardizer, tags), false);
    }

    /**
     * Makes the tasks named in the tag list active again.
     *
     * @return whether a task became active
     * @throws IllegalArgumentException if a tag names no task
     */
    public static boolean removeInactiveTasks(Standardizer standardizer, String tags) throws IllegalArgumentException {
        return setActive(findTasks(standardizer, tags), true);
    }

    /** Makes every task active. */
    public static void clearInactiveTasks(Standardizer standardizer) {
        setActive(standardizer.getConfiguration().getActions(), true);
    }

    /** Whether the last task of the configuration is the final clean. */
    public static boolean isLastTaskClean(Standardizer standardizer) {
        List<StandardizerAction> actions = standardizer.getConfiguration().getActions();
        // An empty configuration gives false.
        return !actions.isEmpty() && Standardizer.FINAL_CLEAN_ID.equals(actions.get(actions.size() - 1).getID());
    }

    /** Gives the templates to every 2D clean task of the configuration. */
    public static void setCleanTemplates(Standardizer standardizer, Molecule[] templates) {
        for (StandardizerAction action : standardizer.getConfiguration().getActions()) {
            if (action instanceof Clean2DAction) {
                ((Clean2DAction) action).setTemplates(templates);
            }
        }
    }

    private static boolean setActive(List<StandardizerAction> actions, boolean active) {
        boolean changed = false;
        for (StandardizerAction action : actions) {
            if (action.isActive() != active) {
                action.setActive(active);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The tasks whose id, or one of whose action string tokens, equals one of the tags (ignoring
     * case).
     */
    private static List<StandardizerAction> findTasks(Standardizer standardizer, String tags) {
        StandardizerConfiguration configuration = standardizer.getConfiguration();
        List<StandardizerAction> result = new java.util.ArrayList<StandardizerAction>();
        // A null or blank tag list gives no tasks and no error.
        if (tags == null || tags.trim().isEmpty()) {
            return result;
        }
        // String.split reads the separator as a regular expression. Each tag is trimmed.
        for (String tag : tags.split(StandardizerActionStringReader.ENTRY_SEPARATOR)) {
            String t = tag.trim();
            boolean found = false;
            for (StandardizerAction action : configuration.getActions()) {
                // Ids match ignoring case. Tokens match the lower-cased tag, because
                // getActionStringTokens returns lower case.
                if (t.equalsIgnoreCase(action.getID())
                        || Arrays.asList(action.getDescriptor().getActionStringTokens()).contains(t.toLowerCase())) {
                    // One task named by several tags is listed once, in the order it was first
                    // found.
                    if (!result.contains(action)) {
                        result.add(action);
                    }
                    found = true;
                }
            }
            // A tag must match at least one task, otherwise nothing is returned and the call
            // fails.
            if (!found) {
                throw new IllegalArgumentException("No standardizer task with tag: " + t);
            }
        }
        return result;
    }
}
