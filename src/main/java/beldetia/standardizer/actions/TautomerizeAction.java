/*
 * Replaces the molecule in place with its canonical tautomer from TautomerizationPlugin, records
 * the atoms the plugin reports as changed, and dearomatizes the result. Input the plugin refuses
 * is not tautomerized but is still dearomatized.
 */
package beldetia.standardizer.actions;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Map;

@StandardizerActionInfo(name = "Tautomerize",
        description = "Tautomerizees the molecule",
        actionStringToken = "tautomerize",
        iconPath = "/beldetia/standardizer/actions/icons/tautomerize24.png",
        xmlToken = "Tautomerize",
        helpText = "Tautomerizes the molecule"
)
public final class TautomerizeAction extends AbstractStandardizerAction {

    /**
     * Built on first use and reused by later calls on the same action; being transient, it is left
     * out of Java serialization.
     */
    private transient TautomerizationPlugin tautomerizationPlugin = null;

    public TautomerizeAction(Map<String, String> params) {
        super(params);
    }


    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);

        if (tautomerizationPlugin == null) {
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setTakeCanonicalForm(true);
            tautomerizationPlugin.setRationalTautomerGenerationMode(true);
        }

        boolean inputMoleculeRefused = false;
        try {
            // A PluginException from checkMolecule is the only sign of refusal here, and refusal
            // is not reported as an error.
            tautomerizationPlugin.checkMolecule(molecule);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }

        // refused input molecules are left unchanged
        if (!inputMoleculeRefused) {
            try {
                tautomerizationPlugin.setMolecule(molecule);
                boolean changeDone = tautomerizationPlugin.run();
                if (changeDone) {
                    Molecule tautomer = tautomerizationPlugin.getStructure(0);
                    HashSet<MolAtom> changedAtomSet = new HashSet<>();
                    // The indexes refer to the tautomer, so changed atoms are looked up there; a
                    // null array records no atoms, and the set drops repeated indexes.
                    int[] changedAtomIndexes = tautomerizationPlugin.getChangedAtomIndexes();
                    if (changedAtomIndexes != null) {
                        for (int i = 0; i < changedAtomIndexes.length; i++) {
                            changedAtomSet.add(tautomer.getAtom(changedAtomIndexes[i]));
                        }
                    }

                    changes.addAllAtoms(changedAtomSet, false);

                    // Update molecule (the input parameter) to be the result of the normalization (without reallocation!):
                    molecule.removeAll();
                    molecule.fuse(tautomer);
                }
            } catch (PluginException e) {
                // A failure during the run itself, unlike refusal, is rethrown as
                // IllegalArgumentException with the plugin error as cause.
                throw new IllegalArgumentException(e);
            }
        }

        // Runs on every path that reaches here, including refused input and runs that changed
        // nothing.
        molecule.dearomatize();
        return changes;
    }
}
