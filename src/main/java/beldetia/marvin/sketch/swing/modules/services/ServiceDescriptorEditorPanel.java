/*
 * Swing form for creating or editing a service descriptor, with name and description fields, a
 * type combo, and a card area holding one type-specific editor per descriptor class from the
 * default editor provider. Choosing a type shows that class's card, makes its editor current and
 * moves the preferred-name and preferred-description listeners onto it, so the editor's
 * suggestions fill the text fields until the user types their own. The accept action is enabled
 * only while the current editor last reported itself valid and the name field is non-blank.
 * setDescriptor loads an existing descriptor and locks the type, and getDescriptor reads the
 * result back from the current editor.
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ServiceDescriptorEditorProvider;
import beldetia.marvin.services.ServiceDescriptorTools;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ServiceDescriptorEditorPanel extends JPanel {
    
	private static final long serialVersionUID = 4354286078444737316L;

	/**
	 * Fixed in the constructor; it is also the item list of the type combo and the whitelist
	 * checked by setDescriptor.
	 */
	private final Set<Class<ServiceDescriptor>> supportedDescriptorClasses;

    /**
     * Holds only the classes whose instance and editor were created without an exception, so a
     * class listed in supportedDescriptorClasses may have no entry here and no card.
     */
    private final Map<Class<ServiceDescriptor>, ServiceDescriptorEditor<ServiceDescriptor>> editorMap 
            = new HashMap<Class<ServiceDescriptor>, ServiceDescriptorEditor<ServiceDescriptor>>();

    /**
     * Display text for the combo, taken from a throwaway instance's simple name because the Class
     * objects themselves have no friendly label.
     */
    private final Map<Class<ServiceDescriptor>, String> descriptorNameMap
        = new HashMap<Class<ServiceDescriptor>, String>();

    /**
     * Descriptor passed to setDescriptor; null means a new descriptor is being created, which
     * keeps the type combo enabled.
     */
    private ServiceDescriptor descriptor = null;

    private JTextField serviceNameText = null;

    private JTextField serviceDescriptionText = null;

    private JComboBox serviceTypeCombo = null;

    private JPanel cardPanel = null;

    private final Action acceptAction;

    private final Action cancelAction;

    /**
     * Last "EditorValid" value reported by an editor; it is reset to false on every type switch,
     * so accept stays off until the new editor reports again.
     */
    private boolean innerEditorValid = false;

    /**
     * While true, preferred-name suggestions from the editor are ignored so they cannot overwrite
     * the user's text; the manual-edit flag below does the same for descriptions.
     */
    private boolean nameEditedManually = false;

    private boolean descriptionEditedManually = false;

    /**
     * Editor whose card is showing, or null before the first updatePanel, when the selected class
     * has no editor, or after its setDescriptor threw.
     */
    private ServiceDescriptorEditor<ServiceDescriptor> currentEditor = null;

    /**
     * Registered on the current editor's property change support under "PreferredName" and copies
     * the suggestion into the name field; a null suggestion clears the field.
     */
    private PropertyChangeListener preferredNameChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!nameEditedManually) {                                
                getServiceNameText().setText(
                        evt.getNewValue() == null ? "" : evt.getNewValue().toString());
            }
        }
        
    };    

    /**
     * Counterpart of the name listener for the "PreferredDescription" property.
     */
    private PropertyChangeListener preferredDescriptionChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!descriptionEditedManually) {                                
                getServiceDescriptionText().setText(
                        evt.getNewValue() == null ? "" : evt.getNewValue().toString());
            }
        }
        
    };    

    public ServiceDescriptorEditorPanel() {
        this(null, null);
    }

    @SuppressWarnings("unchecked")
    public ServiceDescriptorEditorPanel(Action acceptAction, Action cancelAction) {
        this.acceptAction = acceptAction;
        this.cancelAction = cancelAction;

        ServiceDescriptorEditorProvider provider = ServiceDescriptorTools.getDefaultServiceDescriptorEditorProvider();
        if (provider != null) {
            supportedDescriptorClasses = provider.getSupportedDescriptors();
            for (Class<ServiceDescriptor> descriptorClass : supportedDescriptorClasses) {
                try {
                    // The instance is only used to read a display name; a class without an
                    // accessible no-argument constructor throws here and is skipped by the catch
                    // below.
                    ServiceDescriptor instance = descriptorClass.newInstance();
                    ServiceDescriptorEditor<ServiceDescriptor> editor = provider.getEditor(descriptorClass);
                    // The validity listener is attached to the editor component itself, not to its
                    // property change support, and it stays attached for the panel's lifetime.
                    editor.getEditor().addPropertyChangeListener("EditorValid", 
                            new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            if (evt.getNewValue() instanceof Boolean) {
                                innerEditorValid = ((Boolean) evt.getNewValue()).booleanValue();
                                updateAcceptAction();
                            }
                        }
                        
                    });
                    editorMap.put(descriptorClass, editor);
                    descriptorNameMap.put(descriptorClass, instance.getSimpleName());
                } catch (Exception ex) {
                    // descriptor types that cannot be instantiated or edited are skipped
                }
            }
        } else {
            // Without a provider the combo is empty, no cards exist and setDescriptor rejects
            // every non-null descriptor.
            supportedDescriptorClasses = Collections.unmodifiableSet(new HashSet<Class<ServiceDescriptor>>());
        }
        initialize();
    }
   
    private void updateAcceptAction() {
        if (acceptAction != null) {
            // A name made only of spaces counts as empty, e.g. "  " trims to length 0 and keeps
            // accept disabled.
            boolean valid = getServiceNameText().getText().trim().length() > 0;
            acceptAction.setEnabled(innerEditorValid && valid);
        }
    }
    
    private void initialize() {
        CellConstraints cc = new CellConstraints();

        this.setLayout(new BorderLayout());

        JPanel north = new JPanel();
        north.setLayout(new FormLayout("pref, 2dlu, fill:min:grow", "min, 2dlu, min, 2dlu, min"));
        
        north.add(new JLabel("Service name:"), cc.xy(1, 1));
        north.add(getServiceNameText(), cc.xy(3, 1));

        north.add(new JLabel("Service description:"), cc.xy(1, 3));
        north.add(getServiceDescriptionText(), cc.xy(3, 3));

        north.add(new JLabel("Service type:"), cc.xy(1, 5));
        north.add(getServiceTypeCombo(), cc.xy(3, 5));

        JPanel south = new JPanel();
        south.setLayout(new FormLayout("fill:min:grow, pref, 4dlu, pref, fill:min:grow", "min"));

        if (acceptAction != null) {
            // Starts disabled because no editor has reported validity yet.
            acceptAction.setEnabled(false);
            south.add(new JButton(acceptAction), cc.xy(2, 1));
        }

        if (cancelAction != null) {
            south.add(new JButton(cancelAction), cc.xy(4, 1));
        }

        this.add(north, BorderLayout.NORTH);
        this.add(south, BorderLayout.SOUTH);
        this.add(this.getCardPanel(), BorderLayout.CENTER);
    }

    private JTextField getServiceNameText() {
        if (serviceNameText == null) {
            serviceNameText = new JTextField() {

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // The grey hint is drawn only while the field is empty and unfocused, so it
                    // disappears as soon as the user clicks in.
                    if (getText() == null || (getText().trim().length() < 1 && !hasFocus())) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);
                        g2.setFont(getFont());
                        // Baseline is the font height plus half the spare vertical space, minus 3;
                        // e.g. field height 24 and font height 16 give 16 + 4 - 3 = 17.
                        g2.drawString("<Enter Service name>", 
                                10, 
                                g2.getFontMetrics().getHeight() 
                                    + (getHeight() - g2.getFontMetrics().getHeight()) / 2
                                    - 3);
                        g2.dispose();
                    }                   
                }
                
            };
            serviceNameText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    // Only edits made while the field has focus change the flag, so text set by
                    // the suggestion listener or updatePanel does not count as a manual edit;
                    // clearing the field by hand turns suggestions back on.
                    if (serviceNameText.hasFocus()) {
                        if (serviceNameText.getText() == null || serviceNameText.getText().trim().length() < 1) {
                            nameEditedManually = false;
                        } else {
                            nameEditedManually = true;
                        }
                    }
                    // Runs on every change, including programmatic ones, because the name is part
                    // of the accept condition.
                    updateAcceptAction();
                }
                
                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
                
                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
                
                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return serviceNameText;
    }

    private JTextField getServiceDescriptionText() {
        if (serviceDescriptionText == null) {
            serviceDescriptionText = new JTextField() {

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (getText() == null || (getText().trim().length() < 1 && !hasFocus())) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);
                        g2.setFont(getFont());
                        g2.drawString("<Optional Description>", 
                                10, 
                                g2.getFontMetrics().getHeight() 
                                    + (getHeight() - g2.getFontMetrics().getHeight()) / 2
                                    - 3);
                        g2.dispose();
                    }                   
                }
                
            };
            serviceDescriptionText.getDocument().addDocumentListener(new DocumentListener() {

                // Unlike the name listener this one does not touch the accept action, since the
                // description is optional.
                private void handleChanges(DocumentEvent e) {
                    if (serviceDescriptionText.hasFocus()) {
                        if (serviceDescriptionText.getText() == null 
                                || serviceDescriptionText.getText().trim().length() < 1) {
                            descriptionEditedManually = false;
                        } else {
                            descriptionEditedManually = true;
                        }
                    }
                }
                
                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
                
                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return serviceDescriptionText;
    }

    private JPanel getCardPanel() {
        if (cardPanel == null) {
            cardPanel = new JPanel(new CardLayout());
            for (Class<? extends ServiceDescriptor> editorClass : editorMap.keySet()) {
                // Cards are keyed by the class name, the same key updatePanel uses to show the
                // selected type's card.
                cardPanel.add(editorMap.get(editorClass).getEditor(), editorClass.getName());
            }
        }
        return cardPanel;
    }

    private JComboBox getServiceTypeCombo() {
        if (serviceTypeCombo == null) {
            // Items are the Class objects themselves. A non-empty array selects its first item at
            // construction, but the item listener is added afterwards, so no editor becomes
            // current until setDescriptor or a user selection runs updatePanel.
            serviceTypeCombo = new JComboBox(supportedDescriptorClasses.toArray());
            serviceTypeCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {                    
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Classes skipped in the constructor have no name entry and fall back to the
                    // default renderer text.
                    if (descriptorNameMap.containsKey(value)) {                        
                        label.setText(descriptorNameMap.get(value));
                    }
                    return label;
                }
            });
            serviceTypeCombo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Deselection events are ignored; the whole switch is handled on the SELECTED
                    // event of the new item.
                    if (e.getStateChange() == ItemEvent.SELECTED) {                   
                        innerEditorValid = false;
                        // Listeners and the "UserSettings" client property are detached from the
                        // old editor before updatePanel replaces currentEditor, otherwise the old
                        // editor could still write into the text fields.
                        if (currentEditor != null && currentEditor.getPropertyChangeSupport() != null) {
                            currentEditor.getPropertyChangeSupport().removePropertyChangeListener(
                                    "PreferredName",
                                    preferredNameChangeListener);
                            currentEditor.getPropertyChangeSupport().removePropertyChangeListener(
                                    "PreferredDescription",
                                    preferredDescriptionChangeListener);
                            currentEditor.getEditor().putClientProperty("UserSettings", null);                            
                        }
                        updatePanel();
                        if (currentEditor != null && currentEditor.getPropertyChangeSupport() != null) {
                            currentEditor.getPropertyChangeSupport().addPropertyChangeListener(
                                    "PreferredName",
                                    preferredNameChangeListener);
                            currentEditor.getPropertyChangeSupport().addPropertyChangeListener(
                                    "PreferredDescription",
                                    preferredDescriptionChangeListener);
                            // Hands this panel's own "UserSettings" client property down to the
                            // newly shown editor component.
                            currentEditor.getEditor().putClientProperty("UserSettings", 
                                    getClientProperty("UserSettings"));
                        }
                    }
                }
            });
        }
        return serviceTypeCombo;
    }

    public void setDescriptor(ServiceDescriptor descriptor) throws IllegalArgumentException {
        // Membership is by exact runtime class, so a subclass of a supported class is rejected;
        // e.g. with two supported classes the message ends with "class A, class B".
        if (descriptor != null && !supportedDescriptorClasses.contains(descriptor.getClass())) {
            StringBuilder msg = new StringBuilder();
            msg.append("Only the following descriptors are supported: ");
            @SuppressWarnings("unchecked")
            Class<? extends ServiceDescriptor>[] classes 
                    = supportedDescriptorClasses.toArray(new Class[supportedDescriptorClasses.size()]);
            for (int i = 0; i < classes.length; i++) {
                msg.append(classes[i]);
                if ((i + 1) < classes.length) {
                    msg.append(", ");
                }
            }
            throw new IllegalArgumentException(msg.toString());
        }
        this.descriptor = descriptor;
        
        if (descriptor != null) {
            // Fires the combo's item listener, and so updatePanel, only if this changes the
            // selection; selecting the already chosen class fires nothing.
            getServiceTypeCombo().setSelectedItem(descriptor.getClass());
        }

        if (currentEditor != null && currentEditor.getPropertyChangeSupport() != null) {
            currentEditor.getPropertyChangeSupport().addPropertyChangeListener(
                    "PreferredName",
                    preferredNameChangeListener);
            currentEditor.getPropertyChangeSupport().addPropertyChangeListener(
                    "PreferredDescription",
                    preferredDescriptionChangeListener);
        }

        // Always called, so the fields, combo state and editor are refreshed even when the
        // selection did not change or the descriptor is null.
        updatePanel();
    }

    public ServiceDescriptor getDescriptor() {
        if (currentEditor != null) {
            // The editor builds the descriptor; the name and description from this panel are then
            // written onto it.
            ServiceDescriptor descriptor = currentEditor.getDescriptor();
            if (descriptor != null) {
                // The name is stored untrimmed, while the description is stored as null when it is
                // blank after trimming.
                descriptor.setName(getServiceNameText().getText());
                descriptor.setDescription(
                        getServiceDescriptionText().getText().trim().length() > 0 
                            ? getServiceDescriptionText().getText() 
                            : null);
            }
            return descriptor;
        } else {
            // Without a current editor the descriptor given to setDescriptor is returned
            // unchanged, possibly null.
            return this.descriptor;
        }
    }
    
    private void updatePanel() {
        // A null descriptor means a new entry: fields are cleared, suggestions are allowed again
        // and the type can be chosen.
        if (descriptor == null) {
            nameEditedManually = false;
            descriptionEditedManually = false;
            getServiceNameText().setText("");
            getServiceDescriptionText().setText("");
            getServiceTypeCombo().setEnabled(true);
        } else {
            // An existing descriptor's name and description are treated as user text so editor
            // suggestions cannot replace them, and its type is locked.
            nameEditedManually = true;
            descriptionEditedManually = true;
            getServiceNameText().setText(descriptor.getName());
            if (descriptor.getProperty("description") != null) {
                getServiceDescriptionText().setText(descriptor.getProperty("description"));
            } else {
                getServiceDescriptionText().setText("");
            }
            getServiceTypeCombo().setEnabled(false);
        }
        
        if (getServiceTypeCombo().getSelectedItem() != null) {
            ((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), ((Class<?>) getServiceTypeCombo().getSelectedItem()).getName());
            // Looks up the editor by the selected Class; null when that class was skipped in the
            // constructor.
            currentEditor = editorMap.get(getServiceTypeCombo().getSelectedItem());
            if (currentEditor != null) {
                try {
                    // The same descriptor, or null for a new one, is passed to the editor so its
                    // own fields match this panel.
                    currentEditor.setDescriptor(descriptor);
                } catch (Exception ex) {
                    // A failing editor is dropped, so getDescriptor falls back to the stored
                    // descriptor and no suggestion listeners are attached to it.
                    currentEditor = null;
                    JOptionPane.showMessageDialog(this, ex.getMessage(), 
                            "Can not open service editor", JOptionPane.ERROR_MESSAGE);
                }
            }            
        } else {
            currentEditor = null;
        }
    }

}
