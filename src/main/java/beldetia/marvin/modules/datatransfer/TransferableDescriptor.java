package beldetia.marvin.modules.datatransfer;

/**
 * One clipboard format of the copy module, as {@link Transferables} reads it from its configuration:
 * the name shown to the user, the class of its transferable, its priorities when copying and pasting,
 * and whether it is put on the clipboard by a plain copy, offered in the "Copy As" dialog, and used for
 * drag and drop.
 */
public class TransferableDescriptor implements Comparable<TransferableDescriptor> {

    private final String name;
    private final String representationClass;
    private final Integer priority;
    private final Integer inputPriority;
    private final boolean defaultTransferable;
    private final boolean copyAsTransferable;
    private final boolean dndTransferable;

    /** A descriptor whose drag and drop use follows {@code isDefault}. */
    public TransferableDescriptor(String name, String representationClass, Integer priority,
                                  Integer inputPriority, boolean isDefault, boolean isCopyAs) {
        // The descriptor takes part in drag and drop exactly when it is a default transferable.
        this(name, representationClass, priority, inputPriority, isDefault, isCopyAs, isDefault);
    }

    public TransferableDescriptor(String name, String representationClass, Integer priority,
                                  Integer inputPriority, boolean isDefault, boolean isCopyAs, boolean isDnd) {
        this.name = name;
        this.representationClass = representationClass;
        // Both priorities are kept boxed. compareTo uses only the copy priority, so ordering for
        // paste needs a comparator on getInputPriority.
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable = isDefault;
        this.copyAsTransferable = isCopyAs;
        this.dndTransferable = isDnd;
    }

    public String getName() {
        return name;
    }

    /** Fully qualified name of the transferable class. */
    public String getRepresentationClass() {
        return representationClass;
    }

    /** Order when copying (lower first). */
    public Integer getPriority() {
        return priority;
    }

    /** Order when pasting (lower first). */
    public Integer getInputPriority() {
        return inputPriority;
    }

    public boolean isDefaultTransferable() {
        return defaultTransferable;
    }

    public boolean isCopyAsTransferable() {
        return copyAsTransferable;
    }

    public boolean isDndTransferable() {
        return dndTransferable;
    }

    /** Orders by copy priority. */
    @Override
    public int compareTo(TransferableDescriptor o) {
        // Both descriptors need a non-null copy priority, or this throws NullPointerException.
        // Descriptors with the same priority compare as 0 whatever their names, so a sorted set
        // keeps only one of them.
        return priority.compareTo(o.priority);
    }
}
