/*
 * Exposes the metadata constants, including the nested Table group, in this package.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.MetaDataConstants;

public class PropertyConstants extends MetaDataConstants {
    public static abstract class Table extends MetaDataConstants.Table {
    }
}
