/*
 * Provides a Swing editor for a transform configuration element. It shows an editable name combo
 * whose entries are saved templates, a tabbed pane holding a structure preview and four
 * search-option checkboxes, and buttons to save or remove templates. Picking a template copies its
 * options and structure into the element, and typed text becomes the element's name.
 * transformTemplatesLoading stops combo listeners writing back while widgets are filled, and
 * updatingOptions stops checkbox actions while stored options are shown. Templates move to and
 * from an AlchemistProfile as a list of Info objects, and a double-click hands the structure to an
 * external editor.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.AlchemistProfileSupport;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ExternalEditorSupport;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Reads and writes its element only through casts to TransformElement, and to
 * ExternalEditorSupport for the double-click edit, so it must be bound to such an element before
 * initialize or any listener runs.
 */
public class TransformElementEditor extends AbstractConfigElementEditor implements AlchemistProfileSupport {

    /**
     * The <code>PropertyChangeEvent</code> property key for the <code>ConfigElement</code> serial number.
     */
    private static final String PROPERTY_KEY_SERIAL      = "serial";

    /**
     * Profile key under which saveToProfile stores, and loadFromProfile reads, the ordered List of
     * Info templates shown in the name combo.
     */
    private static final String PROFILE_KEY_TEMPLATELIST = "alchemist.configbuilder.standardizer.editor.transform.templates";

    /**
     * Compound class for <code>Transform</code> templates.
     */
    public static class Info {

        /**
         * Template name; toString returns it, so it is what the combo shows, sorts by in the save
         * action and autocompletes against.
         */
        private String name = null;
        /**
         * Structure text as written by toFormat("cxsmarts:+c") in the save and remove actions, and
         * parsed back in query mode when the template is selected.
         */
        private String molecule = null;
        /**
         * String form of MolSearchOptions; the combo's item listener applies it with setOptions on
         * a fresh SUBSTRUCTURE options object.
         */
        private String searchOptions = null;

        /*
         * Constructors
         */

        /**
         * Creates an Info without name and structure.
         */
        public Info() {
            // Leaves name and structure null and, through the deprecated constructor with false,
            // stores the string of FULL search options.
            this(null, null, false);
        }

        /**
         * Creates Info with given values.
         * 
         * @param name
         * @param molecule
         */
        public Info(String name, String molecule) {
            // Search options stay null with this constructor.
            this(name, molecule, null);
        }
        
        public Info(String name, String molecule, String searchOptions) {
            this.name = name;
            this.molecule = molecule;
            this.searchOptions = searchOptions;
        }
        
        /**
         * Creates Info with given values.
         * 
         * @param name
         * @param molecule
         * @deprecated use constructor with search options string
         */
        @Deprecated
        public Info(String name, String molecule, boolean exact) {
            this(name, molecule, null);
            // Maps exact true to SUBSTRUCTURE and false to FULL, then keeps only the string form
            // of those options.
            MolSearchOptions newOptions = new MolSearchOptions(exact ? SearchConstants.SUBSTRUCTURE : SearchConstants.FULL);
            this.searchOptions = newOptions.toString();
        }

        /*
         * Getters and setters
         */

        /**
         * Returns the name of this Info.
         * 
         * @return
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the name of this Info.
         * 
         * @param name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the structure of this Info.
         * 
         * @return
         */
        public String getMolecule() {
            return molecule;
        }

        /**
         * Sets the structure of this Info.
         * 
         * @param molecule
         */
        public void setMolecule(String molecule) {
            this.molecule = molecule;
        }
        
        public String getSearchOptions() {
            return searchOptions;
        }
        
        public void setSearchOptions(String searchOptions) {
            this.searchOptions = searchOptions;
        }
        
        /*
         * Utility methods
         */
                
        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj) {
            if (obj instanceof Info) {
                Info info = (Info)obj;
                // All three fields must match by equals, and the name comparison here is
                // case-sensitive, unlike isNameExists; REMOVE_TEMPLATE_ACTION depends on this full
                // match to find the entry to drop.
                return name.equals(info.name) && molecule.equals(info.molecule) && searchOptions.equals(info.searchOptions); 
            } else {
                // Any non-Info argument falls back to Object identity, so an Info never equals a
                // plain String name.
                return super.equals(obj);
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            // The combo renders and edits entries through this, so the visible text of a template
            // is its name alone.
            return name;
        }
                        
        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, so Infos that are equal give equal
            // hash codes.
            return name.hashCode() * searchOptions.hashCode() + molecule.hashCode();
        }
        
    }

    /*
     * Fields
     */
    private JComboBox transformNameCombo = null;
    private JLabel transformNameLabel = null;
    private JLabel title = null;

    /**
     * True only while updateOptions pushes stored options into the checkboxes; saveSearchOptions
     * returns early while it is set.
     */
    private boolean updatingOptions = false;

    private JButton removeTemplateButton = null;
    private JButton saveTemplateButton = null;

    private SimpleAlchemistMoleculeView moleculeView = null;
    private JLabel moleculeViewLabel = null;

    /**
     * True while initialize or loadFromProfile fill the combo and preview; the combo's document
     * and item listeners then skip writing name, structure and molecule into the element.
     */
    private boolean transformTemplatesLoading = false;

    private JTabbedPane tabbedPane = null;
    private JPanel structurePanel = null;
    private JPanel optionsPanel = null;
    private JCheckBox exactMatchQueryAtomCheck = null;
    private JCheckBox exactMatchQueryBondCheck = null;
    private JCheckBox exactMatchFragmentCheck = null;
    private JCheckBox exactMatchUndefinedRAtomsCheck = null;
    
    public TransformElementEditor() {
    }

    /**
     * Stores the combo text, the preview structure as cxsmarts text and the element's search
     * options as an Info, either inserting a new entry or, after confirmation, replacing entries
     * with the same name ignoring case.
     */
    private final Action SAVE_TEMPLATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 3581577743658787153L;

        public void actionPerformed(ActionEvent e) {

            DefaultComboBoxModel model = (DefaultComboBoxModel)getTransformNameCombo().getModel();

            // The selected item of the editable combo may be a typed String or an Info; toString
            // yields the name in both cases.
            String name = getTransformNameCombo().getSelectedItem().toString();

            Info info = new Info(name, 
                    getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"),
                    ((TransformElement)getElement()).getSearchOptions().toString());

            if (model.getSize() > 0) {

                if (!isNameExists(name)) {

                    // Name does not exists, find insert place and insert
                    int insertPos = 0;
                    // Walks forward until the entry at insertPos sorts at or before the name, or
                    // insertPos reaches the second-to-last index, then inserts right after it.
                    // Example: entries B, D and name C stop at index 0 because C follows B, so C
                    // goes to index 1, giving B, C, D.
                    while (true) {

                        if (insertPos + 1 >= model.getSize() || name.compareTo(model.getElementAt(insertPos).toString()) >= 0) {
                            break;
                        }
                        insertPos++;
                    }
                    model.insertElementAt(info, insertPos + 1);

                } else {

                    // Name exists, overwrite on user's confirmation
                    if (0 == JOptionPane.showConfirmDialog(getMainPanel().getRootPane(), "Do you want to overwrite this transform template?", "Overwrite confirmation", JOptionPane.YES_NO_OPTION)) {

                        // Zero is the YES answer. Each entry whose name equals the typed one
                        // ignoring case is replaced at its own index, and selecting it fires the
                        // item listener, which reloads that template into the element.
                        for (int i = 0; i < model.getSize(); i++) {

                            if (((Info)model.getElementAt(i)).getName().equalsIgnoreCase(name)) {

                                model.removeElementAt(i);
                                model.insertElementAt(info, i);
                                model.setSelectedItem(info);
                            }
                        }
                    }
                }

            } else {
                // An empty model takes the first template with no ordering or duplicate check.
                model.addElement(info);
            }
        }
    };

    /**
     * Removes the selected template only when an entry equals, field by field, an Info rebuilt
     * from the current name, preview structure and element options; if structure or options
     * changed after selection, nothing matches and nothing is removed.
     */
    private final Action REMOVE_TEMPLATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -2863495397405418796L;

        public void actionPerformed(ActionEvent e) {

            DefaultComboBoxModel model = (DefaultComboBoxModel)getTransformNameCombo().getModel();

            // -1 means the editor text matches no model entry, so there is nothing to remove.
            if (getTransformNameCombo().getSelectedIndex() != -1) {

                String name = getTransformNameCombo().getSelectedItem().toString();
                Info info = new Info(name, 
                        getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"), 
                        ((TransformElement)getElement()).getSearchOptions().toString());

                for (int i = 0; i < model.getSize(); i++) {

                    if (model.getElementAt(i).equals(info)) {

                        model.removeElementAt(i);
                    }
                }
            }
        }

    };
    
    /**
     * Registered for the element's Editormode property on a preview double-click; when the element
     * reports default it removes itself and reloads the preview from the element's structure text,
     * so each double-click yields one reload.
     */
    private PropertyChangeListener editorListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            
            if (evt.getSource() == getElement() && evt.getNewValue().equals("default")) {
                
                getElement().removePropertyChangeListener("Editormode", getEditorListener());
                
                // Updating the molecule view
                Molecule mol = new Molecule();
                String cxs = ((TransformElement)getElement()).getStructure();
                // An empty structure string skips parsing and shows an empty Molecule; an
                // IOException while parsing likewise leaves the empty Molecule in the view.
                if (!"".equals(cxs)) {
                    try {
                        
                        MolImporter importer = new MolImporter(new ByteArrayInputStream(cxs.getBytes()));
                        
                        try {
                            // Read in query mode, as every structure parse in this editor is.
                            importer.setQueryMode(true);
                            mol = importer.nextDoc().getPrimaryMolecule();
                        } finally {
                            importer.close();
                        }
                        
                    } catch (IOException e) {
                        // ignore
                    }
                }

                getMoleculeView().setMolecule(0, 0, mol);
                getMainPanel().requestFocus();
            }
        }
    };
    
    /**
     * Places widgets on the getMainLayout grid: the title spans columns 2 to 10 in row 2, label,
     * combo and both buttons sit in row 4 at columns 2, 4, 6 and 8, and the tabbed pane spans row
     * 6, the only growing row.
     */
    protected void addComponents() {

        // Icons go onto the shared actions before the button getters build buttons from them, so
        // the buttons pick the icons up.
        SAVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
        REMOVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif"));

        CellConstraints cc = new CellConstraints();        

        mainPanel.add(getTitle(getElement().getTooltip()),      cc.xyw(2,2,9));
        mainPanel.add(getTransformNameLabel(),                  cc.xy(2,4));
        mainPanel.add(getTransformNameCombo(),                  cc.xy(4,4));

        mainPanel.add(getSaveTemplateButton(),                  cc.xy(6,4));
        mainPanel.add(getRemoveTemplateButton(),                cc.xy(8,4));

        mainPanel.add(getTabbedPane(),                          cc.xyw(2,6,9));

    }

    /**
     * Eleven columns and seven rows; column 4, holding the combo, and row 6, holding the tabs,
     * grow, while the others are fixed gaps or preferred sizes.
     */
    protected LayoutManager getMainLayout() {

        return new FormLayout("4dlu, default, 2dlu, fill:default:grow, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu", 
                "4dlu, min, 2dlu, default, 2dlu, fill:default:grow, 4dlu");
    }

    /**
     * The label is built once by the superclass; later calls only rewrite its text as bold HTML,
     * so initialize can refresh the title from the tooltip without adding a second label to the
     * panel.
     */
    protected JLabel getTitle(String text) {

        if (title == null) {

            title = super.getTitle(text);

        } else {

            title.setText("<html><b>" + text + "</b></html>");
        }

        return title;
    }

    protected void initialize() {

        super.initialize();

        // Loading molecule from TransformElement
        Molecule mol = new Molecule();
        String cxs = ((TransformElement)getElement()).getStructure();
        // An empty structure string leaves an empty Molecule; any parsing exception is swallowed
        // and likewise leaves it empty.
        if (!"".equals(cxs)) {
            
            MolImporter importer = null;
            try {
                
                importer = new MolImporter(new ByteArrayInputStream(cxs.getBytes()));
                importer.setQueryMode(true);
                mol = importer.nextDoc().getPrimaryMolecule();
                importer.close();
                
            } catch (Exception e) {
            } finally {
                try {
                    if (importer != null) importer.close(); 
                } catch (IOException e) {
                }
            }
        }

        // templates are loading...
        setTransformTemplatesLoading(true);
        
        // set molecule view
        getMoleculeView().setMolecule(0, 0, mol);
        // select the element's name in the combo
        getTransformNameCombo().setSelectedItem(((TransformElement)getElement()).getName());

        // The loading flag set above keeps the combo listeners fired by setMolecule and
        // setSelectedItem from writing name, structure and molecule back into the element; it is
        // cleared right after the checkboxes take the stored options.
        updateOptions();
        
        // templates are loaded
        setTransformTemplatesLoading(false);
        
        // initializing icon and title
        getTitle(getElement().getTooltip());

        // enable or disable edit depending on the locked state
        getMoleculeViewLabel().setVisible(!((TransformElement)getElement()).isLocked());
        // A locked element hides the double-click hint and disables the name combo; the preview's
        // mouse listener checks the same lock before editing.
        getTransformNameCombo().setEnabled(!((TransformElement)getElement()).isLocked());
    }

    

    /*
     * Components
     */
    
    private JTabbedPane getTabbedPane() {
        // Structure preview is the first tab and search options the second; both panels are built
        // lazily on first call.
        if (tabbedPane == null) {
            tabbedPane = new JTabbedPane();
            tabbedPane.add("Scheme", getStructurePanel());
            tabbedPane.add("Options", getOptionsPanel());
        }
        return tabbedPane;
    }
    
    /**
     * Returns the panel with the structure view.
     * 
     * @return
     */
    private JPanel getStructurePanel() {
        if (structurePanel == null) {
            structurePanel = new JPanel();
            // The preview fills the growing row 2, and the hint label sits centered in row 4 below
            // it.
            structurePanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 2dlu, min, 4dlu"));
            CellConstraints cc = new CellConstraints();
            structurePanel.add(getMoleculeView(),               cc.xy(2, 2));
            structurePanel.add(getMoleculeViewLabel(),          cc.xy(2, 4, "center, center"));
        }
        return structurePanel;
    }
    
    /**
     * Returns the panel with the options.
     * 
     * @return
     */
    private JPanel getOptionsPanel() {
        if (optionsPanel == null) {
            optionsPanel = new JPanel();
            // One column with the four checkboxes in rows 2, 4, 6 and 8, separated by 2dlu gaps.
            optionsPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
            CellConstraints cc = new CellConstraints();
            optionsPanel.add(getExactMatchQueryAtomCheck(),                     cc.xy(2, 2));
            optionsPanel.add(getExactMatchQueryBondCheck(),                     cc.xy(2, 4));
            optionsPanel.add(getExactMatchUndefinedRAtomsCheck(),               cc.xy(2, 6));
            optionsPanel.add(getExactMatchFragmentCheck(),                      cc.xy(2, 8));
        }
        return optionsPanel;
    }

    /**
     * Returns the checkbox for selecting the exact match option of query atoms.
     * 
     * @return
     */
    private JCheckBox getExactMatchQueryAtomCheck() {
        if (exactMatchQueryAtomCheck == null) {
            exactMatchQueryAtomCheck = new JCheckBox(new AbstractAction("Exact Match Query Atom") {
                /*
                 * (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                public void actionPerformed(ActionEvent e) {
                    // Each of the four checkboxes rebuilds the full options from all four boxes,
                    // not only its own flag.
                    saveSearchOptions();
                }
            });
        }
        return exactMatchQueryAtomCheck;
    }

    /**
     * Returns the checkbox for selecting the exact match option of query bonds.
     * 
     * @return
     */
    private JCheckBox getExactMatchQueryBondCheck() {
        if (exactMatchQueryBondCheck == null) {
            exactMatchQueryBondCheck = new JCheckBox(new AbstractAction("Exact Match Query Bond") {
                /*
                 * (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchQueryBondCheck;
    }

    /**
     * Returns the checkbox for selecting the exact match option of query fragment.
     * 
     * @return
     */
    private JCheckBox getExactMatchFragmentCheck() {
        if (exactMatchFragmentCheck == null) {
            exactMatchFragmentCheck = new JCheckBox(new AbstractAction("Exact Match Fragment") {
                /*
                 * (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchFragmentCheck;
    }
    
    /**
     * Returns the checkbox for selecting the undefined R-atom option.
     * 
     * @return
     */
    private JCheckBox getExactMatchUndefinedRAtomsCheck() {
        if (exactMatchUndefinedRAtomsCheck == null) {
            exactMatchUndefinedRAtomsCheck = new JCheckBox(new AbstractAction("Exact Match Undefined R-atoms") {
                /*
                 * (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchUndefinedRAtomsCheck;
    }
    
    /**
     * Saves the selected search options to the associated <code>TransformElement</code>.
     */
    protected void saveSearchOptions() {
        // Returns at once while updateOptions is setting the boxes, so no rebuild runs from a
        // half-updated set of checkboxes.
        if (updatingOptions) return;
        
        MolSearchOptions options = ((TransformElement)getElement()).getSearchOptions();
        // Search type comes only from the fragment box: FULL_FRAGMENT when checked, otherwise
        // SUBSTRUCTURE, whatever type the element held before.
        MolSearchOptions newOptions = new MolSearchOptions(
                getExactMatchFragmentCheck().isSelected() ? SearchConstants.FULL_FRAGMENT : SearchConstants.SUBSTRUCTURE
                );
        // Runs before the three flags below are set, so those flags take the checkbox values after
        // this call.
        options.clonecopyOptions(newOptions);
        newOptions.setExactBondMatching(getExactMatchQueryBondCheck().isSelected());
        newOptions.setExactQueryAtomMatching(getExactMatchQueryAtomCheck().isSelected());
        // Undefined R-atom is stored as 1 when checked and 0 otherwise; updateOptions shows it as
        // checked only for exactly 1.
        newOptions.setUndefinedRAtom(getExactMatchUndefinedRAtomsCheck().isSelected() ? 1 : 0);
        ((TransformElement)getElement()).setSearchOptions(newOptions);
        // Reads the stored options back into the boxes so they show what the element now holds.
        updateOptions();
    }

    /**
     * Updates the current set search options of the options checkbox on the options panel.
     */
    protected void updateOptions() {
        // Set around the four setSelected calls so saveSearchOptions ignores anything they
        // trigger.
        updatingOptions = true;
        
        MolSearchOptions options = ((TransformElement)getElement()).getSearchOptions();
        getExactMatchQueryBondCheck().setSelected(options.isExactBondMatching());
        getExactMatchQueryAtomCheck().setSelected(options.isExactQueryAtomMatching());
        // Checked only for FULL_FRAGMENT; any other type, FULL included, shows unchecked, and the
        // next click on any box then stores SUBSTRUCTURE.
        getExactMatchFragmentCheck().setSelected(options.getSearchType() == SearchConstants.FULL_FRAGMENT);
        getExactMatchUndefinedRAtomsCheck().setSelected(options.getUndefinedRAtom() == 1);
        
        updatingOptions = false;
    }

    /**
     * Returns the combobox with transform templates.
     * @return
     */
    protected JComboBox getTransformNameCombo() {

        if (transformNameCombo == null) {

            transformNameCombo = new JComboBox();
            // Editable so a new template name can be typed; the typed text also becomes the
            // element's name.
            transformNameCombo.setEditable(true);

            transformNameCombo.setModel(new DefaultComboBoxModel());
            transformNameCombo.setSelectedItem("Transform");

            transformNameCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            transformNameCombo.setAlignmentY(0.5f);

            JTextField field = (JTextField)transformNameCombo.getEditor().getEditorComponent();
            // Each edit of the editor text, character by character, is written to the element's
            // name unless templates are loading; a failed text read writes an empty name.
            field.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {

                    String newValue = "";
                    try {
                        newValue = e.getDocument().getText(0, e.getDocument().getLength());
                    } catch (BadLocationException e1) {
                    }
                    if (!isTransformTemplatesLoading()) {
                        ((TransformElement)getElement()).setName(newValue);
                    }
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });

            // Add listeners
            transformNameCombo.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {

                    // Only a selection that is one of the model entries loads a template; a typed
                    // name matching none gives -1 and goes straight to the write-back below.
                    if (getTransformNameCombo().getSelectedIndex() != -1) {

                        Info info = (Info)getTransformNameCombo().getSelectedItem();
                        
                        // Starts from SUBSTRUCTURE, overlays the template's option string, stores
                        // the result in the element and refreshes the checkboxes; this runs even
                        // while templates are loading.
                        MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
                        options.setOptions(info.getSearchOptions());                        
                        ((TransformElement)getElement()).setSearchOptions(options);
                        
                        updateOptions();

                        // update molecule view
                        Molecule mol = new Molecule();
                        MolImporter importer = null;
                        try {

                            // Any failure here, a null structure string included, is caught and
                            // leaves an empty Molecule in the preview.
                            importer = new MolImporter(new ByteArrayInputStream(info.getMolecule().getBytes()));
                            importer.setQueryMode(true);
                            mol = importer.nextDoc().getPrimaryMolecule();

                        } catch (Exception e2) {

                        } finally {

                            try {
                                if (importer != null) importer.close();
                            } catch (IOException e1) {}
                        }
                        getMoleculeView().setMolecule(0, 0, mol);

                    }

                    // Outside loading, the element receives the selected name, empty when nothing
                    // is selected, the preview structure re-serialized as cxsmarts text and the
                    // preview Molecule itself.
                    if (!isTransformTemplatesLoading()) {

                        Object item = getTransformNameCombo().getSelectedItem();
                        ((TransformElement)getElement()).setName(item == null ? "" : item.toString());
                        ((TransformElement)getElement()).setStructure(getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"));
                        ((TransformElement)getElement()).setMolecule(getMoleculeView().getMolecule(0, 0));
                    }
                }
            });

            getTransformNameCombo().getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

                public void keyTyped(final KeyEvent e) {

                    super.keyTyped(e);

                    // Deferred so the editor text already contains the typed key when it is
                    // compared.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            String current = getTransformNameCombo().getEditor().getItem().toString();
                            DefaultComboBoxModel model = (DefaultComboBoxModel)getTransformNameCombo().getModel();

                            // Finds the first entry, in model order, that starts with the typed
                            // text ignoring case; entries shorter than the text are skipped so
                            // substring cannot run past their end.
                            for (int i = 0; i < model.getSize(); i++) {

                                if (current.length() > model.getElementAt(i).toString().length()) continue;

                                int len = current.length();
                                if (current.equalsIgnoreCase(model.getElementAt(i).toString().substring(0, len))) {

                                    // Enter selects the matching entry, firing the item listener
                                    // and loading the template; delete (127) and backspace leave
                                    // the text as typed, so deleting is not undone by completion.
                                    // Example: typing ni with an entry Nitro sets the text to
                                    // Nitro and selects characters 2 to 5, so the next key
                                    // replaces the completed tail.
                                    if (e.getKeyChar() == '\n') {

                                        getTransformNameCombo().setSelectedIndex(i);

                                    } else if (e.getKeyChar() != 127 && e.getKeyChar() != '\b') {

                                        // autocomplete with the matching template name, selecting the completed part
                                        ((JTextField)getTransformNameCombo().getEditor().getEditorComponent()).setText(model.getElementAt(i).toString());

                                        ((JTextField)getTransformNameCombo().getEditor().getEditorComponent()).setSelectionStart(current.length());
                                        ((JTextField)getTransformNameCombo().getEditor().getEditorComponent()).setSelectionEnd(model.getElementAt(i).toString().length());
                                    }

                                    // Stops at the first match even for delete or backspace, so
                                    // later entries are never considered.
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        }

        return transformNameCombo;
    }

    /**
     * Returns the molecule view.
     * @return
     */
    protected SimpleAlchemistMoleculeView getMoleculeView() {

        // A 1 by 1 grid; every call in this editor reads and writes the cell at 0, 0.
        if (moleculeView == null) {

            moleculeView = new SimpleAlchemistMoleculeView(1, 1) {

                private static final long serialVersionUID = 7404632231400676190L;

                // Extends the superclass's lazy table creation to attach the double-click listener
                // once, when the table is first built.
                protected JTable getView() {

                    if (view == null) {

                        super.getView();

                        view.addMouseListener(new MouseAdapter() {

                            public void mouseClicked(MouseEvent e) {

                                // Only double-clicks on an unlocked element open the external
                                // editor; a structure that fails to parse leaves the element's
                                // molecule as it was.
                                if (e.getClickCount() == 2 && !((TransformElement)getElement()).isLocked()) {
                                    try {
                                        ((TransformElement)getElement()).setMolecule(MolImporter.importMol(((TransformElement)getElement()).getStructure()));
                                    } catch (MolFormatException e1) {}
                                    
                                    // Registered before the switch to external mode so the later
                                    // return to default is caught; editorListener removes itself
                                    // on that return.
                                    getElement().addPropertyChangeListener("Editormode", getEditorListener());
                                    // Opening external editor.
                                    ((ExternalEditorSupport)getElement()).setEditorMode("external");
                                }
                            }
                        });
                    }

                    return view;
                };
            };

            moleculeView.setMoleculeLabelVisible(false);
            moleculeView.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            moleculeView.setDispOpts(AlchemistMoleculePainter.HIDE_IMPLICIT_HYDROGENS);            
           
        }

        return moleculeView;
    }

    private JButton getSaveTemplateButton() {

        if (saveTemplateButton == null) {

            saveTemplateButton = new JButton(SAVE_TEMPLATE_ACTION);
        }

        return saveTemplateButton;
    }

    private JButton getRemoveTemplateButton() {

        if (removeTemplateButton == null) {

            removeTemplateButton = new JButton(REMOVE_TEMPLATE_ACTION);
        }

        return removeTemplateButton;
    }

    private JLabel getTransformNameLabel() {

        if (transformNameLabel == null) {

            transformNameLabel = new JLabel("Name:");
        }

        return transformNameLabel;
    }

    private JLabel getMoleculeViewLabel() {
        
        if (moleculeViewLabel == null) {
            
            moleculeViewLabel = new JLabel("(Double-click to edit structure)");
        }
        
        return moleculeViewLabel;
    }
    
    /**
     * Checks if the given name is already in use for a template.
     * 
     * @param name
     * @return
     */
    protected boolean isNameExists(String name) {

        // Scans every entry and compares names ignoring case; each entry must be an Info because
        // it is cast before getName.
        DefaultComboBoxModel transformTemplatesModel = (DefaultComboBoxModel)getTransformNameCombo().getModel();
        boolean exists = false;

        for (int i = 0; i < transformTemplatesModel.getSize(); i++) {
            if (((Info)transformTemplatesModel.getElementAt(i)).getName().equalsIgnoreCase(name)) {
                exists = true;
            }
        }

        return exists;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.alchemist.configbuilder.AlchemistProfileSupport#loadFromProfile(beldetia.alchemist.AlchemistProfile)
     */
    public void loadFromProfile(AlchemistProfile profile) {

        // ConfigElements user interface must not update
        setTransformTemplatesLoading(true);
        try {
        
            // The element is cloned first because setModel can change the selection and fire the
            // item listener, which stores a template's search options even while loading;
            // setElement with the clone afterwards undoes that change.
            ConfigElement oldElement = getElement().clone();
            
            List<Info> templateList = (List<Info>)profile.get(PROFILE_KEY_TEMPLATELIST);
            
            // A profile without the key keeps the current templates.
            if (templateList != null) {
                getTransformNameCombo().setModel(new DefaultComboBoxModel(templateList.toArray()));
            }
            setElement(oldElement);

        } catch (CloneNotSupportedException e) {}
        
        // now editor user interface can update
        setTransformTemplatesLoading(false);
    }

    /*
     * (non-Javadoc)
     * @see beldetia.alchemist.configbuilder.AlchemistProfileSupport#saveToProfile(beldetia.alchemist.AlchemistProfile)
     */
    public void saveToProfile(AlchemistProfile profile) {

        // Copies every combo entry, in display order, into a new list under the profile key; each
        // is cast to Info, and text typed into the editor is not among the items unless it was
        // saved.
        List<Info> templateList = new ArrayList<Info>(getTransformNameCombo().getItemCount());
        for (int i = 0; i < getTransformNameCombo().getItemCount(); i++) {

            templateList.add((Info)getTransformNameCombo().getItemAt(i));
        }
        profile.put(PROFILE_KEY_TEMPLATELIST, templateList);
    }

    /*
     * setter/getter methods
     */
    
    /**
     * Sets the {@link #editorListener}.
     * 
     * @param editorListener
     */
    protected void setEditorListener(PropertyChangeListener editorListener) {
        // The double-click handler and editorListener's own removal both fetch the listener
        // through getEditorListener.
        this.editorListener = editorListener;
    }

    /**
     * Returns the {@link #editorListener}.
     * 
     * @return
     */
    protected PropertyChangeListener getEditorListener() {
        return editorListener;
    }
    
    /**
     * Set transformTemplatesLoading
     * @param transformTemplatesLoading
     */
    protected void setTransformTemplatesLoading(boolean transformTemplatesLoading) {

        this.transformTemplatesLoading = transformTemplatesLoading;
    }

    /**
     * Get transformTemplatesLoading
     * @return
     */
    protected boolean isTransformTemplatesLoading() {

        return transformTemplatesLoading;
    }
}
