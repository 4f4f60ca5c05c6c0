/*
 * Holds the coefficients of a fragment-based solubility model: a constant term, two scalar
 * contributions, and a list of SMARTS-defined fragments paired by position with a list of numeric
 * contributions. The no-argument constructor fills every field from the built-in default tables,
 * and the other constructor takes caller-supplied values after checking that the two lists have
 * equal length. readFromJson and writeToJson move the whole object to and from JSON through Gson,
 * using a nested adapter that turns each Fragment into one string of its SMARTS patterns and back.
 * Values are exposed only through accessors; there are no setters.
 */
package com.beldetia.calculations.solubility.fragments;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static com.beldetia.calculations.solubility.fragments.Fragment.fromSmarts;

/**
 * Parameters for fragment based solubility calculation.
 *
 */
public class FragmentBasedSolubilityParameters {

    /**
     * Stores both lists as given, without copying, so a caller that later edits a list it passed
     * in also changes this object; the i-th contribution goes with the i-th fragment.
     */
    public FragmentBasedSolubilityParameters(
            double constant, double sqrtMassContribution,
            double hydrophobicCarbonContribution,
            List<Fragment> fragments, List<Double> fragmentContributions) {
        // Unequal sizes throw IllegalArgumentException before any field is set; for example, three
        // fragments with two contributions fails here.
        Preconditions.checkArgument(fragments.size() == fragmentContributions.size(),
                "Fragments and contributions count must be equal.");
        this.constant = constant;
        this.sqrtMassContribution = sqrtMassContribution;
        this.hydrophobicCarbonContribution = hydrophobicCarbonContribution;
        this.fragments = fragments;
        this.fragmentContributions = fragmentContributions;
    }

    /**
     * Gson also calls this constructor when reading JSON and then overwrites, by reflection, each
     * field present in the input, so fields absent from the JSON keep these defaults.
     */
    public FragmentBasedSolubilityParameters() {
        this(DEFAULT_CONSTANT, DEFAULT_SQRT_MOL_MASS_CONTR,
                DEFAULT_HIDROPHOBIC_C_CONTR, DEFAULT_FRAGMENTS, DEFAULT_FRAGMENT_CONTRIBUTIONS);
    }

    /**
     * Builds a new Gson on each call with FragmentAdapter registered, so each fragment is read
     * from a single delimited string rather than as an object; the JSON keys are the private field
     * names, and static fields are skipped by Gson.
     */
    public static FragmentBasedSolubilityParameters readFromJson(String json) {
        final Gson gson = new GsonBuilder().registerTypeAdapter(Fragment.class, new FragmentAdapter()).create();
        return gson.fromJson(json, FragmentBasedSolubilityParameters.class);
    }

    /**
     * Uses the same adapter as readFromJson, so this output reads back with the same numbers and
     * SMARTS patterns, provided no pattern contains the delimiter.
     */
    public String writeToJson() {
        final Gson gson = new GsonBuilder().registerTypeAdapter(Fragment.class, new FragmentAdapter()).create();
        return gson.toJson(this);
    }

    public double constant() {
        return constant;
    }

    public double sqrtMassContribution() {
        return sqrtMassContribution;
    }

    public double hydrophobicCarbonContribution() {
        return hydrophobicCarbonContribution;
    }

    /**
     * Returns the stored list itself; for default instances this is the shared fixed-size list
     * from Arrays.asList, so add and remove throw, and set changes every default instance.
     */
    public List<Fragment> fragments() {
        return fragments;
    }

    public List<Double> fragmentContributions() {
        return fragmentContributions;
    }

    /**
     * Field names double as JSON keys, so renaming one changes the JSON format read and written
     * above.
     */
    private final double constant;
    private final double sqrtMassContribution;
    private final double hydrophobicCarbonContribution;
    private final List<Fragment> fragments;
    private final List<Double> fragmentContributions;

    private static final double DEFAULT_CONSTANT = 0.3899;
    private static final double DEFAULT_SQRT_MOL_MASS_CONTR = 0.00000464;
    private static final double DEFAULT_HIDROPHOBIC_C_CONTR = -0.2316;
    /**
     * Each fromSmarts call builds one fragment from one or more SMARTS patterns; its position must
     * match the entry at the same position in DEFAULT_FRAGMENT_CONTRIBUTIONS.
     */
    private static final List<Fragment> DEFAULT_FRAGMENTS = Arrays.asList(
            fromSmarts("[CX4;H4]", "[CX4;H3]"),
            fromSmarts("[CX4;H3][#6]"),
            fromSmarts("[CX4;H3][CX4,c,F,Cl,Br,I]"),
            fromSmarts("[CX4;H3][CX3,c,F,Cl,Br,I]=[#8,#7]"),
            fromSmarts("[CX4;H3][CX4,c,F,Cl,Br,I]~[#8,#7]"),

            fromSmarts("[CX4;H2]"),
            fromSmarts("[CX4;H2][#6]"),
            fromSmarts("[CX4;H2]([#6])[#6]"),
            fromSmarts("[CX4;H2]([#6X4,c,F,Cl,Br,I])[#6X4,c,F,Cl,Br,I]"),
            fromSmarts("[CX4;H2][#6]=[#8,#7]"),
            fromSmarts("[CX4;H2][CX4,c,F,Cl,Br,I]~[#8,#7]"),
            fromSmarts("[CX4;H2]([CX4,c,F,Cl,Br,I])[CX4,c,F,Cl,Br,I]~[#8,#7]"),
            fromSmarts("[CX4;H2]-[OH,NH2,NH]"),

            fromSmarts("[CX4;H]"),
            fromSmarts("[CX4;H]([#6])[#6]"),
            fromSmarts("[CX4;H]([#6])([#6])[#6]"),
            fromSmarts("[CX4;H]([#6X4,c,F,Cl,Br,I])([#6X4,c,F,Cl,Br,I])[#6X4,c,F,Cl,Br,I]"),
            fromSmarts("[CX4;H1]-[OH,NH2,NH]"),

            fromSmarts("[CX4;H0]","[CX4;H0][#6]","[CX4;H0]([#6])[#6]"),
            fromSmarts("[CX4;H0]([#6])([#6])[#6]"),
            fromSmarts("[CX4;H0]([#6])([#6])([#6])[#6]", "[CX4;H0]([#6X4,c])([#6X4,c])([#6X4,c])[#6]", "[CX4;H0]([#6X4,c])([#6X4,c])([#6X4,c])[#6X4,c]"),

            fromSmarts("[C;H2]=*"),
            fromSmarts("[C;H1]=*"),
            fromSmarts("[C;H0]=*"),
            fromSmarts("[C;H1]=O"),
            fromSmarts("[C;H0]=O"),
            fromSmarts("[C;r]=O"),
            fromSmarts("C(=C)=C", "C#*"),

            fromSmarts("[c;H1](~c)~c"),
            fromSmarts("[c;H1;r6](~c)~c"),
            fromSmarts("[c;H1](~c)~[a;!c]"),
            fromSmarts("[c;H1](~[a;!c])~[a;!c]"),
            fromSmarts("[c;H0](~[a;!c])~[a;!c]"),
            fromSmarts("[c;H0](~[!#6])(~[a;!c])~[a;!c]"),
            fromSmarts("[c;H0](~*)(~c)~c", "[c;H0](~C)(~c)~[a;!c]"),
            fromSmarts("[c;H0](~[CX4,F,Cl,Br,I])(~c)~c", "[c;H0](~[CX4,F,Cl,Br,I])(~c)~[a;!c]"),
            fromSmarts("[c;H0](~c)(~[c])~c"),
            fromSmarts("[c;H0](~[!#6;!F;!Cl])(~c)~c"),
            fromSmarts("[c;H0](~[!#6])(~c)~[a;!c]"),

            fromSmarts("[#8;H1]"),
            fromSmarts("[#8;H1]C"),
            fromSmarts("[#8;H0]"),
            fromSmarts("[#8;H0]C=O"),
            fromSmarts("[#8;H0]([#6X4])[#6X4]"),
            fromSmarts("[#8]=C", "[#8]=c"),
            fromSmarts("[#8]=C([#6])[#6]", "[#8]=c([#6])[#6]"),
            fromSmarts("[o]"),
            fromSmarts("[OX1]~S", "[OX1]~P"),
            fromSmarts("[OX2](*)[P]"),

            fromSmarts("[N;H2]", "[N;H2][C]"),
            fromSmarts("[N;H1]"),
            fromSmarts("[N;H1]([#6X4])"),
            fromSmarts("[N;H1]([#6X4])[#6X4]"),
            fromSmarts("[N;H1;r]"),
            fromSmarts("[N;H0]"),
            fromSmarts("[N;H0]([#6X4])", "[N;H0]([#6X4])[#6X4]", "[N;H0]([#6X4])([#6X4])[#6X4]"),
            fromSmarts("[N;H0;r]([#6X4])([#6X4])[#6X4]"),
            fromSmarts("[n]"),
            fromSmarts("[n]~[n]","[n]~[*]~[n]"),
            fromSmarts("[nH]"),
            fromSmarts("[N]=*"),
            fromSmarts("N#*", "N(=*)=*"),
            fromSmarts("[NX3](O)=O", "[NX3](O)-O"),

            fromSmarts("[S;H1]"),
            fromSmarts("[S;H0]"),
            fromSmarts("s",
                    "[S;H0]1*=**=*1",
                    "[S;H0]1*:**:*1",
                    "[S;H0]1*=**:*1",
                    "[S;H0]1*=*~*~*=*1",
                    "[S;H0]1*:*~*~*:*1",
                    "[S;H0]1*=*~*~*:*1"),
            fromSmarts("[SX3]=[OX1]", "[SX4](=[OX1])=[OX1]", "[SX3]-[OX1]", "[SX4](-[OX1])-[OX1]"),

            fromSmarts("[PX3]", "[PX4]"),
            fromSmarts("[F]"),
            fromSmarts("[Cl]"),
            fromSmarts("[Br]"),
            fromSmarts("[I]"),
            fromSmarts("[F]c"),
            fromSmarts("[Cl]c"),
            fromSmarts("[Br]c"),
            fromSmarts("[I]c")
    );

    /**
     * Ordered like DEFAULT_FRAGMENTS; adding or removing an entry in only one of the two lists
     * shifts every later pairing or fails the size check in the constructor.
     */
    private static final List<Double> DEFAULT_FRAGMENT_CONTRIBUTIONS = Arrays.asList(
            0.2896,
            -0.1064,
            -0.3804,
            0.2120,
            -0.0251,
            0.0697,
            -0.0541,

            -0.1940,
            -0.3150,
            0.2022,
            0.0607,
            -0.0795,
            0.0652,
            0.1878,

            -0.2123,
            0.0739,
            -0.1664,
            -0.2601,
            -0.4031,

            -0.5134,
            0.2601,
            -0.0620,
            -0.4438,
            -0.1859,

            -0.2268,
            -0.7243,
            -0.6998,
            -0.6974,

            -0.3693,
            -0.2901,
            -0.0356,
            -0.4255,
            -0.1317,
            -1.0256,
            -0.4525,

            -0.2139,
            -0.7033,
            -0.3394,
            -0.6330,

            0.4168,
            0.2510,
            -0.3220,
            -0.2388,

            -0.2576,
            0.4141,
            0.2254,
            -0.0389,
            -0.1644,

            -0.8126,
            0.1963,
            -0.1108,
            -0.1730,

            -0.0470,
            0.1674,
            0.1474,
            -0.5073,

            0.0096,
            0.3390,

            -0.0639,
            -0.0866,
            -0.1838,

            0.5064,
            -0.1160,

            -0.6403,
            -1.1130,

            -0.6799,
            0.0866,

            1.0396,
            -0.2890,
            -0.6950,

            -0.8977,
            -1.6440,
            -0.3969,
            -0.8973,
            -1.2205,
            -1.1923
    );

    /**
     * Writes a Fragment as one JSON string instead of Gson's reflective object form and reads it
     * back through fromSmarts; a JSON null maps to a null fragment in both directions.
     */
    private static class FragmentAdapter extends TypeAdapter<Fragment> {

        /**
         * Written between patterns and also used as the split regex on read; it has no regex
         * metacharacters, so it matches literally, and a pattern that itself contained " , " would
         * come back as two patterns.
         */
        private static final String SMARTS_DELIMITER = " , ";

        @Override
        public void write(JsonWriter out, Fragment value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            final StringBuilder sb = new StringBuilder();
            // The delimiter goes only between items, so the patterns [N;H2] and [N;H2][C] give
            // "[N;H2] , [N;H2][C]"; a single pattern is written without any delimiter.
            for (final Iterator<String> it = value.smarts().iterator(); it.hasNext();) {
                sb.append(it.next());
                if (it.hasNext())
                    sb.append(SMARTS_DELIMITER);
            }
            out.value(sb.toString());
        }

        @Override
        public Fragment read(JsonReader in) throws IOException {
            // Consumes the null token so the reader is positioned at the next value.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            final String s = in.nextString();
            // Reverses write: "[N;H2] , [N;H2][C]" splits into two patterns, and a string without
            // the delimiter becomes a one-element array; an empty string yields one empty pattern.
            final String[] smarts = s.split(SMARTS_DELIMITER);
            return fromSmarts(smarts);
        }
    }

}
