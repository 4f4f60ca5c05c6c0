/*
 * Asks for confirmation when a Save As approval would write over files that already exist. On each
 * approve action it first adds the filter's extension to the selected name, then builds the dialog
 * buttons, then collects the names of target files that exist. The dialog appears only when there
 * are such names and the current save type is overwrite. The answer either sets the preferred save
 * type on the chooser or cancels the selection.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * This class is responsible if custom save type selection is needed.
 *
 *
 */
public class ConfirmHandler implements ActionListener {

    private static final String APPEND = "Append";

    private static final String OVERWRITE = "Overwrite";

    private static final String CANCEL = "Cancel";

    private final MoleculeFileChooserComposit mfcc;

    /**
     * Button labels for the dialog, rebuilt on every approval because the choice of buttons
     * depends on whether appending is possible.
     */
    private Object[] options = null;

    /**
     * Index into options of the preselected button; stays -1 until createButtonTitles has run.
     */
    private int defaultOption = -1;

    /**
     * Creates a new ConfirmHandler.
     *
     * @param mfcc JFileChooser part wich has to change.
     */
    public ConfirmHandler(MoleculeFileChooserComposit mfcc) {
        this.mfcc = mfcc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Other commands, such as a cancel, pass through untouched.
        if (e.getActionCommand().equals("ApproveSelection")) {
            // Must come before getExisitingFileNames so the existence check uses the final name
            // with its extension.
            straightenExtension();
            createButtonTitles();
            String exisitingFiles = getExisitingFileNames();
            if (exisitingFiles.length() != 0 && SaveType.OVERWRITE == mfcc.getSaveType()) {
                int option = JOptionPane.showOptionDialog (
                        mfcc.getComponent(),
                        "Do you want to overwrite the following file(s)?\n\n"+exisitingFiles,
                        "Are you sure?",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[defaultOption]);
                // A result of -1 means the dialog was closed without a button; that case, like
                // Cancel, cancels the chooser selection.
                if (-1 != option && options[option] == "Overwrite") {
                    mfcc.setPreferredSaveType(SaveType.OVERWRITE);
                } else if(-1 != option && options[option] == "Append"){
                    mfcc.setPreferredSaveType(SaveType.APPEND);
                } else {
                    mfcc.cancelSelection();
                }
            }
        }
    }

    private void createButtonTitles() {
        SaveType saveType = mfcc.getSaveType();
        boolean appendable = mfcc.isAppendPossible();
        if (appendable) {
            options = new Object [] {APPEND, OVERWRITE, CANCEL};
            if (SaveType.OVERWRITE == saveType) {
                // Appendable and overwrite gives index 2, the Cancel button. Since the dialog only
                // opens under overwrite, the preselected button there is always Cancel.
                defaultOption = 2;
            } else {
                defaultOption = 0;
            }
        } else {
            // Without append only two buttons remain, so Cancel moves to index 1.
            options = new Object[] {OVERWRITE, CANCEL};
            defaultOption = 1;
        }
    }

    /**
     * Get the exisiting file names. (save file or files)
     *
     * @return The list of exisiting files.
     */
    protected String getExisitingFileNames() {
        // Returns an empty string when no target exists, which actionPerformed treats as nothing
        // to confirm.
        if (SaveStructure.MultippleFile == mfcc.getStructuryType()) {
            return getMultipleExisitingFileNames();
        } else {
            return getSingleExisitingFileNames();
        }
    }

    /**
     * Same as {@link #getExisitingFileNames()} if the structure type is single.
     *
     * @return The existing file name of the selected file.
     */
    protected String getSingleExisitingFileNames() {
        if(mfcc.getSelectedFile().exists()) {
            return mfcc.getSelectedFile().getName();
        }
        return "";
    }

    /**
     * 
     * Same as {@link #getExisitingFileNames()} if the structure type is multiple.
     *
     * @return The existing file names of the selected file.
     */
    protected String getMultipleExisitingFileNames() {
        StringBuilder exisitingFiles = new StringBuilder();
        // Checks every file that the base path and fragment count expand to, and lists the
        // existing names one per line for the dialog text.
        List<File> files = FileUtil.getFileList(mfcc.getSelectedFile().getAbsolutePath(), mfcc.getFragCount());
        for (File file : files) {
            if (file.exists()) {
                exisitingFiles.append(file.getName()).append("\n");
            }
        }
        return exisitingFiles.toString();
    }

    private void straightenExtension() {
        // When the active filter rejects the name, "." plus the filter's extension is appended;
        // this cast assumes the active filter is a MolFileFilter.
        if (!mfcc.getFileFilter().accept(mfcc.getSelectedFile())) {
            mfcc.setSelectedFile(new File(mfcc.getSelectedFile().getAbsolutePath() + "." + ((MolFileFilter) mfcc.getFileFilter()).getExtension()));
        }
    }
}
