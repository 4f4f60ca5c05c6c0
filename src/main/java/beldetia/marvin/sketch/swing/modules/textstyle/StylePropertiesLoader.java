package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.util.settings.SettingsSource;
import beldetia.util.settings.loader.PropertiesLoader;
import beldetia.util.settings.loader.PropertyValidator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Load .properties files which define Styles.
 * </p><p>
 * A {@link StyleSettingsSource StyleSettingsSource} is loaded as
 * {@link PropertiesLoader#load(SettingsSource) PropertiesLoader.load()}.
 * </p><p>
 * Any other source is read as a list of Style files. The file named under the
 * {@link #DEFAULT_BELDETIA_STYLE_NAME DEFAULT_BELDETIA_STYLE_NAME} key is loaded; if that key does not exist,
 * the file of the first listed entry is loaded.
 *
 */
public class StylePropertiesLoader extends PropertiesLoader {

    /**
     * Default Style's metainfo key to identify original Style properties file.
     */
    private static final String DEFAULT_BELDETIA_STYLE_NAME = "Beldetia";
    /**
     * Source directory location of default Styles.
     */
    private String styleDirectory;

    /**
     * Constructs propertyLoader.
     *
     * @param validators   validators used to check if a property can be loaded. Should be the same as the UserSettings
     *                     class who feeds this Loader.
     * @param styleDirectory source directory location of default Styles.
     */
    public StylePropertiesLoader(Map<String, PropertyValidator> validators, String styleDirectory) {
        super(validators);
        this.styleDirectory = styleDirectory;
    }

    /**
     * Loads the properties from the source.
     *
     * @param source source of properties to load.
     * @return properties which are loaded from source, or null if reading fails.
     */
    @Override
    public Properties load(SettingsSource source) {
        // Style sources are loaded as plain properties. Any other source is treated as a list that
        // names a style file.
        if (source instanceof StyleSettingsSource) {
            return super.load(source);
        }
        Properties props = new Properties();
        Properties retval = new Properties();

        // A missing source or stream yields empty properties rather than null. Only IO failures
        // return null.
        if (source == null || source.toInputStream() == null) {
            return retval;
        }

        try {
            props.load(source.toInputStream());
            // The Beldetia key is preferred. Otherwise the first key in iteration order is used,
            // and Properties order is unspecified.
            String propFile = props.getProperty(DEFAULT_BELDETIA_STYLE_NAME);
            File f = null;
            if (propFile != null) {
                // The style file is resolved under styleDirectory relative to getCWD().
                f = new File(getCWD(), styleDirectory + "/" + propFile);
            } else if (props.stringPropertyNames().iterator().hasNext()) {
                String propName = props.stringPropertyNames().iterator().next();
                f = new File(getCWD(), styleDirectory + "/" + props.getProperty(propName));
            }

            if (f != null) {
                FileReader reader = new FileReader(f);
                retval.load(reader);
                reader.close();
                // Validation runs on the loaded style values (retval).
                validateProperties(retval);
            }
        } catch (IOException e) {
            return null;
        }
        return retval;
    }

}
