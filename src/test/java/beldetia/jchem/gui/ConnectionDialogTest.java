package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseConstants;
import beldetia.jchem.gui.connection.ConnectionResult;
import beldetia.jchem.gui.connection.ConnectionUpdate;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static beldetia.marvin.ShownComponents.find;
import static org.junit.Assert.*;

/** The connection dialog of JChemManager and smaller pieces of its dialogs. */
public class ConnectionDialogTest {

    @Test
    public void dialogFollowsTheConnectionModels() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ConnectionDialog view = new ConnectionDialog(null,
                    new ConnectionParameters(ConnectionParameters.getDefaultDerbySettings()), "Exit");
            view.setUp();
            // the saved Derby connection is selected
            assertEquals("Apache Derby Embedded", view.getDatabaseName());
            assertEquals("JChemProperties", view.getPropertyTable());
            List<String> events = new ArrayList<>();
            view.addPropertyChangeListener(e -> {
                if (e.getPropertyName().startsWith("Connected") || e.getPropertyName().equals("Exited")) {
                    events.add(e.getPropertyName());
                }
            });
            view.update(null, ConnectionResult.CLEAR_ERRORS);
            ConnectionHandler conh = new ConnectionHandler();
            view.update(null, new ConnectionResult(ConnectionUpdate.CONNECTED_EXISTING, conh));
            view.update(null, new ConnectionResult(ConnectionUpdate.SHOW_ERROR, new Exception("bad password")));
            view.update(null, ConnectionResult.EXIT);
            assertEquals(List.of("ConnectedToExisting", "Exited"), events);
            assertEquals(DatabaseConstants.DBMS_NAMES.length + 1, view.getDriverCount());
        });
    }

    @Test
    public void createTableDialogTakesChemicalTermsColumns() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SQLStatementDialog dialog = new SQLStatementDialog(null);
            JTable table = find(dialog.getContentPane(), JTable.class);
            assertNotNull(table);
            table.setValueAt("LOGP", 0, 0);
            table.setValueAt("logP()", 0, 1);
            assertEquals(Map.of("LOGP", "logP()"), dialog.getChemTermColsCfg());
            dialog.dispose();
        });
    }

    @Test
    public void structureFileFilter() {
        StructureFileFilter f = new StructureFileFilter(new String[] {"sd", "sdf"}, "MDL SDfiles");
        assertTrue(f.accept(new File("a.SDF")));
        assertTrue(f.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertFalse(f.accept(new File("a.smi")));
        assertFalse(f.accept(new File("sdf")));
        assertEquals("MDL SDfiles (*.sd, *.sdf)", f.getDescription());
        f.setExtensionListInDescription(false);
        assertEquals("MDL SDfiles", f.getDescription());
    }

    @Test
    public void wholeNumberFieldTakesDigitsOnly() {
        WholeNumberField field = new WholeNumberField(50, 6);
        assertEquals(50, field.getValue());
        field.setText("12a");
        assertEquals("", field.getText());
        field.setText("123");
        assertEquals(123, field.getValue());
        field.setText("");
        assertEquals(0, field.getValue());
    }
}
