package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.formats.mrv.MrvImport;

/**
 * Import module of the CML format: the MRV reader, which takes plain CML molecules as well.
 */
public class CmlImport extends MrvImport {
}
