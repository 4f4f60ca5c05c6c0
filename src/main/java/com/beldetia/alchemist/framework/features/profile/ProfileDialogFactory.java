/*
 * Builds a modal Swing dialog for browsing, creating, deleting, editing and choosing a default
 * among the profiles held by an application's ProfileSupport feature. getDialog checks that the
 * feature is present, places a ProfileDialogComponent's content pane above a centred Close button,
 * and saves all profiles when the dialog closes. The component lazily builds a sorted profile list
 * with Add, Delete and Default buttons on the left, and a scroll pane on the right. That scroll
 * pane shows the ProfileEditor's component for the selected profile, or a placeholder. Each
 * completed selection change first saves the outgoing profile through the editor and
 * ProfileSupport, then calls updateEditor to swap the view and refresh which buttons are enabled.
 */
package com.beldetia.alchemist.framework.features.profile;

import com.beldetia.alchemist.components.BackgroundImagePanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.utils.collections.SortedListModel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Utility factory to create profile dialogs for applications.
 *
 */
public class ProfileDialogFactory {
	/**
	 * Holds the widgets and selection state for one dialog; each getter creates its widget on the
	 * first call and returns the same instance afterwards, and getContentPane is the entry point
	 * that pulls all of them together.
	 */
	private static final class ProfileDialogComponent<T> {
		private static final String UNCHECKED = "unchecked";
		private final ProfileSupport profileSupport;
		private final ProfileEditor<T> editor;

		// swing components
		private JPanel contentPane = null;
		private JPanel controlPanel = null;
		private JList profileList = null;
		private JScrollPane editorContainer = null;
		private JPanel listContentPanel = null;
		private BackgroundImagePanel notSelectedPanel = null;

		// states
		@SuppressWarnings({UNCHECKED})
		private T lastSelectedProfile = null;

		/**
		 * Hands the selected profile to the editor as the new default, then disables itself
		 * because the selection is now the default; the repaint lets the cell renderer redraw
		 * every row against the new default.
		 */
		private final Action setDefaultAction = new AbstractAction("Default") {
			private static final long serialVersionUID = -5282606779580022306L;

			@Override
			public void actionPerformed(ActionEvent e) {
				final T profile = (T) getProfileList().getSelectedValue();
				if (profile != null) {
					editor.setDefaultProfile(profile);
					setEnabled(false);
					getProfileList().repaint();
				}
			}
		};

		private final Action deleteProfileAction = new AbstractAction("Delete") {
			private static final long serialVersionUID = -401759275149880110L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (getProfileList().getSelectedIndex() == -1) {
					return;
				}

				// The message turns plural when more than one value is selected, though the list
				// allows a single selection only.
				int choice = JOptionPane.showConfirmDialog(getContentPane(),
					"Do you want to remove selected profile"
					+ (getProfileList().getSelectedValues().length > 1 ? "s?" : "?"),
					"Remove profile", JOptionPane.YES_NO_OPTION);

				if (choice == JOptionPane.YES_OPTION) {
					// Copies the selection first, because clearing it empties getSelectedValues.
					List<Object> toRemove = new ArrayList<Object>();
					for (Object profile : getProfileList().getSelectedValues()) {
						toRemove.add(profile);
					}

					// Clearing fires the selection listener, which saves the outgoing profile and
					// resets lastSelectedProfile to null, so a later selection change will not
					// save a deleted profile.
					getProfileList().clearSelection();

					for (Object profile : toRemove) {
						((SortedListModel) getProfileList().getModel()).removeElement(profile);
						// A ClassCastException during deletion is logged and the loop moves on;
						// the element is already gone from the list model either way.
						try {
							editor.deleteProfile((T) profile);
						} catch (ClassCastException ex) {
							Logger.getLogger(ProfileDialogFactory.class.getName())
								.log(Level.SEVERE, "Invalid profile class", ex);
						}
					}
					// With the selection cleared, this shows the placeholder and disables Delete
					// and Default.
					updateEditor();
				}
			}
		};

		@SuppressWarnings(UNCHECKED)
		public ProfileDialogComponent(ProfileSupport profileSupport, ProfileEditor<T> editor) {
			this.profileSupport = profileSupport;
			this.editor = editor;

			// Nothing is selected when the dialog opens, so both actions start disabled until
			// updateEditor enables them.
			deleteProfileAction.setEnabled(false);
			setDefaultAction.setEnabled(false);
		}

		private JPanel getNotSelectedPanel() {
			if (notSelectedPanel == null) {
				notSelectedPanel = new BackgroundImagePanel(new BorderLayout());
				notSelectedPanel.add(
					new JLabel("<html><body><h1 style=\"color:gray;\">Select or create a profile.</h1></body></html>",
					JLabel.CENTER),
					BorderLayout.CENTER);
				notSelectedPanel.setBackground(Color.WHITE);
			}
			return notSelectedPanel;
		}

		private JList getProfileList() {
			if (profileList == null) {
				// The list is filled from ProfileSupport only once; after that, Add and Delete
				// edit the model directly, and SortedListModel keeps it ordered.
				Set<T> profiles = profileSupport.getProfiles();

				SortedListModel<T> model = new SortedListModel<T>();
				for (T profile : profiles) {
					model.addElement(profile);
				}

				profileList = new JList(model);
				profileList.setCellRenderer(editor.getCellRenderer());
				// Fixes the cell width at 150 pixels; the height follows the number of profiles, so
				// the surrounding scroll pane can scroll.
				profileList.setFixedCellWidth(150);
				// With single selection, Delete and Default always act on exactly one profile.
				profileList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				profileList.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Skips the intermediate events of a drag so the outgoing profile is saved
						// once per finished change.
						if (!e.getValueIsAdjusting()) {
							// current profile is changed
							if (lastSelectedProfile != null && editor.canSaveProfile(lastSelectedProfile)) {
								if (editor.saveProfile(lastSelectedProfile)) {
									profileSupport.saveProfiles();
								} else {
									Logger.getLogger(getClass().getName()).log(Level.WARNING,
										"Failed to save profile '" + lastSelectedProfile + "'");
								}
							}
							try {
								// Remembers the new selection, null when cleared, so the next
								// change knows which profile to save.
								lastSelectedProfile = (T) profileList.getSelectedValue();
							} catch (ClassCastException ex) {
								lastSelectedProfile = null;
							}
							updateEditor();
						}
					}
				});
			}
			return profileList;
		}

		/**
		 * Empties the viewport first, then fills it from the current selection. Default is enabled
		 * only when the selection is not already the default, and Delete follows canDeleteProfile.
		 * If the cast or the editor throws ClassCastException, the placeholder is shown instead.
		 */
		private void updateEditor() {
			getEditorContainer().setViewportView(null);
			if (getProfileList().getSelectedValue() == null) {
				getEditorContainer().setViewportView(getNotSelectedPanel());
				deleteProfileAction.setEnabled(false);
				setDefaultAction.setEnabled(false);
			} else {
				setDefaultAction.setEnabled(!editor.isDefaultProfile((T) profileList.getSelectedValue()));
				try {
					deleteProfileAction.setEnabled(editor.canDeleteProfile((T) profileList.getSelectedValue()));
					getEditorContainer().setViewportView(editor.getEditorComponent((T) profileList.getSelectedValue()));
				} catch (ClassCastException ex) {
					getEditorContainer().setViewportView(getNotSelectedPanel());
					Logger.getLogger(ProfileDialogFactory.class.getName())
						.log(Level.SEVERE, "Invalid profile class", ex);
				}
			}
			// Replacing the viewport view changes the component tree, so the content pane is
			// re-laid out and redrawn.
			getContentPane().validate();
			getContentPane().repaint();
		}

		private JScrollPane getEditorContainer() {
			if (editorContainer == null) {
				editorContainer = new JScrollPane();
				// Wraps the scroll pane's own border in a 10-pixel margin on the top, right and
				// bottom.
				editorContainer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 0, 10, 10),
					editorContainer.getBorder()));
			}
			return editorContainer;
		}

		private JPanel getListContentPanel() {
			if (listContentPanel == null) {
				listContentPanel = new JPanel(new BorderLayout());
				JScrollPane scroll = new JScrollPane(getProfileList(),
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				listContentPanel.add(scroll, BorderLayout.CENTER);
				// Moves the scroll pane's border onto the outer panel, so one frame surrounds both
				// the list and the button row.
				listContentPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(10, 10, 10, 5),
					scroll.getBorder()));
				scroll.setBorder(null);
				getProfileList().setBorder(null);

				listContentPanel.add(getControlPanel(), BorderLayout.SOUTH);
			}
			return listContentPanel;
		}

		private JPanel getControlPanel() {
			if (controlPanel == null) {
				controlPanel = new JPanel();
				// Matches the list background so the buttons blend into the framed list area.
				controlPanel.setBackground(getProfileList().getBackground());
				controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));

				controlPanel.add(new JButton(new AbstractAction("Add") {
					private static final long serialVersionUID = 8617614599248480790L;

					// Prompts repeatedly until the user cancels (null) or enters a name
					// ProfileSupport does not yet hold; the starting non-null value only serves to
					// enter the loop. A new profile is created by the editor and registered with
					// ProfileSupport, then added to the model and selected. Selecting it fires the
					// listener, which saves the previous profile and opens the editor. Setting
					// result to null then ends the loop.
					public void actionPerformed(ActionEvent e) {
						/* ask for a name then create a profile */
						String result = "";
						while (result != null) {
							result = JOptionPane.showInputDialog(getContentPane(),
								"New profile name",
								"Create new profile",
								JOptionPane.PLAIN_MESSAGE);

							if (result != null) {
								if (profileSupport.getProfile(result) == null) {
									T profile = editor.createProfile(result);
									profileSupport.addProfile(result, profile);
									((SortedListModel) getProfileList().getModel()).addElement(profile);
									getProfileList().setSelectedValue(profile, true);
									result = null;
								} else {
									// A duplicate name shows a warning, and the loop asks for
									// another name.
									JOptionPane.showMessageDialog(getContentPane(),
										"This profile name is already taken.",
										"Create new profile",
										JOptionPane.WARNING_MESSAGE);
								}
							}
						}
					}
				}));
				controlPanel.add(Box.createHorizontalStrut(5));
				controlPanel.add(new JButton(deleteProfileAction));
				controlPanel.add(Box.createHorizontalStrut(5));
				controlPanel.add(new JButton(setDefaultAction));
			}
			return controlPanel;
		}

		/**
		 * Root panel with the list column on the west and the editor area in the centre; it starts
		 * with the placeholder because nothing is selected yet.
		 */
		JComponent getContentPane() {
			if (contentPane == null) {
				contentPane = new JPanel(new BorderLayout());
				contentPane.add(getListContentPanel(), BorderLayout.WEST);
				contentPane.add(getEditorContainer(), BorderLayout.CENTER);
				getEditorContainer().setViewportView(getNotSelectedPanel());
			}
			return contentPane;
		}
	}

	/** creates profile dialog for an application
	 * 
	 * @param <T> class of the profile
	 * @param application main application of the program that keeps profiles
	 * @param editor implementation to the <code>JComponent</code>s for editing
	 * @return profile editor dialog
	 */
	public static <T> JDialog getDialog(final Application application, ProfileEditor<T> editor) {
		// Without the ProfileSupport feature there is nothing to list, so the call fails with
		// IllegalArgumentException.
		if (!application.hasFeature(ProfileSupport.class)) {
			throw new IllegalArgumentException("Profile Support is not installed for application.");
		}

		final ProfileSupport profileSupport = application.getFeature(ProfileSupport.class);

		// The owner is the window that contains the application's content pane, and the title is
		// the application title followed by " Profiles".
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(application.getContentPane()),
			application.getTitle() + " Profiles");

		// Closing from the window frame saves all profiles and disposes the dialog; the listener
		// removes itself so it cannot fire again.
		WindowListener windowListener = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				profileSupport.saveProfiles();

				dialog.removeWindowListener(this);
				dialog.dispose();
			}
		};

		// Does the same as closing the window, but removes the shared window listener explicitly.
		final Action closeAction = new AbstractAction("Close") {
			private static final long serialVersionUID = 6839115149890074368L;

			@Override
			public void actionPerformed(ActionEvent e) {
				profileSupport.saveProfiles();
				dialog.removeWindowListener(windowListener);
				dialog.dispose();
			}
		};

		final ProfileDialogComponent<T> dialogComponent = new ProfileDialogComponent<T>(profileSupport, editor);

		CellConstraints cc = new CellConstraints();
		// The two growing columns on either side centre the Close button's preferred-width column,
		// and the 4dlu row leaves a gap below it.
		FormLayout layout = new FormLayout(
			"fill:min:grow, pref, fill:min:grow",
			"pref, 4dlu");

		JPanel toolPanel = new JPanel(layout);
		JButton closeButton = new JButton(closeAction);
		closeButton.setName("closebutton");
		toolPanel.add(closeButton, cc.xy(2, 1));

		JPanel content = new JPanel(new BorderLayout());
		content.add(dialogComponent.getContentPane(), BorderLayout.CENTER);
		content.add(toolPanel, BorderLayout.SOUTH);

		dialog.setContentPane(content);
		dialog.addWindowListener(windowListener);

		// Because the default close operation does nothing, closing goes through the window
		// listener, which saves before disposing.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(application.getContentPane());
		// The dialog is returned hidden; being modal, the caller's setVisible(true) blocks until
		// the dialog is closed.
		dialog.setModal(true);

		return dialog;
	}
}
