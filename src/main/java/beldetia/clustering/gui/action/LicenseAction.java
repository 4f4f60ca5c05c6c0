/*
 * Opens a license manager dialog owned by the cluster viewer, building a new dialog on every
 * invocation.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.license.LicenseManagerGUI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;

public class LicenseAction extends AbstractAction
{
    private JKlustor jKlustor;

    public LicenseAction(JKlustor jKlustor) 
    {
	super();
	this.jKlustor = jKlustor;
	this.putValue(Action.NAME, "Licenses...");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A new dialog is created on each call, so no license dialog state is kept by this action.
        JDialog d = LicenseManagerGUI.createDialog(jKlustor.getClusterViewer());
	d.setVisible(true);
    }
}
