package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.DefaultCompletable;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's favorite Chemical Terms functions, kept in a dotfile (one line per favorite: its type and
 * name separated by a tab).
 */
public class CodeAssistFavoritesHelper {

    private final File file;
    private final List<Completable> favorites = new ArrayList<>();

    /** Favorites of the user's dotfile. */
    public CodeAssistFavoritesHelper() {
        this(DotfileUtil.getDotFile("/alchemist/.chemterm_favorites"));
    }

    /** Favorites kept in the given file. */
    public CodeAssistFavoritesHelper(File file) {
        this.file = file;
        readFavorites();
    }

    /** The favorites in their order (a snapshot). */
    public List<Completable> getFavorites() {
        // A copy, so callers can iterate while favorites are added or removed.
        return Collections.unmodifiableList(new ArrayList<>(favorites));
    }

    /** Adds a favorite (once). */
    public void addFavorite(Completable c) {
        // Favorites are matched by name only, so a name already present under another type is not
        // added again.
        if (indexOf(c.getName()) < 0) {
            favorites.add(c);
        }
    }

    public void removeFavorite(Completable c) {
        int i = indexOf(c.getName());
        if (i >= 0) {
            favorites.remove(i);
        }
    }

    private int indexOf(String name) {
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Reads the favorites from the file again (dropping unsaved changes). */
    public void readFavorites() {
        // Cleared first, so a missing file means no favorites.
        favorites.clear();
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                // A line without exactly a type and a non-empty name is skipped; repeated names
                // are dropped by addFavorite.
                String[] f = line.split("\t");
                if (f.length == 2 && !f[1].isEmpty()) {
                    try {
                        addFavorite(new DefaultCompletable(f[1], Completable.CompletableType.valueOf(f[0])));
                    } catch (IllegalArgumentException e) {
                        // a line of an unknown type is skipped
                    }
                }
            }
        } catch (IOException e) {
            // A read error leaves no favorites rather than a partial list.
            favorites.clear();
        }
    }

    /** Writes the favorites to the file. */
    public void writeFavorites() {
        // Creates the dotfile's directory on the first save.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer w = new FileWriter(file)) {
            for (Completable c : favorites) {
                w.write(c.getType().name() + "\t" + c.getName() + "\n");
            }
        } catch (IOException e) {
            // A write error is only reported; the favorites stay in memory.
            System.err.println("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
