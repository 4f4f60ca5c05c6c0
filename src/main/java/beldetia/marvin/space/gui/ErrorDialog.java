/*
 * Shows an error or warning dialog built around a JOptionPane with an Ok button, a Send Report
 * button and, only when a detailed message is given, a Details button. The constructor builds the
 * controls, packs, positions and shows the dialog at once, so the caller does not have to show it.
 * Details toggles a scrollable, read-only text area holding the detailed message below the option
 * pane. Send Report opens the desktop mail client with a percent-encoded body describing the
 * environment and the error. Closing, by Ok or by the window's close control, hides and disposes
 * the dialog and ends the JVM when the dialog was created with closeApplication set.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Error dialog. When the method setShowDetails(true) is called
 * the dialog shows the detailed error message. 
 */
public class ErrorDialog extends JDialog { 
  /**
   * Environment properties are read once, at construction, and are used only in the report body.
   */
  String jvendor = System.getProperty("java.vendor");
  String jver = System.getProperty("java.version");
  String osarch = System.getProperty("os.arch");
  String osname = System.getProperty("os.name");
  String osver = System.getProperty("os.version");
  JScrollPane scrollPane = new JScrollPane();
  JPanel detailsPanel = new JPanel();
  JTextArea textArea = new JTextArea();
  JOptionPane optionPane = null;
  
  String title;
  String errorMessage;
  String detailedErrorMessage;
  /**
   * Set only in the constructor, from whether a detailed message was passed in; it decides which
   * buttons are offered.
   */
  boolean detailsAvailable = false;
  boolean detailsShown = false;
  
  Object[] options;
  
  JButton closeButton;
  JButton detailsButton;
  JButton sendReportButton;
  
  /**
   * When true, closing ends the JVM with status 0, and the pane uses the error icon instead of the
   * warning icon.
   */
  boolean exitonhide = false;
  Dimension normalSize;
  /**
   * Added to the packed height only for the centering calculation and used as the text area's
   * initial height; it becomes 0 when there are no details.
   */
  int heightExtension  = 200;
  int widthExtension = 600;
  
  /**
   * Ctor
   * @param atitle Title of the dialog
   * @param errorMessage Message to display when the dialog is shown.
   * @param detailedErrorMessage Stack trace as a string
   */
  public ErrorDialog(Component parentComponent, String atitle, String errorMessage, 
                     String detailedErrorMessage, boolean closeApplication) {
    // getAncestorOfClass returns null when no Frame encloses the component, and the dialog then
    // has no owner frame.
    super(getFrame(parentComponent), atitle);
    closeButton = new JButton("Ok");
    detailsButton = new JButton("Details");
    sendReportButton = new JButton("Send Report...");
    this.detailedErrorMessage = detailedErrorMessage;
    exitonhide = closeApplication;
    this.title = atitle;
    this.errorMessage = errorMessage;
    // This must run before initGUI, because initGUI reads detailsAvailable to choose the button
    // set.
    if (this.detailedErrorMessage != null)
      detailsAvailable = true;
    else
      heightExtension = 0;
    initGUI();
    
    // normalSize records the packed size while the details panel is not yet attached.
    pack();
    normalSize = this.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // For example, a packed size of 400x150 with details gives 400x350; on a 1920x1080 screen the
    // origin is ((1920-400)/2, (1080-350)/2) = (760, 365). Oversized values are first clamped to
    // the screen.
    Dimension frameSize = new Dimension(this.getSize().width, this.getSize().height + heightExtension);
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width)
        frameSize.width = screenSize.width;
    setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    // This repositions the dialog relative to parentComponent and replaces the location set on the
    // line above.
    setLocationRelativeTo(parentComponent);
    setVisible(true);
    this.toFront();
  }

  /**
   * Returns with the containing frame of the component
   * @param component
   * @return The frame containing the component provided as the parameter
   */
  public static Frame getFrame(Component component) {
    return (Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, component);
  }
  
  /**
   * Set the message shown at the top of the dialog
   * @param errorMessage
   */
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    // optionPane is created in initGUI, so this works once the constructor has finished.
    optionPane.setMessage(this.errorMessage);
  }
  
  /**
   * Sets the detailed error message
   * @param detailedErrorMessage
   */
  public void setDetailedErrorMessage(String detailedErrorMessage) {
    this.detailedErrorMessage = detailedErrorMessage;
    textArea.setText(detailedErrorMessage);
  }
  
  /**
   * Initializes the GUI
   */
  private void initGUI() {
    // Routing the close control through exitDialog makes the exit flag apply there as well as to
    // Ok.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exitDialog();
      }
    });

    detailsButton.addActionListener(
        new java.awt.event.ActionListener() { 
          public void actionPerformed(ActionEvent e) {
            detailsButtonActionPerformed(e);
          }});
  sendReportButton.addActionListener(
      new java.awt.event.ActionListener() { 
        public void actionPerformed(ActionEvent e) {
          // A failure is shown as a message box and printed, so it does not propagate out of the
          // event handler.
          try {
            sendReportAction();
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Error sending report");
            ex.printStackTrace();
          }
        }});
  closeButton.addActionListener(
    new java.awt.event.ActionListener() { 
      public void actionPerformed(ActionEvent e) {
        exitDialog();
      }});
          
    if (detailsAvailable)
      options = new Object[] {closeButton, detailsButton, sendReportButton};
    else
      options = new Object[] {closeButton, sendReportButton};
    
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(false);
    textArea.setText(detailedErrorMessage);
    // This gives the text area an initial size of 600 by heightExtension before the scroll pane
    // wraps it.
    textArea.setSize(widthExtension, heightExtension);
    scrollPane = new JScrollPane(textArea);
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(scrollPane, BorderLayout.CENTER);
    
    int messagetype = this.exitonhide ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE;
    
    // The option pane is embedded as a component, not shown as its own dialog. Its buttons are the
    // custom JButtons, whose listeners do all the work.
    optionPane = new JOptionPane(
        errorMessage,
        messagetype,
        JOptionPane.YES_NO_OPTION,
        null,
        options);
    this.getContentPane().setLayout(new BorderLayout());
    // The option pane stays at NORTH, which leaves CENTER free for the details panel.
    this.getContentPane().add(optionPane, BorderLayout.NORTH);
  }

  /**
   * Executed when the exit (close) button is pressed
   */
  private void exitDialog() {
    this.setVisible(false);
    this.dispose();
    if (this.exitonhide)
      System.exit(0);
  }
  
  public void setShowDetails(boolean b) {
    if (b) {
      // Adding or removing the panel and then packing resizes the dialog to fit.
      this.getContentPane().add(detailsPanel, BorderLayout.CENTER);
      detailsShown = true;
    } else {
      this.getContentPane().remove(detailsPanel);
      detailsShown = false;
    }
    this.pack();
  }
  
  /**
   * Executed when the details buttons are pressed
   * @param e
   */
  void detailsButtonActionPerformed(ActionEvent e) {
    setShowDetails(!detailsShown);
  }
  
  private void sendReportAction() throws IOException {
    String body = getBodyString();
    
    // new URI parses the string, so the body must already be percent-encoded. getBodyString takes
    // care of that.
    try {
      java.awt.Desktop.getDesktop().mail(new URI("mailto:bugreport@vendor.example" +
              "?Subject=MarvinSpace%20Error%20Report&Body=" + body));
    } catch (URISyntaxException e) {
      // Wrapping the exception lets the button listener's single catch report both kinds of
      // failure.
      throw new IOException(e);
    }
  }
  
  private String getBodyString() {
    String body = "";
    body += "MarvinSpace " + MSpace.version;
    body += "\nJVM: " + jvendor + " " + "Java " + jver;
    body += "\nBrowser: " + getBrowserInfo();
    body += "\nOS: " + osarch + " " + osname + " " + osver + "\n";
    body += "\n" + GraphicScene.GLInfo + "\n";
    String dbody = body + this.detailedErrorMessage;
    // The 1024-character cap applies before encoding, so the encoded text can be longer; for
    // example, a newline alone becomes the three characters %0A.
    if (dbody.length() > 1024)
      dbody = dbody.substring(0, 1024);
    try {
      // The text is encoded with the platform's file.encoding. If that fails, the catch below
      // sends only the environment lines.
      dbody = URLEncoder.encode(dbody, System.getProperty("file.encoding"));
      return dbody;
    } catch (Exception e) {
      // fallback leaves out the detailed message
      body = formatURL(body); 
    }
    return body;
  }
  
  private String getBrowserInfo() {
    String browser = "";
    try {
      browser = System.getProperty("browser");
      browser += " " + System.getProperty("browser.version");
    } catch (SecurityException e) {
      // Reading a property can throw SecurityException under a restrictive security manager.
      browser = "n/a";
    }
    return browser;
  }

  /**
   * Percent-encodes special characters of the string.
   * @param s The string to format.
   * @return Formatted string.
   */
  private String formatURL(String s) {
    String ss = s;
    // The percent sign is escaped first so that the % characters inserted by the later
    // replacements are not escaped again. For example, "a b\n" becomes "a%20b%0D%0A".
    ss = ss.replaceAll("%", "%25");
    ss = ss.replaceAll(" ", "%20");
    ss = ss.replaceAll(",", "%2C");
    ss = ss.replaceAll(";", "%3B");
    ss = ss.replaceAll("<", "%3C");
    ss = ss.replaceAll(">", "%3E");
    ss = ss.replaceAll("\n", "%0D%0A");
    return ss;
  }
}
