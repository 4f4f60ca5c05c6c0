package beldetia.sss.search.molstack;

/**
 * Maps every index to itself.
 */
public class IdentityMapper extends MolStackMapper {
    @Override
    public int getIndex(int index) {
        // Never returns -1, and the target size stays unknown (-1).
        return index;
    }
}
