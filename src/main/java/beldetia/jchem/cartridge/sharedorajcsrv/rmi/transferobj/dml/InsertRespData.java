/*
 * Holds what an insert returns for one structure: the stored structure and its SMILES or SMARTS
 * text, formula, mass, hash codes, flags, fingerprints, extra column values, Markush data, error
 * messages and more. The fields are public and are filled in by whoever produces the response.
 * reset puts every field back to the same values the initializers give, so one instance can be
 * reused between records.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * RMI transfer object for insert service.
 *
 */
public class InsertRespData implements Serializable {

    /**
     * The structure and flags start from the shared empty-structure constants rather than null, so
     * an untouched response still carries both values; reset uses the same constants.
     */
    public InputData structure = JccConfigConstants.EMPTY_STRUCTURE_AS_INPUTDATA;
    /**
     * The default text is a single space rather than null or empty, both here and in reset.
     */
    public String smilesOrSmarts = " ";
    public String formula;
    public String sortableFormula;
    public Double mass;
    public int hashCode;
    public String flags = JccConfigConstants.EMPTY_STRUCTURE_FLAGS;
    public int[] fps; // structure fingerprint
    public String[][] xColNamesAndValues;
    public String[][] ctColNamesAndValues;
    public byte[] markushData;
    public byte[][] mdFps;
    public int invalid;
    public int tautomerHashCode;
    public String tautomerFragmentHashCode;
    public String screenDescriptor;
    public String[] errors;

    public void reset() {
        structure = JccConfigConstants.EMPTY_STRUCTURE_AS_INPUTDATA;
        smilesOrSmarts = " ";
        formula = null;
        sortableFormula = null;
        mass = null;
        hashCode = 0;
        flags = JccConfigConstants.EMPTY_STRUCTURE_FLAGS;
        fps = null; // structure fingerprint
        xColNamesAndValues = null;
        ctColNamesAndValues = null;
        markushData = null;
        mdFps = null;
        invalid = 0;
        tautomerHashCode = 0;
        tautomerFragmentHashCode = null;
        screenDescriptor = null;
        errors = null;
    }

    public String toString() {
        final StringBuffer b = new StringBuffer();
        b.append("InsertRespData[");
        b.append("structure=").append(structure);
        b.append(", smilesOrSmarts=").append(smilesOrSmarts);
        b.append(", formula=").append(formula);
        b.append(", mass=").append(mass);
        b.append(", hashCode=").append(hashCode);
        b.append(", flags=").append(flags);
        b.append(", invalid=").append(invalid);
        b.append(", fps=").append(fps);
        b.append(", xColNamesAndValues=").append(StringAndIntAndFormatterUtils.flattenStringArrays(xColNamesAndValues));
        b.append(", ctColNamesAndValues=").append(StringAndIntAndFormatterUtils.flattenStringArrays(ctColNamesAndValues));
        // Only the length of the Markush bytes is printed, and further down only the length of the
        // screen descriptor, which keeps the log line short; a null field prints as "null".
        b.append(", markushData(.length)=").append(markushData == null ? "null" : String.valueOf(markushData.length));
        b.append(", mdFps=").append(mdFps);
        b.append(", tautomerHashCode=").append(tautomerHashCode);
        b.append(", tautomerFragmentHashCode=").append(tautomerFragmentHashCode);
        b.append(", screenDescriptor(.length)=").append(screenDescriptor == null ? "null" : String.valueOf(screenDescriptor.length()));
        // Arrays.asList prints the element list rather than the array's identity.
        b.append(", errors=").append(errors == null ? "null" : Arrays.asList(errors).toString());
        b.append("]");
        return b.toString();
    }

}
