/*
 * Replaces a molecule's contents with its canonical resonance form, then dearomatizes it. The
 * resonance plugin is created on first use and reused on later calls. A molecule the plugin
 * refuses skips the resonance step but is still dearomatized. Null is returned on every path.
 */
package beldetia.standardizer.actions;

import beldetia.marvin.calculations.ResonancePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(name = "Mesomerize",
        description = "Mesomerizes the molecule",
        actionStringToken = "mesomerize",
        iconPath = "/beldetia/standardizer/actions/icons/mesomerize24.png",
        xmlToken = "Mesomerize",
        helpText = "Mesomerizes the molecule")
public final class MesomerizeAction extends AbstractStandardizerAction {

    private transient ResonancePlugin resonancePlugin = null;

    public MesomerizeAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule)  {
        // Lazy creation: the canonical-form setting is applied once, when the plugin is first
        // built.
        if (resonancePlugin == null) {
            resonancePlugin = new ResonancePlugin();
            resonancePlugin.setTakeCanonicalForm(true);
        }
        boolean inputMoleculeRefused = false;
        try {
            // Refusal is signalled by an exception and only skips the resonance step.
            resonancePlugin.checkMolecule(molecule);
        } catch (PluginException e) {
            inputMoleculeRefused=true;
        }
        if (!inputMoleculeRefused){
            try {
                resonancePlugin.setMolecule(molecule);
                if (resonancePlugin.run()) {
                    // Contents are swapped in place so the caller's reference sees the result.
                    // This happens only when run() reports success.
                    molecule.removeAll();
                    molecule.fuse(resonancePlugin.getStructure(0));
                }
            } catch (PluginException e) {
                // A failure after the molecule was accepted is rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
        }

        // Runs on every path, including refused molecules.
        molecule.dearomatize();
        return null;
    }
}
