package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.Bridge;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Import module of chemical names (one name a record): the name is standardized and handed to
 * the name converters of the naming engine ({@link Bridge#getNameConverters()}: dictionaries, CAS
 * numbers, peptides, the systematic name parser ...) in their order; the first structure found
 * is the result. Options (comma separated, "-" before a name switches it off) set the engine's
 * {@link Options}, see {@link #applyOption(String, Options)}. Name import needs the
 * "Name to Structure" licence.
 */
public class NameImport extends MolImportModule {

    private int lineCount;

    @Override
    public void setOptions(String opts) throws IllegalArgumentException {
        // Null or blank options leave the engine options as they are.
        if (opts == null || opts.trim().isEmpty()) {
            return;
        }
        Options o = N2S.getOptions();
        for (String opt : opts.split(",")) {
            // Items are trimmed and empty ones skipped, so "ocr,,-dm" sets two options. An unknown
            // item stops with an exception, after the earlier ones have been applied.
            if (!opt.trim().isEmpty() && !applyOption(opt.trim(), o)) {
                throw new IllegalArgumentException("Unknown name import option \"" + opt.trim() + "\"");
            }
        }
    }

    /**
     * Applies one name import option to the options of the naming engine.
     * @param option the option: "ocr" (OCR error correction), "dm"/"datamining", "systematic",
     *        "common" (common names), "opsin", "ions", "elements", "groups", "specific",
     *        "casnames", "casnumbers", "valence" (valence check), "formulas", "english",
     *        "exemplified", "identify", "candidates", "ambiguous=N", "dict=path", "webservice=url",
     *        "filter=property:regex"; a leading "-" switches a flag off
     * @return false if the option is unknown
     */
    public static boolean applyOption(String option, Options o) {
        // A leading "-" switches a flag off; the valued options below ignore it.
        boolean on = !option.startsWith("-");
        String opt = on ? option : option.substring(1);
        // The key is lowercased, but the value after "=" keeps its case, since paths, URLs and
        // patterns may depend on it.
        String key = opt.toLowerCase(Locale.ROOT);
        int eq = opt.indexOf('=');
        String value = eq >= 0 ? opt.substring(eq + 1) : null;
        if (eq >= 0) {
            key = key.substring(0, eq);
        }
        switch (key) {
            case "ocr":
                o.ocrCorrection = on;
                return true;
            case "dm":
            case "datamining":
                o.dataMining = on;
                return true;
            case "systematic":
                o.systematic = on;
                return true;
            case "common":
                o.common = on;
                return true;
            case "opsin":
                o.opsin = Options.OnOffDefault.create(on);
                return true;
            case "ions":
                o.convertIons = on;
                return true;
            case "elements":
                o.convertElements = Options.OnOffDefault.create(on);
                return true;
            case "groups":
                o.convertGroups = on;
                return true;
            case "specific":
                o.specificOnly = on;
                return true;
            case "casnames":
                o.casNames = on;
                return true;
            case "casnumbers":
                o.casNumbers = on;
                return true;
            case "valence":
                o.valenceCheck = on;
                return true;
            case "formulas":
                o.detectFormulas = on;
                return true;
            case "english":
                o.displayEnglish = on;
                return true;
            case "exemplified":
                o.exemplified = on;
                return true;
            case "identify":
                o.identify = on;
                return true;
            case "candidates":
                o.candidate = on;
                return true;
            case "ambiguous":
                // Only plain digits are accepted, so "ambiguous=" and "ambiguous=-1" count as
                // unknown.
                if (value == null || !value.matches("\\d+")) {
                    return false;
                }
                o.setAmbiguous(Integer.parseInt(value));
                return true;
            case "dict":
                o.userDictPath = value;
                return value != null;
            case "webservice":
                o.webservice = value;
                return value != null;
            case "filter": {
                int c = value == null ? -1 : value.indexOf(':');
                // The property name before the first colon must not be empty, and the rest, colons
                // included, is the pattern. For example, "filter=name:^ben" filters property
                // "name" by "^ben". Each filter option adds one more filter.
                if (c <= 0) {
                    return false;
                }
                o.filters.add(new Options.Filter(value.substring(0, c), Pattern.compile(value.substring(c + 1))));
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public int getLineCount() {
        return lineCount;
    }

    /**
     * Reads the next name and converts it.
     * @throws beldetia.license.LicenseException if name import is not licensed
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        // The licence is checked before any input is read.
        N2S.checkLicense(null);
        String name = null;
        lineCount = 0;
        for (String l = getMolInputStream().readLine(); l != null; l = getMolInputStream().readLine()) {
            ++lineCount;
            // Blank lines before the name are skipped but still counted; lines after the name stay
            // unread.
            if (!l.trim().isEmpty()) {
                name = l.trim();
                break;
            }
        }
        // No name left in the input means there are no more records.
        if (name == null) {
            return false;
        }
        Molecule m;
        try {
            m = N2S.convert(name);
        } catch (NameFormatException ex) {
            throw new MolFormatException("Could not convert the name \"" + name + "\" to a structure: "
                    + ex.getMessage(), ex);
        }
        if (m != null) {
            mol.fuse(m);
            mol.setName(name);
            mol.setDim(m.getDim());
            mol.setInputFormat("name");
            return true;
        }
        // A null result from the converter is a format error, the same as a NameFormatException.
        throw new MolFormatException("Could not convert the name \"" + name + "\" to a structure");
    }
}
