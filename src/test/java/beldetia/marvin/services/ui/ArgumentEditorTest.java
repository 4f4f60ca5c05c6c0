package beldetia.marvin.services.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.httpservice.HTTPServiceDescriptor;
import beldetia.marvin.services.soap.SoapServiceDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JTable;

import org.junit.Test;

/**
 * Conversion of the text typed in the argument tables into service arguments, and an editor of
 * the configuration built through the editor provider.
 */
public class ArgumentEditorTest {

    @Test
    public void configurationTableConvertsValuesByTypeAndInput() {
        // Only Integer, Double and String may be chosen as types.
        ServiceArgumentEditor editor = ArgumentEditorFactory.createServiceArgumentEditor(true,
                new HashSet<Class<?>>(Arrays.<Class<?>>asList(Integer.class, Double.class, String.class)));
        editor.setServiceArguments(Arrays.<ServiceArgument<?>>asList(
                ServiceArgument.createArgumentAs("count", null, Integer.class),
                ServiceArgument.createArgumentAs("weight", null, Double.class)));
        JTable table = (JTable) editor.getEditor();
        // In this table column 0 is the type, 1 the name, 2 the input kind and 3 the value.
        table.setValueAt("7", 0, 3);
        // Switching row 1 to Chemical Terms turns the value into an expression. The argument keeps
        // its type, Double.
        table.setValueAt(ArgumentEditorFactory.CHEMICAL_TERMS, 1, 2);
        table.setValueAt("mass()", 1, 3);
        List<ServiceArgument<?>> arguments = editor.getServiceArguments();
        assertEquals(Integer.valueOf(7), arguments.get(0).getValue());
        assertEquals("count", arguments.get(0).getName());
        ChemicalTermsArgument<?> ct = (ChemicalTermsArgument<?>) arguments.get(1);
        assertEquals("mass()", ct.getExpression());
        assertSame(Double.class, ct.getType());
        assertTrue(editor.hasValidArguments());
        // a new type converts the value again: text that is not a number falls back to 0
        table.setValueAt("x1", 0, 3);
        assertEquals(Integer.valueOf(0), editor.getServiceArguments().get(0).getValue());
        // With the type changed to String, the same text is kept as it is.
        table.setValueAt(String.class, 0, 0);
        table.setValueAt("x1", 0, 3);
        assertEquals("x1", editor.getServiceArguments().get(0).getValue());
        // A name made only of blanks counts as missing.
        table.setValueAt(" ", 0, 1);
        assertFalse("an argument needs a name", editor.hasValidArguments());
    }

    @Test
    public void fillTableGivesConstantsBeforeTheCallAndLeavesDynamicArguments() {
        ServiceArgument<Integer> count = ServiceArgument.createArgumentAs("count", null, Integer.class);
        List<ServiceArgument<?>> arguments = Arrays.<ServiceArgument<?>>asList(
                count, new ChemicalTermsArgument<Double>("mass()", Double.class));
        ServiceArgumentEditor fill = ArgumentEditorFactory.createFillArgumentTable(arguments);
        JTable table = (JTable) fill.getEditor();
        // No constant has a value yet, so the table is not valid until one is typed.
        assertFalse(fill.hasValidArguments());
        // Row 1 holds the Chemical Terms argument, which gets its value at call time, so it cannot
        // be edited here.
        assertFalse(table.isCellEditable(1, 1));
        // The last column holds the value. Text typed there is converted to the argument's type,
        // so "12" becomes 12.
        table.setValueAt("12", 0, table.getColumnCount() - 1);
        ServiceArgument<?> given = (ServiceArgument<?>) table.getValueAt(0, table.getColumnCount() - 1);
        assertEquals(Integer.valueOf(12), given.getValue());
        assertEquals("count", given.getName());
        assertTrue(fill.hasValidArguments());
        assertNull("the configured argument is not changed", count.getValue());
        // Clearing the text removes the value and makes the table invalid again.
        table.setValueAt("", 0, table.getColumnCount() - 1);
        assertFalse(fill.hasValidArguments());
    }

    @Test
    public void providerGivesEditorsThatRebuildTheDescriptor() {
        ServiceDescriptorEditorProviderCheck.check();
    }

    /** Kept apart so the generic casts stay in one place. */
    static final class ServiceDescriptorEditorProviderCheck {
        @SuppressWarnings({"unchecked", "rawtypes"})
        static void check() {
            // getEditor is declared for Class<ServiceDescriptor>, so a concrete descriptor class
            // has to go through a raw cast.
            beldetia.marvin.services.ServiceDescriptorEditorProvider provider =
                    ServiceDescriptorTools.getDefaultServiceDescriptorEditorProvider();
            List<Class<ServiceDescriptor>> supported = new ArrayList<Class<ServiceDescriptor>>(provider.getSupportedDescriptors());
            // Five descriptor types are expected from the default provider.
            assertEquals(5, supported.size());
            assertTrue(supported.contains(SoapServiceDescriptor.class));
            ServiceDescriptorEditor<ServiceDescriptor> editor = provider.getEditor((Class) HTTPServiceDescriptor.class);
            HTTPServiceDescriptor d = new HTTPServiceDescriptor();
            d.setURL("http://127.0.0.1:8080/calc");
            d.setMethodName("POST");
            d.addArgument(ServiceArgument.createArgument("a", 4));
            d.addArgument(new ChemicalTermsArgument<Double>("mass()", Double.class));
            editor.setDescriptor(d);
            assertTrue(editor.isValid());
            // The descriptor is read back from the editor. URL, method, constant value and
            // expression must all survive.
            HTTPServiceDescriptor copy = (HTTPServiceDescriptor) editor.getDescriptor();
            assertEquals("http://127.0.0.1:8080/calc", copy.getURL());
            assertEquals("POST", copy.getMethodName());
            assertEquals(Integer.valueOf(4), copy.getArgument(0).getValue());
            assertEquals("mass()", ((ChemicalTermsArgument<?>) copy.getArgument(1)).getExpression());
        }
    }
}
