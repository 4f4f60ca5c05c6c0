/*
 * Holds one shared MolPrinter whose display options serve as common defaults. newInstance copies
 * the current options onto a new printer, so later changes to the shared printer do not reach it.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.MolPrinter;

public class MolPrinterFactory {

    private static final MolPrinter PRINTER = new MolPrinter();

    /**
     * MolPrinter for setting display options commonly used in MarkushEditor.
     */
    public static MolPrinter getCommonOptions(){
        return PRINTER;
    }

    public static MolPrinter newInstance() {
        MolPrinter printer = new MolPrinter();
        printer.setDispopts(PRINTER.getDispopts());
        printer.setDispoptsExt(PRINTER.getDispoptsExt());
        return printer;
    }
}
