package com.beldetia.calculations.io.formats;

import com.beldetia.calculations.io.Segmenter;

/** Records of SMILES files: one structure a line (with CXSMILES extensions, if any). */
public class SmilesSegmenter extends Segmenter {

    @Override
    public String getCxnFormatName() {
        return "smiles";
    }

    @Override
    protected boolean isLastLine(String line) {
        // Every line ends a record, so each line holds one structure.
        return true;
    }
}
