package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import java.awt.GridLayout;

/**
 * A window editing the temperature, the time step and the thermostat of molecular dynamics
 * settings; changes go to the settings at once.
 */
public class MDSettingsPanel extends JDialog {

    /**
     * Both spinner models are built from doubles, so their values are Double and the casts in the
     * listeners hold.
     */
    private final JSpinner temperature = new JSpinner(new SpinnerNumberModel(300.0, 0.0, 10000.0, 10.0));
    private final JSpinner timeStep = new JSpinner(new SpinnerNumberModel(0.5, 0.01, 10.0, 0.1));
    private final JCheckBox thermostat = new JCheckBox("Thermostat");
    private MDSettings settings;

    public MDSettingsPanel() {
        setTitle("Molecular dynamics");
        // Five components go into a 3 x 2 grid, so the last cell stays empty.
        getContentPane().setLayout(new GridLayout(3, 2));
        getContentPane().add(new JLabel("Temperature (K)"));
        getContentPane().add(temperature);
        getContentPane().add(new JLabel("Time step (fs)"));
        getContentPane().add(timeStep);
        getContentPane().add(thermostat);
        temperature.addChangeListener(e -> {
            if (settings != null) {
                settings.setTemperature((Double) temperature.getValue());
            }
        });
        timeStep.addChangeListener(e -> {
            if (settings != null) {
                settings.setTimeStep((Double) timeStep.getValue());
            }
        });
        thermostat.addActionListener(e -> {
            if (settings != null) {
                // Unchecking selects THERMOSTAT_NONE, so this window only ever sets one of these
                // two thermostats.
                settings.setThermostat(thermostat.isSelected() ? MDSettings.THERMOSTAT_RESCALE : MDSettings.THERMOSTAT_NONE);
            }
        });
        pack();
    }

    /** Shows and edits the settings if they are molecular dynamics settings. */
    public void setUserSettings(UserSettings u) {
        // Cleared first, so the change events of the setValue calls below do not write into the
        // previous settings. The new settings are attached last, so loading them does not write
        // back into them.
        settings = null;
        if (u instanceof MDSettings) {
            MDSettings s = (MDSettings) u;
            temperature.setValue(s.getTemperature());
            timeStep.setValue(s.getTimeStep());
            thermostat.setSelected(s.getThermostat() == MDSettings.THERMOSTAT_RESCALE);
            settings = s;
        }
    }

    /** Closes the window. */
    public void exit() {
        setVisible(false);
        dispose();
    }
}
