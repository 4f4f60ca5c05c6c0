/*
 * Converts one atom of a molecule to and from a compact byte record in a shared buffer. writeAtom
 * and readAtom walk the same sections in the same order: a content-flag byte, general data,
 * coordinates, properties, extra features, link-node data, R-group ligand indices and stereo-group
 * data. Optional sections appear only when their flag bit is set or the atomic number calls for
 * them, so reader and writer must keep identical order and field widths. Coordinates depend on the
 * molecule's dimension, and the R-group ligand indices read back are held per atom until the
 * caller resolves them through getLigandOrder.
 */
package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to serialize and deserialize {@link MolAtom} objects
 */
public class MolAtomSerializer {

    /**
     * Bits of the content-flag byte that opens each atom record; each bit marks an optional
     * section that is present. The eight bits 0x01 to 0x80 fill the single byte exactly.
     */
    private static final int MASSNO_MASK    = 0x01;
    private static final int CHARGE_MASK    = 0x02;
    private static final int PROPERTIES_MASK = 0x04;
    private static final int VALENCE_PROP_MASK = 0x08;
    private static final int ALIAS_STR_MASK = 0x10;
    private static final int QUERY_STR_MASK = 0x20;
    private static final int LINKNODE_MASK  = 0x40;
    private static final int STEREO_GROUP_MASK = 0x80;

    private final ByteVectorBuffer buffer;
    private final Molecule mol;
    private final IntegerSerializer atomIdSerializer;
    /**
     * Filled only by readAtom, for R-group atoms, and keyed by the atom it returned. Each value
     * holds that atom's ligand indices in written order. They are kept as indices because the
     * ligand atoms can only be looked up once every atom has been added to the molecule.
     */
    private final Map<MolAtom, int[]> ligandOrder = new HashMap<MolAtom, int[]>();

    /**
     * Creates a new instance
     * @param buffer The buffer used for serialization
     * @param mol The molecule containing the atoms to be serialized.
     * @param atomIdSerializer The helper class used to serialize and deserialize atom indices
     */
    public MolAtomSerializer(ByteVectorBuffer buffer, Molecule mol, IntegerSerializer atomIdSerializer) {
        this.buffer = buffer;
        this.mol = mol;
        this.atomIdSerializer = atomIdSerializer;
    }

    /**
     * Serializes the given atom
     * @param atom The atom to be serialized. Query atom properties are not supported.
     */
    public void writeAtom(MolAtom atom) {
        // Rejecting query-property atoms before anything is written means a failure leaves no
        // partial record in the buffer.
        checkForUnsupportedFeatures(atom);
        // The flags are computed once and passed to every section writer, so the flag byte at the
        // start of the record matches the sections that follow it.
        int contentFlags = computeContentFlags(atom);
        writeGeneralData(atom, contentFlags);
        writeCoordinates(atom);
        writeProperties(atom, contentFlags);
        writeExtraFeatures(atom, contentFlags);
        writeLinkNodeInformation(atom, contentFlags);
        // This section has no flag bit: the atomic number, written in the general data, tells
        // readAtom whether it follows.
        writeLigandOrderForRgroupAtoms(atom);
        writeStereoGroupInformation(atom, contentFlags);
    }

    private void checkForUnsupportedFeatures(MolAtom atom) {
        if(atom.hasQProps()) {
            throw new IllegalArgumentException("Query atom properties are not supported.");
        }
    }

    private void writeStereoGroupInformation(MolAtom atom, int contentFlags) {
        if((contentFlags & STEREO_GROUP_MASK) != 0) {
            // The casts store the type in one byte and the group number in a short, so values
            // outside those ranges are truncated.
            buffer.putByte((byte)atom.getStereoGroupType());
            buffer.putShort((short)atom.getStereoGroupNumber());
        }
    }

    private void writeLigandOrderForRgroupAtoms(MolAtom atom) {
        // 134: R-group atom
        if(atom.getAtno() == MolAtom.RGROUP) {
            // The count and the indices go through the atom-index serializer instead of fixed
            // widths. The index order follows the atom's own ligand order, which readAtom stores
            // for later restoring.
            int ligandCount = atom.getBondCount();
            atomIdSerializer.write(ligandCount);
            for(int i=0; i< ligandCount; ++i){
                atomIdSerializer.write(mol.indexOf(atom.getLigand(i)));
            }
        }
    }

    private void writeLinkNodeInformation(MolAtom atom, int contentFlags) {
        if((contentFlags & LINKNODE_MASK) != 0) {
            // The repetition count is narrowed to a short. The two outer-atom values are written
            // as plain ints, not through the atom-index serializer.
            buffer.putShort((short) atom.getMaxRepetitions());
            buffer.putInt(atom.getLinkNodeOuterAtom(0));
            buffer.putInt(atom.getLinkNodeOuterAtom(1));
        }

    }

    private void writeExtraFeatures(MolAtom atom, int contentFlags) {
        if((contentFlags & VALENCE_PROP_MASK) != 0) {
            buffer.putByte((byte)atom.getValenceProp());
        }
        // 128, 129: atoms carrying an atom list
        if(atom.getAtno() == MolAtom.LIST || atom.getAtno() == MolAtom.NOTLIST) {
            // The list has no flag bit; the atomic number alone tells the reader that an int array
            // follows.
            buffer.putIntArray(atom.getList());
        }
        if((contentFlags & ALIAS_STR_MASK) != 0) {
            buffer.putString(atom.getAliasstr());
        }
        if((contentFlags & QUERY_STR_MASK) != 0) {
            buffer.putString(atom.getQueryString());
        }
        if(atom.getAtno() == MolAtom.RGROUP) {
            buffer.putShort((short)atom.getRgroup());
        }
        // 138: R-group attachment point
        if(atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
            buffer.putByte((byte)atom.getRgroupAttachmentPointOrder());
        }
    }

    private void writeProperties(MolAtom atom, int contentFlags) {
        if((contentFlags & PROPERTIES_MASK) != 0) {
            PropertySerializer propSerializer = new PropertySerializer(buffer);
            for(String key : atom.propertyKeySet()) {
                Object value = atom.getProperty(key);
                // Null values are skipped, so a set properties flag can still produce a section
                // holding only the terminator.
                if(value != null) {
                    buffer.putString(key);
                    propSerializer.writeProperty(value);
                }
            }
            buffer.putString(null); //Null label signs the end of property section
        }
    }

    private void writeCoordinates(MolAtom atom) {
        // A dimension below 2 writes no coordinates, 2 writes x and y, and 3 writes x, y and z,
        // each narrowed from double to float.
        int dim = mol.getDim();
        if(dim >= 2) {
            buffer.putFloat((float)atom.getX());
            buffer.putFloat((float)atom.getY());
        }
        if(dim == 3) {
            buffer.putFloat((float)atom.getZ());
        }
    }

    private void writeGeneralData(MolAtom atom, int contentFlags) {
        // The atomic number is cast to a byte, and readAtom masks it with 0xff so values up to 255
        // round-trip. For example, 134 is stored as the byte -122 and read back as 134.
        buffer.putByte((byte)contentFlags);
        buffer.putByte((byte) atom.getAtno());
        if((contentFlags & MASSNO_MASK) != 0) {
            buffer.putShort((short) atom.getMassno());
        }
        if((contentFlags & CHARGE_MASK) != 0) {
            buffer.putByte((byte) atom.getCharge());
        }
        buffer.putByte((byte) atom.getImplicitHcount());
        buffer.putInt(atom.getFlags());
    }

    private int computeContentFlags(MolAtom atom) {
        int contentFlags = 0;
        // A zero mass number, a zero charge and a valence property of -1 are treated as defaults
        // and not written. On reading they stay at whatever the new MolAtom holds.
        if(atom.getMassno() != 0) {
            contentFlags |= MASSNO_MASK;
        }
        if(atom.getCharge() != 0) {
            contentFlags |= CHARGE_MASK;
        }
        if(atom.propertyCount() > 0) {
            contentFlags |= PROPERTIES_MASK;
        }
        if(atom.getValenceProp() != -1) {
            contentFlags |= VALENCE_PROP_MASK;
        }
        if(atom.getAliasstr() != null) {
            contentFlags |= ALIAS_STR_MASK;
        }
        if(atom.getQueryString() != null) {
            contentFlags |= QUERY_STR_MASK;
        }
        if(atom.isLinkNode()) {
            contentFlags |= LINKNODE_MASK;
        }
        if(atom.getStereoGroupType() != 0) {
            contentFlags |= STEREO_GROUP_MASK;
        }
        return contentFlags;
    }

    /**
     * Deserializes and returns the next atom
     * @return The next atom
     */
    public MolAtom readAtom() {
        // The flag byte is read without masking, so it turns negative when bit 0x80 is set. The
        // bitwise tests still work on the sign-extended int.
        int contentFlags = buffer.getByte();
        int atno = buffer.getByte() & 0xff;
        MolAtom atom = new MolAtom(atno);
        // The atomic number has already been consumed above, so the remaining sections are read in
        // exactly the order writeAtom wrote them.
        readGeneralData(contentFlags, atom);
        readCoordinates(atom);
        readProperties(contentFlags, atom);
        readExtraFeatures(contentFlags, atom);
        readLinkNodeInformation(contentFlags, atom);
        readLigandOrderForRgroupAtoms(atom);
        readStereoGroupInformation(contentFlags, atom);
        return atom;
    }

    private void readStereoGroupInformation(int contentFlags, MolAtom atom) {
        if((contentFlags & STEREO_GROUP_MASK) != 0) {
            atom.setStereoGroupType(buffer.getByte());
            // getShort sign-extends, so a group number round-trips only within the short range;
            // for example, 40000 would come back negative.
            atom.setStereoGroupNumber((int) buffer.getShort());
        }

    }

    private void readLigandOrderForRgroupAtoms(MolAtom atom) {
        if(atom.getAtno() == MolAtom.RGROUP) {
            int ligandCount = atomIdSerializer.read();
            int[] order = new int[ligandCount];
            for(int i=0; i<ligandCount; ++i){
                order[i] = atomIdSerializer.read();
            }
            // The order is stored rather than applied, because the ligand atoms may not yet be in
            // the molecule.
            ligandOrder.put(atom, order);
        }
    }

    private void readLinkNodeInformation(int contentFlags, MolAtom atom) {
        if((contentFlags & LINKNODE_MASK) != 0) {
            atom.setMaxRepetitions(buffer.getShort());
            atom.setLinkNodeOuterAtom(0, buffer.getInt());
            atom.setLinkNodeOuterAtom(1, buffer.getInt());
        }
    }

    private void readExtraFeatures(int contentFlags, MolAtom atom) {
        if((contentFlags & VALENCE_PROP_MASK) != 0) {
            // The byte is sign-extended, so valence property values from -128 to 127 round-trip,
            // including the -1 default.
            atom.setValenceProp((int) buffer.getByte());
        }
        if(atom.getAtno() == MolAtom.LIST || atom.getAtno() == MolAtom.NOTLIST) {
            atom.setList(buffer.getIntArray());
        }
        if((contentFlags & ALIAS_STR_MASK) != 0) {
            atom.setAliasstr(buffer.getString());
        }
        if((contentFlags & QUERY_STR_MASK) != 0) {
            atom.setQueryString(buffer.getString());
        }
        if(atom.getAtno() == MolAtom.RGROUP) {
            atom.setRgroup((int)buffer.getShort());
        }
        if(atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
            atom.setRgroupAttachmentPointOrder((int)buffer.getByte());
        }
    }

    private void readProperties(int contentFlags, MolAtom atom) {
        if((contentFlags & PROPERTIES_MASK) != 0) {
            PropertySerializer propSerializer = new PropertySerializer(buffer);
            String key;
            // Key and value pairs are read until the null key that writeProperties puts after the
            // last pair.
            while((key = buffer.getString()) != null) {
                Object value = propSerializer.readProperty();
                atom.putProperty(key, value);
            }
        }
    }

    private void readCoordinates(MolAtom atom) {
        int dim = mol.getDim();
        if(dim >= 2) {
            atom.setX(buffer.getFloat());
            atom.setY(buffer.getFloat());
        }
        if(dim == 3) {
            atom.setZ(buffer.getFloat());
        }
    }

    private void readGeneralData(int contentFlags, MolAtom atom) {
        if((contentFlags & MASSNO_MASK) != 0) {
            atom.setMassno((int)buffer.getShort());
        }
        if((contentFlags & CHARGE_MASK) != 0) {
            atom.setCharge((int)buffer.getByte());
        }
        atom.setImplicitHcount((int)buffer.getByte());
        atom.setFlags(buffer.getInt());
    }

    /**
     * Returns the list of atom indices in the order of the atom's internal ligand order.
     * The internal ligand order should be stored only for Rgroup atoms.
     * For other atoms the returned array will be null
     * @param atom The atom for which the order is requested. This MUST be an atom which has been created by
     * calling {@link #readAtom()} method, and MUST be the same instance which was specified as the return value
     * of that method.
     * @return The list of atom indices in the order of the atom's internal ligand order
     */
    public int[] getLigandOrder(MolAtom atom) {
        // Returns null for any atom that this instance did not read as an R-group atom.
        return ligandOrder.get(atom);
    }
}
