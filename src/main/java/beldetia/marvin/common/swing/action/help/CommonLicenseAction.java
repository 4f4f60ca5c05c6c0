package beldetia.marvin.common.swing.action.help;

import beldetia.license.LicenseManager;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * "Add License...": the user chooses a licence file, which is handed to the licence manager (it checks
 * the file as for any other licence), and the panel's licence state is read again.
 */
public class CommonLicenseAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel panel;

    public CommonLicenseAction(MolPanel panel) {
        this.panel = panel;
        putValue(NAME, "Add License...");
        // The mnemonic must be an int key code; 'L' equals KeyEvent.VK_L.
        putValue(MNEMONIC_KEY, (int) 'L');
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose a license file");
        fc.setFileFilter(new FileNameExtensionFilter("License files (*.cxl, *.xml)", "cxl", "xml"));
        // Cancel or a chooser error leaves the licence settings untouched.
        if (fc.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        // The absolute path keeps the setting independent of the working directory.
        LicenseManager.setLicenseFile(f.getAbsolutePath());
        // Reads the licences again after the path is set, so the new file is included.
        LicenseManager.refresh();
        JOptionPane.showMessageDialog(panel, "License file set: " + f.getName() + "\nRestart the application if the feature stays unavailable.",
                                      "License", JOptionPane.INFORMATION_MESSAGE);
    }
}
