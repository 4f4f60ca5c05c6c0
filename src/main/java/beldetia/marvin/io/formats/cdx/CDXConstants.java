package beldetia.marvin.io.formats.cdx;

/**
 * Tags of the ChemDraw CDX format: the object tags (the same numbers the CDXML reader gives its
 * elements) and the property tags the CDX reader decodes.
 */
public interface CDXConstants {

    /** The 8 signature bytes that start a CDX file. */
    String CDX_SIGNATURE = "VjCD0100";
    /** Length of the CDX header (signature, byte order mark, reserved bytes). */
    int CDX_HEADER_LENGTH = 28;

    /**
     * Every object tag here has bit 0x8000 set and every property tag is below it, so that bit
     * tells an object tag from a property tag.
     */
    int kCDXObj_Document = 0x8000;
    int kCDXObj_Page = 0x8001;
    int kCDXObj_Group = 0x8002;
    int kCDXObj_Fragment = 0x8003;
    int kCDXObj_Node = 0x8004;
    int kCDXObj_Bond = 0x8005;
    int kCDXObj_Text = 0x8006;
    int kCDXObj_Graphic = 0x8007;
    int kCDXObj_BracketedGroup = 0x8017;
    int kCDXObj_ReactionScheme = 0x800d;
    int kCDXObj_ReactionStep = 0x800e;

    /**
     * No other tag here is 0, so it cannot be mistaken for a property.
     */
    int kCDXProp_EndObject = 0x0000;
    int kCDXProp_Name = 0x0008;
    int kCDXProp_Comment = 0x0009;
    int kCDXProp_2DPosition = 0x0200;
    int kCDXProp_3DPosition = 0x0201;
    int kCDXProp_BoundingBox = 0x0204;
    int kCDXProp_Node_Type = 0x0400;
    int kCDXProp_Node_Element = 0x0402;
    int kCDXProp_Atom_Isotope = 0x0420;
    int kCDXProp_Atom_Charge = 0x0421;
    int kCDXProp_Atom_Radical = 0x0422;
    int kCDXProp_Atom_NumHydrogens = 0x042b;
    int kCDXProp_Atom_GenericNickname = 0x0433;
    int kCDXProp_Atom_ElementList = 0x040a;
    int kCDXProp_Bond_Order = 0x0600;
    int kCDXProp_Bond_Display = 0x0601;
    int kCDXProp_Bond_Begin = 0x0604;
    int kCDXProp_Bond_End = 0x0605;
    int kCDXProp_Text = 0x0700;
    int kCDXProp_BondLength = 0x0815;
    int kCDXProp_ReactionStep_Reactants = 0x0c01;
    int kCDXProp_ReactionStep_Products = 0x0c02;
    int kCDXProp_ReactionStep_Plusses = 0x0c03;
    int kCDXProp_ReactionStep_Arrows = 0x0c04;
    int kCDXProp_ReactionStep_ObjectsAboveArrow = 0x0c05;
    int kCDXProp_ReactionStep_ObjectsBelowArrow = 0x0c06;
}
