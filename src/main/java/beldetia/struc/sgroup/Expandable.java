package beldetia.struc.sgroup;

/**
 * S-groups that can be shown contracted (as one labelled atom or with a multiplier) or expanded
 * (with all their atoms).
 */
public interface Expandable {

    /**
     * Expands the group.
     * @param flags expansion options (0 for the default behaviour)
     * @return true if the structure changed, false if it was already expanded
     */
    boolean expand(int flags);

    /**
     * Contracts the group.
     * @param flags contraction options (0 for the default behaviour)
     * @return true if the structure changed, false if it was already contracted or cannot be
     * contracted
     */
    boolean contract(int flags);

    /** Tells whether the group is expanded. */
    boolean isExpanded();
}
