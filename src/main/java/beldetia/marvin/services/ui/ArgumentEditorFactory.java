package beldetia.marvin.services.ui;

import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the editors of service arguments: tables whose model is a
 * {@link javax.swing.table.DefaultTableModel}.
 * <p>
 * The editor of a service configuration has the columns Type (the Class of the argument), Name,
 * Input (how the value is given: {@link #CONSTANT}, {@link #CHEMICAL_TERMS},
 * {@link #EXPORTED_STRUCTURE} or one of the sketch based inputs) and Value (the
 * {@link ServiceArgument} itself, edited as text: the constant value, the Chemical Terms
 * expression or the molecule format). The table that fills the arguments before a call has the
 * columns Name and Value; only arguments that are not dynamic can be edited there.
 * </p>
 */
public final class ArgumentEditorFactory {

    /** Input of an argument whose value is given in the configuration or before the call. */
    public static final String CONSTANT = "Value";
    /** Input of an argument computed by a Chemical Terms expression on the structure. */
    public static final String CHEMICAL_TERMS = "Chemical Terms";
    /** Input of an argument that is the structure written in a molecule format. */
    public static final String EXPORTED_STRUCTURE = "Structure as text";

    /** Dynamic arguments of the sketcher, by input name; used when their classes are present. */
    private static final String[][] SKETCH_ARGUMENTS = {
        {"Structure", "beldetia.marvin.sketch.swing.modules.services.SketchBasedMoleculeArgument"},
        {"Selection", "beldetia.marvin.sketch.swing.modules.services.SketchBasedSelectionArgument"},
        {"Document", "beldetia.marvin.sketch.swing.modules.services.SketchBasedDocumentArgument"},
    };

    /**
     * Only static factory methods; no instances.
     */
    private ArgumentEditorFactory() {
    }

    /**
     * Creates the editor of the arguments of a local service: the arguments are the parameters
     * of a method, so they can not be added or removed and their types are fixed.
     */
    public static ServiceArgumentEditor createServiceArgumentEditor() {
        // The list is fixed and no types are supplied, so the Type column is read-only and its
        // chooser is empty.
        return new ArgumentTable(false, null);
    }

    /**
     * Creates the editor of the arguments of a service.
     * @param editableList whether arguments can be added and removed and their types chosen
     * @param supportedClasses the types an argument may have
     */
    public static ServiceArgumentEditor createServiceArgumentEditor(boolean editableList, Set<Class<?>> supportedClasses) {
        return new ArgumentTable(editableList, supportedClasses);
    }

    /**
     * Creates the table in which the values of the arguments are given before a call; it has one
     * row per argument, in order, with the argument in the last column.
     * @param arguments the arguments of the service
     */
    public static ServiceArgumentEditor createFillArgumentTable(List<ServiceArgument<?>> arguments) {
        FillArgumentTable table = new FillArgumentTable();
        table.setServiceArguments(arguments);
        return table;
    }

    /**
     * Returns the inputs offered for an argument of the given type, in order of preference.
     */
    static List<String> getInputs(Class<?> type) {
        List<String> inputs = new ArrayList<String>();
        // Molecule and MDocument arguments get no constant or Chemical Terms input. A null type is
        // offered every input.
        if (type == null || !(Molecule.class.isAssignableFrom(type) || MDocument.class.isAssignableFrom(type))) {
            inputs.add(CONSTANT);
            inputs.add(CHEMICAL_TERMS);
        }
        // Only a String argument, or one of unknown type, can take the structure written as text.
        if (type == null || String.class.equals(type)) {
            inputs.add(EXPORTED_STRUCTURE);
        }
        for (Map.Entry<String, Class<?>> sketch : sketchArguments().entrySet()) {
            // An instance is created only to ask its type. If it cannot be created, the input is
            // not offered.
            DynamicArgument<?, ?> argument = newSketchArgument(sketch.getValue());
            if (argument != null && (type == null || type.isAssignableFrom(argument.getType()))) {
                inputs.add(sketch.getKey());
            }
        }
        // Guarantees a non-empty list, so callers may always take element 0 as the preferred
        // input.
        if (inputs.isEmpty()) {
            inputs.add(CONSTANT);
        }
        return inputs;
    }

    /**
     * Returns the input name of an argument.
     */
    static String getInput(ServiceArgument<?> argument) {
        // Only the exact ServiceArgument class counts as a constant; other subclasses fall
        // through.
        if (argument == null || argument.getClass() == ServiceArgument.class) {
            return CONSTANT;
        } else if (argument instanceof ChemicalTermsArgument) {
            return CHEMICAL_TERMS;
        } else if (argument instanceof MoleculeExporterArgument) {
            return EXPORTED_STRUCTURE;
        }
        for (Map.Entry<String, Class<?>> sketch : sketchArguments().entrySet()) {
            if (sketch.getValue().equals(argument.getClass())) {
                return sketch.getKey();
            }
        }
        // An unknown argument class is named by its simple name. That name is not among getInputs,
        // so the table replaces it when the type changes.
        return argument.getClass().getSimpleName();
    }

    /**
     * Creates the argument of the given input from the text of the Value column.
     * @param text the text typed, or null if none was typed
     * @return the argument, or null if the input needs a text and none is given
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static ServiceArgument<?> createArgument(String input, Class<?> type, String text) {
        // True for null and for whitespace-only text.
        boolean empty = text == null || text.trim().length() == 0;
        if (CONSTANT.equals(input)) {
            // Null text gives no argument. Whitespace-only text gives a constant only for a String
            // type, and it is kept untrimmed.
            return text == null || (empty && !String.class.equals(type)) ? null
                    : ServiceArgument.createConstantFromString(text, type);
        } else if (CHEMICAL_TERMS.equals(input)) {
            return empty ? null : new ChemicalTermsArgument(text.trim(), (Class) type);
        } else if (EXPORTED_STRUCTURE.equals(input)) {
            // The format defaults to "smiles" when none is typed, so this input always yields an
            // argument.
            return new MoleculeExporterArgument(empty ? "smiles" : text.trim());
        }
        Class<?> kind = sketchArguments().get(input);
        // Sketch arguments ignore the text. An input name that is not known gives null.
        return kind == null ? null : newSketchArgument(kind);
    }

    /**
     * Returns the text shown in the Value column for an argument.
     */
    static String getText(ServiceArgument<?> argument) {
        if (argument == null) {
            return "";
        } else if (argument instanceof ChemicalTermsArgument) {
            String expression = ((ChemicalTermsArgument<?>) argument).getExpression();
            return expression == null ? "" : expression;
        } else if (argument instanceof MoleculeExporterArgument) {
            return ((MoleculeExporterArgument) argument).getFormat();
        } else if (argument instanceof DynamicArgument) {
            return ((DynamicArgument<?, ?>) argument).getPlaceholderText();
        }
        return argument.getValue() == null ? "" : String.valueOf(argument.getValue());
    }

    private static Map<String, Class<?>> sketchArguments() {
        Map<String, Class<?>> map = new LinkedHashMap<String, Class<?>>();
        for (String[] sketch : SKETCH_ARGUMENTS) {
            try {
                // The classes are looked up on every call. LinkageError is caught too, so a class
                // that is present but cannot be linked is treated as absent.
                map.put(sketch[0], Class.forName(sketch[1]));
            } catch (ClassNotFoundException | LinkageError e) {
                // the sketcher is not present
            }
        }
        return Collections.unmodifiableMap(map);
    }

    private static DynamicArgument<?, ?> newSketchArgument(Class<?> kind) {
        try {
            // Needs an accessible no-argument constructor; any failure gives null.
            return (DynamicArgument<?, ?>) kind.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
