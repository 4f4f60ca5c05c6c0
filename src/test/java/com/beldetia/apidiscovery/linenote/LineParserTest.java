package com.beldetia.apidiscovery.linenote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Parsing of a command line with comma-separated parameters.
 */
public class LineParserTest {

    @Test
    public void parsesCommandAndParameters() {
        // The first item is the command. "key: value" gives a parameter, and a bare word maps to
        // an empty value.
        ParseRes r = LineParser.parse("calc, unit: kJ/mol, fast");
        assertEquals("calc", r.getCommand());
        assertEquals("kJ/mol", r.getParameters().get("unit"));
        assertEquals("", r.getParameters().get("fast"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsParametersWithoutComma() {
        // Text after the command without a separating comma is refused.
        LineParser.parse("calc x");
    }
}
