/*
 * Holds the program's color palette and maps atom, chain, residue, secondary-structure and type
 * codes to colors. Each color is either a byte array with channels from 0 to 127 or a float array
 * with channels from 0 to 1, and many colors exist in both forms. The lookup methods return the
 * shared static arrays themselves, not copies, so a caller that writes into a returned array
 * changes that color for every later lookup. The brighter, darker and checkRange helpers derive
 * new colors or clamp existing ones. The public setorColors switch sends residue lookups to a
 * second, SETOR palette.
 */
package beldetia.marvin.space;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.NodeColor;

import java.awt.Color;

public class Colors {

	// color modes
    public static final int CPK_MODE = 1;
    public static final int CONSTANT_MODE = 2;
    public static final int RESIDUE_MODE = 3;
    public static final int CHAIN_MODE = 4;
    public static final int SS_MODE = 5;

    // this is pre-dedicated colors:

    // 8 bit colors
    public static final byte[] white = new byte[]{(byte) 127, (byte) 127, (byte) 127, (byte) 127};
    /**
     * Byte colors use 127, the largest signed byte, as full intensity, so white is all 127s and
     * black is all zeros. The fourth entry is alpha and is kept at 127.
     */
    public static final byte[] black = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 127};
    public static final byte[] blue = new byte[]{(byte) 0, (byte) 0, (byte) 127, (byte) 127};
    public static final byte[] green = new byte[]{(byte) 0, (byte) 127, (byte) 0, (byte) 127};
    public static final byte[] red = new byte[]{(byte) 127, (byte) 0, (byte) 0, (byte) 127};
    public static final byte[] yellow = new byte[]{(byte) 127, (byte) 127, (byte) 0, (byte) 127};
    public static final byte[] lightyellow = new byte[]{(byte) 127, (byte) 127, (byte) 100, (byte) 127};
    /**
     * This is orangeF scaled by 127 and rounded: 0.58 × 127 ≈ 74 and 0.1 × 127 ≈ 13. It has the
     * same values as resorangeB and pColor.
     */
    public static final byte[] orange = new byte[]{(byte) 127, (byte) 74, (byte) 13, (byte) 127};
    public static final byte[] gray = new byte[]{(byte) 38, (byte) 38, (byte) 38, (byte) 127};
    public static final byte[] brown = new byte[]{(byte) 102, (byte) 38, (byte) 38, (byte) 127};
    public static final byte[] pink = new byte[]{(byte) 127, (byte) 38, (byte) 102, (byte) 127};
    public static final byte[] silver = new byte[]{(byte) 95, (byte) 95, (byte) 95, (byte) 127};
    public static final byte[] lightgray = new byte[]{(byte) 89, (byte) 89, (byte) 89, (byte) 127};
    public static final byte[] pink2 = new byte[]{(byte) 110, (byte) 22, (byte) 77, (byte) 127};
    public static final byte[] darkgreen = new byte[]{(byte) 38, (byte) 63, (byte) 38, (byte) 127};
    public static final byte[] lightblue = new byte[]{(byte) 63, (byte) 97, (byte) 114, (byte) 127};
    public static final byte[] iron = new byte[]{(byte) 68, (byte) 45, (byte) 0, (byte) 127};
    public static final byte[] ochre = new byte[]{(byte) 111, (byte) 99, (byte) 28, (byte) 127};
    public static final byte[] darkpurple = new byte[]{(byte) 67, (byte) 15, (byte) 103, (byte) 127};
    public static final byte[] darkblue = new byte[]{(byte) 13, (byte) 26, (byte) 83, (byte) 127};
    public static final byte[] mauve = new byte[]{(byte) 80, (byte) 62, (byte) 89, (byte) 127};
    public static final byte[] cyan = new byte[]{(byte) 0, (byte) 109, (byte) 109, (byte) 127};
    public static final byte[] greenishblue = new byte[]{(byte) 38, (byte) 63, (byte) 79, (byte) 127};
    /**
     * This array has only red, green and blue and no alpha entry. It is what getCPKByteColor
     * returns for 30. The brighter and darker helpers put 127 in the alpha slot when they get a
     * three-element array.
     */
    public static final byte[] metalish = 
	new byte[]{(byte) 74, (byte) 76, (byte) 77};

    // float colors
    public static final float[] whiteF = new float[]{1f, 1f, 1f, 1f};
    public static final float[] blackF = new float[]{0f, 0f, 0f, 1f};
    public static final float[] blueF = new float[]{0f, 0f, 1f, 1f};
    public static final float[] greenF = new float[]{0f, 1f, 0f, 1f};
    public static final float[] redF = new float[]{1f, 0f, 0f, 1f};
    public static final float[] yellowF = new float[]{1f, 1f, 0f, 1f};
    public static final float[] orangeF = new float[]{1f, 0.58f, 0.1f, 1f};
    public static final float[] lightorange = new float[]{1f, 0.9f, 0f, 1f};
    public static final float[] grayF = new float[]{0.3f, 0.3f, 0.3f, 1f};
    public static final float[] brownF = new float[]{0.8f, 0.3f, 0.3f, 1f};
    /**
     * Some float colors, starting here, have three elements instead of four. Code that needs alpha
     * from any color returned by this class must check the length, as brighter(float[], float)
     * does.
     */
    public static final float[] pinkF = new float[]{1f, 0.3f, 0.8f};
    public static final float[] pink2F = new float[]{0.867f, 0.176f, 0.604f};
    public static final float[] cyanF = new float[]{0, 0.86f, 0.86f};
    public static final float[] darkgreenF = new float[]{0.3f, 0.5f, 0.3f, 1f};
    public static final float[] lightblueF = new float[]{0.561f, 0.62f, 0.733f, 1f};
    public static final float[] lightgrayF = new float[]{0.7f, 0.7f, 0.7f, 1f};
    public static final float[] silverF = new float[]{0.75f, 0.75f, 0.75f};
    public static final float[] ironF = new float[]{0.533f, 0.35f, 0.0f, 1f};
    public static final float[] ochreF = new float[]{0.874f, 0.78f, 0.22f};
    public static final float[] darkpurpleF = new float[]{0.528f, 0.118f, 0.811f};
    public static final float[] darkblueF = new float[]{0.102f, 0.205f, 0.6535f};
    public static final float[] mauveF = new float[]{0.63f, 0.488f, 0.7f};

    // float residue colors
    public static final float[] resred = new float[]{0.9f, 0.04f, 0.04f, 1f};
    /**
     * These residue float colors feed residueColors and getResidueColor(String). Each one has a
     * byte twin in the 8 bit residue block that is about 127 times larger; for example,
     * resredbrown's 0.45 becomes 57 in resredbrownB.
     */
    public static final float[] resredbrown = new float[]{0.45f, 0f, 0f, 1f};
    public static final float[] resyellow = new float[]{0.9f, 0.9f, 0.3f, 1f};
    public static final float[] resdarkyellow = new float[]{0.72f, 0.63f, 0.26f, 1f};
    public static final float[] resorange = new float[]{1f, 0.58f, 0.1f, 1f};
    public static final float[] resdarkorange = new float[]{0.72f, 0.55f, 0.04f, 1f};
    public static final float[] reslightblue = new float[]{0.5f, 0.76f, 0.9f, 1f};
    public static final float[] resmidblue = new float[]{0.16f, 0.57f, 0.79f, 1f};
    public static final float[] resdarkblue = new float[]{0.1f, 0.06f, 0.55f, 1f};
    public static final float[] rescyan = new float[]{0, 0.86f, 0.86f};
    public static final float[] resdarkcyan = new float[]{0, 0.65f, 0.63f};
    public static final float[] respink = new float[]{0.7f, 0.35f, 0.7f};
    public static final float[] respaleblue = new float[]{0.5f, 0.5f, 0.82f, 1f};
    public static final float[] resflesh = new float[]{0.86f, 0.58f, 0.51f, 1f};
    public static final float[] resgreen = new float[]{0.06f, 0.51f, 0.2f, 1f};
    public static final float[] reslightgreen = new float[]{0.35f, 0.77f, 0.47f, 1f};
    public static final float[] resgraygreen = new float[]{0.25f, 0.44f, 0.22f, 1f};

    // float colors for SETOR

    public static final float[] magentaF = new float[]{1f, 0, 1f, 1f};
    /**
     * These SETOR floats are what getSETORResidueColor(String) returns when setorColors is on.
     * magentaF is also used by dreidingTypeToColor, pharmaTypeToColor and fallbackColoring.
     */
    public static final float[] setorcyanF = new float[]{0, 1f, 1f, 1f};
    public static final float[] setorblueF = new float[]{0.23f, 0.23f, 1f, 1f};
    public static final float[] setorfleshF = new float[]{1f, 0.47f, 0.415f, 1f};
    public static final float[] setormagentaF = new float[]{1f, 0.16f, 1f, 1f};
    /**
     * The nucleotide colors are shared by residueColors, entries 22 to 27, and by the
     * single-letter and "+"-prefixed names in getResidueColor(String).
     */
    public static final float[] adenosine = new float[]{0.67f, 0.84f, 0.957f};
    public static final float[] cytosine = new float[]{0.24f, 0.588f, 0.835f};
    public static final float[] guanosine = new float[]{0.035f, 0.302f, 0.486f};

    public static final float[] thymidine = new float[]{0.455f, 0.427f, 0.55f};
    public static final float[] uridine = new float[]{0.086f, 0.478f, 0.663f};

    // 8 bit residue colors

    public static final byte[] resredB = new byte[]{(byte) 114, (byte) 5, (byte) 5, (byte) 127};
    public static final byte[] resredbrownB = new byte[]{(byte) 57, (byte) 0, (byte) 0, (byte) 127};
    public static final byte[] resyellowB = new byte[]{(byte) 114, (byte) 114, (byte) 38, (byte) 127};
    public static final byte[] resdarkyellowB = new byte[]{(byte) 91, (byte) 80, (byte) 33, (byte) 127};
    public static final byte[] resorangeB = new byte[]{(byte) 127, (byte) 74, (byte) 13, (byte) 127};
    public static final byte[] resdarkorangeB = new byte[]{(byte) 91, (byte) 70, (byte) 5, (byte) 127};
    public static final byte[] reslightblueB = new byte[]{(byte) 63, (byte) 97, (byte) 114, (byte) 127};
    public static final byte[] resmidblueB = new byte[]{(byte) 20, (byte) 72, (byte) 100, (byte) 127};
    public static final byte[] resdarkblueB = new byte[]{(byte) 13, (byte) 7, (byte) 70, (byte) 127};
    public static final byte[] rescyanB = new byte[]{(byte) 0, (byte) 109, (byte) 109, (byte) 127};
    public static final byte[] resdarkcyanB = new byte[]{(byte) 0, (byte) 83, (byte) 80, (byte) 127};
    public static final byte[] respinkB = new byte[]{(byte) 89, (byte) 44, (byte) 89, (byte) 127};
    public static final byte[] respaleblueB = new byte[]{(byte) 63, (byte) 63, (byte) 104, (byte) 127};
    public static final byte[] resfleshB = new byte[]{(byte) 109, (byte) 74, (byte) 65, (byte) 127};
    public static final byte[] resgreenB = new byte[]{(byte) 8, (byte) 65, (byte) 25, (byte) 127};
    public static final byte[] reslightgreenB = new byte[]{(byte) 44, (byte) 98, (byte) 60, (byte) 127};
    public static final byte[] resgraygreenB = new byte[]{(byte) 32, (byte) 56, (byte) 28, (byte) 127};

    // 8 bit colors for SETOR
    public static final byte[] magenta = new byte[]{(byte) 127, 0, (byte) 127, (byte) 127};
    public static final byte[] setorcyan = new byte[]{0, (byte) 127, (byte) 127, (byte) 127};
    public static final byte[] setorblue = new byte[]{(byte) 30, (byte) 30, (byte) 127, (byte) 127};
    public static final byte[] setorflesh = new byte[]{(byte) 127, (byte) 60, (byte) 53, (byte) 127};
    public static final byte[] setormagenta = new byte[]{(byte) 127, (byte) 20, (byte) 127, (byte) 127};

    public static final byte[] adenosineB = new byte[]{(byte) 85, (byte) 107, (byte) 122, (byte) 127};
    public static final byte[] cytosineB = new byte[]{(byte) 30, (byte) 75, (byte) 106, (byte) 127};
    public static final byte[] guanosineB = new byte[]{(byte) 4, (byte) 38, (byte) 62, (byte) 127};

    public static final byte[] thymidineB = new byte[]{(byte) 58, (byte) 54, (byte) 70, (byte) 127};
    public static final byte[] uridineB = new byte[]{(byte) 11, (byte) 61, (byte) 84, (byte) 127};

    /**
     * This byte is the fallback for residues outside 0..27 in getResidueByteColor and is also
     * entry 28 (UNK) of residueColorsB.
     */
    public static final byte[] unknownB = new byte[]{(byte) 1, (byte) 40, (byte) 63, (byte) 127};

    /**
     * This float is the fallback from both getResidueColor methods for an out-of-range index or an
     * unmatched name. Like the other nucleotide floats, it has no alpha entry.
     */
    public static final float[] unknown = new float[]{0.008f, 0.314f, 0.494f};
    public static final float[] ambient = {0.2f, 0.2f, 0.2f, 1.0f}; //OpenGL settings

    /**
     * diffuse, specular and emission are handed out unchanged by the getOpenGLDefault getters.
     * Specular and emission are black with full alpha.
     */
    public static final float[] diffuse = {0.8f, 0.8f, 0.8f, 1.0f};
    public static final float[] specular = new float[]{0f, 0f, 0f, 1.0f};
    public static final float[] emission = new float[]{0f, 0f, 0f, 1.0f};

    /**
     * carbonColorsF and carbonColors are index-parallel: both are lightgray, gray, green and cyan
     * in that order. An index chosen for one array gives the matching hue in the other.
     */
    public static final float[][] carbonColorsF =
	new float[][]{lightgrayF, grayF, greenF, cyanF};
    public static final byte[][] carbonColors =
	new byte[][]{lightgray, gray, green, cyan};
    /**
     * The secondary-structure colors are not final, so they can be reassigned at run time.
     * getSecondaryTypeColor reads these fields on every call, so a reassignment shows up in later
     * lookups.
     */
    public static byte[] helixColor =
	new byte[]{(byte) 127, (byte) 0, (byte) 0, (byte) 127};
    public static float[] helixColorF =
	new float[]{1, 0, 0, 1};
    public static byte[] sheetColor =
	new byte[]{(byte) 0, (byte) 127, (byte) 0, (byte) 127};
    public static float[] sheetColorF =
	new float[]{0, 1, 0, 1};
    public static byte[] turnColor =
	new byte[]{(byte) 0, (byte) 109, (byte) 109, (byte) 127};
    public static float[] turnColorF =
	new float[]{0, 0.858f, 0.858f, 1};
    public static byte[] coilColor =
	new byte[]{(byte) 127, (byte) 127, (byte) 127, (byte) 127};
    public static float[] coilColorF =
	new float[]{1, 1, 1, 1};
    // CPK colors
    public static byte[] hColor =
	new byte[]{(byte) 127, (byte) 127, (byte) 127, (byte) 127};
    public static float[] hColorF = new float[]{1, 1, 1, 1};

    public static byte[] cColor = new byte[]{(byte) 89, (byte) 89, (byte) 89, (byte) 127};
    public static float[] cColorF = new float[]{0.7f, 0.7f, 0.7f, 1};

    public static byte[] nColor = new byte[]{(byte) 0, (byte) 0, (byte) 127, (byte) 127};
    public static float[] nColorF = new float[]{0, 0, 1, 1};

    public static byte[] oColor = new byte[]{(byte) 127, (byte) 0, (byte) 0, (byte) 127};
    public static float[] oColorF = new float[]{1, 0, 0, 1};

    public static byte[] sColor = new byte[]{(byte) 127, (byte) 127, (byte) 0, (byte) 127};
    public static float[] sColorF = new float[]{1, 1, 0, 1};

    public static byte[] pColor = new byte[]{(byte) 127, (byte) 74, (byte) 13, (byte) 127};
    public static float[] pColorF = new float[]{1, 0.58f, 0.1f, 1};

    /**
     * This is the default in getCPKByteColor and getCPKColor for any number not in their switch.
     * It has the same values as pink2 and pink2F, and the float form has three elements.
     */
    public static byte[] unknownAtom = new byte[]{(byte) 110, (byte) 22, (byte) 77, (byte) 127};
    public static float[] unknownAtomF = new float[]{0.867f, 0.176f, 0.604f};

    public static byte[] selected = new byte[]{(byte) 127, (byte) 38, (byte) 102, (byte) 127};
    public static float[] selectedF = new float[]{1f, 0.3f, 0.8f};

    /**
     * This is a process-wide switch. When it is true, getResidueByteColor and
     * getResidueColor(String) delegate to the SETOR lookups, but getResidueColor(int) ignores it.
     */
    public static boolean setorColors = false;

    /**
     * Builds "#rrggbb" in lower-case hex. Each channel below 16 gets a leading zero so the string
     * is always seven characters long; for example, Color(255, 8, 128) gives "#ff0880". Alpha is
     * dropped.
     */
    public static String toHexString(Color c) {
	String ret = "#";
	// pad single hex digits to two characters
	if (c.getRed() < 16)
	    ret += "0";
	ret += Integer.toHexString(c.getRed());
	if (c.getGreen() < 16)
	    ret += "0";
	ret += Integer.toHexString(c.getGreen());
	if (c.getBlue() < 16)
	    ret += "0";
	ret += Integer.toHexString(c.getBlue());
	return ret;
    }

    // brighter/darker variants returning an array create a new color


    public static float[] brighter(float[] c) {
	// Uses a fixed step of 0.4; for example, grayF (0.3) becomes 0.7 and yellowF's 1 channels stay
	// at 1.
	return brighter(c, 0.4f);
    }

    public static float[] brighter(float[] c, float bf) {
	// Adds bf to each of red, green and blue and caps at 1 into a new four-element array, so the
	// input is never changed. A negative bf is not floored at 0.
	float nc[] = new float[4];
	nc[0] = (c[0] + bf > 1f) ? 1f : c[0] + bf;
	nc[1] = (c[1] + bf > 1f) ? 1f : c[1] + bf;
	nc[2] = (c[2] + bf > 1f) ? 1f : c[2] + bf;
	// Copies alpha from a four-element input, or sets it to 1 for three-element colors such as
	// pinkF.
	nc[3] = c.length == 4 ? c[3] : 1f;
	return nc;
    }

    /**
     * Uses a fixed step of 50 computed in int arithmetic, so the sum can't wrap before the test.
     * For example, 100 + 50 = 150 > 127 gives 127, and 38 becomes 88.
     */
    public static byte[] brighter(byte[] c) {
	byte nc[] = new byte[4];
	nc[0] = (c[0] + 50 > 127) ? (byte) 127 : (byte) (c[0] + 50);
	nc[1] = (c[1] + 50 > 127) ? (byte) 127 : (byte) (c[1] + 50);
	nc[2] = (c[2] + 50 > 127) ? (byte) 127 : (byte) (c[2] + 50);
	nc[3] = c.length == 4 ? c[3] : (byte) 127;
	return nc;
    }

    /**
     * Writes into the caller's nc, which needs at least four elements. Each channel reads c[i]
     * before writing nc[i] at the same index, so nc and c may be the same array to brighten a
     * color in place.
     */
    public static void brighter(byte nc[], byte c[]) {
	nc[0] = (c[0] + 50 > 127) ? (byte) 127 : (byte) (c[0] + 50);
	nc[1] = (c[1] + 50 > 127) ? (byte) 127 : (byte) (c[1] + 50);
	nc[2] = (c[2] + 50 > 127) ? (byte) 127 : (byte) (c[2] + 50);
	nc[3] = c.length == 4 ? c[3] : (byte) 127;
    }

    /**
     * Like brighter(byte[]) but with a caller-chosen step bf. It caps only the upper end: a
     * negative bf can push a channel below 0.
     */
    public static byte[] brighter(byte[] c, byte bf) {
	byte nc[] = new byte[4];
	nc[0] = (c[0] + bf > 127) ? (byte) 127 : (byte) (c[0] + bf);
	nc[1] = (c[1] + bf > 127) ? (byte) 127 : (byte) (c[1] + bf);
	nc[2] = (c[2] + bf > 127) ? (byte) 127 : (byte) (c[2] + bf);
	nc[3] = c.length == 4 ? c[3] : (byte) 127;
	return nc;
    }

    /**
     * Subtracts 50 from each channel and floors at 0 into a new array; for example, 30 becomes 0
     * and 127 becomes 77. Alpha is copied, or set to 127 for three-element input.
     */
    public static byte[] darker(byte[] c) {
	byte nc[] = new byte[4];
	nc[0] = (c[0] - 50 < 0) ? (byte) 0 : (byte) (c[0] - 50);
	nc[1] = (c[1] - 50 < 0) ? (byte) 0 : (byte) (c[1] - 50);
	nc[2] = (c[2] - 50 < 0) ? (byte) 0 : (byte) (c[2] - 50);
	nc[3] = c.length == 4 ? c[3] : (byte) 127;
	return nc;
    }

    /**
     * This is the in-place counterpart of darker(byte[]). As with brighter(byte[], byte[]), nc may
     * be the same array as c, because each index is read before it is written.
     */
    public static void darker(byte nc[], byte c[]) {
	nc[0] = (c[0] - 50 < 0) ? (byte) 0 : (byte) (c[0] - 50);
	nc[1] = (c[1] - 50 < 0) ? (byte) 0 : (byte) (c[1] - 50);
	nc[2] = (c[2] - 50 < 0) ? (byte) 0 : (byte) (c[2] - 50);
	nc[3] = c.length == 4 ? c[3] : (byte) 127;
    }

    /**
     * Compares only red, green and blue, so colors that differ only in alpha count as equal. Both
     * arrays need at least three elements.
     */
    public static boolean equals(byte c1[], byte c2[]) {
	return c1[0] == c2[0] && c1[1] == c2[1] && c1[2] == c2[2];
    }

    /**
     * Clamps red, green and blue in place and leaves alpha alone; for example, a negative channel
     * becomes 0.
     */
    public static void checkRange(byte c[]) {
	c[0] = c[0] < 0 ? (byte) 0 : c[0] > 127 ? (byte) 127 : c[0];
	c[1] = c[1] < 0 ? (byte) 0 : c[1] > 127 ? (byte) 127 : c[1];
	c[2] = c[2] < 0 ? (byte) 0 : c[2] > 127 ? (byte) 127 : c[2];
    }

    /**
     * Clamps the three float channels into 0..1 in place; for example, 1.3 becomes 1 and -0.2
     * becomes 0. Alpha is not touched.
     */
    public static void checkRange(float c[]) {
	c[0] = c[0] < 0 ? (float) 0 : c[0] > 1 ? (float) 1 : c[0];
	c[1] = c[1] < 0 ? (float) 0 : c[1] > 1 ? (float) 1 : c[1];
	c[2] = c[2] < 0 ? (float) 0 : c[2] > 1 ? (float) 1 : c[2];
    }

    /**
     * The OpenGL default getters return the shared arrays, so writing into a result changes the
     * default for all later callers.
     */
    public static float[] getOpenGLDefaultAmbient() {
	return Colors.ambient;
    }

    public static float[] getOpenGLDefaultDiffuse() {
	return Colors.diffuse;
    }

    public static float[] getOpenGLDefaultEmission() {
	return Colors.emission;
    }

    public static float[] getOpenGLDefaultSpecular() {
	return Colors.specular;
    }

    /**
     * Shininess 0 goes with the black specular above, so the OpenGL defaults add no highlight.
     */
    public static float getOpenGLDefaultShininess() {
	return 0;
    }

    // other default settings:
    public static float[] getDefaultAmbient() {
	// These other defaults differ from the OpenGL set: gray ambient, white specular and shininess
	// 100. getDefaultAmbient hands out grayF itself, the same array used by getCPKColor and
	// residueColors.
	return Colors.grayF;
    }

    public static float[] getDefaultSpecular() {
	return Colors.whiteF;
    }

    public static float getDefaultShininess() {
	return 100;
    }

    /*
      end of fixed color values
    */

    public static byte[] getCPKByteColor(int atomtype) {

        // The switch is keyed by the numbers that the case comments and dreidingTypeToColor treat
        // as elements, for example 17 for chlorine and 35 for bromine. Any other value, including
        // 0 and negatives, gets unknownAtom.
        switch (atomtype) {
            case 1:
                return Colors.hColor;
            case 6:
                return Colors.cColor;
            case 7:
                return Colors.nColor;
            case 8:
                return Colors.oColor;
            case 15:
                return Colors.pColor;
            case 16:
                return Colors.sColor;
            case 17: // chlorine
                return green;
            case 35: // bromine
                return brown;
            case 19:
                return darkpurple;
            case 11:
                return ochre;
            case 30:
                // This case returns the three-element metalish, so the caller gets no alpha entry
                // for 30.
                return metalish;
            case 26:
                return iron;
            case 12:
                return darkgreen;
            case 9:
                return lightblue;
            case 29:
                return darkblue;
            case 20:
                return greenishblue;
            case 53:
                return mauve;

            default:
                return Colors.unknownAtom;
        }
    }

    public static float[] getCPKColor(int atomtype) {

        // This table does not mirror getCPKByteColor exactly. Here 20 and 30 both give grayF and 9
        // gives reslightblue, while the byte version gives greenishblue, metalish and lightblue.
        switch (atomtype) {
            case 1:
                return Colors.hColorF;
            case 6:
                return Colors.cColorF;
            case 7:
                return Colors.nColorF;
            case 8:
                return Colors.oColorF;
            case 15:
                return Colors.pColorF;
            case 16:
                return Colors.sColorF;
            case 17: // chlorine
                return greenF;
            case 35: // bromine
                return brownF;
            case 19:
                return darkpurpleF;
            case 20:
                return grayF;
            case 11:
                return ochreF;
            case 30:
                return grayF;
            case 26:
                return ironF;
            case 12:
                return darkgreenF;
            case 9:
                return reslightblue;
            case 29:
                return darkblueF;
            case 53:
                return mauveF;

            default:
                return Colors.unknownAtomF;
        }
    }


    /**
     * Gives fixed colors to chain indexes 0 to 20. mauve is used for both 4 and 11, so those two
     * chains look the same.
     */
    public static byte[] getChainColor(int chainNo) {
        switch (chainNo) {

	case 0:
	    return white;
	case 1:
	    return orange;
	case 2:
	    return green;
	case 3:
	    return lightblue;
	case 4:
	    return mauve;
	case 5:
	    return brown;
	case 6:
	    return darkblue;
	case 7:
	    return yellow;
	case 8:
	    return gray;
	case 9:
	    return ochre;
	case 10:
	    return greenishblue;
	case 11:
	    return mauve;
	case 12:
	    return resredB;
	case 13:
	    return darkpurple;
	case 14:
	    return lightgray;
	case 15:
	    return darkgreen;
	case 16:
	    return resfleshB;
	case 17:
	    return blue;
	case 18:
	    return resgraygreenB;
	case 19:
	    return resredbrownB;
	case 20:
	    return resdarkorangeB;
	// Negative indexes and anything above 20 all fall through to pink, so chains beyond the table
	// are not told apart by color.
	default:
	    return pink;
	}
    }

    // indexed by residue number
    public static float[][] residueColors =
	new float[][]{
	    grayF, // 0 ALA
	    resmidblue, // 1 ARG
	    rescyan, // 2 ASN
	    resred, // 3 ASP
	    resred, // 4 ASX
	    resyellow, // 5 CYS
	    resdarkcyan, // 6 GLN
	    resredbrown, // 7 GLU
	    resredbrown, // 8 GLX
	    lightgrayF, // 9 GLY
	    respaleblue, // 10 HIS
	    resgraygreen, // 11 ILE
	    reslightgreen, // 12 LEU
	    reslightblue, // 13 LYS
	    resdarkyellow, // 14 MET
	    resdarkblue, // 15 PHE
	    resflesh, // 16 PRO
	    resorange, // 17 SER
	    resdarkorange, // 18 THR
	    respink, // 19 TRP
	    resgreen, // 20 TYR
	    whiteF, // 21 VAL
	    adenosine, // 22 A
	    cytosine, // 23 C
	    guanosine, // 24 G
	    blueF, // 25 I
	    thymidine, // 26 T
	    uridine, // 27 U
	    unknown, // 28 UNK
	};

    /**
     * This is the byte twin of residueColors, matched index for index over 29 entries (0 to 28),
     * with SETORResidueColors following the same order. Inserting a residue means editing all
     * three tables and the 27 bounds in the lookups.
     */
    public static byte[][] residueColorsB =
	new byte[][]{
	    gray, // 0 ALA
	    resmidblueB, // 1 ARG
	    rescyanB, // 2 ASN
	    resredB, // 3 ASP
	    resredB, // 4 ASX
	    resyellowB, // 5 CYS
	    resdarkcyanB, // 6 GLN
	    resredbrownB, // 7 GLU
	    resredbrownB, // 8 GLX
	    lightgray, // 9 GLY
	    respaleblueB, // 10 HIS
	    resgraygreenB, // 11 ILE
	    reslightgreenB, // 12 LEU
	    reslightblueB, // 13 LYS
	    resdarkyellowB, // 14 MET
	    resdarkblueB, // 15 PHE
	    resfleshB, // 16 PRO
	    resorangeB, // 17 SER
	    resdarkorangeB, // 18 THR
	    respinkB, // 19 TRP
	    resgreenB, // 20 TYR
	    white, // 21 VAL
	    adenosineB, // 22 A
	    cytosineB, // 23 C
	    guanosineB, // 24 G
	    blue, // 25 I
	    thymidineB, // 26 T
	    uridineB, // 27 U
	    unknownB, // 28 UNK
	};

    // order is THE SAME AS ABOVE!!!
    public static byte[][] SETORResidueColors =
	new byte[][]{
	    setorflesh, // 0 ALA
	    blue, // 1 ARG
	    setorcyan, // 2 ASN
	    red, // 3 ASP
	    white, // 4 ASX
	    yellow, // 5 CYS
	    setorcyan, // 6 GLN
	    red, // 7 GLU
	    white, // 8 GLX
	    white, // 9 GLY
	    setorblue, // 10 HIS
	    setorflesh, // 11 ILE
	    setorflesh, // 12 LEU
	    blue, // 13 LYS
	    yellow, // 14 MET
	    setormagenta, // 15 PHE
	    setorflesh, // 16 PRO
	    setorcyan, // 17 SER
	    setorcyan, // 18 THR
	    setormagenta, // 19 TRP
	    setormagenta, // 20 TYR
	    setorflesh, // 21 VAL
	    red, // 22 A
	    blue, // 23 C
	    green, // 24 G
	    white, // 25 I
	    yellow, // 26 T 
	    magenta, // 27 U
	    white, // 28 UNK
	};

    public static float[] getResidueColor(int residue) {
        // The upper bound is 27, so index 28 (UNK) is caught here too; it returns the same unknown
        // array that sits at residueColors[28].
        if (residue < 0 || residue > 27)
            return Colors.unknown;

        return Colors.residueColors[residue];
    }

    public static byte[] getResidueByteColor(int residue) {
        // The SETOR check comes before the bounds check so that out-of-range indexes get SETOR's
        // white rather than unknownB.
        if (setorColors) {
            return getSETORResidueColor(residue);
        }
        if (residue < 0 || residue > 27)
            return Colors.unknownB;

        return Colors.residueColorsB[residue];
    }

    public static byte[] getSETORResidueColor(int residue) {
        // Out-of-range indexes fall back to white, which is also what entry 28 holds, so UNK and
        // invalid indexes look the same.
        if (residue < 0 || residue > 27)
            return Colors.white;

        return Colors.SETORResidueColors[residue];
    }

    public static float[] getResidueColor(String res) {
        // res must not be null, because the first equalsIgnoreCase call is made on it. Matching
        // ignores case, so "ala" and "Ala" both give grayF.
        if (setorColors) {
            return getSETORResidueColor(res);
        }
        // Nucleotides are matched by single letters, with or without a leading "+"; for example,
        // "+g" gives guanosine.
        if (res.equalsIgnoreCase("A"))
            return Colors.adenosine;

        if (res.equalsIgnoreCase("+A"))
            return Colors.adenosine;
        if (res.equalsIgnoreCase("C"))
            return Colors.cytosine;

        if (res.equalsIgnoreCase("+C"))
            return Colors.cytosine;
        if (res.equalsIgnoreCase("G"))
            return Colors.guanosine;

        if (res.equalsIgnoreCase("+G"))
            return Colors.guanosine;
        if (res.equalsIgnoreCase("T"))
            return Colors.thymidine;

        if (res.equalsIgnoreCase("+T"))
            return Colors.thymidine;
        if (res.equalsIgnoreCase("I"))
            return Colors.blueF;

        if (res.equalsIgnoreCase("+I"))
            return Colors.blueF;
        if (res.equalsIgnoreCase("U"))
            return Colors.uridine;

        if (res.equalsIgnoreCase("+U"))
            return Colors.uridine;

        if (res.equalsIgnoreCase("ALA"))
            return Colors.grayF;

        if (res.equalsIgnoreCase("ARG"))
            return Colors.resmidblue;

        if (res.equalsIgnoreCase("ASN"))
            return Colors.rescyan;

        if (res.equalsIgnoreCase("ASP"))
            return Colors.resred;
        if (res.equalsIgnoreCase("ASX"))
            return Colors.resred;
        if (res.equalsIgnoreCase("CYS"))
            return Colors.resyellow;
        if (res.equalsIgnoreCase("GLN"))
            return Colors.resdarkcyan;
        if (res.equalsIgnoreCase("GLU"))
            return Colors.resredbrown;
        if (res.equalsIgnoreCase("GLX"))
            return Colors.resredbrown;
        if (res.equalsIgnoreCase("GLY"))
            return Colors.lightgrayF;
        if (res.equalsIgnoreCase("HIS"))
            return Colors.respaleblue;
        if (res.equalsIgnoreCase("ILE"))
            return Colors.resgraygreen;
        if (res.equalsIgnoreCase("LEU"))
            return Colors.reslightgreen;
        if (res.equalsIgnoreCase("LYS"))
            return Colors.reslightblue;
        if (res.equalsIgnoreCase("MET"))
            return Colors.resdarkyellow;
        if (res.equalsIgnoreCase("PHE"))
            return Colors.resdarkblue;
        if (res.equalsIgnoreCase("PRO"))
            return Colors.resflesh;
        if (res.equalsIgnoreCase("SER"))
            return Colors.resorange;
        if (res.equalsIgnoreCase("THR"))
            return Colors.resdarkorange;
        if (res.equalsIgnoreCase("TRP"))
            return Colors.respink;
        if (res.equalsIgnoreCase("TYR"))
            return Colors.resgreen;
        if (res.equalsIgnoreCase("VAL"))
            return Colors.whiteF;
        // Names that are not recognised are reported on standard output, except "UNK", which is
        // expected and gets the fallback silently.
        if (!res.equalsIgnoreCase("UNK"))
            System.out.println("no color for residue: " + res);

        // This returns the three-element unknown color, the same array used for bad indexes in
        // getResidueColor(int).
        return Colors.unknown;
    }

    /**
     * Follows the same name order and case-insensitive matching as getResidueColor(String), but
     * uses the SETOR palette. It is reached directly, or through getResidueColor(String) when
     * setorColors is set.
     */
    public static float[] getSETORResidueColor(String res) {
        if (res.equalsIgnoreCase("A"))
            return Colors.redF;
        if (res.equalsIgnoreCase("+A"))
            return Colors.redF;
        if (res.equalsIgnoreCase("C"))
            return Colors.blueF;
        if (res.equalsIgnoreCase("+C"))
            return Colors.blueF;
        if (res.equalsIgnoreCase("G"))
            return Colors.greenF;
        if (res.equalsIgnoreCase("+G"))
            return Colors.greenF;
        if (res.equalsIgnoreCase("T"))
            return Colors.yellowF;
        if (res.equalsIgnoreCase("+T"))
            return Colors.yellowF;
        if (res.equalsIgnoreCase("I"))
            return Colors.whiteF;
        if (res.equalsIgnoreCase("+I"))
            return Colors.whiteF;
        if (res.equalsIgnoreCase("U"))
            return Colors.magentaF;
        if (res.equalsIgnoreCase("+U"))
            return Colors.magentaF;
        if (res.equalsIgnoreCase("ALA"))
            return Colors.setorfleshF;
        if (res.equalsIgnoreCase("ARG"))
            return Colors.blueF;
        if (res.equalsIgnoreCase("ASN"))
            return Colors.setorcyanF;

        if (res.equalsIgnoreCase("ASP"))
            return Colors.redF;
        if (res.equalsIgnoreCase("ASX"))
            return Colors.whiteF;
        if (res.equalsIgnoreCase("CYS"))
            return Colors.yellowF;
        if (res.equalsIgnoreCase("GLN"))
            return Colors.setorcyanF;
        if (res.equalsIgnoreCase("GLU"))
            return Colors.redF;
        if (res.equalsIgnoreCase("GLX"))
            return Colors.whiteF;
        if (res.equalsIgnoreCase("GLY"))
            return Colors.whiteF;
        if (res.equalsIgnoreCase("HIS"))
            return Colors.setorblueF;
        if (res.equalsIgnoreCase("ILE"))
            return Colors.setorfleshF;
        if (res.equalsIgnoreCase("LEU"))
            return Colors.setorfleshF;
        if (res.equalsIgnoreCase("LYS"))
            return Colors.blueF;
        if (res.equalsIgnoreCase("MET"))
            return Colors.yellowF;
        if (res.equalsIgnoreCase("PHE"))
            return Colors.setormagentaF;
        if (res.equalsIgnoreCase("PRO"))
            return Colors.setorfleshF;
        if (res.equalsIgnoreCase("SER"))
            return Colors.setorcyanF;
        if (res.equalsIgnoreCase("THR"))
            return Colors.setorcyanF;
        if (res.equalsIgnoreCase("TRP"))
            return Colors.setormagentaF;
        if (res.equalsIgnoreCase("TYR"))
            return Colors.setormagentaF;
        if (res.equalsIgnoreCase("VAL"))
            return Colors.setorfleshF;
        if (!res.equalsIgnoreCase("UNK"))
            System.out.println("no color for residue: " + res);

        // In this palette, unmatched names and "UNK" get whiteF, the same color as ASX, GLX, GLY
        // and I, rather than a separate unknown color.
        return Colors.whiteF;
    }

    /**
     * Codes 3 and 4 share the sheet color. Any code other than 1 to 4, including negatives, is
     * drawn as coil.
     */
    public static byte[] getSecondaryTypeColor(int sstype) {

        switch (sstype) {
            case 1:
                return Colors.turnColor;
            case 2:
                return Colors.helixColor;
            case 3:
            case 4:
                return Colors.sheetColor;
            default: // 0 = other
                return Colors.coilColor;
        }
    }

    /**
     * Each check below uses type minus one; for example, 9 becomes 8 and gives the carbon color, 7
     * becomes 6 and gives pinkF, and 23 becomes 22 and gives greenF through getCPKColor(17).
     */
    public static float[] dreidingTypeToColor(int type) {

        try {
            // make it zero indexed
            type--;
            if (type == 8 || type == 7 || type == 57 || type == 5 || type == 41 || type == 40 || type == 39)
                return getCPKColor(6);
            if (type == 6 || type == 37)
                return Colors.pinkF;
            if (type == 12 || type == 11 || type == 9 || type == 10)
                return getCPKColor(7);
            if (type == 16 || type == 15 || type == 13 || type == 14 || type == 59)
                return getCPKColor(8);
            if (type == 21 || type == 43)
                return getCPKColor(16);  /* sulphur */
            if (type == 22)
                return getCPKColor(17);
            if (type == 27)
                return getCPKColor(35); /* bromine */
            if (type == 32)
                return getCPKColor(53); /* iodine */
            if (type == 17)
                return getCPKColor(9); /* fluorine */
            // Undoing the decrement here means the flag tests and the final fallback see the
            // caller's original value.
            type++;
            // 1024 and 512 are matched before the CPK fallback; pharmaTypeToColor uses the same
            // pair for magentaF and greenF.
            if (type == 1024)
                return magentaF;
            if (type == 512)
                return greenF;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any other type is passed straight to getCPKColor, so 1 gives hColorF and values with no
        // CPK case give unknownAtomF.
        return getCPKColor(type);

    }

    /**
     * Maps a type to the first match in a fixed order of pharmacophore tests, so when more than
     * one test holds for a type, the earlier one wins.
     */
    public static float[] pharmaTypeToColor(int type) {

	// This line writes a trace to standard error on every call.
	System.err.println("pharmaTypeToColor");
	// A new NodeColor is created on every call, and only its isSameType is used to compare type
	// against each flag value.
	NodeColor nc = NodeColor.create(AlignmentProperties.ColoringScheme.PHARMACOPHORE);
	// pharmacophore type flags
	if (nc.isSameType(type, 4))
	    return redF;
	if (nc.isSameType(type, 8))
	    return pinkF;
	if (nc.isSameType(type, 1))
	    return blueF;
	if (nc.isSameType(type, 256))
	    return whiteF;
	if (nc.isSameType(type, 128))
	    return greenF;
	if (nc.isSameType(type, 64))
	    return cyanF;
	if (nc.isSameType(type, 32))
	    return orangeF;
	if (nc.isSameType(type, 16))
	    return grayF;

        // After the pharmacophore tests, exact values 1024 and 512 still map to magentaF and
        // greenF.
        if (type == 1024)
            return magentaF;
        if (type == 512)
            return greenF;
        // If nothing matches, this returns null rather than a default color, so callers must check
        // for null before using the result.
        return null;
    }

    /**
     * Cycles through seven colors by index; for example, i = 9 becomes 2 and gives orangeF, and i
     * = 14 becomes 0 and gives blueF.
     */
    public static float[] fallbackColoring(int i) {
	float [][]colors = new float[][]{
	    blueF, cyanF, orangeF, pinkF, redF, magentaF, greenF
	};
	// Repeated subtraction works as modulo 7 for non-negative i. A negative i skips the loop, and
	// colors[i] then throws ArrayIndexOutOfBoundsException.
	while (i >= colors.length) {
	    i -= colors.length;
	}
	return colors[i];
	
    }

}
