package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Hydrogen bond donors and acceptors of a molecule (see {@link Interaction}): the number of donor
 * and acceptor atoms and of their sites. Result types (parameter "type", comma separated):
 * "acceptorcount", "donorcount" (the default two), "acceptorsitecount", "donorsitecount".
 */
public class HBDAPlugin extends MajorMicrospeciesAccessorPlugin {

    /**
     * Each entry of "type" must be one of these after trimming.
     */
    private static final String[] TYPE_RANGE = {"acceptorcount", "donorcount", "acceptorsitecount", "donorsitecount"};

    private final Interaction interaction = new Interaction();
    private Object[] types = {"acceptorcount", "donorcount"};

    @Override
    public String getProductName() {
        return "HBDA Plugin";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String t = params.getProperty("type");
        if (t != null && t.trim().length() > 0) {
            // Entries keep the spaces around commas. getResult and getTypeString trim them.
            String[] list = t.toLowerCase().split(",");
            for (String s : list) {
                checkType(s.trim(), TYPE_RANGE);
            }
            types = list;
        }
        setDoublePrecision(params.getProperty("precision"));
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        interaction.setMolecule(mol);
    }

    /** Counts the donors and acceptors; refuses without the plugin's licence. */
    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // One run computes the donor and acceptor site lists. The selected types only decide which
        // values are read.
        interaction.calcAcceptorDonorCount();
        return true;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    /** The number of atoms with at least one donor site. */
    public int getDonorAtomCount() {
        // The site lists hold one count per atom. Only atoms with at least one site are counted.
        return countAtoms(interaction.getDonorSiteCountListOfMacroState());
    }

    /** The number of atoms with at least one acceptor site. */
    public int getAcceptorAtomCount() {
        return countAtoms(interaction.getAcceptorSiteCountListOfMacroState());
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String t = type.toString().trim().toLowerCase();
        switch (t) {
            case "acceptorcount":
                return getAcceptorAtomCount();
            case "donorcount":
                return getDonorAtomCount();
            case "acceptorsitecount":
                // Sites are summed. For counts {2, 0, 1}, the atom count is 2 and the site count
                // is 3.
                return sum(interaction.getAcceptorSiteCountListOfMacroState());
            case "donorsitecount":
                return sum(interaction.getDonorSiteCountListOfMacroState());
            default:
                // An unknown type throws here, while getTypeString only echoes it back.
                throw new PluginException("Unknown type: " + type);
        }
    }

    @Override
    public String getTypeString(Object type) {
        switch (type.toString().trim().toLowerCase()) {
            case "acceptorcount":
                return "Acceptor count";
            case "donorcount":
                return "Donor count";
            case "acceptorsitecount":
                return "Acceptor site count";
            case "donorsitecount":
                return "Donor site count";
            default:
                // An unknown type is shown as given.
                return type.toString();
        }
    }

    private static int countAtoms(int[] sites) {
        int n = 0;
        for (int s : sites) {
            if (s > 0) {
                n++;
            }
        }
        return n;
    }

    private static int sum(int[] sites) {
        int n = 0;
        for (int s : sites) {
            n += s;
        }
        return n;
    }
}
