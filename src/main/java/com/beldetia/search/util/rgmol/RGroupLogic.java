package com.beldetia.search.util.rgmol;

import beldetia.struc.RgMolecule;

/**
 * The R-logic of one R-group definition: its id, occurrence ("" when not set, e.g. "&gt;0",
 * "1,3-5"), the rest-H flag and the id of the R-group it depends on (0 for none).
 */
public class RGroupLogic {

    public Integer rgroupId;
    public String occurrence;
    public boolean restH;
    public int dependency;

    public RGroupLogic(int rgroupId, String occurrence, boolean restH, int dependency) {
        this.rgroupId = rgroupId;
        // A null occurrence is stored as "", so the field is never null after construction.
        this.occurrence = occurrence == null ? "" : occurrence;
        this.restH = restH;
        this.dependency = dependency;
    }

    /** The logic of every R-group definition of the molecule, in definition order. */
    public static RGroupLogic[] getAll(RgMolecule mol) {
        RGroupLogic[] r = new RGroupLogic[mol.getRgroupCount()];
        for (int i = 0; i < r.length; i++) {
            int logic = mol.getRlogic(i);
            // The dependency id is read from bits 16 to 30 of the logic word, and only when the
            // if-then flag is set. Otherwise it is 0.
            int dep = (logic & RgMolecule.RLOGIC_IF_THEN) != 0 ? (logic >>> 16) & 0x7fff : 0;
            r[i] = new RGroupLogic(mol.getRgroupId(i), mol.getRlogicRange(i), (logic & RgMolecule.RLOGIC_REST_H) != 0, dep);
        }
        return r;
    }
}
