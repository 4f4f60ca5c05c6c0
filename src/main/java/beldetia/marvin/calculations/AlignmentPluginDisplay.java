/*
 * Swing display for the alignment plugin that shows the aligned molecule either in a MarvinSpace
 * dialog or in a ViewPanel grid. The 3D panel is loaded by reflection and driven through
 * string-named callbacks, with an error component returned when it cannot be loaded. The view
 * panel picks colors, rendering and a cell layout from the molecule's dimension, the grid size and
 * the property display type, then fills each cell with the molecule and optional property text.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JOptionPane;

public class AlignmentPluginDisplay extends CalculatorPluginDisplay {

	Color[] c = new Color[] {Color.blue, Color.yellow, Color.cyan, Color.orange, Color.pink, Color.red};
	private static int SIZE = 500;

    /** {@inheritDoc} */
    public beldetia.common.util.MProgressMonitor getProgressMonitor(Component parent) {
        // Progress is reported in a dialog attached to the given parent component.
        return new MDialogProgressMonitor(parent, "");
    }

	/**
	 * Returns null for no molecules; otherwise only mols[0] is passed on, together with the
	 * Tanimoto value from the plugin's last run.
	 */
	protected Component createSpacePanel(Molecule[] mols) throws PluginException {
		if (mols == null || mols.length == 0) {
			return null;
		}
		CallbackIface mspd;
        Class MSpacePluginDisplayClass;
		try {
			// Probes for the MarvinSpace classes first; when absent, 3D display is switched off
			// and an error pane is returned in place of the viewer.
			Class.forName("beldetia.marvin.space.gui.MSpace");
            MSpacePluginDisplayClass = null;
            mspd = null;
		} catch (ClassNotFoundException cne) {
            cne.printStackTrace();
            displayInMarvinSpace = false;
			return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
		}	
		try {
            MSpacePluginDisplayClass = Class.forName("beldetia.marvin.space.MSpacePluginAlignment");
            // Instantiated through its public no-argument constructor; any failure here, including
            // a cast failure, also disables 3D display and returns an error pane.
            mspd = (CallbackIface)MSpacePluginDisplayClass.getConstructor().newInstance();
		} catch (Throwable t) {
            displayInMarvinSpace = false;
            t.printStackTrace();
            return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
        }
        AlignmentPlugin al = (AlignmentPlugin)getPlugin();
        Double d = new Double(al.getVolumeTanimoto());
        // The callback names are the only contract with the loaded class, so they must match its
        // handlers exactly; the dialog is fetched last, after value, molecule and parent are set.
        mspd.callback("setVolumeTanimoto", d);
        mspd.callback("setMolecule", mols[0]);
        mspd.callback("setParent", parent);
        return (Component)mspd.callback("getMSpaceDialog", null);
	}

	/**
	 * Works on a clone so atom removal does not alter the caller's molecule, and returns "Molecule
	 * " plus the index when naming throws.
	 */
	private static String getIUPACName(Molecule m, int i) {
		String name = "";
		Molecule tmp = m.cloneMolecule();
		// remove atoms with atomic number 130
		for (int c=0;c<tmp.getAtomCount();) {
			if (tmp.getAtom(c).getAtno()==130) {
				tmp.removeAtom(c);
			} else {
				c++;
			}
		}
		
		try {
			name = tmp.toFormat("name");
		} catch (Exception e) {
            name = "Molecule " + i;
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Accepts exactly one molecule and shows it in a single 380-pixel cell with no property text.
	 */
	protected ViewPanel createViewPanel(Molecule[] mols) throws PluginException {
		if (mols == null || mols.length == 0) {
			return null;
		}
        if (mols.length != 1) {
            throw new UnsupportedOperationException("Molecule count must equal to one. ");
        }
        return createViewPanel(mols, 1, 1, 380, 0);
	}

    /** {@inheritDoc} */
    protected ViewPanel createViewPanel(Molecule[] mols, int rows, int cols, int size, int propertyDisplayType) {
        if (mols == null || mols.length == 0) {
            return null;
        }
        // The first molecule's dimension sets background and rendering for every cell: black with
        // sticks for 3D, white with wireframe otherwise.
        int dim = mols[0].getDim();
        Color bgcolor = (dim == 3) ? Color.black : Color.white;
        String bgstr = (dim == 3) ? "#000000" : "#ffffff";
        String rendering = (dim == 3) ? DispOptConsts.STICKS_RENDERING_S : DispOptConsts.WIREFRAME_RENDERING_S;
        // Ceiling division of molecule count by columns, e.g. 5 molecules in 2 columns gives (5 +
        // 1) / 2 = 3 rows; rows is then capped at that number.
        int nrows = (mols.length + (cols-1)) / cols;
        rows = Math.min(rows, nrows);
        ViewPanel vp = new ViewPanel(null, dim, null);
        Properties viewProps = new Properties();
        viewProps.put("rendering", rendering);
        viewProps.put("extrabonds", "arom,wedge");
        viewProps.put("molbg", bgstr);
        viewProps.put("viewmolbg2d", bgstr);
        viewProps.put("viewmolbg3d", bgstr);
        viewProps.put("rows", ""+nrows);
        viewProps.put("cols", ""+cols);
        viewProps.put("visibleCols", ""+cols);
        viewProps.put("atomSymbolsVisible", "false");

        // When the plugin has a pH value (not NaN), a request for no property text is promoted to
        // type 1 so the pH can be shown.
        if (!Double.isNaN(getPlugin().getpH()) && propertyDisplayType == 0) {
            propertyDisplayType = 1;
        }

        String layout = null;
        String param = null;
        // When more rows exist than are visible, a separate layout set is used and visibleRows is
        // limited to the requested row count.
        if (nrows > rows) {
            switch (propertyDisplayType) {
                case 1:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param = ":M:"+size+":"+size+":L:12b";
                    break;
                case 2:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:"+size+":"+size+":T:12b";
                    break;
                case 3:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:"+size+":"+size+":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:"+size+":"+size;
                    break;
            }
            viewProps.put("visibleRows", "" + rows);
        } else {
            switch (propertyDisplayType) {
                case 1:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param = ":M:"+size+":"+size+":L:12b";
                    break;
                case 2:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                    param = ":M:"+size+":"+size+":T:12b";
                    break;
                case 3:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                    param = ":M:"+size+":"+size+":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:"+size+":"+size;
                    break;
            }
        }
        viewProps.put("layout", layout);
        viewProps.put("param", param);
        vp.setProperties(viewProps);
        vp.setBorderWidth(1);
        // Type 1 gets a fixed grey panel background; other types use the molecule background
        // color.
        if (propertyDisplayType == 1) {
            vp.setBackground(new Color(0xCCCCCC));
        } else {
            vp.setBackground(bgcolor);
        } 
        vp.setMolbg(bgcolor);
        vp.setEditable(0);
        vp.setDetachable(false);
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            if (propertyDisplayType != 0) {
                String text = null;
                text = getPropertyText(mol);
                // Property text is extended with the pH text; a null result leaves the cell
                // without text.
                text = appendpHText(text);
                if (text != null) {
                    // Type 1 puts the text in the L cell, type 2 in the T cell, and type 3 in the
                    // T cell after superscript conversion.
                    switch (propertyDisplayType) {
                        case 1:
                            vp.setL(i, text);
                            break;
                        case 2:
                            vp.setT(i, text);
                            break;
                        case 3:
                            vp.setT(i, NameConverter.convertToSuperscriptedString(text));
                            break;
                    }
                }
            }
            vp.setM(i, mol);
        }
        return vp;
    }
}
