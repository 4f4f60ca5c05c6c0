/*
 * Runs an automatic atom mapper over reaction molecules during standardization. Three options,
 * mapping style, keep mapping and mark bonds, are held twice: in persistent fields that are saved
 * with the action, and in the transient mapper that does the work. Every setter updates both
 * copies and fires a property-change event, so the two stay in step. The constructor reads the
 * options from a parameter map using lower-case keys. Molecules that are not reactions pass
 * through untouched, and no change record is ever returned.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@StandardizerActionInfo(name = "Map Reaction",
        description = "Maps a reaction molecule",
        actionStringToken = "mapreaction,mapping",
        iconPath = "/beldetia/standardizer/actions/icons/map_reaction24.png",
        xmlToken = "MapReaction", editorClassName = "beldetia.standardizer.actions.editors.MapReactionActionEditor",
        tags = "Reaction",
        helpText = "Maps a reaction molecule")
public final class MapReactionAction extends AbstractStandardizerAction {

    public static final String MAPPING_STYLE = "MappingStyle";
    public static final String MARK_BONDS = "MarkBonds";
    public static final String KEEP_MAPPING = "KeepMapping";

    /**
     * Not persisted; the fields below copy its defaults when the action is built. Field
     * initializers run in declaration order, so this must stay above the fields that read from it.
     */
    private final transient AutoMapper autoMapper = new AutoMapper();

    @Persistent(alias = KEEP_MAPPING)
    private boolean keepMapping = autoMapper.isKeepMapping();

    @Persistent(alias = MARK_BONDS)
    private boolean markBonds = autoMapper.isMarkBonds();

    @Persistent(alias = MAPPING_STYLE)
    private Mapper.MappingStyle mappingStyle = autoMapper.getMappingStyle();

    public MapReactionAction(Map<String, String> params) {
        super(params);
        // parameter keys are looked up in lower case; defaults come from the AutoMapper
        if(params.containsKey(MAPPING_STYLE.toLowerCase())){
            try {
                // The value is upper-cased before the enum lookup, so any letter case matches an
                // upper-case constant name. An unknown name throws IllegalArgumentException, which
                // is caught below.
                setMappingStyle(Mapper.MappingStyle.valueOf(params.get(MAPPING_STYLE.toLowerCase()).toUpperCase()));
            } catch (IllegalArgumentException e) {
                // A bad style is only logged, and the mapper keeps its default style.
                Logger.getLogger(MapAction.class.getName()).log(Level.WARNING, "Invalid mapping style: " + params.get(MAPPING_STYLE.toLowerCase()), e);
            }
        }
        if(params.containsKey(KEEP_MAPPING.toLowerCase())){
            // Boolean.valueOf(String) returns true only for "true" in any case. Any other text
            // gives false.
            setKeepMapping(Boolean.valueOf(params.get(KEEP_MAPPING.toLowerCase())));
        }
        if(params.containsKey(MARK_BONDS.toLowerCase())){
            setMarkBonds(Boolean.valueOf(params.get(MARK_BONDS.toLowerCase())));
        }
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // A null result means the molecule is not a reaction, and it is left unchanged.
        RxnMolecule rxnmol = RxnMolecule.getReaction(molecule);
        if(rxnmol != null){
            // Mapping is written into the reaction object itself. Both branches return null, so no
            // Changes are reported.
            autoMapper.map(rxnmol);
            return null;
        }
        return null;
    }

    @Override
    protected List<Molecule> getComponents(Molecule target) {
        // For reactions, null is returned instead of the base class's component list.
        RxnMolecule rxnmol = RxnMolecule.getReaction(target);
        if(rxnmol != null){
            return null;
        }
        return super.getComponents(target);
    }

    public void setMappingStyle(Mapper.MappingStyle mappingStyle) {
        // The old value is read before anything changes so the event can carry both values. The
        // mapper is updated first, so the next map call already uses the new setting.
        Mapper.MappingStyle oldValue = getMappingStyle();
        this.autoMapper.setMappingStyle(mappingStyle);
        this.mappingStyle = mappingStyle;
        this.support.firePropertyChange(MAPPING_STYLE, oldValue, mappingStyle);
    }

    public void setKeepMapping(boolean keepMapping) {
        boolean oldValue = isKeepMapping();
        this.autoMapper.setKeepMapping(keepMapping);
        this.keepMapping = keepMapping;
        this.support.firePropertyChange(KEEP_MAPPING, oldValue, keepMapping);
    }

    public void setMarkBonds(boolean markBonds) {
        boolean oldValue = isMarkBonds();
        this.autoMapper.setMarkBonds(markBonds);
        this.markBonds = markBonds;
        this.support.firePropertyChange(MARK_BONDS, oldValue, markBonds);
    }

    public Mapper.MappingStyle getMappingStyle() {
        return mappingStyle;
    }

    public boolean isKeepMapping() {
        return keepMapping;
    }

    public boolean isMarkBonds() {
        return markBonds;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " id=" + getID() + " mappingStyle=" + mappingStyle + " keepMapping=" + keepMapping + " markBonds=" + markBonds + " active=" + isActive() + " valid=" + isValid() + " available=" + isAvailable() + " [descriptor="+getDescriptor().toString()+"]";
    }
}
