package beldetia.jep.context;

/**
 * Context of Chemical Terms filters in structure search: the molecule is the search target.
 */
public class SearchContext extends MolContext {
    private static final long serialVersionUID = 1L;
}
