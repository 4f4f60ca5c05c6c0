package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains the color system to be used during painting.
 */
public class ColorCollection {
    
    /**
     * Each table has two rows. Row 0 holds colors for dark backgrounds and row 1 holds colors for
     * light backgrounds, as getColor and the constructor pick them.
     */
    private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];
    private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];
    private static final Color[][] ALL_ELEM_COLORS    = new Color[2][110];
    /**
     * Color sets for atom sets. Index 0 is left unset.
     */
    final static Color[][] ALL_ATOMSET_COLORS = new Color[2][64];
    /**
     * Color sets for bond sets. Index 0 is left unset.
     */
    final static Color[][] ALL_BONDSET_COLORS = new Color[2][64];

    final static Color DARKER_GRAY = new Color(0xb4, 0xb4, 0xb4);
    private final static Color LIGHT_BLUE = new Color(160, 215, 255);
    private final static Color DARK_BLUE = new Color(0, 0, 155);
    
    public final static Color LIGHT_GREEN = new Color(160, 255, 215); 
    public final static Color DARK_GREEN = new Color(0, 155, 0); 
    
    static {
        // Each palette entry is three hex digits, one per channel. Each digit is doubled into a
        // full byte, so "a5c" becomes 0xaa55cc. The 0x4e (78) entries need 234 characters.
        String colorstr = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";
        Color[] palette=new Color[0x4e];
        // Entries are used in pairs: even index for a dark background, the following odd index for
        // a light one.
        for(int i=0; i<0x4e; i++){                                                         
            String s = colorstr.substring(3*i,3*i+3);
            int c = Integer.parseInt(s,0x10);
            int r = (c&0xf00)>>8;
            int g = (c&0xf0) >>4;
            int b = c&0x0f;
            palette[i] = new Color(r<<20 | r<<16 | g<<12 | g<<8 | b<<4 | b);
        }
        // Each character is a base-36 digit k that selects the palette pair 2k and 2k+1. Element
        // slots past the string's length stay null.
        colorstr="b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";
        for(int i=0; i < colorstr.length(); i++){
            char c = colorstr.charAt(i); 
            int k = 2*(c >= 'a' ? c-'a'+10 : c-'0');
            ALL_ELEM_COLORS[0][i] = palette[k];
            ALL_ELEM_COLORS[1][i] = palette[k+1];
        }
        // Because the palette length is even, j is always even and j+1 stays in range. Indices
        // wrap, so i=39 gives j=78%78=0 again.
        for(int i=0; i<ALL_RESSEQ_COLORS[0].length; i++) {
            int j = (2*i)%palette.length;
            ALL_RESSEQ_COLORS[0][i]=palette[j];
            ALL_RESSEQ_COLORS[1][i]=palette[j+1];
        }
        // Starts at 1 so that index 0 stays unset.
        for(int i = 1; i < ALL_ATOMSET_COLORS[0].length; i++){
            final int j = (2*i) % palette.length;
            ALL_ATOMSET_COLORS[0][i] = palette[j];
            ALL_ATOMSET_COLORS[1][i] = palette[j+1];
        }
        for(int i = 1; i < ALL_BONDSET_COLORS[0].length; i++){
            final int j = (2*i) % palette.length;
            ALL_BONDSET_COLORS[0][i] = palette[j];
            ALL_BONDSET_COLORS[1][i] = palette[j+1];
        }
        // Digits are base 62: '0'-'9' map to 0-9, 'a'-'z' to 10-35 and 'A'-'Z' to 36-61. A digit
        // above 38 would make 2k+1 run past the 78-entry palette.
        colorstr="Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
        for(int i=0; i < colorstr.length(); i++){
            char c = colorstr.charAt(i);
            int k;
            if(c>='a' && c<='z'){ 
                k = c-'a'+10;
            } else if(c>='A' && c<='Z'){ 
                k = c-'A'+36;
            } else{ 
                k = c-'0';
            }
            k *= 2; 
            ALL_RESTYPE_COLORS[0][i]=palette[k];
            ALL_RESTYPE_COLORS[1][i]=palette[k+1];
        }
    }

    Color bgColor;
    Color fgColor;
    private boolean bgIsLight;
    Color highlightColor;
    Color atomHighlightColor;
    Color selectionColor;

    Color[] elemColors;
    
    /**
     * Created lazily by getShades. It is transient, so it is not serialized.
     */
    transient Map<Color, Shades> shadeColorHash = null;

    Color[] residueTypeColors;
    Color[] residueSeqColors;

    /**
     * Reference count kept by registerPainter and unregisterPainter and read by isUsed.
     */
    private int numPainters;


    /**
     * Creates a new <CODE>ColorCollection</CODE> for the given background
     * color.
     *
     * @param c        background color
     */
    public ColorCollection(Color c) {
        // Foreground, highlight and table choices all follow from isLight, so a background summing
        // to 384 or more gets the light-background row.
        bgColor = c;
        if (isLight(c)) {
            bgIsLight = true;
            fgColor = Color.black; //foreground: black
            highlightColor = Color.magenta;  //highlight color: magenta
            atomHighlightColor = Color.blue; // atom highlight color: blue
            selectionColor = Color.green; //selection color: green
            // This is the shared static row, not a copy. Only the copy constructor duplicates
            // these arrays.
            elemColors=ALL_ELEM_COLORS[1];
            residueTypeColors = ALL_RESTYPE_COLORS[1];
            residueSeqColors = ALL_RESSEQ_COLORS[1];
        } else {
            bgIsLight = false;
            fgColor = Color.white;
            highlightColor = Color.orange;
            atomHighlightColor = Color.blue;
            selectionColor = Color.blue;
            elemColors = ALL_ELEM_COLORS[0];
            residueTypeColors = ALL_RESTYPE_COLORS[0];
            residueSeqColors = ALL_RESSEQ_COLORS[0];

        }
        shadeColorHash = null;

        numPainters = 0;
    }

    /**
     * Creates a new <CODE>ColorCollection</CODE> based on the given
     * <CODE>ColorCollection</CODE>.
     *
     * @param c        the <CODE>ColorCollection</CODE> to be copied
     */
    public ColorCollection(ColorCollection c) {
        // The copy gets its own color arrays, but the Color and Shades objects are shared with the
        // source.
        bgIsLight = c.bgIsLight;
        bgColor = c.bgColor;
        fgColor = c.fgColor;
        highlightColor = c.highlightColor;
        atomHighlightColor = c.atomHighlightColor;
        selectionColor = c.selectionColor;

        elemColors = new Color[c.elemColors.length];
        System.arraycopy(c.elemColors, 0, elemColors, 0, c.elemColors.length);

        residueTypeColors = new Color[c.residueTypeColors.length];        
        System.arraycopy(c.residueTypeColors, 0, residueTypeColors, 0, c.residueTypeColors.length);
        residueSeqColors = new Color[c.residueSeqColors.length];        
        System.arraycopy(c.residueSeqColors, 0, residueSeqColors, 0, c.residueSeqColors.length);
        
        // The map is rebuilt so that later getShades calls on either collection do not add entries
        // to the other.
        if(c.shadeColorHash != null) {
            shadeColorHash = new HashMap<Color, Shades>();
            for(final Iterator<Color> it = c.shadeColorHash.keySet().iterator(); it.hasNext();) {
                final Color key = it.next();
                final Shades shades = c.shadeColorHash.get(key);
                shadeColorHash.put(key, shades);                    
            }
        } else {
            shadeColorHash=null;
        }
        
        // A copy starts with no registered painters, whatever the source's count was.
        numPainters = 0;
    }

    public boolean isLight(){
        return bgIsLight;
    }
    
	@Override
    public Object clone() {
        return new ColorCollection(this);
    }

    /**
     * Returns the background <CODE>Color</CODE> of this
     * <CODE>ColorCollection</CODE>.
     *
     * @return  the background <CODE>Color</CODE> of this
     *          <CODE>ColorCollection</CODE>.
     */
    public Color getBackground(){
        return bgColor;
    }

    /**
     * Returns the foreground <CODE>Color</CODE> of this
     * <CODE>ColorCollection</CODE>.
     *
     * @return  the foreground <CODE>Color</CODE> of this
     *          <CODE>ColorCollection</CODE>.
     */
    public Color getForeground(){
        return fgColor;
    }

    /**
     * Returns the highlight <CODE>Color</CODE> of this
     * <CODE>ColorCollection</CODE>.
     *
     * @return  the highlight <CODE>Color</CODE> of this
     *          <CODE>ColorCollection</CODE>.
     */
    public Color getHighlightColor(){
        return highlightColor;
    }

    /**
     * Returns the highlight <CODE>Color</CODE> when painter markers are
     * superimposed.
     *
     * @return  the <CODE>Color</CODE> to be painted over
     *          markers.
     */
    public Color getSelectionColor(){
        return selectionColor;
    }

    /**
     * Returns the <CODE>Color</CODE> used for highlighting atoms in the query
     * mode.
     *
     * @return  the <CODE>Color</CODE> used for highlighting atoms in the query
     *          mode.
     */
    public Color getAtomHighlightColor(){
        return atomHighlightColor;
    }

    /**
     * Returns the color equivalents for the specified atomic number.
     *
     * @param atno     the atomic number of the element
     * @param dark     if <CODE>true</CODE>, the color for a dark background
     *                 is used.
     * @return  <CODE>Color</CODE> for atomic number.
     */
    public static Color getColor(int atno, boolean dark){
        Color[] colors = ALL_ELEM_COLORS[dark ? 0 : 1];
        // An atomic number at or past the table length falls back to entry 0. A negative one
        // throws.
        return colors[atno < colors.length ? atno : 0];
    }

    public Color getElemColor(int i) {
        // Indices past the end fall back to entry 0. Negative indices throw.
        return (i < elemColors.length) ? elemColors[i] : elemColors[0];
    }
    
    public Color getResidueTypeColor(int i) {
        return (i < residueTypeColors.length) ? residueTypeColors[i] : residueTypeColors[0];
    }

    public Color getResidueSeqColor(int i) {
        // Wraps instead of falling back, so with 64 entries i=70 gives entry 6.
        return residueSeqColors[i % residueSeqColors.length];
    }

    public Color getExtraLabelColor() {
        // Recomputed from the background on every call rather than read from bgIsLight.
        if(isLight(bgColor)) {
            return DARK_BLUE;
        } else {
            return LIGHT_BLUE;
        }
    }
    
    public Color getGraphicalHighligthColor() {
        return LIGHT_BLUE;
    }

    public Shades getShades(Color color) {
        if (shadeColorHash == null) {
            shadeColorHash = new HashMap<Color, Shades>();
        }
        Shades shades = shadeColorHash.get(color);
        if (shades == null) {
            // Shades are built against this collection's background with 64 steps and cached per
            // color for the life of the map.
            shades = new Shades(color, bgColor, 64);
            shadeColorHash.put(color, shades);
        }
        return shades;
    }

    public void toDeleteModeColorCollection() {
        selectionColor = Color.RED;
    }
    
    public void toBasicColorCollection() {
        // Restores the selection color the constructor chose for this background.
        selectionColor = isLight(bgColor) ? Color.GREEN : Color.BLUE;
    }

    public static boolean isLight(Color c) {
        // 384 is about half of the maximum sum 765. Mid gray (128,128,128) sums to exactly 384 and
        // counts as light.
        return c.getRed() + c.getGreen() + c.getBlue() >= 384;
    }

    void registerPainter() {
        this.numPainters += 1;
    }

    void unregisterPainter() {
        this.numPainters -= 1;
    }
    
    boolean isUsed() {
        // True whenever registrations and unregistrations have not balanced out.
        return this.numPainters != 0;
    }
}
