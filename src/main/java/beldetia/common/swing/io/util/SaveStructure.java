/*
 * Lists three structure choices for saving, in this declaration order.
 */
package beldetia.common.swing.io.util;

public enum SaveStructure {
	SingleMolecule, MultipleMolecule, MultippleFile;
}
