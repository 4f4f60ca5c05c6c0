package beldetia.jchem.cartridge.install.schema;

/**
 * A database role as found by {@link Schema#getRole(String)}: its name and whether it exists.
 */
public class Role {
    private final String name;
    private final boolean exists;

    public Role(String name, boolean exists) {
        // The name is kept even when the role was not found, so callers can report or create it.
        this.name = name;
        this.exists = exists;
    }

    public String getName() {
        return name;
    }

    public boolean exists() {
        return exists;
    }
}
