package beldetia.calculations.ui;

import beldetia.calculations.ui.nmr.result.NMRInfoPane;

/**
 * Copies a whole table, whatever is selected, as tab separated text: the column names, then one
 * line per row (the NMR info pane's handler, under the name the other prediction windows use).
 */
public class FullTableTransferHandler extends NMRInfoPane.FullTableTransferHandler {
}
