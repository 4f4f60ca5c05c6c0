package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.util.DotfileUtil;
import beldetia.util.settings.SettingsBuilder;
import beldetia.util.settings.loader.PropertyValidator;
import beldetia.util.settings.merger.PropertiesMerger;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * TextStyleRepository initializes the TextStyle files into a singleton data repository.
 * </p><p>
 * The Style is looked up at <pre>path of this package/text style directory/text styles definition file</pre>
 * and a default Style is used for those properties which can not be found in the Style.
 *
 */
public final class TextStyleRepository {
    /**
     * The instance is created eagerly when the class initializes, so the style files are read on
     * first access to the class.
     */
    private static TextStyleRepository textStyleRepository = new TextStyleRepository();
    /**
     * Parent package of Style resources.
     */
    private static final String DEFAULT_STYLE_PACKAGE_PARENT = "/beldetia/marvin";
    /**
     * Name of the package where Style resides.
     */
    private static final String DEFAULT_STYLE_PACKAGE = "textstyles";

    /**
     * Resource file which contains the name of the ultimate default Styles used by the application.
     */
    private static final String STYLE_FILE_DESCRIPTOR = "text_styles.properties";

    /**
     * The default Style.
     */
    private final TextStyle defaultStyle;

    /**
     * The current Style.
     */
    private TextStyle currentStyle;

    /**
     * Fetch TextStyleRepository is a singleton for the application.
     *
     * @return TextStyleRepository
     */
    public static TextStyleRepository getInstance() {
        return textStyleRepository;
    }

    /**
     * Constructs TextStyleRepository by initializing the Styles.
     * </p><p>
     * After processing, the <pre>currentStyle</pre> holds the concrete values from the
     * file and from default Style.
     */
    private TextStyleRepository() {
        // The loader resolves style files under the textstyles directory, while the source reads
        // the list from /beldetia/marvin/textstyles.
        StylePropertiesLoader loader = new StylePropertiesLoader(createValidators(), DEFAULT_STYLE_PACKAGE);
        SettingsBuilder<Properties> settingsBuilder =
                new SettingsBuilder<Properties>()
                        .addSource(new StyleSettingsSource(DEFAULT_STYLE_PACKAGE_PARENT, DEFAULT_STYLE_PACKAGE, STYLE_FILE_DESCRIPTOR))
                        .addSettingsResourceName(DEFAULT_STYLE_PACKAGE + "/" + STYLE_FILE_DESCRIPTOR)
                        .withLoader(loader)
                        .withMerger(new PropertiesMerger());
        // build merges the found style over the defaults. buildDefaults gives the default style
        // alone.
        currentStyle = new TextStyle(settingsBuilder.build());
        defaultStyle = new TextStyle(settingsBuilder.buildDefaults());
    }

    /**
     * Getter for current Style.
     *
     * @return current Style.
     */
    public TextStyle getCurrentStyle() {
        return currentStyle;
    }

    /**
     * Sets current Style.
     *
     * @param style the new current Style
     */
    public void setCurrentStyle(TextStyle style) {
        // Only the in-memory style changes. persist must be called to write it to disk.
        currentStyle = style;
    }

    /**
     * Saves the current Style to the <pre>textstyles</pre> dot file directory.
     * </p><p>
     * The Style is stored in default.properties, and its file name is recorded in the
     * {@link #STYLE_FILE_DESCRIPTOR STYLE_FILE_DESCRIPTOR} file.
     *
     * @exception IOException if the file cannot be stored.
     */
    public void persist() throws IOException {
        // The style is always written to default.properties, overwriting any earlier saved style.
        String fileName = "default.properties";
        FileOutputStream fos = null;
        // Store Style
        try {
            File file = DotfileUtil.getDotFileWithEnsuredPath(DEFAULT_STYLE_PACKAGE + "/" + fileName);
            fos = new FileOutputStream(file);
            currentStyle.getAsProperties().store(fos, null);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        // Store the filename, where the Style information is saved
        Properties props = new Properties();
        // The key matches the loader's Beldetia key, so the next load picks default.properties
        // from the list.
        props.put("Beldetia", fileName);
        try {
            File file = DotfileUtil.getDotFileWithEnsuredPath(DEFAULT_STYLE_PACKAGE + "/" + STYLE_FILE_DESCRIPTOR);
            fos = new FileOutputStream(file);
            props.store(fos, null);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Getter for the default Style.
     *
     * @return defaultStyle.
     */
    public TextStyle getDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Validators contains the possible values for the properties in the Style.
     *
     * @return Validators.
     */
    private Map<String, PropertyValidator> createValidators() {
        Map<String, PropertyValidator> validators = new HashMap<String, PropertyValidator>();
        validators.put("fontName",
                new PropertyValidator() {
                    public boolean isValidProperty(String value) {
                        // Only font names installed on this system are accepted.
                        return SystemFonts.getSystemFonts().contains(value);
                    }
                });
        validators.put("fontColor",
                new PropertyValidator() {
                    public boolean isValidProperty(String value) {
                        try {
                            // A leading character, such as '#', is skipped and the rest is read as
                            // hex. For example, "#FF0000" gives 0xFF0000. An empty value throws
                            // StringIndexOutOfBoundsException, which this catch does not handle.
                            new Color(Integer.parseInt(value.substring(1), 16));
                            return true;
                        } catch (IllegalArgumentException e) {
                            return false;
                        }
                    }
                });
        validators.put("fontSize",
                new PropertyValidator() {
                    public boolean isValidProperty(String value) {
                        try {
                            int i = Integer.valueOf(value);
                            // Sizes of 2 or below are rejected, so 3 is the smallest accepted
                            // size. Non-numbers fail as NumberFormatException.
                            if (i <= 2) {
                                return false;
                            }
                            return true;
                        } catch (IllegalArgumentException e) {
                            return false;
                        }
                    }

                });
        validators.put("horizontalAlignment",
                new PropertyValidator() {
                    public boolean isValidProperty(String value) {
                        try {
                            // Alignment names are matched case-insensitively against the enum
                            // constants.
                            TextStyle.HorizontalAlignment.valueOf(value.toUpperCase());
                            return true;
                        } catch (IllegalArgumentException e) {
                            return false;
                        }
                    }
                }
        );
        validators.put("verticalAlignment",
                new PropertyValidator() {
                    public boolean isValidProperty(String value) {
                        try {
                            TextStyle.VerticalAlignment.valueOf(value.toUpperCase());
                            return true;
                        } catch (IllegalArgumentException e) {
                            return false;
                        }
                    }
                }
        );
        PropertyValidator booleanValidator = new PropertyValidator() {
            public boolean isValidProperty(String value) {
                // Only "true" or "false", in any case, are accepted. A null value throws.
                String v = value.toLowerCase();
                return "true".equals(v) || "false".equals(v);
            }
        };
        validators.put("isBold", booleanValidator);
        validators.put("isItalic", booleanValidator);
        return validators;
    }
}
