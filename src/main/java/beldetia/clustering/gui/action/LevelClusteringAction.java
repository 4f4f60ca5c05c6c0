/*
 * A toolbar and menu action (Ctrl+L) that extends the clustering by one level through
 * jKlustor.levelClustering. It catches no exceptions, unlike the import and export actions.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class LevelClusteringAction extends AbstractAction
{

    JKlustor jKlustor;
    
    public LevelClusteringAction(JKlustor jKlustor)
    {
	super();
	this.jKlustor = jKlustor;

	ImageIcon clusterIcon = new ImageIcon(JKlustor.class.getResource("icons/levelcluster.png"));
	this.putValue(Action.NAME, "Add One Level");
	this.putValue(Action.SMALL_ICON, clusterIcon);
	this.putValue(Action.SHORT_DESCRIPTION, "Continue clustering by adding a subsequent level");
        this.putValue(Action.ACTION_COMMAND_KEY, "LevelCluster");
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
	// The call takes no arguments, so the new level depends only on jKlustor's current state.
	jKlustor.levelClustering();
    }
}
