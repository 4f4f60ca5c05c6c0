package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.struc.Molecule;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.NameToStructureConfig;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

/**
 * Converter of systematic (IUPAC and CAS style) names. The grammar of systematic nomenclature is
 * handed on to OPSIN, which gives the structure as SMILES; the SMILES is read by the SMILES import.
 * Ambiguities OPSIN reports are accepted only where the {@link Ambiguity} settings allow them;
 * a lone element is refused unless elements are to be converted.
 */
public class SystematicConverter implements NameConverter, FormatRecognizer {

    private static final SystematicConverter instance = new SystematicConverter();

    public static SystematicConverter getInstance() {
        return instance;
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        Options o = N2S.getOptions();
        // Only an explicit FALSE turns the converter off; null counts as on.
        if (Boolean.FALSE.equals(o.systematic)) {
            return null;
        }
        OpsinResult r = parse(name, o);
        // A result that is not a FAILURE but has no SMILES is refused too. OPSIN's message is
        // added only when it is not empty.
        if (r.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE || r.getSmiles() == null) {
            throw new NameFormatException("Not a systematic name: " + name
                    + (r.getMessage() != null && !r.getMessage().isEmpty() ? " (" + r.getMessage() + ")" : ""));
        }
        // OPSIN's warnings are accepted only when the matching ambiguity is allowed.
        if (r.nameAppearsToBeAmbiguous() && !Ambiguity.suspicious.allow()) {
            throw new NameFormatException("Ambiguous name: " + name);
        }
        if (r.stereochemistryIgnored() && !Ambiguity.stereochemistry.allow()) {
            throw new NameFormatException("Stereochemistry of the name cannot be interpreted: " + name);
        }
        Molecule m;
        try {
            m = MolImporter.importMol(r.getSmiles(), "smiles");
        } catch (MolFormatException ex) {
            throw new NameFormatException("Structure of " + name + " cannot be read", ex);
        }
        // Elements are refused unless the option is exactly On; Default refuses them like Off.
        if (o.convertElements != Options.OnOffDefault.On) {
            ElementConverter.reportNonConversionIfElement(m, name);
        }
        // The state flag and the "type" property are set only after every check passed.
        N2S.getState().systematic = true;
        m.setProperty("type", "systematic");
        return m;
    }

    /** True if the grammar of systematic names accepts the name. */
    @Override
    public boolean recognize(String name) {
        // Only the grammar counts here, so a name later refused for ambiguity or as an element
        // still counts as recognized.
        return parse(name, N2S.getOptions()).getStatus() != OpsinResult.OPSIN_RESULT_STATUS.FAILURE;
    }

    private static OpsinResult parse(String name, Options o) {
        NameToStructureConfig cfg = new NameToStructureConfig();
        // Radical names are accepted only with convertGroups; useRGroupAttachments turns their
        // attachment points into wildcard atoms.
        cfg.setAllowRadicals(o.convertGroups);
        cfg.setOutputRadicalsAsWildCardAtoms(o.useRGroupAttachments);
        // With stereochemistry allowed, OPSIN warns instead of failing, so convert() can check
        // stereochemistryIgnored(). Otherwise such a name fails as not systematic.
        cfg.setWarnRatherThanFailOnUninterpretableStereochemistry(
                o.ambiguitySettings.allowed.contains(Ambiguity.stereochemistry.name));
        return NameToStructure.getInstance().parseChemicalName(name, cfg);
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        // Prefix mode is not supported, so this always returns false.
        return false;
    }
}
