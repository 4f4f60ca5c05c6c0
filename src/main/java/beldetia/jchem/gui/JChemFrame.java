package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.connection.ConnectionPresenter;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The main window of JChemManager: the structure tables of the connected database and the menus
 * of the table operations (create, modify, delete, import, export, recalculate, options). The
 * connection settings are kept in the user's JChem settings file; without saved settings the
 * embedded Derby database in the home directory is offered.
 */
public class JChemFrame extends JFrame implements Observer {
    private static final long serialVersionUID = 1L;

    private final Properties settings;
    private ConnectionHandler conh;
    private final JList<String> tableList = new JList<String>();
    private final JLabel status = new JLabel("Not connected");
    private final JMenu tableMenu = new JMenu("Table");
    private final JMenu dataMenu = new JMenu("Data");
    private final JMenuItem optionsItem = new JMenuItem("Database options...");

    public JChemFrame() {
        super("JChemManager");
        // When the settings cannot be read, the embedded Derby defaults are used, so settings is
        // never null.
        settings = loadSettings();
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("Connect...", e -> connect()));
        // conh is read when the item is clicked, so each handler gets the connection current at
        // that moment.
        optionsItem.addActionListener(e -> new OptionsHandler(this, conh).go());
        file.add(optionsItem);
        file.addSeparator();
        // Exits without closing the current connection.
        file.add(item("Exit", e -> System.exit(0)));
        bar.add(file);
        tableMenu.add(item("Create table...", e -> runTask(new Creator(this, conh))));
        tableMenu.add(item("Modify table...", e -> modify()));
        tableMenu.add(item("Table options...", e -> runTask(new TableOptionsSetter(this, conh, settings))));
        tableMenu.add(item("Delete...", e -> runTask(new Deletor(this, conh, settings))));
        tableMenu.add(item("Recalculate...", e -> runTask(new Regenerator(this, conh, settings))));
        tableMenu.addSeparator();
        tableMenu.add(item("Refresh", e -> refreshTables()));
        bar.add(tableMenu);
        dataMenu.add(item("Import file...", e -> runTask(new Importer(this, conh, settings))));
        dataMenu.add(item("Export...", e -> runTask(new Exporter(this, conh, settings))));
        bar.add(dataMenu);
        setJMenuBar(bar);
        tableList.setBorder(BorderFactory.createTitledBorder("Structure tables"));
        getContentPane().add(new JScrollPane(tableList), BorderLayout.CENTER);
        status.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        getContentPane().add(status, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(640, 480));
        // The table and data menus and the options item stay disabled until a connection is made.
        setConnected(false);
        pack();
        setLocationRelativeTo(null);
    }

    private static Properties loadSettings() {
        try {
            SettingsHandler sh = new SettingsHandler(ConnectionParameters.getDefaultDerbySettings());
            try {
                return sh.getSettings();
            } finally {
                sh.close();
            }
        } catch (IOException e) {
            return ConnectionParameters.getDefaultDerbySettings();
        }
    }

    private static JMenuItem item(String label, ActionListener action) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(action);
        return item;
    }

    /** The user's JChemManager settings (connection, look and feel, table settings). */
    public Properties getSettings() {
        return settings;
    }

    /**
     * Shows the connection dialog with the saved connection. May be called from any thread; the
     * window is told of the new connection when it is made.
     */
    public void connect() {
        // conh == null tells the presenter whether this is the first connection of the session.
        SwingUtilities.invokeLater(() -> new ConnectionPresenter(this, new ConnectionParameters(settings),
                conh == null).setUp(this));
    }

    /** Called by the connection dialog: with the new connection, or with null if it was closed. */
    @Override
    public void update(Observable o, Object arg) {
        // Null means the dialog was closed. With no connection yet the application ends; otherwise
        // the current connection stays.
        if (arg == null) {
            if (conh == null) {
                System.exit(0);
            }
            return;
        }
        // The old connection is closed only when a different one replaces it.
        if (conh != null && conh != arg) {
            conh.close_NE();
        }
        conh = (ConnectionHandler) arg;
        // A failure to save the settings is reported, but the new connection is still used.
        new ConnectionParameters(conh).storeValuesToProperties(settings);
        try {
            SettingsHandler sh = new SettingsHandler();
            try {
                sh.save(settings);
            } finally {
                sh.close();
            }
        } catch (IOException e) {
            MessageDialog.showErrorMessage(this, e);
        }
        status.setText("Connected to " + conh.getUrl()
                + (conh.getLoginName() == null || conh.getLoginName().length() == 0 ? "" : " as " + conh.getLoginName()));
        setConnected(true);
        refreshTables();
    }

    private void setConnected(boolean connected) {
        tableMenu.setEnabled(connected);
        dataMenu.setEnabled(connected);
        optionsItem.setEnabled(connected);
    }

    /** Lists the structure tables of the database. */
    private void refreshTables() {
        if (conh == null) {
            return;
        }
        try {
            Vector<String> names = new DatabaseProperties(conh, false).getStructureTableNames();
            tableList.setListData(names);
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
    }

    private void modify() {
        try {
            new ModifyDialog(this, conh, settings).setVisible(true);
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
        // The list is refreshed whether or not the dialog could be opened.
        refreshTables();
    }

    /** Runs a table operation off the event thread and lists the tables again when it ends. */
    private void runTask(Runnable task) {
        // Each task gets its own thread. The list is refreshed on the event thread even when the
        // task throws.
        new Thread(() -> {
            try {
                task.run();
            } finally {
                SwingUtilities.invokeLater(this::refreshTables);
            }
        }, "JChemManager task").start();
    }

    /**
     * Finds a component by its name among the descendants of a container.
     *
     * @return the first one found depth first, or null
     */
    public static Component getComponentByName(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            // Components without a name never match. A null name would throw here.
            if (name.equals(c.getName())) {
                return c;
            }
            // Depth first: a child is checked before its own descendants and before its later
            // siblings.
            if (c instanceof Container) {
                Component found = getComponentByName((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
