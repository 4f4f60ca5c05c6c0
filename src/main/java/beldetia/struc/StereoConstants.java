package beldetia.struc;

/**
 * Bit values of the atom and bond flag words that carry stereo information, and the chirality
 * support levels of the editor. Classes that work with these flags implement this interface to
 * use the names unqualified.
 */
public interface StereoConstants {

    /** Atom parity bits (the lowest three bits of the atom flags). */
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    /** Odd or even: a stereo center whose configuration is not known. */
    int PARITY_EITHER = 3;
    /** Parity is unspecified by the user (drawn without wedges). */
    int PARITY_UNSPEC = 4;
    int PARITY_MASK = 7;

    /** Bond stereo 1 (wedge) bits, seen from the first atom of the bond. */
    int UP = 0x10;
    int DOWN = 0x20;
    /** Up or down: a wavy bond. */
    int WAVY = 0x30;
    int STEREO1_MASK = 0x30;

    /** Bond stereo 2 (double bond cis/trans) bits. */
    int CIS = 0x40;
    int TRANS = 0x80;
    /** Cis/trans configuration explicitly unspecified (crossed double bond). */
    int CTUNSPEC = 0x100;
    /**
     * STEREO2_MASK is CIS | TRANS | CTUNSPEC, and STEREO_MASK covers every bond stereo bit: 0x30 |
     * 0x1c0 | 0x200 = 0x3f0. None of these overlaps the parity bits.
     */
    int STEREO2_MASK = 0x1c0;

    /** The bond's stereo configuration counts in searches. */
    int STEREO_CARE = 0x200;
    int STEREO_MASK = 0x3f0;

    /** Chirality support levels of the editor. */
    int CHIRALITYSUPPORT_NONE = 0;
    int CHIRALITYSUPPORT_SELECTED = 1;
    int CHIRALITYSUPPORT_ALL = 2;
    int CHIRALITYSUPPORT_ALL_POSSIBLE = 3;
}
