package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;

/**
 * An S-group builder whose bracket builder gives the group its brackets.
 */
class DefaultGraphicalSgroupBuilder extends DefaultSgroupBuilder implements GraphicalSgroupBuilder<Integer, Integer> {

    DefaultGraphicalSgroupBuilder(DefaultMoleculeBuilder owner, SgroupType type) {
        super(owner, type);
    }

    @Override
    public GraphicalObjectBuilder createSgroupBracketBuilder() {
        // A bracket builder accepts only brackets: any other drawn object throws
        // IllegalStateException rather than being dropped or added to the document.
        return new DefaultGraphicalObjectBuilder(o -> {
            if (!(o instanceof MBracket)) {
                throw new IllegalStateException("An S-group bracket needs a bracket type");
            }
            sgroup.addBracket((MBracket) o);
        });
    }
}
