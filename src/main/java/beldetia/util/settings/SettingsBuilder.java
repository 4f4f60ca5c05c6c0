package beldetia.util.settings;

import beldetia.util.DotfileUtil;
import beldetia.util.settings.loader.PropertiesLoader;
import beldetia.util.settings.merger.PropertiesMerger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Builds settings from defaults and user files: the default sources (for example resources of the
 * application) are read first, then the named settings files of the user's Marvin directory are
 * laid over them. Each source is read with the loader (which drops invalid values) and laid over
 * the result so far with the merger.
 * @param <T> the settings type (properties)
 */
public class SettingsBuilder<T> {

    private final List<SettingsSource> sources = new ArrayList<SettingsSource>();
    private final List<String> resourceNames = new ArrayList<String>();
    private PropertiesLoader loader;
    /**
     * The loader has no default: withLoader must be called before build() or buildDefaults(), or
     * load() is called on null.
     */
    private PropertiesMerger merger = new PropertiesMerger();

    /** Adds a source of default settings. */
    public SettingsBuilder<T> addSource(SettingsSource source) {
        sources.add(source);
        return this;
    }

    /** Adds a settings file of the user's Marvin directory (a path relative to it). */
    public SettingsBuilder<T> addSettingsResourceName(String name) {
        resourceNames.add(name);
        return this;
    }

    public SettingsBuilder<T> withLoader(PropertiesLoader l) {
        loader = l;
        return this;
    }

    public SettingsBuilder<T> withMerger(PropertiesMerger m) {
        merger = m;
        return this;
    }

    /** The defaults with the user's settings over them. */
    @SuppressWarnings("unchecked")
    public T build() {
        Properties p = defaults();
        for (String name : resourceNames) {
            final File f = DotfileUtil.getDotFile(name);
            // Missing user files are skipped. Later names override earlier ones.
            if (f.exists()) {
                // A failed read gives null, which the merger treats as no overrides, so p stays
                // unchanged.
                p = merger.merge(p, loader.load(new SettingsSource() {
                    public InputStream toInputStream() {
                        try {
                            return new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            // The file can vanish after exists(). A null stream loads as empty
                            // settings.
                            return null;
                        }
                    }
                }));
            }
        }
        // Unchecked: T must be Properties or a supertype, or the caller gets a ClassCastException.
        return (T) p;
    }

    /** The defaults alone. */
    @SuppressWarnings("unchecked")
    public T buildDefaults() {
        return (T) defaults();
    }

    private Properties defaults() {
        Properties p = new Properties();
        for (SettingsSource s : sources) {
            // Sources are laid over each other in the order added, so a later source overrides an
            // earlier one.
            p = merger.merge(p, loader.load(s));
        }
        return p;
    }
}
