package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Parses a binary CDX file into the tree of {@link CDXObject}s that the CDXML reader builds too:
 * object tags become the object types, and the properties the reader uses are stored under
 * their CDXML attribute names with values in CDXML text form (positions in points, "x y";
 * enumerations by name), so {@link CDXObjectReader} reads both formats alike.
 */
public final class CDXParser implements CDXConstants {

    /**
     * Indexed by the CDX node type value; name() turns a value outside this table into its number.
     */
    private static final String[] NODE_TYPES = {
        "Unspecified", "Element", "ElementList", "ElementListNickname", "Nickname", "Fragment", "Formula",
        "GenericNickname", "AnonymousAlternativeGroup", "NamedAlternativeGroup", "MultiAttachment",
        "VariableAttachment", "ExternalConnectionPoint", "LinkNode"
    };
    /**
     * Indexed by the CDX bond display value. CdxExport writes indices 3, 6 and 8 into this table.
     */
    private static final String[] BOND_DISPLAYS = {
        "Solid", "Dash", "Hash", "WedgedHashBegin", "WedgedHashEnd", "Bold", "WedgeBegin", "WedgeEnd", "Wavy",
        "HollowWedgeBegin", "HollowWedgeEnd", "WavyWedgeBegin", "WavyWedgeEnd", "Dot", "DashDot"
    };
    /**
     * Indexed by the CDX radical value. CdxExport maps radical ordinals onto these indices.
     */
    private static final String[] RADICALS = {"None", "Singlet", "Doublet", "Triplet"};

    private final ByteBuffer buf;

    private CDXParser(byte[] data) {
        // Every multi-byte CDX integer is little-endian, and so is every slice that property()
        // wraps.
        buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Parses the CDX bytes read from the stream (to its end). */
    public static CDXObject parseCDX(MolInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Buffers the whole stream, because the parser needs random access to one byte array.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return parseCDX(out.toByteArray());
    }

    /**
     * Parses a CDX file.
     * @return the document object
     * @throws MolFormatException if the data is no CDX file or is truncated
     */
    public static CDXObject parseCDX(byte[] data) throws MolFormatException {
        // The signature is the first 8 bytes. Latin-1 maps each byte to exactly one char, so the
        // comparison is byte by byte.
        if (data.length < CDX_HEADER_LENGTH
                || !new String(data, 0, 8, StandardCharsets.ISO_8859_1).equals(CDX_SIGNATURE)) {
            throw new MolFormatException("Not a CDX file (no VjCD0100 signature)");
        }
        CDXParser p = new CDXParser(data);
        p.buf.position(CDX_HEADER_LENGTH);
        try {
            // The mask makes the tag unsigned. Object tags have the high bit set, and getShort()
            // would return them negative.
            int tag = p.buf.getShort() & 0xffff;
            if (tag != kCDXObj_Document) {
                throw new MolFormatException("CDX document object expected, found tag 0x" + Integer.toHexString(tag));
            }
            CDXObject root = new CDXObject(kCDXObj_Document);
            root.ID(p.buf.getInt());
            p.readContents(root);
            return root;
        } catch (java.nio.BufferUnderflowException ex) {
            throw new MolFormatException("Truncated CDX file", ex);
        }
    }

    /** Reads the properties and child objects of o up to its end tag (or the end of the data). */
    private void readContents(CDXObject o) throws MolFormatException {
        CDXObject last = null;
        // Missing end tags at the very end of the data are tolerated: the loop simply runs out of
        // bytes.
        while (buf.remaining() >= 2) {
            int tag = buf.getShort() & 0xffff;
            if (tag == kCDXProp_EndObject) {
                return;
            }
            // A tag with the high bit set starts a child object: a 4-byte id, then its own
            // properties and children up to its end tag.
            if ((tag & 0x8000) != 0) {
                CDXObject c = new CDXObject(tag, last);
                c.ID(buf.getInt());
                c.setParent(o);
                // Children are linked in file order: the first becomes the first child, each later
                // one the next of the one before.
                if (last == null) {
                    o.setFirstChild(c);
                } else {
                    last.setNext(c);
                }
                last = c;
                readContents(c);
            } else {
                // A property value has a 2-byte length. 0xffff escapes to a 4-byte length that
                // follows.
                int len = buf.getShort() & 0xffff;
                if (len == 0xffff) {
                    len = buf.getInt();
                }
                // Checked before allocating, so a corrupt length cannot allocate more than the
                // remaining data. A 4-byte length of 0x80000000 or more reads as negative.
                if (len < 0 || len > buf.remaining()) {
                    throw new MolFormatException("Truncated CDX property 0x" + Integer.toHexString(tag));
                }
                byte[] v = new byte[len];
                buf.get(v);
                property(o, tag, v);
            }
        }
    }

    private static void property(CDXObject o, int tag, byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (tag) {
            case kCDXProp_Name:
                o.setProperty("Name", cdxString(b));
                break;
            case kCDXProp_Comment:
                o.setProperty("Comment", cdxString(b));
                break;
            case kCDXProp_Text:
                o.setProperty("Text", cdxString(b));
                break;
            case kCDXProp_2DPosition:
                if (v.length >= 8) {
                    // The file stores y before x, in 16.16 fixed point. For example, 0x00640000 is
                    // 100.0 points. The property is written as "x y".
                    double y = b.getInt() / 65536.0;
                    double x = b.getInt() / 65536.0;
                    o.setProperty("p", num(x) + " " + num(y));
                }
                break;
            case kCDXProp_3DPosition:
                if (v.length >= 12) {
                    // 3D positions are stored in x, y, z order, unlike 2D positions.
                    double x = b.getInt() / 65536.0;
                    double y = b.getInt() / 65536.0;
                    double z = b.getInt() / 65536.0;
                    o.setProperty("xyz", num(x) + " " + num(y) + " " + num(z));
                }
                break;
            case kCDXProp_Node_Type:
                o.setProperty("NodeType", name(NODE_TYPES, intValue(b, v.length)));
                break;
            case kCDXProp_Node_Element:
                o.setProperty("Element", String.valueOf(intValue(b, v.length)));
                break;
            case kCDXProp_Atom_Isotope:
                o.setProperty("Isotope", String.valueOf(intValue(b, v.length)));
                break;
            case kCDXProp_Atom_Charge:
                // a 1-byte charge, or a 4-byte one in 1/65536 units of newer files
                o.setProperty("Charge", String.valueOf(v.length >= 4 ? b.getInt() / 65536 : b.get()));
                break;
            case kCDXProp_Atom_Radical:
                o.setProperty("Radical", name(RADICALS, intValue(b, v.length)));
                break;
            case kCDXProp_Atom_NumHydrogens:
                o.setProperty("NumHydrogens", String.valueOf(intValue(b, v.length)));
                break;
            case kCDXProp_Atom_GenericNickname:
                o.setProperty("GenericNickname", cdxString(b));
                break;
            case kCDXProp_Atom_ElementList: {
                // The count is signed; a negative count marks an exclusion list. For -2 followed
                // by 7 and 8 the result is "NOT 7 8". Reading stops early if the value runs out.
                int n = b.getShort();
                StringBuilder s = new StringBuilder(n < 0 ? "NOT" : "");
                for (int k = 0; k < Math.abs(n) && b.remaining() >= 2; ++k) {
                    s.append(s.length() == 0 ? "" : " ").append(b.getShort());
                }
                o.setProperty("ElementList", s.toString());
                break;
            }
            case kCDXProp_Bond_Order:
                o.setProperty("Order", bondOrder(intValue(b, v.length)));
                break;
            case kCDXProp_Bond_Display:
                o.setProperty("Display", name(BOND_DISPLAYS, intValue(b, v.length)));
                break;
            case kCDXProp_Bond_Begin:
                o.setProperty("B", String.valueOf(b.getInt()));
                break;
            case kCDXProp_Bond_End:
                o.setProperty("E", String.valueOf(b.getInt()));
                break;
            case kCDXProp_BondLength:
                o.setProperty("BondLength", num(b.getInt() / 65536.0));
                break;
            case kCDXProp_ReactionStep_Reactants:
                o.setProperty("ReactionStepReactants", ids(b));
                break;
            case kCDXProp_ReactionStep_Products:
                o.setProperty("ReactionStepProducts", ids(b));
                break;
            case kCDXProp_ReactionStep_ObjectsAboveArrow:
                o.setProperty("ReactionStepObjectsAboveArrow", ids(b));
                break;
            case kCDXProp_ReactionStep_ObjectsBelowArrow:
                o.setProperty("ReactionStepObjectsBelowArrow", ids(b));
                break;
            default:
                // properties the reader does not use are kept raw under their tag number
                o.setProperty(tag, v);
                break;
        }
    }

    private static int intValue(ByteBuffer b, int len) {
        // Signed value of 4, 2 or 1 bytes, chosen by the value length; an empty value gives 0.
        return len >= 4 ? b.getInt() : len >= 2 ? b.getShort() : len == 1 ? b.get() : 0;
    }

    private static String name(String[] names, int i) {
        return i >= 0 && i < names.length ? names[i] : String.valueOf(i);
    }

    /** The CDXML form of a bond order bit set (1, 2, 3, 1.5 ...). */
    private static String bondOrder(int o) {
        // Only a single known bit maps to its name. Any other value, including a combination of
        // bits, becomes "1".
        switch (o) {
            case 0x0002:
                return "2";
            case 0x0004:
                return "3";
            case 0x0008:
                return "4";
            case 0x0080:
                return "1.5";
            case 0x0100:
                return "2.5";
            case 0x1000:
                return "dative";
            case 0x2000:
                return "ionic";
            case 0x4000:
                return "hydrogen";
            default:
                return "1";
        }
    }

    /** A list of object ids (INT32), space separated. */
    private static String ids(ByteBuffer b) {
        StringBuilder s = new StringBuilder();
        while (b.remaining() >= 4) {
            s.append(s.length() == 0 ? "" : " ").append(b.getInt());
        }
        return s.toString();
    }

    /** A CDX string: a style run count, 10 bytes a run, then the characters. */
    private static String cdxString(ByteBuffer b) {
        if (b.remaining() < 2) {
            return "";
        }
        int runs = b.getShort() & 0xffff;
        // Clamped to the remaining bytes, so a run count larger than the data yields empty text
        // instead of an error. 65535 runs times 10 still fits in an int.
        int skip = Math.min(b.remaining(), runs * 10);
        b.position(b.position() + skip);
        byte[] t = new byte[b.remaining()];
        b.get(t);
        // CR line breaks become LF.
        return new String(t, StandardCharsets.ISO_8859_1).replace('\r', '\n');
    }

    private static String num(double d) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.4f", d);
    }
}
