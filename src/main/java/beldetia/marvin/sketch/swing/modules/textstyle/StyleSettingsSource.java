package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.util.settings.SettingsSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * StyleSettingsSource describes a properties file that contains a set of Styles for the application as
 * key-value pairs. The description is needed to load a {@link StylePropertiesLoader StylePropertiesLoader}
 * to get the concrete Style properties which are used by the application.
 * </p><p>
 * A StyleSettingsSource addresses a designated file which contains Style resources. The properties
 * which are read through this source contains getter information of Style resource files and not Style
 * properties themselves. These Style resource files can be called by the
 * {@link StylePropertiesLoader StylePropertiesLoader}.
 *
 */
public class StyleSettingsSource implements SettingsSource {

    private static final String FILE_PATH_SEPARATOR = "/";

    /**
     * path of the java package where Style resources are.
     */
    private String path;
    /**
     * name of the directory representing the folder of Style resources. Location of a Style resource file
     * is the concatenation of <pre>path</pre>, <pre>directoryName</pre> and <pre>properiesname</pre>.
     */
    private String directoryName;
    /**
     * Name of the properties file which contains information on Style resource files.
     */
    private String sourceListName;
    /**
     * Name of the Style which will be loaded.
     */
    private String styleNameToLoad;

    /**
     * Constructs StyleSettingsSource. Object to access the Style properties source.
     * </p><p>
     * If the <pre>styleNameToLoad</pre> parameter is <pre>null</pre>, one of the Styles, listed
     * in the properties file <pre>path/style directory/source list name</pre> will be loaded, when
     * the {@link #toInputStream() toInputStream} is
     * called to load Sketch's Styles.
     *
     * @param path                 path of the java package where the concrete Style resources are.
     * @param directoryName        name of the directory of the concrete Style resources.
     * @param sourceListName       name of the resource file which contains the name of Style reources.
     */
    public StyleSettingsSource(String path, String directoryName, String sourceListName) {
        this(path, directoryName, sourceListName, null);
    }

    /**
     * Constructs StyleSettingsSource. Object to access the Style properties source.
     *
     * @param path                 path of the java package where the concrete Style resources are.
     * @param directoryName        name of the directory of the concrete Style resources.
     * @param sourceListName       name of the resource file which contains the name of Style resources.
     * @param styleNameToLoad name of the Style which will be loaded.
     */
    public StyleSettingsSource(String path, String directoryName, String sourceListName, String styleNameToLoad) {
        this.path = path;
        this.directoryName = directoryName;
        this.sourceListName = sourceListName;
        this.styleNameToLoad = styleNameToLoad;
    }

    /**
     * If the file which contains the list of possible Styles at the <pre>path/style directory/source list name</pre>
     * cannot be found, returns <pre>null</pre>. If the list can be loaded, but no proper given Style exists in the
     * file, returns <pre>null</pre>.
     *
     * @return InputStream of the selected Style, otherwise null.
     */
    public InputStream toInputStream() {
        Properties list = new Properties();

        try {
            // The resource name is path/directoryName/sourceListName, for example
            // /beldetia/marvin/textstyles/text_styles.properties.
            String name = path + FILE_PATH_SEPARATOR + directoryName + FILE_PATH_SEPARATOR + sourceListName;
            InputStream listStream = StyleSettingsSource.class.getResourceAsStream(name);
            // A missing list resource yields null instead of an exception.
            if (listStream == null) {
                return null;
            }
            list.load(listStream);
        } catch (IOException e) {
            return null;
        }
        // An empty list has no style to choose, so null is returned.
        if (list.isEmpty()) {
            return null;
        }
        // With no style name, the first key in Properties iteration order is used, and that order
        // is unspecified. If the requested name is missing from the list, styleFileName becomes
        // null, the resource path ends in "null", and the lookup normally returns null.
        String styleFileName = styleNameToLoad != null ?
                list.getProperty(styleNameToLoad) :
        	list.getProperty(list.stringPropertyNames().iterator().next());

        // The caller owns the returned stream and must close it. The list stream opened above is
        // never closed here.
        return StyleSettingsSource.class.getResourceAsStream(
                path + FILE_PATH_SEPARATOR + directoryName + FILE_PATH_SEPARATOR + styleFileName);
    }

}
