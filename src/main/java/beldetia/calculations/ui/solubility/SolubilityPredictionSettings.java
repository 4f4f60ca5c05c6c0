/*
 * Stores the solubility prediction options, here the measurement unit, in properties inherited
 * from PredictionSettings, backed by a per-user dot file with bundled defaults at a classpath
 * resource. The unit is kept as a short text token and converted to and from SolubilityUnit here,
 * and setUnit announces changes through the inherited property change support that
 * SolubilityPrediction listens to.
 */
package beldetia.calculations.ui.solubility;

import beldetia.calculations.ui.PredictionSettings;
import beldetia.util.DotfileUtil;

import com.beldetia.calculations.solubility.SolubilityUnit;

import java.io.File;

public class SolubilityPredictionSettings extends PredictionSettings {
    private final static File PROPERTY_FILE = DotfileUtil.getDotFile("/calculations/solubility/solubility.properties");
    private final static String DEFAULT_PROPERTY_PATH = "/beldetia/calculations/ui/solubility/solubility.properties";

    /**
     * Property key for measurement unit
     */
    public final static String PROPERTY_KEY_UNIT = "measurementUnit";

    @Override
    public File getPropertyFile() {
        return PROPERTY_FILE;
    }

    @Override
    public String getDefaultPropertyFile() {
        return DEFAULT_PROPERTY_PATH;
    }

    public SolubilityUnit getUnit() {
        // A missing or unrecognised value falls back to LOGS; matching ignores case, so "mg" and
        // "Mg" both give MGPERML.
        String unit = getProperties().getProperty(PROPERTY_KEY_UNIT);

        if (unit == null) {
            return SolubilityUnit.LOGS;
        }

        if (unit.equalsIgnoreCase(getValueOf(SolubilityUnit.MGPERML))) {
            return SolubilityUnit.MGPERML;
        }

        if (unit.equalsIgnoreCase(getValueOf(SolubilityUnit.MOLPERL))) {
            return SolubilityUnit.MOLPERL;
        }

        return SolubilityUnit.LOGS;
    }

    public void setUnit(SolubilityUnit unit) {
        // The old value is read before writing so the event carries both; PropertyChangeSupport
        // sends nothing when old and new are equal.
        SolubilityUnit old = getUnit();
        getProperties().setProperty(PROPERTY_KEY_UNIT, getValueOf(unit));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_UNIT, old, unit);
    }

    /**
     * Gets the value of a SolubilityUnit's string representation.
     *
     * @param unit a SolubilityUnit to represent
     * @return The string representation of unit.
     */
    private static String getValueOf(final SolubilityUnit unit) {
        // Each of the three constants maps to its own token, and getUnit reads the same tokens
        // back.
        String result = null;

        switch (unit) {
        case MGPERML:
            result = "MG";
            break;

        case MOLPERL:
            result = "MOL";
            break;

        case LOGS:
            result = "LOGS";
            break;
        }

        return result;
    }
}
