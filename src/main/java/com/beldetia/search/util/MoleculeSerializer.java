package com.beldetia.search.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Molecule serializer capable of serializing most molecule types,
 * including molecules and rgroup molecules.
 * Reaction molecules and supergraphs are not supported.
 */
public final class MoleculeSerializer {

    /**
     * Written before every molecule and checked on read; a change to the byte layout needs a new
     * value so old data is rejected rather than misread.
     */
    private static final byte VERSION = 2;
    private static final byte SIMPLE_MOLECULE_TYPE = 0;
    private static final byte RG_MOLECULE_TYPE = 1;

    private static final int PROPERTIES_MASK = 0x01;
    private static final int NAME_MASK       = 0x02;
    private static final int SGROUP_MASK     = 0x04;

    private MoleculeSerializer() {
    }

    /**
     * Serializes the given molecule into a newly created byte array.
     * @param mol The molecule to be serialized.
     * @return The byte array containing the serialized molecule.
     */
    public static byte[] writeMol(Molecule mol) {
        ByteVectorBuffer buffer = new ByteVectorBuffer();
        writeMol(buffer, mol);
        return buffer.toArray();
    }

    /**
     * Serializes the given molecule into the given byte vector buffer.
     * @param buffer The buffer used for serialization
     * @param mol The molecule to be serialized
     */
    public static void writeMol(ByteVectorBuffer buffer, Molecule mol) {
        // Checked before the version byte is written, so a rejected molecule writes nothing.
        if(mol instanceof RxnMolecule || mol instanceof Supergraph) {
            throw new IllegalArgumentException("Unsupported molecule type: "+mol.getClass().getCanonicalName());
        }
        writeVersion(buffer);
        if(mol instanceof RgMolecule) {
            buffer.putByte(RG_MOLECULE_TYPE);
            writeRgMol(buffer, (RgMolecule)mol);
        }
        else {
            //All other molecule types are written as simple molecules
            buffer.putByte(SIMPLE_MOLECULE_TYPE);
            writeSimpleMol(buffer, mol);
        }
    }

    private static void writeVersion(ByteVectorBuffer buffer) {
        buffer.putByte(VERSION);
    }

    /**
     * Reads the next molecule from the given byte array.
     * This method assumes that the given array contains ONLY the molecule data.
     * @param arr The byte array containing the serialized molecule
     * @return The deserialized molecule
     */
    public static Molecule readMol(byte[] arr) {
        ByteVectorBuffer buffer = new ByteVectorBuffer(arr);
        Molecule result = readMol(buffer);
        // Rejects trailing bytes, so a single array must hold exactly one molecule.
        if(buffer.position() != arr.length) {
            throw new IllegalArgumentException("The array contains further data.");
        }
        return result;
    }

    /**
     * Reads the next molecule from the given ByteVectorBuffer
     * @param buffer The buffer to read from
     * @return The next molecule
     */
    public static Molecule readMol(ByteVectorBuffer buffer) {
        readAndCheckVersion(buffer);
        byte type = buffer.getByte();
        if(type == SIMPLE_MOLECULE_TYPE) {
            return readSimpleMol(buffer);
        }
        if(type == RG_MOLECULE_TYPE) {
            return readRgMol(buffer);
        }
        throw new IllegalArgumentException("Unknown molecule type: "+type);
    }

    private static void readAndCheckVersion(ByteVectorBuffer buffer) {
        byte version = buffer.getByte();
        if(version != VERSION) {
            throw new IllegalArgumentException("Illegal version ID. Expected: "+VERSION+", but found: "+version);
        }
    }

    private static void writeSimpleMol(ByteVectorBuffer buffer, Molecule mol) {
        int atomCount = mol.getAtomCount();
        int bondCount = mol.getBondCount();
        int sGroupCount = mol.getSgroupCount();
        int dim = mol.getDim();
        MPropertyContainer propContainer = mol.properties();
        int contentFlags = 0;
        if(propContainer.size() > 0) {
            contentFlags |= PROPERTIES_MASK;
        }
        if(mol.getName() != null && mol.getName().length() > 0) {
            contentFlags |= NAME_MASK;
        }
        if(sGroupCount > 0) {
            contentFlags |= SGROUP_MASK;
        }

        buffer.putByte((byte)contentFlags);
        buffer.putByte((byte)dim);
        buffer.putInt(atomCount);
        // The same index serializer, sized by atom count, is shared by atoms, bonds and S-groups
        // so all indices use one encoding.
        IntegerSerializer atomIdSerializer = new IntegerSerializer(buffer, 0, atomCount);
        MolAtomSerializer atomSerializer = new MolAtomSerializer(buffer, mol, atomIdSerializer);
        for(int i=0; i<atomCount; ++i) {
            atomSerializer.writeAtom(mol.getAtom(i));
        }
        // Bonds follow all atoms so the reader can resolve both bond ends by index.
        MolBondSerializer bondSerializer = new MolBondSerializer(buffer, mol, atomIdSerializer);
        buffer.putInt(bondCount);
        for(int i=0; i<bondCount; ++i) {
            bondSerializer.writeBond(mol.getBond(i));
        }

        if((contentFlags & PROPERTIES_MASK) != 0) {
            PropertySerializer propSerializer = new PropertySerializer(buffer);
            for(String key : propContainer.getKeys()) {
                Object value = propContainer.getObject(key);
                if(value != null) {
                    buffer.putString(key);
                    propSerializer.writeProperty(value);
                }
            }
            buffer.putString(null); //Null label signs the end of property section
        }
        if((contentFlags & NAME_MASK) != 0) {
            buffer.putString(mol.getName());
        }
        if((contentFlags & SGROUP_MASK) != 0) {
            SgroupSerializer.writeSgroups(buffer, mol, atomIdSerializer);
        }
    }

    private static Molecule readSimpleMol(ByteVectorBuffer buffer) {
        Molecule mol = new Molecule();
        int contentFlags = buffer.getByte();
        int dim = (int)buffer.getByte();
        // Dimension must be set before atoms are read, because the atom reader uses it to decide
        // how many coordinates to read.
        mol.setDim(dim);
        int atomCount = buffer.getInt();
        IntegerSerializer atomIdSerializer = new IntegerSerializer(buffer, 0, atomCount);
        MolAtomSerializer atomSerializer = new MolAtomSerializer(buffer, mol, atomIdSerializer);
        for(int i=0; i<atomCount; ++i) {
            MolAtom atom = atomSerializer.readAtom();
            // Flag bit 0x4000 is cleared only after the atom is added to the molecule.
            mol.add(atom);
            // Clear flag bit 0x4000 of the atom once it has been added to the molecule
            atom.setFlags(atom.getFlags() & ~0x4000);
        }
        MolBondSerializer bondSerializer = new MolBondSerializer(buffer, mol, atomIdSerializer);
        int bondCount = buffer.getInt();
        for(int i=0; i<bondCount; ++i) {
            MolBond bond = bondSerializer.readBond();
            mol.add(bond);
        }
        // Restore the ligand order of R-group atoms (atomic number 134)
        for(int i=0; i<atomCount; ++i){
            MolAtom atom = mol.getAtom(i);
            if(atom.getAtno() == MolAtom.RGROUP){
                int[] ligandOrder = atomSerializer.getLigandOrder(atom);
                for(int k=0; k<ligandOrder.length; ++k) {
                    atom.setLigandOrder(k+1, mol.getAtom(ligandOrder[k]));
                }
            }
        }

        if((contentFlags & PROPERTIES_MASK) != 0) {
            PropertySerializer propSerializer = new PropertySerializer(buffer);
            String key;
            while((key = buffer.getString()) != null) {
                Object value = propSerializer.readProperty();
                mol.properties().setObject(key, value);
            }
        }
        if((contentFlags & NAME_MASK) != 0) {
            mol.setName(buffer.getString());
        }
        // S-groups are read last, after atoms and bonds, since they refer to them by index.
        if((contentFlags & SGROUP_MASK) != 0) {
            SgroupSerializer.readSgroups(buffer, mol, atomIdSerializer);
        }
        return mol;
    }

    private static void writeRgMol(ByteVectorBuffer buffer, RgMolecule mol) {
        Molecule root = mol.getRoot();
        // Root and each member are written as complete simple molecules, each with its own atom
        // index range.
        writeSimpleMol(buffer, root);
        int rgCount = mol.getRgroupCount();
        buffer.putInt(rgCount);
        for(int i=0; i<rgCount; ++i) {
            int rgroupId = mol.getRgroupId(i);
            buffer.putInt(rgroupId);
            int memberCount = mol.getRgroupMemberCount(i);
            buffer.putInt(memberCount);
            for(int j=0; j<memberCount; ++j) {
                Molecule memberMol = mol.getRgroupMember(i, j);
                writeSimpleMol(buffer, memberMol);
            }
        }
    }

    private static Molecule readRgMol(ByteVectorBuffer buffer) {
        RgMolecule mol = new RgMolecule();
        Molecule root = readSimpleMol(buffer);
        mol.setRoot(root);
        int rgCount = buffer.getInt();
        for(int i=0; i<rgCount; ++i) {
            int rgroupId = buffer.getInt();
            int memberCount = buffer.getInt();
            for(int j=0; j<memberCount; ++j) {
                Molecule memberMol = readSimpleMol(buffer);
                // Members are added one by one under the same id, so the stored id and count must
                // match what writeRgMol wrote.
                mol.addRgroup(rgroupId, memberMol);
            }
        }
        return mol;
    }
}
