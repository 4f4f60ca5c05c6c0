/*
 * Swing editor for a Clean2DElement: it picks one of four 2D clean modes and, for the
 * template-based mode, keeps a list of template molecules. Four radio buttons share SELECT_OPTION,
 * which stores the mode as a type string and then enables or disables the template actions and the
 * molecule view. Before changing the list, each template action (add, edit, remove, import)
 * registers templateListener on the element for "TemplateMoleculeListChanged". On the first
 * matching event the listener unregisters itself, lays out the view again and refreshes the
 * actions, so every change needs a fresh registration. initialize fills the view and sets the
 * enabled state once the components exist.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLinearMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor for Clean2DElement.
 */
public class Clean2DElementEditor extends AbstractConfigElementEditor {

    /**
     * Created lazily by getMoleculeView, but updateActions reads this field directly, so the
     * getter must have run first.
     */
    private AlchemistLinearMoleculeView moleculeView = null;
    /**
     * Stays null if creating it in initialize throws, and the import action then does nothing.
     */
    AlchemistFileChooserForJChem fileChooser = null;

    /**
     * Creates an instance of <code>Clean2DElementEditor</code>.
     */
    public Clean2DElementEditor() {
        super();
    }

    private JRadioButton partialRadio = null;
    private JRadioButton fullRadio = null;
    private JRadioButton removeZCoordinateRadio = null;
    private JRadioButton templateRadio = null;

    private JButton addTemplateButton = null;
    private JButton editTemplateButton = null;
    private JButton removeTemplateButton = null;
    private JButton importTemplateButton = null;

    /**
     * The listener is registered before the list changes so that the element's list-changed event
     * reaches it. The listener then removes itself.
     */
    private final Action ADD_TEMPLATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 3334683589101360417L;

        @Override
        public void actionPerformed(ActionEvent e) {

            getElement().addPropertyChangeListener("TemplateMoleculeListChanged", getTemplateListener());
            ((Clean2DElement) getElement()).addTemplateMolecule();
        }
    };

    /**
     * Acts on the first selected template only. Through its button it is enabled only while the
     * view has a selection, so index 0 exists. It is not final and has a setter, so it can be
     * replaced.
     */
    private Action editTemplateAction = new AbstractAction() {

        private static final long serialVersionUID = 6160498074771294902L;

        @Override
        public void actionPerformed(ActionEvent e) {

            getElement().addPropertyChangeListener("TemplateMoleculeListChanged", getTemplateListener());
            ((Clean2DElement) getElement()).editTemplateMolecule(getMoleculeView().getSelectedIndexes()[0]);
        }
    };

    private Action removeTemplateAction = new AbstractAction() {

        private static final long serialVersionUID = -7691730729275539743L;

        @Override
        public void actionPerformed(ActionEvent e) {

            getElement().addPropertyChangeListener("TemplateMoleculeListChanged", getTemplateListener());
            ((Clean2DElement) getElement()).removeTemplateMolecule(getMoleculeView().getSelectedIndexes()[0]);
            // Clears the view's selection after removal, so edit and remove no longer point at the
            // index that was just removed.
            getMoleculeView().setSelectedIndex(-1);
        }
    };

    private final Action IMPORT_TEMPLATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 1183287970518202572L;

        @Override
        public void actionPerformed(ActionEvent e) {

            // A null chooser means its creation failed in initialize, so the import is silently
            // skipped.
            if (fileChooser != null) {
                if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

                    MolImporter importer = null;
                    try {
                        // Reads documents one by one with nextDoc until it returns null and adds
                        // each document's primary molecule as a template. For example, a file with
                        // three documents adds three templates.
                        importer = new MolImporter(fileChooser.getSelectedFile().getAbsolutePath());
                        MDocument doc = importer.nextDoc();
                        while (doc != null) {
                            // Registered again on every pass because the listener removes itself
                            // after each list change.
                            getElement().addPropertyChangeListener("TemplateMoleculeListChanged", getTemplateListener());
                            ((Clean2DElement) getElement()).addTemplateMolecule(doc.getPrimaryMolecule());
                            doc = importer.nextDoc();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Errors while closing are swallowed so they cannot escape the action
                        // after the import itself has finished or failed.
                        try {
                            if (importer != null) {
                                importer.close();
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
            }
        }
    };

    /**
     * Checks the radios in the order partial, full, remove-Z, and treats anything else as
     * "TemplateBased". It then refreshes the template actions and enables the view only in
     * template mode.
     */
    private final Action SELECT_OPTION = new AbstractAction() {

        private static final long serialVersionUID = 3334683589101360417L;

        @Override
        public void actionPerformed(ActionEvent e) {

            if (getPartialRadio().isSelected()) {
                ((Clean2DElement) getElement()).setType("Partial");
            } else if (getFullRadio().isSelected()) {
                ((Clean2DElement) getElement()).setType("Full");
            } else if (getRemoveZCoordinateRadio().isSelected()) {
                ((Clean2DElement) getElement()).setType("RemoveZCoordinate");
            } else {
                ((Clean2DElement) getElement()).setType("TemplateBased");
            }

            updateActions();
            getMoleculeView().setEnabled(getTemplateRadio().isSelected());
        }
    };

    /**
     * A one-shot listener. It reacts only to events whose source is this editor's element and
     * unregisters itself, so the next template action must add it again.
     */
    private PropertyChangeListener templateListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() == getElement()) {
                getElement().removePropertyChangeListener("TemplateMoleculeListChanged", getTemplateListener());
                getMoleculeView().redoLayout();
                updateActions();
                getMainPanel().requestFocus();
            }
        }
    };

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#initialize()
     */
    @Override
    protected void initialize() {
        super.initialize();

        // A failure here is swallowed and leaves fileChooser null, which disables importing
        // without any message.
        try {
            fileChooser = new AlchemistFileChooserForJChem();
            fileChooser.addDefaultOpenFileFilters();
            fileChooser.setMultiSelectionEnabled(false);
        } catch (Exception e) {
        }

        // The match ignores case, so a stored "full" selects the Full radio. "TemplateBased" and
        // any unrecognised value select the template radio.
        if (((Clean2DElement) getElement()).getType().equalsIgnoreCase("Partial")) {
            getPartialRadio().setSelected(true);
        } else if (((Clean2DElement) getElement()).getType().equalsIgnoreCase("Full")) {
            getFullRadio().setSelected(true);
        }  else if (((Clean2DElement) getElement()).getType().equalsIgnoreCase("RemoveZCoordinate")) {
            getRemoveZCoordinateRadio().setSelected(true);
        } else {
            getTemplateRadio().setSelected(true);
        }

        // This creates the molecule view before updateActions runs, because updateActions reads
        // the moleculeView field directly.
        getMoleculeView().setMoleculeList(((Clean2DElement) getElement()).getTemplateMoleculeList());
        updateActions();

        // Enabling the view is queued on the event thread, so it runs after the current
        // initialisation has returned.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                getMoleculeView().setEnabled(getTemplateRadio().isSelected());
            }
        });
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#addComponents()
     */
    @Override
    protected void addComponents() {

        // Icons are put on the actions, and the buttons built from those actions pick them up as
        // their only visual content.
        ADD_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/addmolecule.gif"));
        getEditTemplateAction().putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/editmolecule.gif"));
        getRemoveTemplateAction().putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/removemolecule.gif"));
        IMPORT_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/importreaction.gif"));

        CellConstraints cc = new CellConstraints();

        // The group keeps exactly one mode selectable, which the action's if-chain relies on to
        // pick a single type.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getPartialRadio());
        radioButtonGroup.add(getFullRadio());
        radioButtonGroup.add(getRemoveZCoordinateRadio());
        radioButtonGroup.add(getTemplateRadio());

        mainPanel.add(getTitle("Specify 2D Clean options"), cc.xyw(2, 2, 5));

        mainPanel.add(getPartialRadio(), cc.xyw(2, 4, 5));
        mainPanel.add(getFullRadio(), cc.xyw(2, 6, 5));
        mainPanel.add(getRemoveZCoordinateRadio(), cc.xyw(2, 8, 5));
        // The other radios span columns 2–6, but this one takes only column 2. Below it, the view
        // occupies column 4, rows 11–18, and the four buttons sit in column 6 at rows 12, 14, 16
        // and 18.
        mainPanel.add(getTemplateRadio(), cc.xy(2, 10));

        mainPanel.add(getMoleculeView(), cc.xywh(4, 11, 1, 8));
        mainPanel.add(getAddTemplateButton(), cc.xy(6, 12));
        mainPanel.add(getEditTemplateButton(), cc.xy(6, 14));
        mainPanel.add(getRemoveTemplateButton(), cc.xy(6, 16));
        mainPanel.add(getImportTemplateButton(), cc.xy(6, 18));

        // Resizing the view queues a re-layout on the event thread, after the resize event has
        // been handled.
        getMoleculeView().addComponentListener(new ComponentListener() {

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentResized(ComponentEvent e) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        getMoleculeView().redoLayout();
                    }
                });
            }

        });
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#getMainLayout()
     */
    @Override
    protected LayoutManager getMainLayout() {
        // The columns are a margin, the radio column, a gap, the growing view column 4, a gap, the
        // button column 6 and a margin. The rows hold the title at 2, the radios at 4–10 and four
        // top-aligned button rows at 12–18; the last of these grows, so the view takes the extra
        // height.
        return new FormLayout(
                "4dlu, pref, 2dlu, pref:grow, 2dlu, pref, 4dlu",
                "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, top:default, 2dlu, top:default, 2dlu, top:default, 2dlu, top:default:grow, 4dlu");
    }

    protected AlchemistLinearMoleculeView getMoleculeView() {
        if (moleculeView == null) {
            moleculeView = new AlchemistLinearMoleculeView(0);
            moleculeView.setShowArrows(false);
            moleculeView.setSelectable(true);
            moleculeView.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
            // Ignores intermediate adjusting events and enables edit and remove whenever at least
            // one template is selected.
            moleculeView.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        getEditTemplateAction().setEnabled(getMoleculeView().getSelectedIndexes().length > 0);
                        getRemoveTemplateAction().setEnabled(getMoleculeView().getSelectedIndexes().length > 0);
                    }
                }
            });
        }
        return moleculeView;
    }

    /**
     * Returns the Partial radio button.
     *
     * @return Partial radio button
     */
    protected JRadioButton getPartialRadio() {
        if (partialRadio == null) {

            partialRadio = new JRadioButton(SELECT_OPTION);
            partialRadio.setText("Partial, preserve original atom coordinates wherever possible.");
        }
        return partialRadio;
    }

    /**
     * Returns the Full radio button.
     *
     * @return Full radio button
     */
    protected JRadioButton getFullRadio() {
        if (fullRadio == null) {

            fullRadio = new JRadioButton(SELECT_OPTION);
            fullRadio.setText("Full, calculate all atom coordinates");
        }
        return fullRadio;
    }

    /**
     * Returns the RemoveZCoordinate radio button.
     *
     * @return RemoveZCoordinate radio button
     */
    protected JRadioButton getRemoveZCoordinateRadio() {
        if (removeZCoordinateRadio == null) {

            removeZCoordinateRadio = new JRadioButton(SELECT_OPTION);
            removeZCoordinateRadio.setText("Remove Z-Coordinate, sets the z-coordinate to zero.");
        }
        return removeZCoordinateRadio;
    }

    /**
     * Returns the Template based radio button.
     *
     * @return Template based radio button
     */
    protected JRadioButton getTemplateRadio() {
        if (templateRadio == null) {

            templateRadio = new JRadioButton(SELECT_OPTION);
            templateRadio.setText("Template based");
        }
        return templateRadio;
    }

    private JButton getAddTemplateButton() {
        if (addTemplateButton == null) {
            addTemplateButton = new JButton(ADD_TEMPLATE_ACTION);
            // The action carries an icon and no name, so the button is sized as a small 23×23
            // square.
            addTemplateButton.setPreferredSize(new Dimension(23, 23));
        }
        return addTemplateButton;
    }

    private JButton getEditTemplateButton() {
        if (editTemplateButton == null) {
            editTemplateButton = new JButton(getEditTemplateAction());
            editTemplateButton.setPreferredSize(new Dimension(23, 23));
        }
        return editTemplateButton;
    }

    private JButton getRemoveTemplateButton() {
        if (removeTemplateButton == null) {
            removeTemplateButton = new JButton(getRemoveTemplateAction());
            removeTemplateButton.setPreferredSize(new Dimension(23, 23));
        }
        return removeTemplateButton;
    }

    private JButton getImportTemplateButton() {
        if (importTemplateButton == null) {
            importTemplateButton = new JButton(IMPORT_TEMPLATE_ACTION);
            importTemplateButton.setPreferredSize(new Dimension(23, 23));
        }
        return importTemplateButton;
    }

    /**
     * Add and import depend only on template mode. Edit and remove also need a selection.
     * moleculeView must already exist, since the field is read directly.
     */
    protected void updateActions() {

        ADD_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected());
        getEditTemplateAction().setEnabled(getTemplateRadio().isSelected() && moleculeView.getSelectedIndexes().length > 0);
        getRemoveTemplateAction().setEnabled(getTemplateRadio().isSelected() && moleculeView.getSelectedIndexes().length > 0);
        IMPORT_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected());
    }

    /**
     * @param templateListener template listener to set
     */
    protected void setTemplateListener(PropertyChangeListener templateListener) {
        // The actions and the list-changed handling fetch the listener through getTemplateListener
        // each time, so a replacement is used from the next registration on.
        this.templateListener = templateListener;
    }

    /**
     * @return the template listener
     */
    protected PropertyChangeListener getTemplateListener() {
        return templateListener;
    }

    /**
     * @param action Edit template action
     */
    protected void setEditTemplateAction(Action action) {
        // The edit button takes whatever action the getter returns when the button is first built.
        // Replacing the action later does not change an existing button.
        this.editTemplateAction = action;
    }

    /**
     * @return the Edit template action
     */
    protected Action getEditTemplateAction() {
        return editTemplateAction;
    }

    /**
     * @param action remove template action
     */
    protected void setRemoveTemplateAction(Action action) {
        // As with the edit action, the remove button keeps the action it was first built with.
        this.removeTemplateAction = action;
    }

    /**
     * @return the removetemplateaction
     */
    protected Action getRemoveTemplateAction() {
        return removeTemplateAction;
    }
}
