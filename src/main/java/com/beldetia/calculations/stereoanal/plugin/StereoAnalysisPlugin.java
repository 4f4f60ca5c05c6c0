/*
 * Exposes stereocenter analysis as a calculator plugin. The caller hands in a molecule, sets a
 * "type" parameter, then calls run, which builds a StereoAnalysis over that molecule. getResult
 * needs run to have been called first, because only run sets the calculator field. The type
 * "allStereo" yields a text listing of all centers. Any other type is resolved by reflection to a
 * public no-argument calculator method, and the list it returns is flattened into a sorted array
 * of primary atom indexes.
 */
package com.beldetia.calculations.stereoanal.plugin;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoanal.StereoAnalysis;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class StereoAnalysisPlugin extends CalculatorPlugin {

    private static final String[] TYPES = {
            "atrop",
            "axial",
            "cistrans",
            "tetrahedral"
    };

    private StereoAnalysis calculator;
    private Object[] types;
    private Molecule inputMol;

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMol = mol;
    }

    @Override
    public boolean run() throws PluginException {
        calculator = new StereoAnalysis(inputMol);
        return true;
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        // Keeps only the "type" property, as a one-element array; if the property is absent, that
        // single element is null.
        this.types = new Object[]{params.getProperty("type")};
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        final String typestr = type.toString();
        // This match ignores case, but the reflective lookup below is case-sensitive, so any other
        // name must match the method name exactly.
        if (typestr.equalsIgnoreCase("allStereo")) {
            return toString(calculator.allStereoCenters());
        }

        // any other type names a no-arg method of the calculator returning a list of stereocenters
        try {
            // getMethod sees only public methods, inherited ones included; an unknown name, or any
            // exception thrown by the invoked method, ends up rethrown as IllegalArgumentException
            // by the catch.
            Method method = calculator.getClass().getMethod(typestr);
            if (List.class.isAssignableFrom(method.getReturnType())) {
                Object o = method.invoke(calculator);
                if (o instanceof List) {
                    List<StereoCenter> result = (List<StereoCenter>) o;
                    return toArray(result);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid function: " + typestr, e);
        }

        // Reached when the method exists but does not declare a List return type, or returns
        // something that is not a List, such as null.
        throw new PluginException("Invalid stereo descriptor type! Types: " + Arrays.toString(TYPES));
    }

    @Override
    public String getProductName() {
        return "Isomers Plugin Group";
    }

    private String toString(List<? extends StereoCenter> result) {
        // An empty list gives "NONE\n" rather than an empty string; otherwise each center's
        // toString is followed by its own newline.
        if (result.isEmpty()) return "NONE\n";

        StringBuffer sb = new StringBuffer();
        for (StereoCenter sc : result) {
            sb.append(sc);
            sb.append("\n");
        }
        return sb.toString();
    }

    private int[] toArray(List<? extends StereoCenter> result) {
        ImmutableList.Builder<Integer> builder = new ImmutableList.Builder<Integer>();
        for (StereoCenter sc : result) {
            builder.addAll(sc.getSelection().getPrimaryIndexes());
        }

        // Duplicates are kept and the result is sorted ascending, so centers with primaries [5]
        // and [2, 7] give [2, 5, 7].
        int[] array = Ints.toArray(builder.build());
        Arrays.sort(array);
        return array;
    }
}
