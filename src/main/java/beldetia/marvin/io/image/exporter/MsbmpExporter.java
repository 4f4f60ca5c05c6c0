/*
 * Adds no settings beyond those of ImageExporter and is registered under the name msbmp. Instances
 * come from builder().build() or from the no-argument constructor.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

@Format(name = "msbmp", separator = ",")
public class MsbmpExporter extends ImageExporter {

    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {
        public MsbmpExporter build() {
            return new MsbmpExporter(this);
        }       
    }
    
    /**
     * Closes the self-typed generic so that self() returns this and chained setters keep the
     * concrete type.
     */
    private static class MsbmpBuilder extends Builder<MsbmpBuilder> {

        @Override
        public MsbmpBuilder self() {
            return this;
        }        
    }
    
    public static Builder<?> builder() {
        return new MsbmpBuilder();
    }
    
    protected MsbmpExporter(Builder<?> builder) {
        super(builder);
    }
    
    public MsbmpExporter() {
        this(builder());
    }
}
