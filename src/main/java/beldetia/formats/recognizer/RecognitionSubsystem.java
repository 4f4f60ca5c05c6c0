package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Recognizes the concrete format of a given line or lines of text. Each line in an input file is read
 * into <tt>RecognitionSubsystem</tt> as a {@link String} object. Multiple <tt>Recognizer</tt> instances collect data to decide if the needed
 * information related to the line is successfuly extracted, and the data is considered acceptable. A file's format is the generic format whose
 * <tt>Recognizer</tt> instance is the first one that successfully introduces itself to exctract data from the file.
 * <p>
 * Recognition is done by requesting successive lines from the input file as long as the (re)cognizing mechanism of this class signals that
 * additional lines are needed.
 */
public class RecognitionSubsystem {

    /**
     * Each {@link Map} object at index level corresponds to recognizers with priority level.
     */
    private static final List<Map<MFileFormat, Collection<String>>> FORMATS_AND_RECOGNIZABLE_FORMATS_BY_LEVELS = collectFormatsByDifferentRecognizers();

    /**
     * Built once when the class loads; any MolFormatException here surfaces as
     * ExceptionInInitializerError, so every later use of this class fails too.
     */
    private static List<Map<MFileFormat, Collection<String>>> collectFormatsByDifferentRecognizers() {
        List<Map<MFileFormat, Class<? extends Recognizer>>> listOfFormatsAndRecognizerClasses = new ArrayList<>();
        Map<MFileFormat, Collection<String>> formatsAndFormatNames = new HashMap<>();

        // The same value is passed as flags and mask, so only formats that have exactly that bit
        // set are collected.
        final MFileFormat[] formatsToRecognize = MFileFormatUtil.findFormats(null, 4L, 4L);
        for (final MFileFormat mFileFormat : formatsToRecognize) {
            final String[] formatNames = mFileFormat.getNames();
            formatsAndFormatNames.put(mFileFormat, convertToCollection(formatNames));

            // A format with several names is placed on the level of its smallest sub-format
            // priority; with an empty name array this stays Integer.MAX_VALUE and ensureCapacity
            // would not finish.
            final int minimalPriority = calculateMinimalPriority(formatNames);

            // Levels are list indexes, so every index up to minimalPriority must exist even if no
            // format uses it; those levels stay as empty maps.
            ensureCapacity(listOfFormatsAndRecognizerClasses, minimalPriority);

            final Recognizer recognizer;
            try {
                recognizer = mFileFormat.createRecognizer();
            }
            catch (MolFormatException e) {
                // Creating a Recognizer for all registered formats is not expected to fail here.
                throw new ExceptionInInitializerError(e);
            }
            // mFileFormat becomes a new element in the level indicated by minimalPriority
            listOfFormatsAndRecognizerClasses.get(minimalPriority).put(mFileFormat, recognizer.getClass());
        }
        // now all format names are collected and their respective Recognizer's classes can be determined
        return collectFormatsAndFormatNamesByDifferentRecognizerClass(listOfFormatsAndRecognizerClasses, formatsAndFormatNames);
    }

    /**
     * Formats that share one Recognizer class are merged: only the first format met for a class
     * gets an entry, and it carries the names of all formats using that class. The lowest level is
     * walked first, so the merged entry sits on the lowest level where that class appears.
     */
    private static List<Map<MFileFormat, Collection<String>>> collectFormatsAndFormatNamesByDifferentRecognizerClass(
            List<Map<MFileFormat, Class<? extends Recognizer>>> listOfFormatsAndRecognizerClasses,
            Map<MFileFormat, Collection<String>> formatsAndFormatNames) {
        final Map<Class<? extends Recognizer>, Collection<String>> recognizerClassesAndRecognizableFormats = new HashMap<>();
        final List<Map<MFileFormat, Collection<String>>> hierarchizedFormats = new ArrayList<>();
        for (int i = 0; i < listOfFormatsAndRecognizerClasses.size(); i++) {
            final Map<MFileFormat, Class<? extends Recognizer>> formatsAndRecognizerClasses = listOfFormatsAndRecognizerClasses
                    .get(i);
            for (final Map.Entry<MFileFormat, Class<? extends Recognizer>> formatAndRecognizerClass : formatsAndRecognizerClasses.entrySet()) {
                final MFileFormat format = formatAndRecognizerClass.getKey();
                final Class<? extends Recognizer> recognizerClass = formatAndRecognizerClass.getValue();
                final Collection<String> formatNames = formatsAndFormatNames.get(format);

                Collection<String> recognizableFormats = recognizerClassesAndRecognizableFormats.get(recognizerClass);
                if (recognizableFormats == null) {
                    recognizableFormats = new HashSet<>();
                    recognizerClassesAndRecognizableFormats.put(recognizerClass, recognizableFormats);
                    // Keeps the output indexes equal to the input levels, so priority i stays at
                    // index i even when earlier levels are empty.
                    ensureCapacity(hierarchizedFormats, i);
                    hierarchizedFormats.get(i).put(format, recognizableFormats);
                }
                recognizableFormats.addAll(formatNames);
            }
        }
        return hierarchizedFormats;
    }

    private static Collection<String> convertToCollection(final String[] formatNames) {
        final Collection<String> formatNameCollection = new HashSet<>();
        Collections.addAll(formatNameCollection, formatNames);
        return formatNameCollection;
    }

    /**
     * Lower numbers mean higher priority; level 0 is tried first.
     */
    private static int calculateMinimalPriority(final String[] formatNames) {
        int minimalPriority = Integer.MAX_VALUE;
        for (final String formatName : formatNames) {
            final int priority = MFileFormat.getSubFormatPriority(formatName);
            if (priority < minimalPriority) {
                minimalPriority = priority;
            }
        }
        return minimalPriority;
    }

    private static <K, V> void ensureCapacity(final List<Map<K, V>> listOfMaps, final int minimalCapacity) {
        // Uses <=, so afterwards index minimalCapacity is valid; for example, a capacity of 2 on
        // an empty list adds three maps.
        while (listOfMaps.size() <= minimalCapacity) {
            listOfMaps.add(new HashMap<K, V>());
        }
    }

    /**
     * Recognizers grouped by priority representing the format(s) the line(s) is/are formated in.
     */
    private final List<Map<Recognizer, Collection<String>>> hierarchizedRecognizers;

    /**
     * The so far processed lines.
     */
    private final List<String> lineList;

    /**
     * Contains the number of lines processed by {@link Recognizer}s of each priority level. The index of the element in the {@link #hierarchizedRecognizers}
     * list represented by the index of this array.
     */
    private final int[] processedLineCounts;

    /** Whether the last line of the input has been given. */
    private boolean inputEnded;

    // Initialization ------------------------------------------------------------------------------

    /**
     * Creates a <tt>RecognitionSubsystem</tt> object with <tt>MFileFormat</tt>s (i.e. formats appropriate to generate <tt>MolAtom</tt> and
     * <tt>MolBond</tt> objects) to be recognized.
     *
     * @throws beldetia.formats.MolFormatException if something is wrong with the registered MFileFormat classes.
     */
    public RecognitionSubsystem() throws MolFormatException {
        hierarchizedRecognizers = initializeRecognizers();
        lineList = new ArrayList<>();
        // One counter per level; each level reads lineList on its own and can fall behind levels
        // that asked for fewer lines.
        processedLineCounts = new int[hierarchizedRecognizers.size()];
    }

    /**
     * Each subsystem gets new Recognizer instances and copies of the name sets, because both are
     * changed while lines are processed; the shared static table is never modified.
     */
    private List<Map<Recognizer, Collection<String>>> initializeRecognizers() throws MolFormatException {
        final List<Map<Recognizer, Collection<String>>> hierarchizedRecognizers = new ArrayList<>();
        for (final Map<MFileFormat, Collection<String>> formatsOfLevel : FORMATS_AND_RECOGNIZABLE_FORMATS_BY_LEVELS) {
            final Map<Recognizer, Collection<String>> recognizersOfLevel = new HashMap<>();
            for (final Map.Entry<MFileFormat, Collection<String>> formatAndFormatNames : formatsOfLevel.entrySet()) {
                final MFileFormat format = formatAndFormatNames.getKey();
                final Recognizer recognizer = format.createRecognizer();
                recognizersOfLevel.put(recognizer, new HashSet<>(formatAndFormatNames.getValue()));
            }
            hierarchizedRecognizers.add(recognizersOfLevel);
        }
        return hierarchizedRecognizers;
    }

    // Line processing -----------------------------------------------------------------------------

    /**
     * Feeds the internally stored {@link Recognizer}s and removes the unfit ones. This method has two roles: feeding the {@code Recognizer}s with the given
     * line and signing that less or no more {@code Recognizer}s are needed to recognize the formats. If this is the last line (or no {@code Recognizer} needs more) and the size of the
     * {@link #getPossibleFormats()} list is not 1, the possible formats are narrowed down to a fixed set of fallback formats.
     *
     * @param line       The line to be given to the {@code Recognizer}s.
     * @param isLastLine Indicates if the line is the last of the given input file.
     * @return {@code true} if there are {@code Recognizer}s that need more data.
     */
    public boolean processLine(final String line, final boolean isLastLine) {
        lineList.add(line);
        inputEnded = isLastLine;

        boolean needsMore = false;
        int recognitionLevel = 0;
        // Levels are fed in priority order. Once a level still wants data, lower-priority levels
        // are not given the line yet; they catch up on the stored lines in a later call.
        while (recognitionLevel < hierarchizedRecognizers.size() && !needsMore) {
            boolean needsMoreOnLevel = true;
            // Replays every stored line this level has not seen yet, so a level that was skipped
            // earlier still gets all lines in order.
            while (processedLineCounts[recognitionLevel] < lineList.size() && needsMoreOnLevel) {
                needsMoreOnLevel = processLine(recognitionLevel, lineList.get(processedLineCounts[recognitionLevel]),
                        processedLineCounts[recognitionLevel] + 1,
                        isLastLine && processedLineCounts[recognitionLevel] == lineList.size() - 1);
                processedLineCounts[recognitionLevel]++;
            }
            needsMore = needsMoreOnLevel;
            recognitionLevel++;
        }

        // possibleFormats is a snapshot taken before retainAll, so the checks below use the names
        // from before the fallback narrowing.
        final List<String> possibleFormats = getPossibleFormats();
        if ((isLastLine || !needsMore) && possibleFormats.size() != 1) {
            // Fallback formats kept when recognition is still ambiguous at the end of the input,
            // or when no recognizer needs more of it.
            final Collection<String> formatsToKeep = Arrays.asList(
                    "abbrevgroup", "smiles", "smarts", "name", "mol", "mol:V3", "peptide", "peptide:1", "peptide:3", "dna", "rna");
            retainAll(hierarchizedRecognizers, formatsToKeep);
        }
        // A single SMILES/SMARTS-family result ends the reading at once, even if a recognizer
        // still reports needsMore.
        if (possibleFormats.size() == 1 && (possibleFormats.contains("smiles") || possibleFormats.contains("smarts")
                || possibleFormats.contains("cxsmiles") || possibleFormats.contains("cxsmarts"))) {
            needsMore = false;
        }
        return needsMore;
    }

    /**
     * Changes the stored name sets in place; recognizers whose set becomes empty stop taking part
     * through needsMoreFromRecognizer.
     */
    private static <K, E> void retainAll(final List<Map<K, Collection<E>>> listOfMaps, final Collection<E> elementsToKeep) {
        for (final Map<K, Collection<E>> recognizersAndRecognizableFormats : listOfMaps) {
            for (final Collection<E> collection : recognizersAndRecognizableFormats.values()) {
                collection.retainAll(elementsToKeep);
            }
        }
    }

    /**
     * A positive result from one recognizer ends the loop for this line. Recognizers later in
     * HashMap iteration order do not see the line, so which one wins among several that would
     * accept it depends on iteration order.
     */
    private boolean processLine(final int levelOfRecognizers, final String line, final int lineNumber, final boolean isLastLine) {
        final Map<Recognizer, Collection<String>> recognizersAndRecognizableFormats = hierarchizedRecognizers.get(levelOfRecognizers);
        boolean needsMoreOfThisLevel = false;
        Pair<Recognizer, Collection<String>> positivelyRecognizedData = null;
        for (final Map.Entry<Recognizer, Collection<String>> recognizerAndRecognizableFormats : recognizersAndRecognizableFormats.entrySet()) {
            final Recognizer recognizer = recognizerAndRecognizableFormats.getKey();
            final Collection<String> possibleFormats = recognizerAndRecognizableFormats.getValue();
            if (!needsMoreFromRecognizer(recognizer, possibleFormats)) {
                continue;
            }
            if (isLastLine) {
                recognizer.setLastLine();
            }
            final Pair<Boolean, Collection<String>> result = recognizer.tryToRecognize(line, lineNumber);
            if (result.left()) {
                // The winner keeps only the names it both owned and reported, so if it reports a
                // format it never owned, its own set becomes empty.
                possibleFormats.retainAll(result.right());
                positivelyRecognizedData = new Pair<>(recognizer, new HashSet<>(possibleFormats));
                needsMoreOfThisLevel = needsMoreFromRecognizer(recognizer, possibleFormats);
                break;
            }
            else {
                possibleFormats.removeAll(result.right());
                if (needsMoreFromRecognizer(recognizer, possibleFormats)) {
                    needsMoreOfThisLevel = true;
                }
            }
        }

        if (positivelyRecognizedData != null) {
            // A positive match clears the candidates on every level, including other priorities;
            // only the winner is put back below, with a copy of its narrowed names.
            clearValueCollectionsFrom(hierarchizedRecognizers);
            recognizersAndRecognizableFormats.put(positivelyRecognizedData.left(), positivelyRecognizedData.right());
        }

        return needsMoreOfThisLevel;
    }

    /**
     * A recognizer whose candidate names are all ruled out is treated as done, even if it would
     * still accept lines.
     */
    private boolean needsMoreFromRecognizer(final Recognizer recognizer, final Collection<String> possibleFormats) {
        return recognizer.needsMore() && !possibleFormats.isEmpty();
    }

    private static <K, V> void clearValueCollectionsFrom(final List<Map<K, Collection<V>>> listOfMaps) {
        for (final Map<K, Collection<V>> map : listOfMaps) {
            for (final Collection<V> values : map.values()) {
                values.clear();
            }
        }
    }

    // Format determination ------------------------------------------------------------------------

    /**
     * Returns the name of the recognized format.
     *
     * @param fname The name of the file to be analyzed, or {@code null}.
     * @return The recognized format name.
     * @throws MolFormatException if the format cannot be decided.
     */
    public String getFormat(final String fname) throws MolFormatException {
        // The order of candidates follows HashMap iteration, so ties are not broken in any fixed
        // order.
        final List<String> possibleFormats = getPossibleFormats();
        if (possibleFormats.size() == 1) {
            return possibleFormats.get(0);
        }

        final List<String> formatNamesWithExtension;
        // The file extension is used only when recognition stayed ambiguous, and only when it
        // points to exactly one format name.
        if (fname != null && (formatNamesWithExtension = MFileFormatUtil.getFormatNamesWithExtension(fname)).size() == 1) {
            return formatNamesWithExtension.get(0);
        }
        // A whole input of one line that no format takes is read as SMILES, the first one-line
        // structure format, so that the SMILES parser tells what is wrong with it.
        if (possibleFormats.isEmpty() && inputEnded && lineList.size() == 1) {
            return "smiles";
        }
        // get the possible formats with the highest priority
        List<String> lowestPriorityFormats = new ArrayList<>();
        int lowestPriority = Integer.MAX_VALUE;
        for (final String possibleFormat : possibleFormats) {
            final int priority = MFileFormat.getSubFormatPriority(possibleFormat);
            if (priority < lowestPriority) {
                lowestPriority = priority;
                lowestPriorityFormats = new ArrayList<>();
                lowestPriorityFormats.add(possibleFormat);
            }
            else if (priority == lowestPriority) {
                lowestPriorityFormats.add(possibleFormat);
            }
        }
        if (lowestPriorityFormats.size() == 1) {
            return lowestPriorityFormats.get(0);
        }

        final StringBuilder sb = new StringBuilder("Cannot recognize format (");
        sb.append(lowestPriorityFormats);
        sb.append("?)");

        final StringBuilder fileContent = new StringBuilder();
        // At most 253 characters of the stored lines are quoted in the message; lines are joined
        // with no separator.
        final int charactersToPrint = 253;
        int charCount = 0;
        for (int lineCount = 0; charCount < charactersToPrint &&
                lineCount < lineList.size(); ) {
            final String line = lineList.get(lineCount++);
            final int appendedCharCount = Math.min(charactersToPrint - charCount, line.length());
            fileContent.append(line.substring(0, appendedCharCount));
            charCount += appendedCharCount;
        }
        if (fileContent.length() != 0) {
            sb.append("\nUnrecognized file contents:\n");
            sb.append(fileContent);
            sb.append("...\n");
        }
        throw new MolFormatException(sb.toString());
    }

    /**
     * Can contain duplicates if two recognizers still share a name, and such a duplicate makes
     * size() differ from 1.
     */
    List<String> getPossibleFormats() {
        final List<String> possibleFormats = new ArrayList<>();
        for (final Map<Recognizer, Collection<String>> recognizersAndRecognizableFormats : hierarchizedRecognizers) {
            for (final Collection<String> formatNames : recognizersAndRecognizableFormats.values()) {
                possibleFormats.addAll(formatNames);
            }
        }
        return possibleFormats;
    }
}
