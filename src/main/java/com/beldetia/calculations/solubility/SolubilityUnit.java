/*
 * The three units a solubility value can be given in, each with a Parameter name that matches its
 * display text.
 */
package com.beldetia.calculations.solubility;

import beldetia.calculator.Parameter;

/**
 * Enumeration for different solubility units.
 */
public enum SolubilityUnit {

    /**
     * Unit mg/ml
     */
    @Parameter(name="mg/ml")
    MGPERML {
        // toString gives the unit label instead of the constant name; for example, MGPERML prints
        // as mg/ml.
        @Override
        public String toString(){
            return "mg/ml";
        }
    },

    /**
     * Unit mol/l
     */
    @Parameter(name="mol/l")
    MOLPERL {
        @Override
        public String toString(){
            return "mol/l";
        }
    },

    /**
     * Unit logS
     */
    @Parameter(name="logS")
    LOGS {
        @Override
        public String toString(){
            return "logS";
        }
    };

}
