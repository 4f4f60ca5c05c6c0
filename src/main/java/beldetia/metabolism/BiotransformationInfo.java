package beldetia.metabolism;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The description of a biotransformation of the Metabolizer's reaction library, read from the
 * properties of its reaction: identifier, name, phase, note, reference and an example reaction.
 */
public class BiotransformationInfo {

    /** The reaction identifier (the "Synthesis Code" of the reaction). */
    public String id;

    /** The name of the biotransformation. */
    public String name;

    /** The metabolic phase (0 if not given). */
    public int phase;

    /** Free text about the biotransformation, null if none. */
    public String note;

    /** Literature reference, null if none. */
    public String reference;

    /** An example of the biotransformation on a real substrate, null if none. */
    public RxnMolecule example;

    /** The reaction of the library entry. */
    public RxnMolecule reaction;

    /**
     * Reads the description of a library reaction. The example is read from the "Example"
     * property (a reaction in any format the importer recognizes).
     *
     * @throws MolFormatException if the example cannot be read
     */
    public static BiotransformationInfo create(RxnMolecule reaction) throws MolFormatException {
        BiotransformationInfo info = new BiotransformationInfo();
        info.reaction = reaction;
        info.id = property(reaction, MetabolizerConstants.KEY_SYNTHESISCODE);
        info.name = property(reaction, MetabolizerConstants.KEY_NAME);
        if (info.name == null) {
            // Name fallback: the property first, then a non-empty reaction name, then the
            // identifier, which may itself be null.
            info.name = reaction.getName() != null && reaction.getName().length() > 0 ? reaction.getName() : info.id;
        }
        String phase = property(reaction, MetabolizerConstants.KEY_PHASE);
        try {
            // A missing phase means 0, and surrounding whitespace is ignored. Any other
            // non-integer text is an error that names the identifier.
            info.phase = phase == null ? 0 : Integer.parseInt(phase.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException("Invalid phase of biotransformation " + info.id + ": " + phase, e);
        }
        info.note = property(reaction, MetabolizerConstants.KEY_NOTE);
        info.reference = property(reaction, MetabolizerConstants.KEY_REFERENCE);
        String example = property(reaction, MetabolizerConstants.KEY_EXAMPLE);
        if (example != null) {
            Molecule mol = MolImporter.importMol(example);
            // Reading the example must give a reaction; a single molecule is rejected.
            info.example = RxnMolecule.getReaction(mol);
            if (info.example == null) {
                throw new MolFormatException("The example of biotransformation " + info.id + " is not a reaction.");
            }
            // The example is named after the biotransformation, not by its own name.
            info.example.setName(info.name);
        }
        return info;
    }

    private static String property(Molecule mol, String key) {
        String v = MPropHandler.convertToString(mol.properties(), key);
        // A blank value counts as missing; a non-blank value is returned untrimmed.
        return v == null || v.trim().length() == 0 ? null : v;
    }

    @Override
    public String toString() {
        // For example, id "R1", name "Oxidation" and phase 1 give "R1 Oxidation (phase 1)". A null
        // name or one equal to the id is left out.
        return id + (name != null && !name.equals(id) ? " " + name : "") + " (phase " + phase + ")";
    }
}
