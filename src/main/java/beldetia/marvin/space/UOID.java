package beldetia.marvin.space;

/**
 * Identifies an object of the scene: the cell it is in, the component in that cell (-1 for none,
 * e.g. the cell itself or a pick that hit nothing), and the part of that component (an atom, a
 * residue; -1 for the component as a whole). Two ids are equal when all three indexes are.
 */
public class UOID {

    private int cellIndex;
    private int componentIndex;
    private int componentPartIndex;

    public UOID(int cellIndex, int componentIndex) {
        // Part -1 stands for the component as a whole.
        this(cellIndex, componentIndex, -1);
    }

    public UOID(int cellIndex, int componentIndex, int componentPartIndex) {
        this.cellIndex = cellIndex;
        this.componentIndex = componentIndex;
        this.componentPartIndex = componentPartIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public int getComponentIndex() {
        return componentIndex;
    }

    public void setComponentIndex(int componentIndex) {
        this.componentIndex = componentIndex;
    }

    public int getComponentPartIndex() {
        return componentPartIndex;
    }

    public void setComponentPartIndex(int componentPartIndex) {
        this.componentPartIndex = componentPartIndex;
    }

    @Override
    public boolean equals(Object o) {
        // The fields can be changed, so an id changed after being put in a hash set or map is no
        // longer found there.
        if (!(o instanceof UOID)) {
            return false;
        }
        UOID u = (UOID) o;
        return cellIndex == u.cellIndex && componentIndex == u.componentIndex
                && componentPartIndex == u.componentPartIndex;
    }

    @Override
    public int hashCode() {
        // Combines the same three indexes equals compares, so equal ids have equal hashes.
        return (cellIndex * 31 + componentIndex) * 31 + componentPartIndex;
    }

    /** The three indexes separated by spaces, as the event log writes them. */
    @Override
    public String toString() {
        return cellIndex + " " + componentIndex + " " + componentPartIndex;
    }
}
