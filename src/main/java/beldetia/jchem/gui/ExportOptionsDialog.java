/*
 * Lets the user choose which table fields go into an export file, in what order, and type a
 * condition for the SELECT. The constructor uses the numeric file format to decide whether field
 * values can be exported at all; if they cannot, the list and its buttons are disabled and only
 * the condition stays editable. Otherwise the table's fields, minus the cd_structure field, form
 * the pool in fields, and sFields holds the ordered selection. Add, Remove, Reset and Sort edit
 * sFields, and showList copies it into the list model. After the modal dialog is hidden, the
 * caller reads okPressed, getConditions and getFields, which rewrites the given TableInfo to the
 * selection followed by cd_structure.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * This dialog appears when the user exports to file.
 * It enables the user to select the fields which should be exported,
 * and to type the WHERE clause
 *
 */
public class ExportOptionsDialog extends JDialog {

	private static final long serialVersionUID = 5019771670933023703L;
	/**
	 * Pool of selectable fields in table order; it never holds the cd_structure field, and it
	 * gives the reference order for Sort.
	 */
	private List<FieldInfo> fields = new ArrayList<>();
  /**
   * Current selection in the order shown in the list; it holds the same FieldInfo objects as
   * fields, which are compared by identity.
   */
  private List<FieldInfo> sFields = new ArrayList<>();
  /**
   * Kept apart so it is never offered for selection; getFields appends it last.
   */
  private FieldInfo cd_structure = null;
  private boolean okPressed = false;
  /**
   * True when the format stores only the structure; then the field list is never filled and
   * getFields leaves the TableInfo untouched.
   */
  private boolean justStructure = false;

  public ExportOptionsDialog(Frame frame, String title, boolean modal, TableInfo tableInfo, int format) {
    super(frame, title, modal);
    // Must be set before setDefaultSelection runs below, because that method reads it.
    this.format = format;
    // only these formats can hold field values besides the structure
    switch (format) {
    case 2:
    case 3:
    case 6:
    case 11:
    case 12:
    case 13:
      justStructure = false;
      break;
    default:
      justStructure = true;
      break;

    }
    this.tableInfo = tableInfo;
    if (!justStructure) {
      Enumeration<FieldInfo> fenum = tableInfo.elements();
      while (fenum.hasMoreElements()) {
        FieldInfo fi = fenum.nextElement();
        String fieldName = fi.getName();
        // The match is case-insensitive, so "CD_STRUCTURE" is also kept apart; if several fields
        // match, the last one wins.
        if (!fieldName.toLowerCase().equals("cd_structure"))
          fields.add(fi);
        else cd_structure = fi;
      }
      // The list is filled before jbInit; listModel and jList1 already exist here because field
      // initializers run before the constructor body.
      setDefaultSelection();
      showList();
    }
    // Layout exceptions are printed and not rethrown, so construction still completes.
    try {
      jbInit();
      pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  JPanel panel1 = new JPanel();
  JButton jButton1 = new JButton();
  JButton jButton2 = new JButton();
  JLabel jLabel1 = new JLabel();
  JScrollPane jScrollPane1 = new JScrollPane();
  DefaultListModel listModel = new DefaultListModel();  
  JList jList1 = new JList(listModel);  
  JButton jButton3 = new JButton();
  JButton jButton4 = new JButton();
  JButton jButton5 = new JButton();
  TableInfo tableInfo = null;
  JButton jButton6 = new JButton();
  JScrollPane jScrollPane2 = new JScrollPane();
  JTextPane jTextPane1 = new JTextPane();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  JPanel jPanel3 = new JPanel();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  private int format;

  void jbInit() throws Exception {
    panel1.setLayout(gridBagLayout1);
    jButton1.setToolTipText("Accept selection");
    jButton1.setSelected(true);
    jButton1.setText("OK");
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    jButton2.setToolTipText("Cancel export");
    jButton2.setText("Cancel");
    jButton2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton2_actionPerformed(e);
      }
    });
    jLabel1.setText("Fields to export");
    jButton3.setToolTipText("Adds field to selection");
    jButton3.setText("Add");
    jButton3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton3_actionPerformed(e);
      }
    });
    jButton4.setToolTipText("Removes selected field from list ");
    jButton4.setText("Remove");
    jButton4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton4_actionPerformed(e);
      }
    }); 

    jButton5.setToolTipText("Default selection: all fields in order");
    jButton5.setText("Reset");
    jButton5.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton5_actionPerformed(e);
      }
    });
    jButton6.setToolTipText("Orders fields according to database record");
    jButton6.setText("Sort");
    jButton6.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton6_actionPerformed(e);
      }
    });
    jList1.setToolTipText("List of fields to be exported");
    jTextPane1.setToolTipText("type the WHERE statement here");
    jLabel2.setText("Condition in SELECT command");
    jLabel3.setText("(e.g. WHERE cd_id<1000)");
    jPanel1.setLayout(gridBagLayout3);
    jPanel1.setBorder(BorderFactory.createEtchedBorder());
    jPanel2.setLayout(gridBagLayout2);
    jPanel2.setBorder(BorderFactory.createEtchedBorder());
    jPanel3.setLayout(gridBagLayout4);
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        this_windowOpened(e);
      }
    });
    getContentPane().add(panel1);
    // The content has two columns that share extra width: jPanel2 on the left holds the field list
    // with Add/Remove above Reset/Sort, and jPanel1 on the right holds the condition text with OK
    // and Cancel below it.
    panel1.add(jPanel1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(5, 1, 5, 5), 0, 0));
    jPanel1.add(jScrollPane2, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    jPanel1.add(jLabel2, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jLabel3, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jPanel3, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel3.add(jButton1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 22, 0));
    jPanel3.add(jButton2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    panel1.add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 1), 0, 5));
    jPanel2.add(jButton4, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
    jPanel2.add(jLabel1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 4, 1));
    jPanel2.add(jButton5, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
    jPanel2.add(jScrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), -78, 28));
    jPanel2.add(jButton3, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
    jPanel2.add(jButton6, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
    jScrollPane1.getViewport().add(jList1, null);
    jScrollPane2.getViewport().add(jTextPane1, null);
    // In structure-only mode the field controls are disabled, but the condition pane stays
    // editable.
    if (justStructure) {
      jButton3.setEnabled(false);
      jButton4.setEnabled(false);
      jButton5.setEnabled(false);
      jButton6.setEnabled(false);
      jList1.setEnabled(false);
      jLabel1.setEnabled(false);
    }
  }

  /**
   * Clears the selection and leaves okPressed false, so a later getFields call would write only
   * cd_structure.
   */
  void jButton2_actionPerformed(ActionEvent e) {
    sFields.clear();
    setVisible(false);
  }

  void jButton3_actionPerformed(ActionEvent e) {
    addToSelection();
    showList();
  }

  /**
   * Rebuilds the whole list model from sFields, so each edit of sFields must be followed by this
   * call for the list to match.
   */
  void showList() {
    listModel.clear();
    for (int x = 0; x < sFields.size(); x++) {
      listModel.addElement(sFields.get(x).toString());
    }
  };
  void jButton4_actionPerformed(ActionEvent e) {
    int[] sel = jList1.getSelectedIndices();
    // Removes from the highest selected index down. getSelectedIndices is ascending, and removing
    // a lower index first would shift the later ones; e.g. selected {1,3} removes index 3 and then
    // index 1.
    for (int x = sel.length - 1; x >= 0; x--) {
      sFields.remove(sel[x]);
    }
    showList();
  }

  /**
   * Fills the caller's TableInfo in place: the selected fields in list order, then cd_structure.
   * The caller may ignore the return value.
   */
  TableInfo getFields(TableInfo tInfo) {
    if (justStructure)
      return tInfo;
    tInfo.clear();
    for (int x = 0; x < sFields.size(); x++)
      tInfo.addElement(sFields.get(x));
    tInfo.addElement(cd_structure);
    return tInfo;
  }

  /**
   * Only OK sets okPressed; closing the dialog any other way leaves it false.
   */
  void jButton1_actionPerformed(ActionEvent e) {
      okPressed = true;
    setVisible(false);
  }

  void jButton5_actionPerformed(ActionEvent e) {
    setDefaultSelection();
    showList();
  }
  /**
   * Rebuilds the selection in table order, keeping only entries that were in the old selection;
   * e.g. fields [a,b,c,d] with selection [d,a] becomes [a,d].
   */
  void orderSelection() {
    List<FieldInfo> oldSelection = new ArrayList<>(sFields);
    sFields.clear();
    for (int x = 0; x < fields.size(); x++) {
      FieldInfo field = fields.get(x);
      for (int y = 0; y < oldSelection.size(); y++) {
        if (oldSelection.get(y) == field)
          sFields.add(field);
      }
    }
  }

  void jButton6_actionPerformed(ActionEvent e) {
    orderSelection();
    showList();
  }

  /**
   * Returns the pane's text exactly as typed, without trimming.
   */
  String getConditions() {
    return jTextPane1.getText();
  }

  boolean okPressed() {
    return okPressed;
  }

  /**
   * The default is every field whose lower-cased name does not start with "cd", plus cd_id:
   * "CD_ID" and "name" are kept, "cd_formula" is dropped. Formats 3 and 11 start with an empty
   * selection.
   */
  void setDefaultSelection() {
    sFields.clear();
    if (format==3 || format==11) {
    }
    else
    for (int x = 0; x < fields.size(); x++) {
      FieldInfo field = fields.get(x);
      String name = field.getName();
      name = name.toLowerCase();
      if (!name.startsWith("cd") || name.equals("cd_id"))
        sFields.add(field);
    }
  }

  /**
   * Offers only pool fields that are not yet selected (identity check), then appends the picked
   * ones in pool order; e.g. fields [a,b,c,d] with selection [b], and picks a and d from the
   * offered [a,c,d], gives [b,a,d].
   */
  void addToSelection() {
    List<FieldInfo> selectableFields = new ArrayList<>();
    for (int x = 0; x < fields.size(); x++) {
      FieldInfo fi = fields.get(x);
      boolean alreadySelected = false;
      for (int y = 0; y < sFields.size(); y++) {
        if (fi == sFields.get(y))
          alreadySelected = true;
      }
      if (!alreadySelected)
        selectableFields.add(fields.get(x));
    }
    ListSelectionDialog lid = new ListSelectionDialog(this, "Choose an item", true, selectableFields);
    lid.setLocation(100, 100);
    lid.setVisible(true);
    // The flags are indexed like selectableFields; on null the selection is left unchanged.
    boolean[] selection = lid.getSelection();
    if (selection == null)
      return;
    for (int x = 0; x < selection.length; x++) {
      if (selection[x]) {
        sFields.add(selectableFields.get(x));
      }
    }
  }

 /**
  * Puts focus on OK as soon as the dialog opens.
  */
 void this_windowOpened(WindowEvent e)
 {
   jButton1.requestFocus();
 }

}
