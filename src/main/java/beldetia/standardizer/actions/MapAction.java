package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds atom maps. Atoms of a molecule are numbered 1, 2, ... in atom order (with
 * {@code keepmapping}, mapped atoms keep their maps and the others get the next free numbers); a
 * reaction is mapped by the reaction mapper ({@link MapReactionAction}) in the given style
 * ({@code complete}, {@code matching}, {@code changing}).
 */
@StandardizerActionInfo(
        name = "Map",
        description = "Adds atom maps to the molecule",
        actionStringToken = "map",
        iconPath = "/beldetia/standardizer/actions/icons/map_reaction24.png",
        xmlToken = "Map",
        tags = "Reaction",
        helpText = "Adds atom maps to molecules and reactions")
public final class MapAction extends AbstractStandardizerAction {

    @Persistent(alias = "KeepMapping")
    private boolean keepMapping = true;

    @Persistent(alias = "MappingStyle")
    private String mappingStyle = "complete";

    @Persistent(alias = "MarkBonds")
    private boolean markBonds;

    public MapAction(Map<String, String> params) {
        super(params);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey().toLowerCase();
                String value = e.getValue();
                // A style may also be given as a bare key, such as the flag "matching". When
                // several style entries are given, the one read last wins.
                if ("complete".equals(key) || "matching".equals(key) || "changing".equals(key)) {
                    mappingStyle = key;
                } else if ("mappingstyle".equals(key) && value != null) {
                    mappingStyle = value.toLowerCase();
                } else if ("keepmapping".equals(key)) {
                    // A key without a value turns the option on. Any value other than "true", in
                    // any case, turns it off.
                    keepMapping = value == null || Boolean.parseBoolean(value);
                } else if ("markbonds".equals(key)) {
                    markBonds = value == null || Boolean.parseBoolean(value);
                }
            }
        }
        // Any style outside the three known ones, which are compared in lowercase, makes the
        // action invalid.
        if (!"complete".equals(mappingStyle) && !"matching".equals(mappingStyle) && !"changing".equals(mappingStyle)) {
            setValid(false);
        }
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        if (molecule instanceof RxnMolecule) {
            Map<String, String> params = new HashMap<String, String>();
            // The settings are handed to the reaction mapper under lowercase keys, the same way
            // this class reads its own parameters.
            params.put(MapReactionAction.MAPPING_STYLE.toLowerCase(), mappingStyle);
            params.put(MapReactionAction.KEEP_MAPPING.toLowerCase(), Boolean.toString(keepMapping));
            params.put(MapReactionAction.MARK_BONDS.toLowerCase(), Boolean.toString(markBonds));
            return new MapReactionAction(params).standardize1(molecule);
        }
        // Returning null records no changes for a reaction component.
        if (molecule.getParent() instanceof RxnMolecule) {
            // components of a reaction are mapped together with the reaction
            return null;
        }
        Changes changes = new Changes(molecule);
        // With keepMapping, numbering starts above the largest existing map. Maps 0,3,0 give next
        // = 4, and the result is 4,3,5. Without it, every atom is renumbered 1,2,3.
        int next = 1;
        if (keepMapping) {
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                next = Math.max(next, molecule.getAtom(i).getAtomMap() + 1);
            }
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (!keepMapping || atom.getAtomMap() == 0) {
                atom.setAtomMap(next++);
                changes.modifyAtom(atom);
            }
        }
        return changes;
    }
}
