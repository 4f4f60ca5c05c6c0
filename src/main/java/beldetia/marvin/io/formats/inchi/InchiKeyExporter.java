/*
 * Holds the export options of the inchikey format as boolean fields. Each field carries a
 * FormatOption naming the option word it stands for; the builder sets the fields and the
 * constructor copies them. Exporting passes toString(), inherited from GeneralExportOptions, to
 * MolExporter or MoleculeWriter as the format, and how the flags enter that string is decided
 * there.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@Format(name = "inchikey", separator = ",")
public class InchiKeyExporter extends GeneralExportOptions implements TextExporter<Molecule> {
    /**
     * The string values are the option words; SRel, SAbs and Woff are among those that
     * InchiExport.createOptionString treats specially.
     */
    @FormatOption(name="forceRelativeStereo",description="Force relative stereo.",string="SRel",order=1)
    private boolean forceRelativeStereo;

    @FormatOption(name="forceAbsoluteStereo",description="Force absolute stereo.",string="SAbs",order=2)
    private boolean forceAbsoluteStereo;

    @FormatOption(name="narrowWedgePoints",description="Narrow end of wedge points to stereocenter (default: both).",string="NEWPS",order=3)
    private boolean narrowWedgePoints;

    @FormatOption(name="includeReconnectedMetals",description="Include reconnected metals results.",string="RecMet",order=4)
    private boolean includeReconnectedMetals;

    @FormatOption(name="disableHPerception",description="Mobile H Perception Off (Default: On).",string="FixedH",order=5)
    private boolean disableHPerception;

    @FormatOption(name="disableAggressiveDeprotonation",description="Disable Aggressive Deprotonation (for testing only).",string="NoADP",order=6)
    private boolean disableAggressiveDeprotonation;

    @FormatOption(name="compress",description="Compressed output.",string="Compress",order=7)
    private boolean compress;

    @FormatOption(name="explicitH",description="Don't add H according to usual valences: all H are explicit.",string="DoNotAddH",order=8)
    private boolean explicitH;
    
    /**
     * Do not display warnings.
     */
    @FormatOption(name="hideWarnings",description="Do not display warnings.",string="Woff",order=9)
    private boolean hideWarnings;

    @Override
    public String exportToString(Molecule molecule) throws IOException {
        // No InChI work is done here: the molecule goes through the general exporter with this
        // object's toString() as format, the same value createWriter hands to MoleculeWriter.
        return MolExporter.exportToFormat(molecule, toString());
    }

    @Override
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        return new MoleculeWriter(writer, toString());
    }

    
    /**
     * Self-typed builder: T is the concrete subclass, so each chained call keeps returning that
     * type through self(). Every setter only switches its flag on, and none can switch one off, so
     * a flag once set stays set for every later build from the same builder.
     */
    public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
 
        private boolean forceRelativeStereo;
        private boolean forceAbsoluteStereo;
        private boolean narrowWedgePoints;
        private boolean includeReconnectedMetals;
        private boolean disableHPerception;
        private boolean disableAggressiveDeprotonation;
        private boolean compress;
        private boolean explicitH;
        private boolean hideWarnings;
        
        public T forceRelativStereo() {
            forceRelativeStereo = true;
            return self();
        }

        public T forceAbsoluteStereo() {
            forceAbsoluteStereo = true;
            return self();
        }

        public T narrowWedgePoints() {
            narrowWedgePoints = true;
            return self();
        }

        public T includeReconnectedMetals() {
            includeReconnectedMetals = true;
            return self();
        }

        public T disableHPerception() {
            disableHPerception = true;
            return self();
        }

        public T disableAggressiveDeprotonation() {
            disableAggressiveDeprotonation = true;
            return self();
        }

        public T compress() {
            compress = true;
            return self();
        }

        public T addExplicitH() {
            explicitH = true;
            return self();
        }
        
        public T hideWarnings() {
            hideWarnings = true;
            return self();
        }

        /**
         * Each build returns a new exporter holding the builder's flags at that moment; later
         * changes to the builder do not reach it, since the constructor copies the booleans.
         */
        @Override
        public InchiKeyExporter build() {
            return new InchiKeyExporter(this);
        }
    }

    /**
     * The only concrete builder here; builder() hands it out typed as Builder<?>.
     */
    private static class InchiBuilder extends Builder<InchiBuilder> {

        @Override
        public InchiBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new InchiBuilder();
    }
    
    /**
     * Protected, so instances come from builder().build(), from the no-argument constructor or
     * from subclasses.
     */
    protected InchiKeyExporter(Builder<?> builder) {
        super(builder);
        this.forceRelativeStereo = builder.forceRelativeStereo;
        this.forceAbsoluteStereo = builder.forceAbsoluteStereo;
        this.narrowWedgePoints = builder.narrowWedgePoints;
        this.includeReconnectedMetals = builder.includeReconnectedMetals;
        this.disableHPerception = builder.disableHPerception;
        this.disableAggressiveDeprotonation = builder.disableAggressiveDeprotonation;
        this.compress = builder.compress;
        this.explicitH = builder.explicitH;
        this.hideWarnings = builder.hideWarnings;
    }
    
    /**
     * A fresh builder has every flag false, so an exporter made this way has all options off.
     */
    public InchiKeyExporter() {
        this(builder());
    }


    public boolean isRelativStereoForced() {
        return forceRelativeStereo;
    }


    public boolean isAbsoluteStereoForced() {
        return forceAbsoluteStereo;
    }


    public boolean areWedgePointsNarrowed() {
        return narrowWedgePoints;
    }


    public boolean areReconnectedMetalsIncluded() {
        return includeReconnectedMetals;
    }


    public boolean isHPerceptionDisabled() {
        return disableHPerception;
    }


    public boolean isAggressiveDeprotonationDisabled() {
        return disableAggressiveDeprotonation;
    }


    public boolean isCompressed() {
        return compress;
    }


    public boolean isExplicitHAdded() {
        return explicitH;
    }


    public boolean areWarningsHidden() {
        return hideWarnings;
    }
}
