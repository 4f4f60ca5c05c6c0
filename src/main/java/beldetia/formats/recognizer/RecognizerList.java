/*
 * Keeps format candidates grouped into priority levels as three parallel per-level lists of
 * recognizer, format and format name, with one entry for each name a format has, so one index on a
 * level refers to the same entry in all three lists. The constructor groups formats by their
 * default priority and builds recognizers only for level 0; other levels hold null recognizers
 * until makeLevel is called for them. Recognizer's deprecated tryToRecognize narrows the
 * candidates through remove and removeAllExcept, and the flat-index accessors walk the levels in
 * order.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A collection of recognizers and the related metadata.
 *
 * @deprecated This class is to be referenced only by {@link Recognizer#tryToRecognize(String, int, RecognizerList)} to remove the supported format names.
 */
@Deprecated
public class RecognizerList {

    /**
     * These three arrays are indexed by level, and each add or remove must touch all three lists
     * at the same position to keep them aligned.
     */
    private List[] recognizerList; // Recognizer lists per level
    private List[] formatList; // MFileFormat lists per level
    private List[] subformatList; // format name lists per level

    /**
     * Per level, whether makeLevel has replaced the placeholder nulls with real recognizers and
     * sorted the entries.
     */
    private boolean[] made;

    /**
     * Creates a list of recognizer.
     *
     * @param mff The list of the addressed formats.
     * @throws beldetia.formats.MolFormatException if something goes wrong with the MFileFormat classes.
     */
    RecognizerList(final MFileFormat[] mff) throws MolFormatException {
        // Level i holds the formats whose default priority is i, so a format with priority 2 lands
        // at hierarchy[2].
        final MFileFormat[][] hierarchy = hierarchizeFormats(mff);

        recognizerList = new List[hierarchy.length];
        formatList = new List[hierarchy.length];
        subformatList = new List[hierarchy.length];
        made = new boolean[hierarchy.length];
        for (int level = 0; level < hierarchy.length; level++) {
            recognizerList[level] = new ArrayList(hierarchy[level].length);
            formatList[level] = new ArrayList(hierarchy[level].length);
            subformatList[level] = new ArrayList(hierarchy[level].length);
            made[level] = false;
            for (int i = 0; i < hierarchy[level].length; i++) {
                final MFileFormat f = hierarchy[level][i];
                final String[] names = f.getNames();
                for (int j = 0; j < names.length; j++) {
                    // A null placeholder keeps the recognizer list the same length as the other
                    // two until makeLevel fills it.
                    recognizerList[level].add(null);
                    formatList[level].add(f);
                    subformatList[level].add(names[j]);
                }
            }
        }
        makeLevel(0);
    }

    /**
     * Builds empty lists for the given number of levels without grouping any formats or creating
     * recognizers.
     */
    private RecognizerList(final int nlevels) {
        recognizerList = new List[nlevels];
        formatList = new List[nlevels];
        subformatList = new List[nlevels];
        for (int level = 0; level < nlevels; level++) {
            recognizerList[level] = new ArrayList();
            formatList[level] = new ArrayList();
            subformatList[level] = new ArrayList();
        }
    }

    // Access --------------------------------------------------------------------------------------

    boolean isLevelMade(final int level) {
        return made[level];
    }

    @Override
    public String toString() {
        final int n = size();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            final String fmt = getName(i);
            if (i > 0) {
                // A size of three with names a, b and c gives "a, b or c"; a single name gets no
                // separator.
                sb.append(i == n - 1 ? " or " : ", ");
            }
            sb.append(fmt);
        }
        return sb.toString();
    }

    /**
     * Creates one recognizer per format name and orders the level by descending name priority. A
     * new entry goes before the first existing entry with lower priority, so equal priorities keep
     * their arrival order; priorities 2, 5, 5 end up as 5, 5, 2, with the second 5 after the
     * first.
     */
    void makeLevel(final int level) throws MolFormatException {
        // Only sizes the new lists; the loop itself runs over formatList.
        final int n = recognizerList[level].size();
        final List reclist = new ArrayList(n);
        final List mfflist = new ArrayList(n);
        final List sublist = new ArrayList(n);
        for (int i = 0; i < formatList[level].size(); i++) {
            final MFileFormat mff = (MFileFormat) formatList[level].get(i);
            final String fmt = (String) subformatList[level].get(i);
            final Recognizer r = mff.createRecognizer(fmt);
            final int p = mff.getPriority(fmt);
            boolean inserted = false;
            for (int k = 0; !inserted && k < reclist.size(); k++) {
                final String fmtk = (String) sublist.get(k);
                final MFileFormat mffk = (MFileFormat) mfflist.get(k);
                final Recognizer rk = (Recognizer) reclist.get(k);
                final int pk = mffk.getPriority(fmtk);
                if (p > pk) {
                    reclist.add(k, r);
                    mfflist.add(k, mff);
                    sublist.add(k, fmt);
                    inserted = true;
                }
            }
            if (!inserted) {
                reclist.add(r);
                mfflist.add(mff);
                sublist.add(fmt);
            }
        }
        // The sorted lists replace the old ones, which also drops the null placeholders.
        recognizerList[level] = reclist;
        formatList[level] = mfflist;
        subformatList[level] = sublist;
        made[level] = true;
    }

    public int size() {
        int n = 0;
        for (int level = 0; level < recognizerList.length; level++) {
            n += recognizerList[level].size();
        }
        return n;
    }

    public int getLevelCount() {
        return recognizerList.length;
    }

    public int size(final int level) {
        return recognizerList[level].size();
    }

    public Recognizer getRecognizer(final int level, final int i) {
        return (Recognizer) recognizerList[level].get(i);
    }

    MFileFormat getFormat(final int level, final int i) {
        return (MFileFormat) formatList[level].get(i);
    }

    /**
     * Counts through the levels in order, but within a level it counts from the end. With level
     * sizes 2 and 3, i = 3 leaves ii = 1 on the second level and returns the entry at 3 - 1 - 1 =
     * 1.
     */
    String getName(final int i) {
        int ii = i;
        for (int level = 0; level < subformatList.length; level++) {
            final int n = subformatList[level].size();
            if (ii < n) {
                return (String) subformatList[level].get(n - ii - 1);
            }
            ii -= n;
        }
        // Reached when i is at least the total size, or when i is negative and no level is empty.
        throw new ArrayIndexOutOfBoundsException("Array index out of bounds " + i + " >= " + size());
    }

    String getName(final int level, final int i) {
        return (String) subformatList[level].get(i);
    }

    /**
     * Returns the first match, searching lower levels first, as a {level, index} pair.
     */
    public int[] indicesOf(final String format) {
        for (int level = 0; level < getLevelCount(); level++) {
            for (int i = 0; i < size(level); i++) {
                if (getName(level, i).equals(format)) {
                    return new int[]{level, i};
                }
            }
        }
        return null; // format not found
    }

    /**
     * Only the first entry with this name is removed; an unknown name does nothing.
     */
    public void remove(final String format) {
        final int[] i = indicesOf(format);
        if (i != null) {
            remove(i[0], i[1]);
        }
    }

    /**
     * Output follows the order of the tokens, not the stored order. An already-kept name met again
     * on a level is skipped, so each name is kept at most once per level.
     */
    public void removeAllExcept(final String formats) {
        // Tokens are split on whitespace, the same separator Recognizer's deprecated method uses
        // when it joins names. An empty string has no tokens, so every entry is dropped.
        final StringTokenizer st = new StringTokenizer(formats);
        final int n = st.countTokens();
        final List[] reclist = new List[getLevelCount()];
        final List[] mfflist = new List[getLevelCount()];
        final List[] sublist = new List[getLevelCount()];
        // New lists are filled while the old ones are still read, because the old lists are
        // scanned once per token.
        for (int level = 0; level < getLevelCount(); level++) {
            reclist[level] = new ArrayList();
            mfflist[level] = new ArrayList();
            sublist[level] = new ArrayList();
        }
        for (int i = 0; i < n; i++) {
            final String xfmt = st.nextToken();
            for (int level = 0; level < getLevelCount(); level++) {
                for (int j = 0; j < size(level); j++) {
                    final Recognizer rec = getRecognizer(level, j);
                    final MFileFormat mff = getFormat(level, j);
                    final String fmt = getName(level, j);
                    if (sublist[level].contains(fmt)) {
                        continue;
                    }
                    else if (fmt.equals(xfmt)) {
                        reclist[level].add(rec);
                        mfflist[level].add(mff);
                        sublist[level].add(fmt);
                    }
                }
            }
        }
        // The existing List objects are cleared and refilled instead of replaced, so the arrays
        // keep the same list instances.
        for (int level = 0; level < getLevelCount(); level++) {
            recognizerList[level].clear();
            formatList[level].clear();
            subformatList[level].clear();
            for (int i = 0; i < reclist[level].size(); i++) {
                recognizerList[level].add(reclist[level].get(i));
                formatList[level].add(mfflist[level].get(i));
                subformatList[level].add(sublist[level].get(i));
            }
        }
    }

    public void removeAllExcept(final long flags, final long mask) {
        for (int level = 0; level < getLevelCount(); level++) {
            // Walking backwards keeps the indices that are still to be visited valid after a
            // removal.
            for (int i = size(level) - 1; i >= 0; i--) {
                final MFileFormat mff = getFormat(level, i);
                // A format whose flags do not match the given mask loses every name entry it has
                // on the level.
                if (!mff.matches(null, flags, mask)) {
                    remove(level, i);
                }
            }
        }
    }

    private void remove(final int level, final int i) {
        recognizerList[level].remove(i);
        formatList[level].remove(i);
        subformatList[level].remove(i);
    }

    // Priority management -------------------------------------------------------------------------

    /* Returns format info organized in levels according to their priority; level i holds the formats of priority i. */
    private MFileFormat[][] hierarchizeFormats(final MFileFormat[] mff) {
        // Priorities must not be negative; countRecognizers indexes by priority and would go out
        // of range for a negative one.
        final int nlevels = countLevels(mff);
        final int[] num = countRecognizers(mff, nlevels);
        final MFileFormat[][] hierarchy = new MFileFormat[nlevels][];
        for (int i = 0; i < nlevels; i++) {
            final int n = num[i];
            hierarchy[i] = new MFileFormat[n];
            // A priority with no formats leaves an empty level, so level numbers stay equal to
            // priorities.
            if (n != 0) {
                for (int k = 0, j = 0; j < mff.length; j++) {
                    final MFileFormat f = mff[j];
                    // Formats are kept in input order within their level.
                    final int ord = f.getPriority(null);
                    if (ord == i) {
                        hierarchy[i][k++] = f;
                    }
                }
            }
        }
        return hierarchy;
    }

    private static int[] countRecognizers(final MFileFormat[] mff, final int nlevels) {
        final int[] num = new int[nlevels];
        for (int i = 0; i < mff.length; i++) {
            final int ord = mff[i].getPriority(null);
            num[ord]++;
        }
        return num;
    }

    /**
     * Gives the highest default priority plus one; an empty array gives zero levels.
     */
    private static int countLevels(final MFileFormat[] mff) {
        int maxord = -1;
        for (int i = 0; i < mff.length; i++) {
            final int ord = mff[i].getPriority(null);
            if (ord > maxord) {
                maxord = ord;
            }
        }
        return maxord + 1;
    }

}
