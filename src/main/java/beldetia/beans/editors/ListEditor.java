package beldetia.beans.editors;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of a bean property with a fixed list of values (strings or ints), shown by their
 * names in a drop-down list of an IDE's bean palette.
 */
public class ListEditor extends PropertyEditorSupport {

    private final String property;
    private final Object[] values;
    private final String[] names;

    /** A property of string values, shown with the names of the same index. */
    public ListEditor(String property, String[] values, String[] names) {
        // The cast selects the private Object[] constructor instead of calling this one again.
        this(property, (Object[]) values, names);
    }

    /** A property of int values, shown with the names of the same index. */
    public ListEditor(String property, int[] values, String[] names) {
        this(property, box(values), names);
    }

    private ListEditor(String property, Object[] values, String[] names) {
        // Values and names are paired by index, so the lengths must match.
        if (values.length != names.length) {
            throw new IllegalArgumentException(property + ": " + values.length + " values, " + names.length + " names");
        }
        this.property = property;
        this.values = values;
        this.names = names;
    }

    private static Object[] box(int[] v) {
        Object[] o = new Object[v.length];
        for (int i = 0; i < v.length; i++) {
            // Autoboxed to Integer, so equals matches an Integer value.
            o[i] = v[i];
        }
        return o;
    }

    /** The name of the edited property. */
    public String getProperty() {
        return property;
    }

    @Override
    public String[] getTags() {
        // Returns a copy, so the caller cannot change the editor's names.
        return names.clone();
    }

    /** The name of the current value (the value itself if it is not in the list). */
    @Override
    public String getAsText() {
        Object v = getValue();
        for (int i = 0; i < values.length; i++) {
            // The value is also compared as text, ignoring case. A string "abc" therefore matches
            // a value "ABC", and the int 5 matches a value "5".
            if (values[i].equals(v) || values[i].toString().equalsIgnoreCase(String.valueOf(v))) {
                return names[i];
            }
        }
        return v == null ? null : v.toString();
    }

    /** Sets the value of a name (or a value given as text). */
    @Override
    public void setAsText(String text) {
        for (int i = 0; i < names.length; i++) {
            // Names must match exactly, while values as text are compared ignoring case. The first
            // match wins.
            if (names[i].equals(text) || values[i].toString().equalsIgnoreCase(text)) {
                setValue(values[i]);
                return;
            }
        }
        // Text that matches nothing, including null, is rejected.
        throw new IllegalArgumentException(text + " is not a " + property + " value");
    }

    /** The Java code of the current value, for the IDE's generated code. */
    @Override
    public String getJavaInitializationString() {
        Object v = getValue();
        // Backslashes are escaped before quotes; otherwise the backslashes added for quotes would
        // be doubled. Ints come out as bare literals, and null as "null".
        return v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(v);
    }
}
