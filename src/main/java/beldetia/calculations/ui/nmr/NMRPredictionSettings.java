/*
 * Keeps the NMR prediction preferences in a Properties map that is filled first from a bundled
 * default resource and then overlaid by a per-user file, and writes the whole map back to that
 * file on save. Each typed getter reads one string key and parses it as a boolean, double, enum
 * name or hex color, falling back to false, 0 or null when the key is absent. Each setter stores
 * the string form and reports the old and new value through one shared PropertyChangeSupport. The
 * nucleus alone lives in a field, so it is never loaded or saved. The two applySettings overloads
 * copy stored values into a spectrum or a calculator builder.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.result.NMRChartComponent;
import beldetia.util.DotfileUtil;

import com.beldetia.chart.dataset.DataSet;

import java.awt.Color;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds user settings for {@link NMRSpectrum}s.
 */
public class NMRPredictionSettings {

    /**
     * These keys name entries in the properties files and double as the property names of change
     * events, so renaming one breaks both stored files and any listener filtering on it.
     */
    public static final String PROPERTY_KEY_COUPLING = "coupling";
    public static final String PROPERTY_KEY_FREQUENCY = "frequency";
    public static final String PROPERTY_KEY_IMPLICIT_H_MODE = "implicitHmode";
    public static final String PROPERTY_KEY_DISPLAY_INTEGRAL_1H = "integral1H";
    public static final String PROPERTY_KEY_DISPLAY_INTEGRAL_13C = "integral13C";
    public static final String PROPERTY_KEY_INDIVIDUAL_MULTIPLET = "multipletSelection";
    public static final String PROPERTY_KEY_ZOOM_FOLLOWS = "following";

    public static final String PROPERTY_KEY_UNIT = "measurementUnit";
    public static final String PROPERTY_KEY_RENDER_MODE = "renderMode";
    public static final String PROPERTY_KEY_INFO_TYPE = "infoType";
    public static final String PROPERTY_KEY_REFERENCE_INFO_TYPE = "referenceInfoType";
    public static final String PROPERTY_KEY_DISPLAY_LEGEND = "legendDisplay";
    public static final String PROPERTY_KEY_TEXT_ORIENTATION = "verticalText";
    public static final String PROPERTY_KEY_DISPLAY_DIFFERENCE = "displayDifference";
    /**
     * Unlike the other keys, this one only names change events, because the nucleus is kept in a
     * field and never written to the properties map.
     */
    public static final String PROPERTY_KEY_NUCLEUS = "nucleus";


    public static final String PROPERTY_KEY_SELECTION_COLOR = "selectionColor";
    public static final String PROPERTY_KEY_HIGHLIGHT_COLOR = "highlightColor";
    public static final String PROPERTY_KEY_SPECTRUM_COLOR = "spectrumColor";
    public static final String PROPERTY_KEY_REFERENCE_COLOR = "referenceColor";
    public static final String PROPERTY_KEY_INTEGRAL_COLOR = "integralColor";

    /**
     * Per-user file resolved through DotfileUtil; save always writes it, while load reads it only
     * when it already exists.
     */
    private static final File PROPERTY_FILE = DotfileUtil.getDotFile("/calculations/nmr/nmr.properties");
    /**
     * Classpath resource read through NMRPrediction.class; the leading slash makes the lookup
     * absolute rather than relative to that class's package.
     */
    private static final String DEFAULT_PROPERTY_PATH = "/beldetia/calculations/ui/nmr/nmr.properties";

    /**
     * Replaced by a new instance on every load and restore rather than cleared, so any reference
     * to the old map held elsewhere stops tracking the settings.
     */
    private Properties properties;
    /**
     * Final, so listeners registered here survive load and restoreDefaultSettings, which swap only
     * the properties map.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Set per calculation by NMRCalculatorDisplay before it builds a calculator; starts as null.
     */
    private NMRSpectrum.Nucleus nucleus;

    public NMRPredictionSettings() {
        properties = new Properties();
        // load replaces this fresh map straight away, so the map created above only matters if
        // load throws an unchecked exception.
        load();
    }

    /**
     * Loads default properties.
     * If a property file exists at PROPERTY_FILE path, then overrides the corresponding field.
     */
    public final void load() {
        try {
            // A new map is created so in-memory changes made since the last load are discarded;
            // unlike restoreDefaultSettings, load fires no change event, so listeners are not
            // told.
            properties = new Properties();
            properties.load(NMRPrediction.class.getResourceAsStream(DEFAULT_PROPERTY_PATH));

            // The user file is read after the defaults, so its keys override them while keys it
            // lacks keep their default values.
            if (PROPERTY_FILE.exists()) {
                try (FileInputStream in = new FileInputStream(PROPERTY_FILE)) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            // The failure is only printed; the map keeps whatever was read before it, for example
            // the defaults alone when the user file cannot be read.
            e.printStackTrace();
        }
    }

    /**
     * Saves properties to PROPERTY_FILE.
     */
    public final void save() {
        try {
            // The directory is created first because FileOutputStream cannot create a file whose
            // parent directory does not exist; the mkdirs result is not checked.
            final File nmrDirectory = DotfileUtil.getDotFile("/calculations/nmr");
            if (!nmrDirectory.exists()) {
                nmrDirectory.mkdirs();
            }

            try (FileOutputStream out = new FileOutputStream(PROPERTY_FILE)) {
                // The whole map is stored, defaults included, so after the first save the user
                // file holds a full copy of every setting.
                properties.store(out, "NMR Prediction properties");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores properties from the default properties.
     */
    public void restoreDefaultSettings() {
        try {
            // Only the in-memory map is reset; the user file stays unchanged until save is called,
            // so a later load would bring the user values back.
            properties = new Properties();
            properties.load(NMRPrediction.class.getResourceAsStream(DEFAULT_PROPERTY_PATH));
            // The null property name signals that any setting may have changed, and because the
            // old value is null and the new one is this object, the event always fires.
            changeSupport.firePropertyChange(null, null, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return changeSupport;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so both an absent key
     * and any other text give false.
     */
    public boolean isCouplingNeeded() {
        if (properties.getProperty(PROPERTY_KEY_COUPLING) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_COUPLING));
    }

    public void setCouplingNeeded(boolean couplingNeeded) {
        // The old value is read before the write so the event carries it; PropertyChangeSupport
        // fires nothing when old and new are equal, e.g. setting true over a stored "true".
        final boolean old = isCouplingNeeded();
        properties.setProperty(PROPERTY_KEY_COUPLING, String.valueOf(couplingNeeded));
        changeSupport.firePropertyChange(PROPERTY_KEY_COUPLING, old, couplingNeeded);
    }

    public double getFrequency() {
        // An absent key gives 0, while a present but non-numeric value makes Double.parseDouble
        // throw NumberFormatException to the caller.
        if (properties.getProperty(PROPERTY_KEY_FREQUENCY) == null) {
            return 0;
        }
        return Double.parseDouble(properties.getProperty(PROPERTY_KEY_FREQUENCY));
    }

    public void setFrequency(double frequency) {
        final double old = getFrequency();
        properties.setProperty(PROPERTY_KEY_FREQUENCY, String.valueOf(frequency));
        changeSupport.firePropertyChange(PROPERTY_KEY_FREQUENCY, old, frequency);
    }

    public boolean isImplicitHMode() {
        if (properties.getProperty(PROPERTY_KEY_IMPLICIT_H_MODE) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_IMPLICIT_H_MODE));
    }

    public void setImplicitHMode(boolean implicitHMode) {
        final boolean old = isImplicitHMode();
        properties.setProperty(PROPERTY_KEY_IMPLICIT_H_MODE, String.valueOf(implicitHMode));
        changeSupport.firePropertyChange(PROPERTY_KEY_IMPLICIT_H_MODE, old, implicitHMode);
    }

    public NMRSpectrum.Unit getUnit() {
        if (properties.getProperty(PROPERTY_KEY_UNIT) == null) {
            return null;
        }
        // valueOf needs the exact constant name, so a stored value that matches no constant throws
        // IllegalArgumentException instead of returning null.
        return NMRSpectrum.Unit.valueOf(properties.getProperty(PROPERTY_KEY_UNIT));
    }

    public void setUnit(NMRSpectrum.Unit unit) {
        final NMRSpectrum.Unit old = getUnit();
        properties.setProperty(PROPERTY_KEY_UNIT, String.valueOf(unit));
        changeSupport.firePropertyChange(PROPERTY_KEY_UNIT, old, unit);
    }

    public NMRSpectrum.Nucleus getNucleus() {
        return nucleus;
    }

    /**
     * Only the field changes; nothing is written to the properties map, so save does not persist
     * the nucleus.
     */
    public void setNucleus(final NMRSpectrum.Nucleus nucleus) {
        final NMRSpectrum.Nucleus old = getNucleus();
        this.nucleus = nucleus;
        changeSupport.firePropertyChange(PROPERTY_KEY_NUCLEUS, old, nucleus);
    }

    public boolean isDisplay13CIntegral() {
        if (properties.getProperty(PROPERTY_KEY_DISPLAY_INTEGRAL_13C) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_DISPLAY_INTEGRAL_13C));
    }

    public void setDisplay13CIntegral(boolean displayIntegral) {
        final boolean old = isDisplay13CIntegral();
        properties.setProperty(PROPERTY_KEY_DISPLAY_INTEGRAL_13C, String.valueOf(displayIntegral));
        changeSupport.firePropertyChange(PROPERTY_KEY_DISPLAY_INTEGRAL_13C, old, displayIntegral);
    }

    public boolean isDisplay1HIntegral() {
        if (properties.getProperty(PROPERTY_KEY_DISPLAY_INTEGRAL_1H) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_DISPLAY_INTEGRAL_1H));
    }

    public void setDisplay1HIntegral(boolean displayIntegral) {
        final boolean old = isDisplay1HIntegral();
        properties.setProperty(PROPERTY_KEY_DISPLAY_INTEGRAL_1H, String.valueOf(displayIntegral));
        changeSupport.firePropertyChange(PROPERTY_KEY_DISPLAY_INTEGRAL_1H, old, displayIntegral);
    }

    public boolean isSelectIndividualMultiplets() {
        if (properties.getProperty(PROPERTY_KEY_INDIVIDUAL_MULTIPLET) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_INDIVIDUAL_MULTIPLET));
    }

    public void setSelectIndividualMultiplets(boolean selectIndividualMultiplets) {
        final boolean old = isSelectIndividualMultiplets();
        properties.setProperty(PROPERTY_KEY_INDIVIDUAL_MULTIPLET, String.valueOf(selectIndividualMultiplets));
        changeSupport.firePropertyChange(PROPERTY_KEY_INDIVIDUAL_MULTIPLET, old, selectIndividualMultiplets);
    }

    public boolean isZoomFollows() {
        if (properties.getProperty(PROPERTY_KEY_ZOOM_FOLLOWS) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_ZOOM_FOLLOWS));
    }

    public void setZoomFollows(boolean zoomFollows) {
        final boolean old = isZoomFollows();
        properties.setProperty(PROPERTY_KEY_ZOOM_FOLLOWS, String.valueOf(zoomFollows));
        changeSupport.firePropertyChange(PROPERTY_KEY_ZOOM_FOLLOWS, old, zoomFollows);
    }

    public DataSet.ValueType getRenderMode() {
        if (properties.getProperty(PROPERTY_KEY_RENDER_MODE) == null) {
            return null;
        }
        // Same pattern as getUnit: an absent key gives null and an unknown name throws
        // IllegalArgumentException.
        return DataSet.ValueType.valueOf(properties.getProperty(PROPERTY_KEY_RENDER_MODE));
    }

    public void setRenderMode(DataSet.ValueType renderMode) {
        final DataSet.ValueType old = getRenderMode();
        properties.setProperty(PROPERTY_KEY_RENDER_MODE, String.valueOf(renderMode));
        changeSupport.firePropertyChange(PROPERTY_KEY_RENDER_MODE, old, renderMode);
    }

    public NMRChartComponent.InformationType getInfoType() {
        if (properties.getProperty(PROPERTY_KEY_INFO_TYPE) == null) {
            return null;
        }
        // Shares the InformationType enum with getReferenceInfoType, but each reads its own key,
        // so the two are set independently.
        return NMRChartComponent.InformationType.valueOf(properties.getProperty(PROPERTY_KEY_INFO_TYPE));
    }

    public void setInfoType(NMRChartComponent.InformationType infoType) {
        final NMRChartComponent.InformationType old = getInfoType();
        properties.setProperty(PROPERTY_KEY_INFO_TYPE, String.valueOf(infoType));
        changeSupport.firePropertyChange(PROPERTY_KEY_INFO_TYPE, old, infoType);
    }

    public NMRChartComponent.InformationType getReferenceInfoType() {
        if (properties.getProperty(PROPERTY_KEY_REFERENCE_INFO_TYPE) == null) {
            return null;
        }
        return NMRChartComponent.InformationType.valueOf(properties.getProperty(PROPERTY_KEY_REFERENCE_INFO_TYPE));
    }

    public void setReferenceInfoType(NMRChartComponent.InformationType referenceInfoType) {
        final NMRChartComponent.InformationType old = getReferenceInfoType();
        properties.setProperty(PROPERTY_KEY_REFERENCE_INFO_TYPE, String.valueOf(referenceInfoType));
        changeSupport.firePropertyChange(PROPERTY_KEY_REFERENCE_INFO_TYPE, old, referenceInfoType);
    }

    public boolean isDisplayLegend() {
        if (properties.getProperty(PROPERTY_KEY_DISPLAY_LEGEND) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_DISPLAY_LEGEND));
    }

    public void setDisplayLegend(boolean displayLegend) {
        final boolean old = isDisplayLegend();
        properties.setProperty(PROPERTY_KEY_DISPLAY_LEGEND, String.valueOf(displayLegend));
        changeSupport.firePropertyChange(PROPERTY_KEY_DISPLAY_LEGEND, old, displayLegend);
    }

    public boolean isVerticalText() {
        if (properties.getProperty(PROPERTY_KEY_TEXT_ORIENTATION) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_TEXT_ORIENTATION));
    }

    public void setVerticalText(boolean verticalText) {
        final boolean old = isVerticalText();
        properties.setProperty(PROPERTY_KEY_TEXT_ORIENTATION, String.valueOf(verticalText));
        changeSupport.firePropertyChange(PROPERTY_KEY_TEXT_ORIENTATION, old, verticalText);
    }

    public boolean isDisplayDifference() {
        if (properties.getProperty(PROPERTY_KEY_DISPLAY_DIFFERENCE) == null) {
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty(PROPERTY_KEY_DISPLAY_DIFFERENCE));
    }

    public void setDisplayDifference(boolean displayDifference) {
        final boolean old = isDisplayDifference();
        properties.setProperty(PROPERTY_KEY_DISPLAY_DIFFERENCE, String.valueOf(displayDifference));
        changeSupport.firePropertyChange(PROPERTY_KEY_DISPLAY_DIFFERENCE, old, displayDifference);
    }


    public Color getSelectionColor() {
        if (properties.getProperty(PROPERTY_KEY_SELECTION_COLOR) == null) {
            return null;
        }
        // Color.decode parses the "#rrggbb" text written by colorToString, e.g. "#ff0000" back to
        // opaque red; text it cannot parse throws NumberFormatException.
        return Color.decode(properties.getProperty(PROPERTY_KEY_SELECTION_COLOR));
    }

    public void setSelectionColor(Color selectionColor) {
        final Color old = getSelectionColor();
        // Color.equals compares the packed RGB value, so setting a color equal to the stored one
        // fires no event.
        properties.setProperty(PROPERTY_KEY_SELECTION_COLOR, colorToString(selectionColor));
        changeSupport.firePropertyChange(PROPERTY_KEY_SELECTION_COLOR, old, selectionColor);
    }

    public Color getHighlightColor() {
        if (properties.getProperty(PROPERTY_KEY_HIGHLIGHT_COLOR) == null) {
            return null;
        }
        return Color.decode(properties.getProperty(PROPERTY_KEY_HIGHLIGHT_COLOR));
    }

    public void setHighlightColor(Color highlightColor) {
        final Color old = getHighlightColor();
        properties.setProperty(PROPERTY_KEY_HIGHLIGHT_COLOR, colorToString(highlightColor));
        changeSupport.firePropertyChange(PROPERTY_KEY_HIGHLIGHT_COLOR, old, highlightColor);
    }

    public Color getSpectrumColor() {
        if (properties.getProperty(PROPERTY_KEY_SPECTRUM_COLOR) == null) {
            return null;
        }
        return Color.decode(properties.getProperty(PROPERTY_KEY_SPECTRUM_COLOR));
    }

    public void setSpectrumColor(Color spectrumColor) {
        final Color old = getSpectrumColor();
        properties.setProperty(PROPERTY_KEY_SPECTRUM_COLOR, colorToString(spectrumColor));
        changeSupport.firePropertyChange(PROPERTY_KEY_SPECTRUM_COLOR, old, spectrumColor);
    }

    public Color getReferenceColor() {
        if (properties.getProperty(PROPERTY_KEY_REFERENCE_COLOR) == null) {
            return null;
        }
        return Color.decode(properties.getProperty(PROPERTY_KEY_REFERENCE_COLOR));
    }

    public void setReferenceColor(Color referenceColor) {
        final Color old = getReferenceColor();
        properties.setProperty(PROPERTY_KEY_REFERENCE_COLOR, colorToString(referenceColor));
        changeSupport.firePropertyChange(PROPERTY_KEY_REFERENCE_COLOR, old, referenceColor);
    }

    public Color getIntegralColor() {
        if (properties.getProperty(PROPERTY_KEY_INTEGRAL_COLOR) == null) {
            return null;
        }
        return Color.decode(properties.getProperty(PROPERTY_KEY_INTEGRAL_COLOR));
    }

    public void setIntegralColor(Color integralColor) {
        final Color old = getIntegralColor();
        properties.setProperty(PROPERTY_KEY_INTEGRAL_COLOR, colorToString(integralColor));
        changeSupport.firePropertyChange(PROPERTY_KEY_INTEGRAL_COLOR, old, integralColor);
    }

    /**
     * Applies general NMR settings such as frequency, hydrogen mode, measurement unit and spectrum's coupling.
     *
     * @param spectrum the {@link NMRSpectrum} object where settings are applied
     */
    public void applySettings(final NMRSpectrum spectrum) {
        // Only these four values reach the spectrum; colors, legend, integral and text settings
        // are left for the display side to read.
        spectrum.setCouplingNeeded(isCouplingNeeded());
        spectrum.setFrequency(getFrequency());
        spectrum.setUnit(getUnit());
        spectrum.setImplicitHydrogenMode(isImplicitHMode());
    }

    public void applySettings(final NMRCalculator.Builder builder) {
        // The builder receives only the nucleus, so NMRCalculatorDisplay calls setNucleus first
        // and then this method before it builds the calculator.
        builder.setNucleus(getNucleus());
    }

    /**
     * Helper function to convert {@link Color}s to {@link String}s.
     *
     * @param color to be converted
     * @return {@link String} representation of a {@link Color}
     */
    private String colorToString(final Color color) {
        // getRGB packs alpha into the top byte, so an opaque color yields eight hex digits and
        // substring(2) drops the alpha pair; e.g. red gives 0xFFFF0000, then "ffff0000", then
        // "#ff0000". Transparency is therefore never stored.
        final String rgb = Integer.toHexString(color.getRGB());
        return '#' + rgb.substring(2, rgb.length());
    }
}
