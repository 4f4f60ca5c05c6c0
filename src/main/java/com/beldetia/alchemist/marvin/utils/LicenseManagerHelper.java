package com.beldetia.alchemist.marvin.utils;

import beldetia.license.LicenseManagerGUI;

import java.awt.Component;

import javax.swing.JDialog;

/**
 * Opens the License Manager dialog for the Alchemist applications (the wizards
 * find it by name).
 */
public final class LicenseManagerHelper {

    private LicenseManagerHelper() {
    }

    /**
     * Shows the License Manager dialog over the given component.
     *
     * @param owner parent component of the dialog
     */
    public static void showLicenseManager(Component owner) {
        JDialog dialog = LicenseManagerGUI.createDialog(owner);
        // Positioned after creation so it is centered over the owner. A null owner centers it on
        // the screen.
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }
}
