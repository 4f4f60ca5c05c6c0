package beldetia.sss.screen;

import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

/**
 * Screens Markush targets with the composite screen: the descriptor of a Markush target is made
 * of all its atoms (root and R-group members, R-atoms standing for any atom), so it has
 * everything any of its expansions has; a query passes if its descriptor is covered.
 */
public class MarkushScreenHandler {

    private final CompositeScreenHandlerBytes composite = new CompositeScreenHandlerBytes();

    /** @throws IllegalArgumentException if no descriptor can be made of the structure */
    public MarkushScreenStorage generateTargetDescriptor(Molecule target) {
        try {
            return new MarkushScreenStorage(composite.generateTargetDescriptor(target));
        } catch (UnsupportedMoleculeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** @throws IllegalArgumentException if no descriptor can be made of the structure */
    public MarkushScreenStorage generateQueryDescriptor(Molecule query, MarkushScreenOptions options) {
        try {
            return new MarkushScreenStorage(composite.generateQueryDescriptor(query, screenOptions(options)));
        } catch (UnsupportedMoleculeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public MarkushScreenStorage fromRawData(byte[] data) {
        return new MarkushScreenStorage(data.clone());
    }

    /** Returns true if the target may contain the query. */
    public boolean accept(MarkushScreenStorage query, MarkushScreenStorage target, MarkushScreenOptions options) {
        return composite.accept(query.bytes(), target.bytes(), screenOptions(options));
    }

    /** The options to screen the query with: the given ones (the query needs no change). */
    public MarkushScreenOptions convertScreenOptions(MarkushScreenOptions options, Molecule query) {
        return new DefaultMarkushScreenOptions(options);
    }

    private static ScreenOptions screenOptions(MarkushScreenOptions options) {
        int type = options == null ? 2 : options.getSearchType().getSearchTypeConstant();
        return new DefaultScreenOptions(new MolSearchOptions(type));
    }
}
