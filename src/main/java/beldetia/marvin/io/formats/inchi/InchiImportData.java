package beldetia.marvin.io.formats.inchi;

import java.io.Serializable;

/**
 * One InChI import request: the InChI text, its AuxInfo (null if none) and the import options;
 * serializable, since it is sent to the import subprocess.
 */
public class InchiImportData implements Serializable {

    /**
     * Every field is a String, so default serialization covers the object on both sides of the
     * subprocess stream.
     */
    private static final long serialVersionUID = 1L;

    private final String inchiBase;
    private final String auxInfo;
    private final String optC;

    /**
     * Nothing is checked here; callers must pass a non-null optC, as getOptC promises.
     */
    public InchiImportData(String inchiBase, String auxInfo, String optC) {
        this.inchiBase = inchiBase;
        this.auxInfo = auxInfo;
        this.optC = optC;
    }

    /** The InChI text ("InChI=1S/..."). */
    public String getInchiBase() {
        return inchiBase;
    }

    /** The AuxInfo text, or null. */
    public String getAuxInfo() {
        return auxInfo;
    }

    /** The import options, white-space separated (never null). */
    public String getOptC() {
        return optC;
    }
}
