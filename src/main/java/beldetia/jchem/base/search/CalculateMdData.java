/*
 * Computes a molecular descriptor for a molecule and returns it as bytes. One descriptor instance
 * per class name is kept per thread, so repeated calls on a thread reuse it instead of creating a
 * new one.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

public class CalculateMdData {

    /**
     * Each thread has its own map, so no cached descriptor instance is shared between threads.
     */
    public static ThreadLocal<Map<String, MolecularDescriptor>> descriptors = new ThreadLocal();

    public static byte[] calculate(String mdClass, String config, Molecule mol) throws MDGeneratorException {
        Map<String, MolecularDescriptor> descs = descriptors.get();
        MolecularDescriptor md = null;
        if (descs == null) {
            descs = new HashMap<String, MolecularDescriptor>();
            descriptors.set(descs);
        } else {
            md = descs.get(mdClass);
        }

        // The instance is created on the first request for this class name in the current thread
        // and cached for later calls.
        if (md == null) {
            md = MolecularDescriptor.newInstance(mdClass);
            descs.put(mdClass, md);
        }
        return getData(md, config, mol);
    }

    private static byte[] getData(MolecularDescriptor md, String config, Molecule mol) throws MDGeneratorException {
        // Parameters are set on every call because the cached instance may still hold the config
        // from an earlier call.
        md.setParameters(config);
        md.generate(mol);
        return md.toData();
    }

}
