package beldetia.marvin;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/** Runs calculator plugins on the molecules of a command-line calculation. */
public class Calculator {

    /**
     * Runs the plugin on the molecule: the molecule is checked and set, then the calculation run.
     *
     * @throws PluginException if the plugin refuses the molecule or the calculation fails
     */
    public static void runPlugin(CalculatorPlugin plugin, Molecule mol) throws PluginException {
        // The check comes first, so a refused molecule throws before it is ever set on the plugin.
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            String msg = plugin.getErrorMessage();
            // A null or empty plugin message is replaced by a generic one, so the exception always
            // carries text.
            throw new PluginException(msg == null || msg.isEmpty() ? "Calculation failed." : msg);
        }
    }
}
