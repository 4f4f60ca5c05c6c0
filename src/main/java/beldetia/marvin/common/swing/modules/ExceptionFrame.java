/*
 * Shows an error or warning to the user as an option dialog, with buttons to view details and copy
 * the text to the clipboard. The constructor settles the message, details and license exception up
 * front; details become the throwable's stack trace whenever one is given. show() keeps a static
 * counter and a "displayed" flag under the class lock, so only one such dialog is open at a time,
 * and calls made meanwhile just print their message to standard error. The dialog runs later on
 * the event thread, and on return runDialog clears the flag only if this instance set it.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Use this JOptionPane-based frame to display an exception message to the end user.
 */
public class ExceptionFrame
{
    private final Component parentComponent;
    private final String message;
    private final String details; 
    /**
     * Sequence number taken from currentId; it is compared with displayedId so that only the
     * instance that raised the flag can clear it.
     */
    private int myId;
    /**
     * Shared by all instances and accessed only under the class lock.
     */
    private static int currentId = 0;
    private static int displayedId;
    private static boolean displayed = false;
    /**
     * Message view size; the large size is used once the details are shown.
     */
    private static final Dimension SMALL_SCROLLPANE_DIMENSION = new Dimension(400, 160);
    private static final Dimension LARGE_SCROLLPANE_DIMENSION = new Dimension(600, 320);
    private final boolean isWarning;
    private final LicenseException licExc;
    
    
    
// constructor    
    public ExceptionFrame(String message, String details, Throwable exception, boolean isWarning,  Component parent)
    {   this.licExc = getLicenceExceptionsValue(exception);
        this.message = getValueOfMessage(message,exception);
        this.details = getValueOfDetails(details, exception);
        this.isWarning = isWarning;
        this.parentComponent = parent;
    }

// constructor end

// getter and helper functions

    private String getValueOfDetails(String details, Throwable exception) 
    {   
    	// A throwable's stack trace replaces any details text passed in, so details is non-null
    	// whenever an exception is given.
    	if (exception != null) 
    	{   CharArrayWriter chars = new CharArrayWriter();
            exception.printStackTrace(new PrintWriter(chars));
        	return chars.toString();
        }
    	return details;
    }

    private String getValueOfMessage(String message, Throwable exception)
    {   
    	// && binds tighter than ||, so a non-empty message wins; without an exception, the message
    	// is returned as is even if null or empty; otherwise the exception's own message is used,
    	// and "Unknown error" if that is empty.
    	if (message != null && message.length() != 0 || exception == null) 
    	{	return message;
        }
        if (exception.getMessage() != null && exception.getMessage().length() != 0) 
        {	return exception.getMessage();
        }
        return "Unknown error";
    }
    
    private LicenseException getLicenceExceptionsValue(Throwable exception)
    {  
    	if (exception instanceof LicenseException) 
    	{  
    		return  (LicenseException) exception;
    	}
    	return null;
    }

// getter and helper functions end

    // This method has been designed to be thread-safe. 
    public void show()
    {   boolean show;
        // Takes an id and tests the flag in one locked step, so two concurrent calls cannot both
        // start a dialog.
        synchronized (getClass())
        {   myId = currentId++;
            show = !displayed;
            if (show)
            {   displayedId = myId;
                displayed = true;
            }
        }
        if (show) 
        {   Runnable r = new Runnable() 
            {
                public void run() 
                {	runDialog();
                }
            };
            // Either way the call returns at once, and runDialog later runs on the event thread.
            if (EventQueue.isDispatchThread()) 
            {
                Thread t = new Thread() 
                {   public void run() 
                	{	EventQueue.invokeLater(r);
                    }
                };
                t.start();
            } else 
            {	EventQueue.invokeLater(r);
            }
        }else
        {   String msg = this.message;
            if (msg != null) 
            {   
            	System.err.println(msg);
            }
        }
    }


    
    private void runDialog()
    {   JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setBackground(null);
        // Extra bottom and right margin keeps the last text clear of the pane's edge.
        textArea.setMargin(new Insets(0, 0, 50, 50));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        int r;
        String title;
        String detailsButtonText;Object [] opts; Object [] opts2;Object msgObj;
        int messageType;
        
        // The warning title uses the localized "details" label, while the error title uses "Stack
        // Trace".
        if (isWarning) 
        {   
        	title = "Warning";
            detailsButtonText = MolPanel.getLabelResource(MolPanel.GRESOURCES, "details");
            messageType = JOptionPane.WARNING_MESSAGE;
        }else 
        {   
        	title = "Error";
            detailsButtonText = "Stack Trace";
            messageType = JOptionPane.ERROR_MESSAGE;
        }

        if (licExc != null) 
        {
            msgObj = LicenseManager.getLicenseExceptionPanel(licExc);
        }else 
        {   textArea.setText(message);
            scrollUp(scrollPane);
            scrollPane.setPreferredSize(SMALL_SCROLLPANE_DIMENSION);
            msgObj = scrollPane;
        }
        // Without details there are two buttons, and index 1 copies the text. showOptionDialog
        // returns the chosen index, or -1 when the window is closed, which matches no copy action.
        if (details == null) 
        {   opts = new Object[] 
            	{   MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok"),
                	"Copy to Clipboard"
            	};
            r = JOptionPane.showOptionDialog(parentComponent, msgObj, title, JOptionPane.DEFAULT_OPTION, messageType, null, opts, opts[0]);
            if (r == 1) 
            {   ClipboardHandler.putStringToClipboard(StringUtil.toUpperCase(title) + ": \n" + message);
                JOptionPane.showMessageDialog(parentComponent, "The " +StringUtil.toLowerCase(title)+ " message has been placed to the clipboard.");
            }
        } else 
        {   scrollPane.setPreferredSize(SMALL_SCROLLPANE_DIMENSION);
            textArea.setText(message);
            scrollUp(scrollPane);
            opts = new Object[] 
            {   MolPanel.getLabelResource(MolPanel.GRESOURCES,"ok"),
                isWarning ? "Details" : "Stack Trace",
                "Copy to Clipboard" 
            };
            r = JOptionPane.showOptionDialog(parentComponent, scrollPane, title, JOptionPane.DEFAULT_OPTION, messageType, null, opts, opts[0]);
            switch (r) 
            {
            	case 0:
                break;
					
            	// Reuses the same text area in an enlarged pane with wrapping turned off, so
            	// stack-trace lines stay whole. The second dialog keeps only OK and Copy, so index
            	// 1 there means copy.
            	case 1:
            		scrollPane.setPreferredSize(LARGE_SCROLLPANE_DIMENSION);
                    textArea.setText(details);
                    scrollUp(scrollPane);
                    textArea.setLineWrap(false);
                    textArea.setWrapStyleWord(false);
                    opts2 = new Object[] 
                    {   opts[0], opts[2] 
                    };
                    int retVal = JOptionPane.showOptionDialog(parentComponent, scrollPane, title + ": " + detailsButtonText,
                            JOptionPane.DEFAULT_OPTION, messageType, null, opts2, opts2[0]);
                    if (retVal == 1) 
                    {   ClipboardHandler.putStringToClipboard(StringUtil.toUpperCase(title) + ": \n" + message + "\n\n" + StringUtil.toUpperCase(detailsButtonText) + ":\n" + details);
                        JOptionPane.showMessageDialog(parentComponent, "The " +StringUtil.toLowerCase(title)+ " message and the " + StringUtil.toLowerCase(detailsButtonText) + " have been placed to the clipboard.");
                    }
                    break;
                case 2:
                	ClipboardHandler.putStringToClipboard(StringUtil.toUpperCase(title) + ": \n" + message + "\n\n" + StringUtil.toUpperCase(detailsButtonText) + ":\n" + details);
                    JOptionPane.showMessageDialog(parentComponent, "The " +StringUtil.toLowerCase(title)+ " message and the " + StringUtil.toLowerCase(detailsButtonText) + " have been placed to the clipboard.");
                    break;
            }
        }
        // Releasing the flag here lets the next show() open a dialog. The id check stops an
        // instance that did not set the flag from clearing it.
        synchronized (getClass()) 
        {   if (displayedId == myId) 
        	{	
        		displayed = false;
            }
        }
    }
    
    // Scrolls the pane back to the top once pending layout has been done.
    private void scrollUp(final JScrollPane sp)
    {   SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {   sp.getVerticalScrollBar().setValue(0);
            }
        });
    }
    
}
