package beldetia.marvin.util.codeassist;

/**
 * An item the Chemical Terms editor can complete: a function, a calculator plug-in function, a constant
 * or a user-defined macro.
 */
public interface Completable {

    /** The kinds of items. */
    enum CompletableType {
        CONSTANT, FUNCTION, PLUG_IN, USER_DEFINED
    }

    /** The name typed. */
    String getName();

    /** A description for the help text. */
    String getDescription();

    /** An example expression, or null. */
    String getExample();

    /**
     * Decides display and storage: functions and plug-ins render with "()", macros in italics, and
     * favorites are written under this type's name.
     */
    CompletableType getType();
}
