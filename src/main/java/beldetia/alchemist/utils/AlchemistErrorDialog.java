/*
 * Shows a modal error window with a short message and, when an exception is given, a Details
 * button that reveals its full stack trace. Each public showError overload builds a new instance
 * with the chosen owner and passes it to the protected showError. That method stores the message
 * and exception and queues initializeAndShow on the Swing event thread. initializeAndShow loads
 * the shared icon, builds the component tree through lazy getters rooted at getPnlContainer, fills
 * the texts and shows the dialog. The Details listener and the removed flag swap the stack-trace
 * pane in and out of the message panel.
 */
package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class AlchemistErrorDialog {	
	
	private static final long serialVersionUID = 5808183940665721300L;
	
	/**
	 * Holds the stack-trace text; it sits inside jScrollPane and is seen only while the details
	 * view is open.
	 */
	private JTextPane txtErrorDesc = null;
	private JPanel pnlTop = null;
	private JButton buttDetails = null;
	private Exception exception = null;
	private String errorMessage = null;
	/**
	 * True while the stack-trace pane is out of pnlMessage. The Details listener reads it to pick
	 * the layout to switch to and then flips it, so it starts true to match the collapsed layout
	 * built by getPnlMessage.
	 */
	private boolean removed = true;
	private JPanel pnlContainer = null;
	private JButton buttOk = null;
	private JPanel pnlButtons = null;
	private JPanel pnlIcon = null;
	private JPanel pnlMessage = null;
	private JScrollPane jScrollPane = null;
	
	/**
	 * Loaded once by loadImages, then shared by every instance and painted by the panel from
	 * getPnlIcon.
	 */
	private static Image errorIcon = null;
	
	private JTextPane txtError = null;
	
	/**
	 * Created by whichever constructor the caller picks; all three variants make it modal.
	 */
	private final JDialog errorDialog;
	
	public static void showError(String humanReadableErrorMessage) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog();
		
		showError(alchemistError, humanReadableErrorMessage, null);
	}
	
	public static void showError(Exception exception) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog();
		
		showError(alchemistError, null, exception);
	}
	
	public static void showError(String humanReadableErrorMessage, Exception exception) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog();
		
		showError(alchemistError, humanReadableErrorMessage, exception);
	}
	
	public static void showError(Frame parentFrame, String humanReadableErrorMessage) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog(parentFrame);
		
		showError(alchemistError, humanReadableErrorMessage, null);
	}
	
	public static void showError(Frame parentFrame, Exception exception) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog(parentFrame);
		
		showError(alchemistError, null, exception);
	}
	
	public static void showError(Frame parentFrame, String humanReadableErrorMessage, Exception exception) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog(parentFrame);
		
		showError(alchemistError, humanReadableErrorMessage, exception);
	}
	
	public static void showError(Dialog parentDialog, String humanReadableErrorMessage) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog(parentDialog);
		
		showError(alchemistError, humanReadableErrorMessage, null);
	}
	
	public static void showError(Dialog parentDialog, Exception exception) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog(parentDialog);
		
		showError(alchemistError, null, exception);
	}
	
	public static void showError(Dialog parentDialog, String humanReadableErrorMessage, Exception exception) {
		final AlchemistErrorDialog alchemistError = new AlchemistErrorDialog(parentDialog);
		
		showError(alchemistError, humanReadableErrorMessage, exception);
	}
	
	/**
	 * Returns at once: the fields are set and the dialog is built and shown in a task queued with
	 * invokeLater, so all Swing work on it runs on the event thread whichever thread reported the
	 * error.
	 */
	protected static void showError(final AlchemistErrorDialog error, final String message, final Exception exception) {
		final AlchemistErrorDialog aError = error;
		final String msg = message;
		final Exception ex = exception;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				aError.errorMessage = msg;
				aError.exception = ex;
				
				aError.initializeAndShow();
			}
		});
	}
	
	protected AlchemistErrorDialog(Frame parentFrame) {
		this.errorDialog = new JDialog(parentFrame, true);
	}
	
	protected AlchemistErrorDialog(Dialog parentDialog) {
		this.errorDialog = new JDialog(parentDialog, true);
	}
	
	/**
	 * The no-argument JDialog is not modal, so modality is set here to match the two owner
	 * variants.
	 */
	protected AlchemistErrorDialog() {
		this.errorDialog = new JDialog();
		this.errorDialog.setModal(true);
	}
	
	/**
	 * The first call starts loading the image from the classpath and blocks until the MediaTracker
	 * reports it done; later calls see the cached icon and do nothing. An interrupt ends the wait
	 * early without an error.
	 */
	private void loadImages() {
		if (AlchemistErrorDialog.errorIcon == null) {
			final MediaTracker mediaTracker = new MediaTracker(this.errorDialog);
			
			AlchemistErrorDialog.errorIcon = this.errorDialog.getToolkit().getImage(this.getClass().getResource("/beldetia/alchemist/images/critical_error.gif"));
			
			mediaTracker.addImage(AlchemistErrorDialog.errorIcon, 0);
			
			try {
				mediaTracker.waitForAll();
			} catch (InterruptedException e) {}
		}
	}
	
	private void initializeAndShow() {
		this.loadImages();
		
		this.errorDialog.setSize(new Dimension(400, 130));
		// Calling getPnlContainer here builds every panel, button and text pane through the lazy
		// getters, so buttDetails, txtErrorDesc and txtError, read directly below, exist only
		// after this line.
		this.errorDialog.setContentPane(this.getPnlContainer());
		this.errorDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.errorDialog.setLocationRelativeTo(null);
		this.errorDialog.setTitle("Error");
		
		// The Details button appears only when there is a stack trace to reveal.
		this.buttDetails.setVisible(this.exception != null);
		
		if (this.exception != null) {
			// The writer prints into an in-memory buffer; close flushes it, so the buffer holds
			// the whole trace before toString turns it into text with the platform default
			// charset.
			final ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
			final PrintWriter messageWriter = new PrintWriter(messageStream);
			
			this.exception.printStackTrace(messageWriter);
			messageWriter.close();
			
			final String message = messageStream.toString();
			
			this.txtErrorDesc.setText(message);
			
			// With no message given, the exception's own message stands in; if that is null too,
			// the headline text stays empty.
			if (this.errorMessage == null) {
				this.errorMessage = this.exception.getMessage();
			}
		}
		
		if (this.errorMessage != null) {
			this.txtError.setText(this.errorMessage);
		}
		
		// Because the dialog is modal, this call does not return until the dialog is disposed by
		// the Close button or the window's close box.
		this.errorDialog.setVisible(true);
	}
	
	private JTextPane getTxtErrorDesc() {
		if (this.txtErrorDesc == null) {
			this.txtErrorDesc = new JTextPane();
			
			//error description is not editable.
			this.txtErrorDesc.setEditable(false);
			
			this.txtErrorDesc.setOpaque(false);
			this.txtErrorDesc.setVisible(true);
		}
		
		return this.txtErrorDesc;
	}
	private JPanel getPnlTop() {
		if (this.pnlTop == null) {
			this.pnlTop = new JPanel();
			this.pnlTop.setLayout(new BorderLayout());
			this.pnlTop.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			this.pnlTop.add(this.getTxtError(), BorderLayout.NORTH);
		}
		
		return this.pnlTop;
	}
	private JButton getButtDetails() {
		if (this.buttDetails == null) {
			this.buttDetails = new JButton();
			this.buttDetails.setText("Details");
			this.buttDetails.setVisible(true);
			this.buttDetails.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Expanded to collapsed: the scroll pane is dropped and pnlTop returns to the
					// centre. Collapsed to expanded: pnlTop moves to the top edge and the scroll
					// pane takes the centre. pnlTop is removed before being re-added so that it
					// takes its new BorderLayout position.
					if (!removed) {
						pnlMessage.remove(jScrollPane);
						pnlMessage.remove(pnlTop);
						pnlMessage.add(pnlTop, BorderLayout.CENTER);
					} else {
						pnlMessage.remove(pnlTop);
						pnlMessage.add(jScrollPane, BorderLayout.CENTER);
						pnlMessage.add(pnlTop, BorderLayout.NORTH);
					}
					
					removed = !removed;
					
					// updateUI reinstalls the look and feel on the panel, which also revalidates
					// and repaints it so the swapped components show.
					pnlContainer.updateUI();
				}
			});
		}
		return this.buttDetails;
	}
	private JPanel getPnlContainer() {
		if (this.pnlContainer == null) {
			this.pnlContainer = new JPanel();
			this.pnlContainer.setLayout(new BorderLayout());
			this.pnlContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			this.pnlContainer.add(this.getPnlButtons(), BorderLayout.EAST);
			this.pnlContainer.add(this.getPnlIcon(), BorderLayout.WEST);
			this.pnlContainer.add(this.getPnlMessage(), BorderLayout.CENTER);
		}
		
		return this.pnlContainer;
	}
	private JButton getButtOk() {
		if (this.buttOk == null) {
			this.buttOk = new JButton();
			this.buttOk.setText("Close");
			this.buttOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					errorDialog.dispose();
				}
			});
		}
		return this.buttOk;
	}
	private JPanel getPnlButtons() {
		if (this.pnlButtons == null) {
			this.pnlButtons = new JPanel();
			// The panel handed to BoxLayout is the one just assigned, so the nested getPnlButtons
			// call returns it instead of creating another; the buttons stack vertically, Close
			// above Details.
			this.pnlButtons.setLayout(new BoxLayout(this.getPnlButtons(), BoxLayout.Y_AXIS));
			this.pnlButtons.add(this.getButtOk(), null);
			this.pnlButtons.add(this.getButtDetails(), null);
		}
		
		return this.pnlButtons;
	}
	private JPanel getPnlIcon() {
		if (this.pnlIcon == null) {
			this.pnlIcon = new JPanel() {
				
				private static final long serialVersionUID = -7272715283502135747L;
				
				public void paintComponent(Graphics g) {
					// The icon is drawn at (5, 5) before super.paintComponent runs; because the
					// panel is not opaque, the superclass does not fill its background over the
					// image.
					g.drawImage(AlchemistErrorDialog.errorIcon, 5, 5, null);
					
					super.paintComponent(g);
				}
			};
			
			// Fixed at 42 pixels wide so the icon column neither grows nor shrinks as the dialog
			// resizes.
			this.pnlIcon.setMaximumSize(new Dimension(42, Short.MAX_VALUE));
			this.pnlIcon.setPreferredSize(new Dimension(42, 10));
			this.pnlIcon.setMinimumSize(new Dimension(42, 10));
			this.pnlIcon.setOpaque(false);
		}
		
		return this.pnlIcon;
	}
	private JPanel getPnlMessage() {
		if (this.pnlMessage == null) {
			this.pnlMessage = new JPanel();
			this.pnlMessage.setLayout(new BorderLayout());
			this.pnlMessage.add(this.getPnlTop(), BorderLayout.CENTER);
			
			// Only creates the scroll pane; it is added to pnlMessage later, when the Details
			// button expands the view.
			this.jScrollPane = this.getJScrollPane();
		}
		
		return this.pnlMessage;
	}
	private JScrollPane getJScrollPane() {
		if (this.jScrollPane == null) {
			this.jScrollPane = new JScrollPane(this.getTxtErrorDesc());
			// An empty 5-pixel margin sits outside a lowered bevel that frames the trace text.
			this.jScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
		}
		
		return this.jScrollPane;
	}
	private JTextPane getTxtError() {
		if (this.txtError == null) {
			this.txtError = new JTextPane();
			this.txtError.setOpaque(false);
			this.txtError.setEditable(false);
			this.txtError.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
		}
		
		return this.txtError;
	}
}
