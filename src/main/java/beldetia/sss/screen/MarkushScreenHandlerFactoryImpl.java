package beldetia.sss.screen;

/**
 * Creates Markush screen handlers by type name.
 */
public class MarkushScreenHandlerFactoryImpl {

    /**
     * Returns the handler of the type: "composite", or "AtomStat" (the type of the default
     * Markush descriptor configuration, whose atom statistics the composite screen holds); also
     * the default for a null or empty type.
     *
     * @throws IllegalArgumentException for an unknown type
     */
    public MarkushScreenHandler constructScreenHandler(String type, String config) {
        // Type names are compared ignoring case, so "Composite" and "ATOMSTAT" also give the
        // composite handler.
        if (type == null || type.isEmpty() || type.equalsIgnoreCase("composite")
                || type.equalsIgnoreCase("AtomStat")) {
            return new MarkushScreenHandler();
        }
        // Any other name is rejected instead of falling back to the default.
        throw new IllegalArgumentException("Unknown Markush screen type: " + type);
    }
}
