package beldetia.core.structure;

import java.util.List;

/**
 * An abbreviated group (a superatom S-group such as an amino acid residue) that the builders
 * create and connect through its attachment points.
 *
 * @param <T> type identifying the attachment points (their order numbers)
 */
public interface AbbreviationForBuilder<T> {

    /** Returns the displayed name of the group, e.g. "Ala". */
    String getSubscript();

    /** Returns the identifiers of the attachment points of the group. */
    List<T> getAttachmentPointOrders();
}
