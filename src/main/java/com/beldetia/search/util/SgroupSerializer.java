package com.beldetia.search.util;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Writes the S-groups of a molecule: their type, atoms (through the atom index serializer),
 * subscript and superscript, and the field name and data of data groups.
 */
public final class SgroupSerializer {

    private SgroupSerializer() {
    }

    /**
     * Each group is written as type name, atom count, atom indexes, subscript and superscript,
     * followed by field name and data for data groups only. readSgroups reads in exactly this
     * order.
     */
    public static void writeSgroups(ByteVectorBuffer buffer, Molecule mol, IntegerSerializer atomIds) {
        buffer.putInt(mol.getSgroupCount());
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            buffer.putString(sg.getSgroupType().name());
            buffer.putInt(sg.getAtomCount());
            for (int j = 0; j < sg.getAtomCount(); j++) {
                // Atoms are stored as their indexes in mol, so the molecule read into must have
                // the same atom order.
                atomIds.write(mol.indexOf(sg.getAtom(j)));
            }
            buffer.putString(sg.getSubscript());
            buffer.putString(sg.getSuperscript());
            if (sg instanceof DataSgroup) {
                buffer.putString(((DataSgroup) sg).getFieldName());
                buffer.putString(((DataSgroup) sg).getData());
            }
        }
    }

    public static void readSgroups(ByteVectorBuffer buffer, Molecule mol, IntegerSerializer atomIds) {
        int n = buffer.getInt();
        for (int i = 0; i < n; i++) {
            // valueOf throws IllegalArgumentException on a type name that is not a constant.
            SgroupType type = SgroupType.valueOf(buffer.getString());
            Sgroup sg = SgroupFactory.createSgroup(mol, type);
            int atoms = buffer.getInt();
            for (int j = 0; j < atoms; j++) {
                sg.add(mol.getAtom(atomIds.read()));
            }
            sg.setSubscript(buffer.getString());
            sg.setSuperscript(buffer.getString());
            // Whether field name and data follow depends on the class the factory creates for the
            // type, which must match what the writer had.
            if (sg instanceof DataSgroup) {
                ((DataSgroup) sg).setFieldName(buffer.getString());
                ((DataSgroup) sg).setData(buffer.getString());
            }
            mol.addSgroup(sg, false);
        }
    }
}
