/*
 * Shows help pages in a separate window with back/forward history and in-page text search. A host
 * drives it through callback in a fixed order: setTitle, then setPPanel, which builds a JFrame or
 * JDialog depending on the host's ancestor, then showURL, which loads the page and lays out the
 * window. Activated links to the first page's host load in the same pane and extend the history,
 * and links to other hosts open in the desktop browser. Pages inside a jar that cannot be read are
 * redirected to an online copy before that host test.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import com.beldetia.version.VersionInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Display offline/online help pages in MarvinSpace.
 */

public class MarvinSpaceHelp 
    implements CallbackIface, WindowListener, HyperlinkListener, ActionListener {

    /**
     * Built by setPPanel; it stays null when the host has no Frame or Dialog ancestor.
     */
    private  Window  window = null;
    /**
     * Used only to position the help window when it is shown.
     */
    private  Window  parent = null;
    /**
     * Must be set before setPPanel, which creates the window with this title.
     */
    private  String  title  = "";

    private  JEditorPane htmlPane;
    /**
     * The first page shown; its host decides which later links stay inside the pane.
     */
    private  URL         url;
    private  ParentPanelIface   ppan;
    private  Object[]    runArgs = null;
    /**
     * Visited URLs, where historyPos indexes the page on screen and -1 means nothing has been
     * loaded yet.
     */
    private  Vector      history = new Vector();
    private  int         historyPos = -1;

    private  JPanel      searchPanel;
    private  JButton     searchButton;
    private  JButton     backButton;
    private  JButton     fwdButton;
    private  JTextField  searchText;
	/**
	 * Offset just past the previous match, where the next search starts; it resets when the search
	 * text changes or no match is left.
	 */
	private  int         lastIndex  = 0;
	private  String      lastSearch = null;

    @Override
	public void actionPerformed(ActionEvent ae) {
        // The command strings match those given to the buttons in createSearchPanel.
        String cmd = ae.getActionCommand();
        if (cmd.equals("find"))    findNext();
        if (cmd.equals("forward")) forward();
        if (cmd.equals("back"))    back();
    }



    @Override
	public Object callback(String method, Object o) {
        if (method.equals("setTitle"))   title = (String) o;
        if (method.equals("setPPanel"))  setPPanel(o);
        if (method.equals("showURL"))    showURL(o);
        return null;
    }

    /**
     * Walks up the container chain from the host panel until it finds a Frame or Dialog. A Frame
     * gives a new JFrame carrying that frame's icon, a Dialog gives a JDialog owned by it, and
     * with neither the window stays null.
     */
    private void setPPanel(Object o) {
        ppan = (ParentPanelIface) o;
        Component p = (Component) ppan;
        Frame  f = null;
        Dialog d = null;
        while (p != null && f == null && d == null) {
            if (p instanceof Frame)  f = (Frame)  p;
            else
            if (p instanceof Dialog) d = (Dialog) p;
            p = p.getParent();
        }
        parent = (Window) p;
        window = f != null ? new JFrame(title)
            : (d != null ? new JDialog(d,title) : null);
        if (f != null)
            ((Frame) window).setIconImage(f.getIconImage());
    }
    
    /**
     * Creates a new pane on each call and records the page in history only if it loaded. The
     * search bar goes in row 0 and the scrollable page in row 1, the only row that grows with the
     * window.
     */
    private void showURL(Object o) {
        URL  u = url = (URL) o;
        htmlPane = new JEditorPane();
        if (setPage(htmlPane,u)) addHistory(u);
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);
        JScrollPane  htmlView = new JScrollPane(htmlPane);
		htmlView.setPreferredSize(new Dimension(600, 450));

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		createSearchPanel(gb, c);

		// Relies on setPPanel having produced a window; JFrame and JDialog expose their content
		// panes separately, hence one cast per type.
		Container contentPane = (window instanceof JFrame ? ((JFrame) window).getContentPane()
				:((JDialog) window).getContentPane());
		// A fresh layout for the content pane, because the first one now belongs to the search
		// panel.
		gb = new GridBagLayout();
		contentPane.setLayout(gb);
		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		gb.setConstraints(searchPanel, c); contentPane.add(searchPanel);
        c.gridy = 1;
		c.weightx = 1.0; c.weighty = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		gb.setConstraints(htmlView, c); contentPane.add(htmlView);
        window.pack();
        window.addWindowListener(this);
        window.setLocationRelativeTo(parent);        
        ppan.showWindow(window);
    }

	/**
	 * Back and forward start disabled because history holds at most the first page. Only the text
	 * field has horizontal weight, so it absorbs extra width, and the panel is fixed at 400×50.
	 */
	private void createSearchPanel(GridBagLayout gb, GridBagConstraints c) {
		searchPanel = new JPanel();
		searchPanel.setLayout(gb);
		searchText = new JTextField(25);
      
		c.fill = GridBagConstraints.BOTH;
		searchButton = new JButton("Find");
		searchButton.setActionCommand("find");
		searchButton.addActionListener(this);
		backButton = new JButton("Back");
		backButton.setActionCommand("back");
		backButton.addActionListener(this);
		backButton.setEnabled(false);
		fwdButton = new JButton("Forward");
		fwdButton.setActionCommand("forward");
		fwdButton.addActionListener(this);
		fwdButton.setEnabled(false);
		// backButton
		c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(1, 1, 1, 3);
		gb.setConstraints(backButton, c); searchPanel.add(backButton);
		// fwdButton
		c.gridx++; c.insets = new Insets(1, 1, 1, 5);
		gb.setConstraints(fwdButton, c); searchPanel.add(fwdButton);
		// searchText
		c.gridx++; c.weightx = 0.5;
		c.insets = new Insets(1,1,5,3);
		gb.setConstraints(searchText, c); searchPanel.add(searchText);
		// searchButton
		c.gridx++; c.weightx = 0;
		c.insets = new Insets(1,1,1,1);
		gb.setConstraints(searchButton, c); searchPanel.add(searchButton);

		Dimension d = new Dimension(400, 50);
		searchPanel.setPreferredSize(d);    	
		searchPanel.setMinimumSize(d);    	
		searchPanel.setMaximumSize(d);    	
	}

	/**
	 * Picks the content type from the extension, .txt as plain text and .html as HTML, and
	 * otherwise leaves the pane's type as it is. On an IOException the pane shows an error page
	 * naming the URL and the method returns false, so callers can skip the history update.
	 */
	private boolean setPage(JEditorPane pane, URL u) {
		String s= u.toString();
		if (s.endsWith(".txt"))       pane.setContentType("text/plain");
		else if (s.endsWith(".html")) pane.setContentType("text/html");
		// Clears a hand cursor left over from hovering the link that led here.
		pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		try { pane.setPage(u); return true; }
		catch (IOException ex) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("<html><body><font SIZE=\"+2\" COLOR=\"#ff0000\">");
			sbuf.append("Cannot load page ");
			sbuf.append(u.toString());
			sbuf.append("</font></body></html>");
			pane.setContentType("text/html");
			pane.setText(sbuf.toString());
			return false;
		}
	}

    public void windowOpened(WindowEvent ev){}
    public void windowClosing(WindowEvent ev){
        // Hides and then unregisters the window through the host, which decides how it is
        // disposed.
        if (window != null) { ppan.hideWindow(window); ppan.unregWindow(window); }
    }

    public void windowClosed(WindowEvent ev){}
    public void windowIconified(WindowEvent ev){}
    public void windowDeiconified(WindowEvent ev){}
    public void windowActivated(WindowEvent ev){}
    public void windowDeactivated(WindowEvent ev){}

    /**
     * Frame-targeted links are handed to the HTML document so that only the target frame changes.
     * Other activated links first go through getOnlineVersion, so a link redirected online opens
     * in the browser unless the first page came from that same host. ENTERED and EXITED only
     * switch between the hand and default cursors.
     */
    public void hyperlinkUpdate(HyperlinkEvent ev) {
        JEditorPane pane = (JEditorPane) ev.getSource();
        HyperlinkEvent.EventType type = ev.getEventType();
        if (type == HyperlinkEvent.EventType.ACTIVATED) {
            if (ev instanceof HTMLFrameHyperlinkEvent) {
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) ev);
            } else {
                URL u = ev.getURL();
                u = getOnlineVersion(u); //try to redirect to the online version, if any

                if (u.getHost().equals(url.getHost())) {
                    if (setPage(pane,u)) {
                        addHistory(u);
                        // A new page drops the forward entries, so forward is disabled and back
                        // enabled.
                        backButton.setEnabled(true);
                        fwdButton.setEnabled(false);
                    }
                } else {
                    try {
						Desktop.getDesktop().browse(u.toURI());
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
                }
            }
        } else if (type == HyperlinkEvent.EventType.ENTERED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Truncates everything after the current position before appending. For example, with three
     * entries at historyPos 0 the size becomes 1 and the new URL lands at index 1, while from -1
     * it lands at index 0.
     */
    public void addHistory(URL u) {
        history.setSize(++historyPos);
        history.addElement(u);
    }

    /**
     * Reached only while the forward button is enabled, which the end-of-history check keeps true
     * only when historyPos + 1 is in range.
     */
    public void forward() {
        historyPos++;
        setPage(htmlPane,(URL) history.elementAt(historyPos));
        backButton.setEnabled(true);
        if (historyPos == history.size()-1)
            fwdButton.setEnabled(false);
    }

    /**
     * At position 0 no page is loaded, and reaching the first entry disables back.
     */
    public void back() {
        if (historyPos > 0) {
            historyPos--;
            setPage(htmlPane,(URL) history.elementAt(historyPos));
        }
        fwdButton.setEnabled(true);
        if (historyPos == 0)
            backButton.setEnabled(false);
    }

    /**
     * Case-insensitive search over the document's text content, not its markup; repeating the same
     * text continues after the last match. Searching "ion" in "ion union" selects 0–3, then 6–9,
     * then finds nothing, shows the message and resets to 0. An empty search matches at lastIndex
     * with zero length, so it selects nothing and never advances.
     */
    public void findNext() {
        String text = searchText.getText();
        if (!text.equals(lastSearch)) lastIndex = 0;
        lastSearch = text;
        String helptxt = null;
        try {
            helptxt = htmlPane.getDocument().getText(0,htmlPane.getDocument().getLength());
        }
        catch (BadLocationException e) {}

        text = text.toLowerCase();
        helptxt = helptxt.toLowerCase();
        int i = helptxt.indexOf(text, lastIndex);

        if (i >= 0) {
            lastIndex = i + text.length();
            htmlPane.select(i,lastIndex);
            htmlPane.getCaret().setSelectionVisible(true);
        }
        else if (i == -1) {
            lastIndex = 0;
            JOptionPane.showMessageDialog(window,"No more occurences found.\n"+
                                "Click Find again to restart search at the beginning of the document.",
                                "Message", JOptionPane.INFORMATION_MESSAGE);
            htmlPane.getCaret().setSelectionVisible(false);
        }
    }

    private static URL getOnlineVersion(URL u) {
    	String version = VersionInfo.getVersion();
		String ustr = u.toString();
		// Only jar:file: URLs are changed, and any other URL is returned as given.
		if (ustr.startsWith("jar:file:")) {
			try {
				u.getContent();
				return u; //the url exists, everything is fine
			} catch (IOException e) {
				//not found in the jar, look for the page online
				ustr = ustr.substring(ustr.indexOf("!") +1); //extract the part that was inside the jar path
				URL url = null;
				try { //try the archived pages of this version
					// First tries the archive for the running version and uses it only if its
					// content can be fetched; the latest-pages address after it is returned
					// without any check.
					url = new URL("http://www.vendor.example/marvin-archive/"+version+"/marvin"+ ustr);
					url.getContent();
					return url;
				} catch (Exception e1) {
					try { //fall back to the latest online pages
						url = new URL("http://www.vendor.example/marvin" + ustr);
						return url;
					} catch (MalformedURLException e2) {
						return u;
					} 
				}
			}
		} else
			return u;
    }    
}
