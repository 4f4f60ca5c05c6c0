/*
 * Holds the inputs for one label: atom, source text, font settings and label position. Equality
 * compares the font settings with isSimilar, the source text and the position, and ignores the
 * atom. hashCode uses only the source and the position ordinal, both of which equal configurations
 * share, so equal configurations hash alike.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

/**
 * Stores the rendering configuration for AbstractTeXGraphics.
 *
 */
public class TeXGraphicsConfiguration {

    private final FontSettings fontSettings;
    private final String       source;
    private final MolAtom      atom; 
    private final LabelPosition labelPosition; 
    
    /**
     * creates a new configuration
     */
    public TeXGraphicsConfiguration(MolAtom matom, String source, FontSettings fontSettings, LabelPosition position){
        this.fontSettings = fontSettings;
        this.source = source;
        this.atom = matom;
        this.labelPosition = position;
    }

    /**
     * Copies the field references, so the font settings and atom objects are shared rather than
     * cloned.
     */
    public TeXGraphicsConfiguration(TeXGraphicsConfiguration config){
        this.fontSettings = config.fontSettings;
        this.source = config.source;
        this.atom = config.atom;
        this.labelPosition = config.labelPosition;
    }


    @Override
    public String toString(){
        return this.atom+"\t"+this.source+"\t"+this.labelPosition+"\t"+this.fontSettings;
    }

    @Override
    public int hashCode(){
        int hash = 0;
        if (source != null) hash+=source.hashCode();
        // For example, a null source gives a hash equal to the position ordinal alone.
        hash+=this.labelPosition.ordinal();
        return hash;
    }

    /**
     * returns true if the font settings are similar and the source and the label position are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass()!=this.getClass()) return false;
        TeXGraphicsConfiguration tgc = (TeXGraphicsConfiguration) obj;
        boolean equals = true;
        equals &= similarFontSettings(tgc.fontSettings);
        equals &= sameDocument(tgc.source);
        equals &= this.labelPosition.equals(tgc.labelPosition);
        return equals;
    }


    private boolean similarFontSettings(FontSettings fontSettings2){
        // A null setting matches only null; otherwise the setting's isSimilar decides.
        if (this.fontSettings==null) return fontSettings2==null;

        return this.fontSettings.isSimilar(fontSettings2);
    }

    private boolean sameDocument( String source){
        // Two null sources match, and one null with one non-null do not; otherwise the texts are
        // compared for equality.
        if (this.source == null && source == null) return true;
        if (source != null) {
            if (this.source != null)
                return this.source.toString().equals(source.toString());
            else
                return false;
        }
        return false;
    }

	public String getSource() {
		return source;
	}

	public FontSettings getFontSettings() {
		return fontSettings;
	}

	public MolAtom getAtom() {
		return atom;
	}

	public LabelPosition getLabelPosition() {
		return labelPosition;
	}
}
