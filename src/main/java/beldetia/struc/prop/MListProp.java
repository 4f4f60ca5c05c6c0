package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.ArrayList;
import java.util.List;

/**
 * Property holding a list of properties (elements may be null).
 */
public class MListProp extends MProp {

    private static final long serialVersionUID = 8797203937513052566L;

    /**
     * Elements keep insertion order. add() accepts null.
     */
    private final List<MProp> list = new ArrayList<>();

    public void add(MProp p) {
        list.add(p);
    }

    public MProp get(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }

    @Override
    public String getPropType() {
        return "list";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * Returns the list of elements (not a copy).
     */
    @Override
    public Object getPropValue() {
        return list;
    }

    @Override
    public MProp cloneProp() {
        MListProp l = new MListProp();
        for (MProp p : list) {
            // Null elements stay null in the copy. The others are cloned, so no element is shared.
            l.list.add(p != null ? p.cloneProp() : null);
        }
        return l;
    }

    /**
     * Returns the elements as "[value], [value]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('[');
            // A null element shows as "[]", the same as an element whose text is empty.
            if (list.get(i) != null) {
                sb.append(list.get(i));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
