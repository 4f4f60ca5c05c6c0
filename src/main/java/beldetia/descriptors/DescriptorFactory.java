package beldetia.descriptors;

import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the built-in molecular descriptors by name: a descriptor type answers to any of its alias
 * names, case-insensitively. The built-in types are looked up by class name, so a type whose class
 * is not in the program is skipped.
 */
public final class DescriptorFactory {

    private static final String[] BUILT_IN = {
        "beldetia.descriptors.ChemicalFingerprint", "beldetia.descriptors.ReactionFingerprint",
        "beldetia.descriptors.ECFP", "beldetia.descriptors.BCUT", "beldetia.descriptors.PharmacophoreFingerprint",
        "beldetia.descriptors.ShapeDescriptor", "beldetia.descriptors.MarkushDescriptor"};

    private DescriptorFactory() {
    }

    /** A supplier of new descriptors of the type with the given name, null if no built-in type has it. */
    public static Supplier<MolecularDescriptor> fromName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        for (String className : BUILT_IN) {
            Class<? extends MolecularDescriptor> c = load(className);
            // Each listed type is instantiated to read its aliases, and the first match in
            // BUILT_IN order wins. The supplier creates a new instance on every call.
            if (c != null && newInstance(c).getAliasNames().contains(key)) {
                return () -> newInstance(c);
            }
        }
        return null;
    }

    /** The names in lower case. */
    public static List<String> toLowerCase(ArrayList<String> names) {
        List<String> r = new ArrayList<>(names.size());
        for (String n : names) {
            r.add(n.toLowerCase(Locale.ROOT));
        }
        return r;
    }

    private static Class<? extends MolecularDescriptor> load(String className) {
        try {
            // A listed class that is not a MolecularDescriptor throws ClassCastException, which is
            // not caught. A missing class or one that fails to link is skipped.
            return Class.forName(className).asSubclass(MolecularDescriptor.class);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static MolecularDescriptor newInstance(Class<? extends MolecularDescriptor> c) {
        try {
            // Requires a no-argument constructor. Any reflective failure becomes
            // IllegalStateException.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + c.getName(), e);
        }
    }
}
