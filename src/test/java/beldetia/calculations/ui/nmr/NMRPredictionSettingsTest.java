package beldetia.calculations.ui.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.NMRSpectrum;

import com.beldetia.chart.dataset.DataSet;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Settings of the NMR prediction window: the bundled defaults load, a change is fired once, and
 * restoring the defaults undoes it.
 */
public class NMRPredictionSettingsTest {

    @Test
    public void nmrDefaultsChangesAndRestore() {
        NMRPredictionSettings s = new NMRPredictionSettings();
        assertEquals(500.0, s.getFrequency(), 0);
        assertEquals(NMRSpectrum.Unit.ppm, s.getUnit());
        assertEquals(DataSet.ValueType.LINE, s.getRenderMode());
        assertTrue(s.isCouplingNeeded());

        List<PropertyChangeEvent> events = new ArrayList<>();
        s.getPropertyChangeSupport().addPropertyChangeListener(events::add);
        s.setCouplingNeeded(false);
        // PropertyChangeSupport fires nothing when old and new values are equal, so the repeated
        // call adds no event.
        s.setCouplingNeeded(false);
        assertEquals(1, events.size());
        assertEquals(NMRPredictionSettings.PROPERTY_KEY_COUPLING, events.get(0).getPropertyName());

        s.restoreDefaultSettings();
        assertTrue(s.isCouplingNeeded());
        // Restoring fires one event with a null property name, the PropertyChangeEvent convention
        // for several properties changing at once.
        assertNull(events.get(1).getPropertyName());
    }
}
