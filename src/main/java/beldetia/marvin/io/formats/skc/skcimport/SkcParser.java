package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads an SKC stream into a tree of {@link SkcTreeNode}s. The stream is a sequence of records
 * (see {@link beldetia.marvin.io.formats.skc.skcexport.SkcWriterHelper}): a one-byte tag, a
 * little-endian two-byte length counting itself and the data, and the data. Tag 0 starts an
 * object (its data is the object type) as a child of the current block; the empty records 19
 * and 20 open and close the child block of the last object; the other records are properties
 * of the last object (of the root before the first one). The first record must be the file
 * format property (tag 1), and the file ends with the record 20 that closes the top level.
 */
public class SkcParser {

    private SkcParser() {
    }

    /**
     * Reads the whole document.
     *
     * @param in the stream, positioned at the first record
     * @return the root node, whose children are the top-level objects
     * @throws MolFormatException if the data is not SKC, a record is malformed or the stream ends
     *         before the document is closed
     */
    public static SkcTreeNode read(DataInputStream in) throws IOException {
        SkcTreeNode root = new SkcTreeNode();
        SkcTreeNode block = root;
        SkcTreeNode current = root;
        // Only the first record is checked for the format tag; the flag also picks the message
        // when the stream is empty.
        boolean first = true;
        while (true) {
            int tag = in.read();
            if (tag < 0) {
                throw new MolFormatException(first ? "Empty SKC input."
                        : "Unexpected end of SKC data: the document is not closed.");
            }
            if (first && tag != 1) {
                throw new MolFormatException("Not an SKC file: missing file format record.");
            }
            byte[] data = readData(in, tag);
            // Cleared only after the first record has been read in full, so a truncated first
            // record fails inside readData.
            first = false;
            if (tag == 0) {
                if (data.length != 2) {
                    throw new MolFormatException("Invalid SKC object record.");
                }
                // The object type is little-endian: data bytes 0x21, 0x00 give type 33.
                current = new SkcTreeNode((data[0] & 0xff) | ((data[1] & 0xff) << 8));
                block.addChild(current);
            } else if (tag == 19 && data.length == 0) {
                // Before any object, current is the root, so an opening marker leaves block at the
                // root.
                block = current;
            } else if (tag == 20 && data.length == 0) {
                // Only the close of the top level ends the document; any bytes after it are left
                // unread in the stream.
                if (block == root) {
                    return root;
                }
                current = block;
                // After a nested block closes, its owner becomes current again, so the following
                // properties go to it.
                block = block.getParent();
            } else {
                current.addProperty(tag, data);
            }
        }
    }

    private static byte[] readData(DataInputStream in, int tag) throws IOException {
        try {
            // The length counts its own two bytes: 0x05, 0x00 means three data bytes. Values below
            // 2 cannot be valid.
            int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            if (length < 2) {
                throw new MolFormatException("Invalid SKC record length " + length + " (tag " + tag + ").");
            }
            byte[] data = new byte[length - 2];
            in.readFully(data);
            return data;
        } catch (EOFException e) {
            throw new MolFormatException("Unexpected end of SKC data in record " + tag + ".");
        }
    }
}
