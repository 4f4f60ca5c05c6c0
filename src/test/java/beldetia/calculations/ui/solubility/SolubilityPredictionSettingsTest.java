package beldetia.calculations.ui.solubility;

import static org.junit.Assert.assertEquals;

import com.beldetia.calculations.solubility.SolubilityUnit;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Settings of the solubility prediction window: the unit defaults to logS, a change is stored
 * and fired once, and restoring the defaults undoes it.
 */
public class SolubilityPredictionSettingsTest {

    /**
     * The listener is added after construction, so only the first setUnit can fire an event; a
     * second call with the same unit must fire nothing for the count to stay at 1.
     */
    @Test
    public void solubilityUnitDefaultsChangesAndRestore() {
        SolubilityPredictionSettings s = new SolubilityPredictionSettings();
        assertEquals(SolubilityUnit.LOGS, s.getUnit());
        List<PropertyChangeEvent> events = new ArrayList<>();
        s.getPropertyChangeSupport().addPropertyChangeListener(events::add);
        s.setUnit(SolubilityUnit.MGPERML);
        assertEquals(SolubilityUnit.MGPERML, s.getUnit());
        // The stored property value is "MG", not the enum name.
        assertEquals("MG", s.getProperties().getProperty(SolubilityPredictionSettings.PROPERTY_KEY_UNIT));
        // Same unit again: stored but not fired, so the event count stays 1.
        s.setUnit(SolubilityUnit.MGPERML);
        assertEquals(1, events.size());
        s.restoreDefaultSettings();
        assertEquals(SolubilityUnit.LOGS, s.getUnit());
    }
}
