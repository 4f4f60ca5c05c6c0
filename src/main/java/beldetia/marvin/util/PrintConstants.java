package beldetia.marvin.util;

/** The print types of the viewer. */
public interface PrintConstants {

    /** The selected cell. */
    int PRINT_SELECTED_CELL = 0;

    /** The visible table on one page. */
    int PRINT_SINGLE_PAGE = 1;

    /** Every record, page by page. */
    int PRINT_MULTIPAGE = 2;
}
