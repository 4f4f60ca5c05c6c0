package beldetia.naming.n2s.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps whose values are expensive to compute (e.g. looked up over the network) and are kept.
 */
public class CachedMap {

    private CachedMap() {
    }

    /**
     * A string map kept in a file ("key TAB value" lines): a key not yet in it is computed once
     * with {@link #compute(String)} and appended to the file.
     * @param <E> the exception the computation may throw
     */
    public abstract static class CachedStringMap<E extends Exception> {

        private final File file;
        private Map<String, String> map;

        public CachedStringMap(File file) {
            this.file = file;
        }

        /** Computes the value of a key not found in the cache; null values are not kept. */
        public abstract String compute(String key) throws E;

        /**
         * Synchronized: compute runs under the lock, so each key is computed once per map and file
         * appends do not interleave.
         */
        public synchronized String get(String key) throws E {
            // The file is read once, on the first get.
            if (map == null) {
                map = load();
            }
            String v = map.get(key);
            // A null from compute is not kept, so the key is computed again on the next get.
            if (v == null && !map.containsKey(key)) {
                v = compute(key);
                if (v != null) {
                    map.put(key, v);
                    store(key, v);
                }
            }
            return v;
        }

        private Map<String, String> load() {
            Map<String, String> res = new HashMap<>();
            if (!file.isFile()) {
                return res;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String l = r.readLine(); l != null; l = r.readLine()) {
                    int tab = l.indexOf('\t');
                    // Lines without a tab, or with an empty key, are skipped. The split is at the
                    // first tab, so values may hold tabs. A later line for the same key wins.
                    if (tab > 0) {
                        res.put(l.substring(0, tab), l.substring(tab + 1));
                    }
                }
            } catch (IOException ex) {
                // an unreadable cache only costs new lookups
            }
            return res;
        }

        private void store(String key, String value) {
            // A newline in a key or value, or a tab in a key, would break the "key TAB value" line
            // format. Such entries stay in memory only.
            if (key.indexOf('\n') >= 0 || value.indexOf('\n') >= 0 || key.indexOf('\t') >= 0) {
                return;
            }
            // Opened for appending: each new entry adds one line.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(key + "\t" + value + "\n");
            } catch (IOException ex) {
                // the value stays cached in memory
            }
        }
    }
}
