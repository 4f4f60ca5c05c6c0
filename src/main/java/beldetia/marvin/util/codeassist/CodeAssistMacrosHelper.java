/*
 * Keeps an in-memory list of user macros and mirrors it to a single dotfile. The constructor loads
 * the file through readMacros. addToMacros and removeFromMacros change only the list, so
 * writeMacros must be called to persist them, and a later readMacros discards any unsaved change.
 * Each saved line holds name, macro text and description separated by tabs, and readMacros hands
 * every line to CompletableFactory.parseAsMacro.
 */
package beldetia.marvin.util.codeassist;

import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class CodeAssistMacrosHelper {

    /**
     * Resolved once when the class is initialized, so every instance reads and writes the same
     * file.
     */
    private static final String MACROS_PATH = DotfileUtil.getDotFile("/alchemist/.chemterm_macros").getAbsolutePath();
    private List<Completable> macros;

    CodeAssistMacrosHelper() {
        this.macros = new LinkedList<Completable>();

        readMacros();
    }

    /**
     * Returns a read-only snapshot, so later additions or removals on this helper do not show up
     * in a list already returned.
     */
    public List<Completable> getMacros() {
        List<Completable> list = new ArrayList<Completable>();
        for (Completable item : macros) {
            list.add(item);
        }
        return Collections.unmodifiableList(list);
    }

    public void addToMacros(Completable item) {
        macros.add(item);
    }

    public void removeFromMacros(Completable item) {
        macros.remove(item);
    }

    public void writeMacros() {

        Writer writer = null;
        try {
            File file = new File(MACROS_PATH);

            // A path without a parent directory yields null here. Otherwise any missing
            // directories are created so that FileWriter can create the file.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }

            // FileWriter truncates the file, so each save replaces the whole file with the current
            // list. Only UserDefinedCompletable items are written and all others are skipped.
            writer = new FileWriter(file);

            for (Completable item : macros) {
                if (item instanceof UserDefinedCompletable) {
                    String name = item.getName();
                    // Line breaks and tabs become the two-character sequences backslash-n and
                    // backslash-t. This keeps each item on one line and keeps its three fields
                    // tab-separated.
                    name = name.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
                    name = name.replaceAll("\t", "\\\\t");

                    StringBuffer buff = new StringBuffer(name);
                    buff.append("\t");
                    String macro = ((UserDefinedCompletable) item).getMacro();
                    macro = macro.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
                    macro = macro.replaceAll("\t", "\\\\t");

                    buff.append(macro);
                    buff.append("\t");

                    String desc = item.getDescription();
                    desc = desc.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
                    desc = desc.replaceAll("\t", "\\\\t");

                    buff.append(desc);
                    buff.append("\n");

                    writer.write(buff.toString());
                }
            }
        } catch (IOException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void readMacros() {
        // The list is cleared first, so if the file cannot be opened the list ends up empty. Lines
        // for which the factory returns null are skipped.
        macros.clear();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MACROS_PATH));

            String line = reader.readLine();
            while (line != null) {
                Completable item = CompletableFactory.parseAsMacro(line);
                if (item != null) {
                    macros.add(item);
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
