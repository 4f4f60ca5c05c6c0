package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the typed export options classes (e.g. MdlExporter). The class annotation
 * {@link Format} names the format, the {@link FormatOption} fields give the options;
 * {@link #toString()} builds the format string ("name:opt1,opt2") that {@link MolExporter} takes.
 */
public abstract class GeneralExportOptions {

    protected GeneralExportOptions(Builder<?> builder) {
    }

    /** Exports the molecule to a string in this format. */
    public String exportToString(Molecule mol) throws IOException {
        // Each call rebuilds the format string by reflection.
        return MolExporter.exportToFormat(mol, toString());
    }

    /** Creates a writer of molecules in this format. */
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        return new MoleculeWriter(writer, toString());
    }

    /** Creates a writer of molecules in this format. */
    public CloseableWriter<Molecule> createWriter(OutputStream stream) throws IOException {
        return new MoleculeWriter(stream, toString());
    }

    /** Returns the format string: the format name, then ':' and the set options if any. */
    @Override
    public String toString() {
        Format format = null;
        // The nearest @Format up the class chain wins, so a subclass can override the format name.
        for (Class<?> c = getClass(); c != null && format == null; c = c.getSuperclass()) {
            format = c.getAnnotation(Format.class);
        }
        if (format == null) {
            throw new IllegalStateException(getClass().getName() + " has no @Format annotation");
        }
        List<Field> fields = new ArrayList<Field>();
        // Fields of every superclass are collected too, private ones included, with the subclass's
        // fields first.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(FormatOption.class)) {
                    fields.add(f);
                }
            }
        }
        // The sort is stable, so options with equal order keep subclass fields before superclass
        // fields.
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(FormatOption.class).order()));
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            FormatOption o = f.getAnnotation(FormatOption.class);
            Object value;
            try {
                // Needed to read private option fields. Any failure to read a field becomes an
                // IllegalStateException naming the option.
                f.setAccessible(true);
                value = f.get(this);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                throw new IllegalStateException("Cannot read option " + o.name(), ex);
            }
            String s;
            if (value instanceof Boolean) {
                // A false Boolean adds nothing; a null one falls to the next branch and adds
                // nothing either.
                s = ((Boolean) value) ? o.string() : null;
            } else {
                // For example, a pattern "scale%s" with value 2 gives "scale2".
                s = value == null ? null : String.format(o.string(), value);
            }
            // Empty results are skipped, so no doubled separator appears.
            if (s != null && s.length() != 0) {
                if (sb.length() != 0) {
                    sb.append(format.separator());
                }
                sb.append(s);
            }
        }
        // With no option set the result is the bare name, e.g. "mol", not "mol:".
        return sb.length() == 0 ? format.name() : format.name() + ":" + sb;
    }

    /**
     * Builder of export options; subclasses bind T to themselves.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> {

        /** Returns this builder as its concrete type. */
        protected abstract T self();

        /** Builds the options object. */
        public abstract GeneralExportOptions build();
    }
}
