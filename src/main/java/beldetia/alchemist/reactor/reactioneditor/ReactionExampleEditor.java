/*
 * Shows the example molecules stored on a reaction in an AlchemistMoleculeEditor, with a side
 * column of up and down buttons that move the selected molecule. refreshInformations reads the
 * EXAMPLE property and imports it into the editor. It then blocks until the editor reports that
 * loading has ended, which a listener set up in the constructor signals through a CountDownLatch.
 * Property changes from the editor go through a shared SwingPropertyChangeSupport to the owning
 * ReactionEditorPanel. The remaining methods hand the editor's molecules and edit actions to
 * callers.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

public class ReactionExampleEditor {

    public static final String PROPERTY_KEY_EDIT_MODE_CHANGED = "ReactionExampleEditor_EditModeChanged";
    
    private static final long serialVersionUID = -9086064109602939575L;

    protected AlchemistMoleculeEditor moleculeEditor = null;
    private final ReactionEditorPanel reactionEditorPanel;
    /**
     * Shared with the molecule editor, which receives it in its constructor, and listened to by
     * the owning panel.
     */
    private final SwingPropertyChangeSupport propertyChangeSupport;
    private final JPanel examplePanel = new JPanel();
    private final JPanel controlPanel = new JPanel();
    /**
     * Replaced on every refresh that imports examples; the loading listener counts down whichever
     * latch is current at that moment.
     */
    private CountDownLatch latch;
    
    public JPanel getExamplePanel(){
        return examplePanel;
    }
    
    /**
     * Icon-only action with empty text; the swap works on whatever molecule the editor has
     * selected.
     */
    private final Action EXAMPLE_UP_ACTION = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif")) {

        private static final long serialVersionUID = -1474793437399779509L;

        @Override
        public void actionPerformed(ActionEvent e) {
            moleculeEditor.swapSelectedWithPrevious();
        }
    };

    private final Action EXAMPLE_DOWN_ACTION = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif")) {

        private static final long serialVersionUID = 3355420430550247948L;

        @Override
        public void actionPerformed(ActionEvent e) {
            moleculeEditor.swapSelectedWithNext();
        }
    };
    
    ReactionExampleEditor(ReactionEditorPanel reactionEditorPanel) {
        this.reactionEditorPanel = reactionEditorPanel;
        propertyChangeSupport = new SwingPropertyChangeSupport(this);
        moleculeEditor = new AlchemistMoleculeEditor(1, 1, false, propertyChangeSupport);
        moleculeEditor.addPropertyChangeListener("LoadingStateChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the end of loading (new value FALSE) releases a waiting refresh; a TRUE
                // value, or no latch yet, is ignored.
                if (Boolean.FALSE.equals(evt.getNewValue()) && getLatch() != null) {
                    getLatch().countDown();
                }
            }
        });
        initialize();
    }

    private void initialize() {        
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.add(new JButton(EXAMPLE_UP_ACTION));
        controlPanel.add(new JButton(EXAMPLE_DOWN_ACTION));
        
        // forward the property changes
        propertyChangeSupport.addPropertyChangeListener(reactionEditorPanel);
        
        examplePanel.setLayout(new BorderLayout());
        examplePanel.add(moleculeEditor, BorderLayout.CENTER);
        examplePanel.add(controlPanel, BorderLayout.EAST);
    }

    public void clearInformations() {
        moleculeEditor.clear();
    }

    /**
     * Synchronized so that two refreshes cannot overwrite each other's latch while one of them
     * waits.
     */
    public synchronized void refreshInformations(Molecule reaction) {
        String mols = getExamples(reaction);
        if (mols != null) {
            // getBytes encodes the stored text with the platform default charset.
            final ByteArrayInputStream bis = new ByteArrayInputStream(mols.getBytes());
            // The latch must exist before importMolecules starts; otherwise an end-of-loading
            // event fired during the import would find no latch or an old one, and the await below
            // could block for good.
            setLatch(new CountDownLatch(1));
            moleculeEditor.importMolecules(bis);
            try {
                // Returns once loading has ended; an interrupt also ends the wait and is not
                // passed on.
                getLatch().await();
            } catch (InterruptedException ex) {
                // ignore
            }
        } else {
            // A null reaction, or one without an EXAMPLE property, leaves the editor empty.
            moleculeEditor.clear();
        }
    }
    
    public boolean isExampleSelected() {
        return moleculeEditor.isMoleculeSelected();
    }

    private String getExamples(Molecule reaction) {
        if (reaction == null) {
            return null;
        }
        // Returns the raw property text, which importMolecules reads as a stream.
        if (reaction.getProperty(Properties.PROPERTY_EXAMPLE) != null) {
            return reaction.getProperty(Properties.PROPERTY_EXAMPLE);
        }
        return null;
    }
    
    public Molecule[] getMolecules(){
        return moleculeEditor.getMolecules();
    }
    
    /**
     * These getters return the molecule editor's own action objects, so callers that bind them act
     * on this editor.
     */
    public AbstractAction getADD_MOLECULE_ACTION() {
        return moleculeEditor.getADD_MOLECULE_ACTION();
    }

    public AbstractAction getAPPLY_MOLECULE_EDIT_ACTION() {
        return moleculeEditor.getAPPLY_MOLECULE_EDIT_ACTION();
    }

    public AbstractAction getCANCEL_MOLECULE_EDIT_ACTION() {
        return moleculeEditor.getCANCEL_MOLECULE_EDIT_ACTION();
    }

    public AbstractAction getEDIT_MOLECULE_ACTION() {
        return moleculeEditor.getEDIT_MOLECULE_ACTION();
    }
    
    public AbstractAction getREMOVE_MOLECULE_ACTION() {
        return moleculeEditor.getREMOVE_MOLECULE_ACTION();
    }

    protected void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    protected CountDownLatch getLatch() {
        return latch;
    }
}
