/*
 * Builds a descriptor for the concrete fixer class when it is constructed, and routes the name and
 * description getters and setters through that descriptor. As a result, a subclass only has to
 * implement fix.
 */
package beldetia.fixers;

/**
 * Abstract structure fixer with the necessary methods implemented.
 *
 */
public abstract class AbstractStructureFixer implements StructureFixer {

    private StructureFixerDescriptor descriptor;

    /**
     * Empty constructor initializing class fields.
     */
    public AbstractStructureFixer() {
        // getClass returns the runtime subclass, so each concrete fixer gets a descriptor built
        // for its own class.
        this.descriptor = new StructureFixerDescriptor(this.getClass());
    }

    @Override
    public String getName() {
        return getDescriptor().getName();
    }

    @Override
    public void setName(String name) {
        getDescriptor().setName(name);
    }

    @Override
    public String getDescription() {
        return getDescriptor().getDescription();
    }

    @Override
    public void setDescription(String description) {
        getDescriptor().setDescription(description);

    }

    @Override
    public StructureFixerDescriptor getDescriptor() {
        return descriptor;
    }
}
