package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Builds a data S-group of the molecule, as a child of a group or on its own. The context is kept as the data
 * group's context name ("Atom", "Bond", "Single Bond", "Double Bond", "Group").
 */
class DefaultAttachedDataBuilder implements AttachedDataBuilder<Integer> {

    private final DefaultMoleculeBuilder owner;
    /** The group the data belongs to, null for data of the molecule. */
    private final Sgroup parent;
    private final DataSgroup data;

    DefaultAttachedDataBuilder(DefaultMoleculeBuilder owner, Sgroup parent) {
        this.owner = owner;
        this.parent = parent;
        // The data group is made for the owner's molecule at once, but it joins the molecule only
        // in add.
        this.data = new DataSgroup(owner.getMolecule());
    }

    @Override
    public void setFieldName(String name) {
        data.setFieldName(name);
    }

    @Override
    public void setData(String value) {
        data.setData(value);
    }

    @Override
    public void setContext(ContextType context) {
        switch (context) {
            case ATOM:
                data.setContext("Atom");
                break;
            case BOND:
                data.setContext("Bond");
                break;
            case SINGLEBOND:
                data.setContext("Single Bond");
                break;
            case DOUBLEBOND:
                data.setContext("Double Bond");
                break;
            // Any other context, including a group context, is stored as "Group".
            default:
                data.setContext("Group");
                break;
        }
    }

    @Override
    public void addAtom(Integer atom) {
        data.add(owner.atom(atom));
    }

    @Override
    public void add() {
        // The group is added to the molecule first and then linked under its parent. Data without
        // a parent is linked to no group.
        owner.getMolecule().addSgroup(data, false);
        if (parent != null) {
            parent.addChildSgroup(data);
        }
    }
}
