package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseConstants;
import beldetia.jchem.gui.connection.ConnectionResult;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The view of the database connection dialog: database kind, driver, URL, login, password and
 * JChem property table. It sends the commands "Connect", "Exit" and "DatabaseNameChange" to its
 * action listener, observes the connection models and tells its property change listeners about
 * the outcome: "ConnectedToNew", "ConnectedToExisting", "UpdateProcessed",
 * "NewEnvironmentCreated" (with the connection) and "Exited".
 */
public class ConnectionDialog extends JDialog implements Observer {
    private static final long serialVersionUID = 1L;
    private static final String OTHER = "Other";

    private final ConnectionParameters parameters;
    private final JComboBox<String> databaseName = new JComboBox<String>();
    private final JTextField driver = new JTextField(30);
    private final JTextField url = new JTextField(30);
    private final JTextField login = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    private final JCheckBox rememberPassword = new JCheckBox("Remember password");
    private final JTextField propertyTable = new JTextField(20);
    private final JLabel message = new JLabel(" ");
    private final JButton connectButton = new JButton("Connect");
    private final JButton exitButton;

    public ConnectionDialog(JFrame owner, ConnectionParameters parameters, String cancelLabel) {
        // The dialog is non-modal, so showing it returns at once, and the outcome arrives later as
        // property change events.
        super(owner, "Connect to database", false);
        this.parameters = parameters;
        for (String name : DatabaseConstants.DBMS_NAMES) {
            databaseName.addItem(name);
        }
        // "Other" is always the last item. setUp and getDriverCount treat the last index as the
        // entry for a driver class the user types in.
        databaseName.addItem(OTHER);
        databaseName.setActionCommand("DatabaseNameChange");
        connectButton.setActionCommand("Connect");
        exitButton = new JButton(cancelLabel);
        exitButton.setActionCommand("Exit");
        // Closing the window clicks Exit, so the action listener gets the same "Exit" command as
        // from the button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                exitButton.doClick();
            }
        });

        JPanel form = new JPanel(new GridBagLayout());
        // Labels and fields pair up by index; the empty label puts the checkbox in the field
        // column below Password.
        String[] labels = {"Database", "Driver class", "URL", "Login", "Password", "", "Property table"};
        java.awt.Component[] fields = {databaseName, driver, url, login, password, rememberPassword, propertyTable};
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < labels.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            form.add(new JLabel(labels[i]), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            form.add(fields[i], c);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(connectButton);
        buttons.add(exitButton);
        JPanel south = new JPanel(new BorderLayout());
        message.setForeground(java.awt.Color.RED);
        south.add(message, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(connectButton);
    }

    /** Fills the fields from the connection parameters and places the dialog. */
    public void setUp() {
        // The default is "Other" when no listed database matches.
        int index = databaseName.getItemCount() - 1;
        for (int i = 0; i < DatabaseConstants.DBMS_NAMES.length; i++) {
            // A saved database name is matched first; the driver class is compared only when no
            // name was saved. There is no break, so the last match wins.
            if (DatabaseConstants.DBMS_NAMES[i].equals(parameters.driverName)
                    || parameters.driverName == null && DatabaseConstants.DBMS_DRIVERS[i].equals(parameters.driver)) {
                index = i;
            }
        }
        databaseName.setSelectedIndex(index);
        driver.setText(parameters.driver == null ? "" : parameters.driver);
        // Only the "Other" entry lets the driver class be edited.
        driver.setEditable(index == databaseName.getItemCount() - 1);
        url.setText(parameters.url == null ? "" : parameters.url);
        login.setText(parameters.loginName == null ? "" : parameters.loginName);
        password.setText(parameters.password == null ? "" : parameters.password);
        rememberPassword.setSelected(parameters.rememberPassword);
        // Only a null name falls back on the default table; an empty saved name stays empty.
        propertyTable.setText(parameters.propertyTableName == null
                ? ConnectionHandler.DEFAULT_PROPERTY_TABLE : parameters.propertyTableName);
        pack();
        setLocationRelativeTo(getOwner());
    }

    public void addActionListener(ActionListener l) {
        connectButton.addActionListener(l);
        exitButton.addActionListener(l);
        // A single listener gets all three commands and tells them apart by action command.
        databaseName.addActionListener(l);
    }

    /** The key listener hears the keys typed in the text fields (Enter connects). */
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        for (JTextComponent f : new JTextComponent[] {driver, url, login, password, propertyTable}) {
            f.addKeyListener(l);
        }
    }

    public String getDatabaseName() {
        return (String) databaseName.getSelectedItem();
    }

    public int getDriverIndex() {
        return databaseName.getSelectedIndex();
    }

    public int getDriverCount() {
        return databaseName.getItemCount();
    }

    public String getDriver() {
        return driver.getText().trim();
    }

    public String getURL() {
        return url.getText().trim();
    }

    public String getLogin() {
        return login.getText().trim();
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public boolean getRememberPassword() {
        return rememberPassword.isSelected();
    }

    public String getPropertyTable() {
        return propertyTable.getText().trim();
    }

    /** Shows that a connection is being made and blocks the input meanwhile. */
    public void startWaiting() {
        // The Exit button is not disabled, so the user can still cancel while a connection is
        // being made.
        setInputEnabled(false);
        message.setText("Connecting...");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void stopWaiting() {
        setInputEnabled(true);
        setCursor(Cursor.getDefaultCursor());
    }

    private void setInputEnabled(boolean enabled) {
        for (java.awt.Component f : new java.awt.Component[] {databaseName, url, login, password,
                rememberPassword, propertyTable, connectButton}) {
            f.setEnabled(enabled);
        }
        driver.setEnabled(enabled);
    }

    /** Takes the notifications of the connection models. */
    @Override
    public void update(Observable o, Object arg) {
        // arg must be a ConnectionResult; anything else fails the cast.
        ConnectionResult result = (ConnectionResult) arg;
        ConnectionHandler conh = result.getConnectionHandler();
        switch (result.getUpdate()) {
        case CLEAR_ERRORS:
            message.setText(" ");
            break;
        case SET_DRIVER:
            // The driver, URL example and template arrays are read at the selected index, so this
            // applies only while a listed database, not "Other", is selected.
            int i = databaseName.getSelectedIndex();
            driver.setText(DatabaseConstants.DBMS_DRIVERS[i]);
            driver.setEditable(false);
            url.setText(DatabaseConstants.DBMS_URL_EXAMPLES[i]);
            url.setToolTipText(DatabaseConstants.DBMS_URL_TEMPLATES[i]);
            break;
        case SET_NEW_DRIVER:
            driver.setEditable(true);
            driver.setText("");
            url.setToolTipText(null);
            break;
        case SHOW_ERROR:
            stopWaiting();
            Exception e = result.getError();
            // An exception without a message shows its toString instead.
            message.setText(e.getMessage() == null ? e.toString() : e.getMessage());
            break;
        case RESET_PROPTABLE:
            stopWaiting();
            message.setText("Please give the name of an existing JChem property table.");
            propertyTable.requestFocusInWindow();
            break;
        case DISCONNECTED:
            stopWaiting();
            message.setText(" ");
            break;
        // These two leave the dialog open and waiting; the listeners carry on with the connection.
        case CONNECTED_NEW:
            firePropertyChange("ConnectedToNew", null, conh);
            break;
        case CONNECTED_EXISTING:
            firePropertyChange("ConnectedToExisting", null, conh);
            break;
        case UPDATE_PROCESSED:
            stopWaiting();
            // The dialog is hidden before the listeners hear of the outcome and disposed only
            // after they have run.
            setVisible(false);
            firePropertyChange("UpdateProcessed", null, conh);
            dispose();
            break;
        case NEW_ENVIRONMENT_CREATED:
            stopWaiting();
            setVisible(false);
            firePropertyChange("NewEnvironmentCreated", null, conh);
            dispose();
            break;
        case EXIT:
            setVisible(false);
            // "Exited" carries no connection, which the frame reads as the dialog having been
            // closed.
            firePropertyChange("Exited", null, null);
            dispose();
            break;
        }
    }
}
