/*
 * Declares an empty marker interface with no methods to implement.
 */
package beldetia.common.swing.io.ui.filesystemview;

public interface MoleculeFileSystemView {
}
