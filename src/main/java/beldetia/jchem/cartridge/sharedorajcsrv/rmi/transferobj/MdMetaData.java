package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Describes one molecular descriptor of a JChem structure table, as the server reads it from
 * the table's descriptor registry and sends it to the Oracle side.
 */
public class MdMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Name of the descriptor. */
    public String name;
    /** Class name of the descriptor. */
    public String type;
    /** The descriptor's settings (XML). */
    public String settings;
    /** Name of the table holding the descriptor values. */
    public String tableName;
    /** Screening configurations: pairs of configuration name and configuration XML. */
    public String[][] configs;

    @Override
    public String toString() {
        // The settings XML and the configuration XML are left out of the text. Only the number of
        // configuration pairs appears, and it shows 0 when configs is null.
        return "MdMetaData [name=" + name + ", type=" + type + ", tableName=" + tableName
                + ", configs=" + (configs == null ? 0 : configs.length) + "]";
    }
}
