/*
 * Turns an XML standardizer configuration into an ordered array of ConfigElement objects, one for
 * each recognised action element under the Actions child of the root. readConfiguration parses the
 * stream held by the superclass and hands the root to getConfigElements. That method walks the
 * action elements in document order, maps alias names onto current names, and builds and
 * configures one element per action through the shared factory. It then attaches the action's
 * Groups. The two private helpers, inlineMolecules and decodeMolecules, turn a file path or inline
 * text into molecules for the actions that carry structures. Parse errors, unknown actions and bad
 * attribute values never abort the read: they are skipped or replaced with a default, and some of
 * them are reported on standard error.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean3DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ContractGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertToEnhancedStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.CreateGroupElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveRGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ReplaceAtomsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.SetAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.StripSaltsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.UngroupElement;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.actions.ReplaceAtomsAction;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads a standardizer configuration and turns it into config elements. The only state it holds is
 * the factory; the input stream belongs to the superclass, and is read only when readConfiguration
 * is called.
 */
public class StandardizerConfigurationReader extends AbstractConfigurationReader {

    /**
     * Attribute defaults and attribute names shared by several branches below.
     * PROPERTY_KEY_PARTIAL is the Clean2D type used when none is given or the given one is
     * rejected.
     */
    private static final String PROPERTY_VALUE_FALSE     = "false";
    private static final String PROPERTY_KEY_PARTIAL     = "Partial";
    private static final String PROPERTY_KEY_TEMPLATE_FILE = "TemplateFile";
    private static final String PROPERTY_KEY_TYPE        = "Type";

    /**
     * Inner factory for configuration building.
     */
    private final ConfigElementFactory factory;

    /**
     * <p>Constructor for StandardizerConfigurationReader.</p>
     *
     * @param factory a {@link beldetia.alchemist.configbuilder.ConfigElementFactory} object.
     * @param is a {@link java.io.InputStream} object.
     */
    public StandardizerConfigurationReader(ConfigElementFactory factory, InputStream is) {
        // The stream is handed to the superclass and is not read here. Parsing happens later, in
        // readConfiguration, which reads it through the inherited inputStream field.
        super(is);
        // All elements are created through this factory, either by class or by action name.
        this.factory = factory;
    }
    
    /**
     * Returns the elements in the order their actions appear under Actions. The list is empty,
     * never null, when the root has another name, when Actions is missing or when nothing matches
     * the group filter. Each action's Groups attribute is copied onto its element after it is
     * built.
     */
    protected List<ConfigElement> getConfigElements(Element root, String[] group) {
        List<ConfigElement> elementList = new ArrayList<>();
        // The root name is compared without regard to case. A document with any other root gives
        // an empty list rather than an error.
        if ("StandardizerConfiguration".equalsIgnoreCase(root.getName())) {
            Element actions = (Element) root.selectSingleNode("Actions");
            if (actions != null) {
                // Walking by index over node(i) keeps the XML order, and the returned list keeps
                // that order too. Text and comment nodes between actions are counted in nodeCount,
                // so they have to be skipped below.
                int size = actions.nodeCount();
                for (int i=0;i<size;i++) {
                    // Whitespace text and comments between action elements are not Elements.
                    // Casting them would throw, so they are skipped.
                    if (!(actions.node(i) instanceof Element)) {
                        continue;
                    }
                    ConfigElement ce = null;
                    Element elem = (Element) actions.node(i);
                    String actionId = elem.getName();
                    // A null group array means no filtering, and every action is read. Otherwise
                    // an action is kept only if its Groups attribute names at least one of the
                    // requested groups.
                    if (group == null || hasGroup(elem, group)) {
                        // Aliases are rewritten before the dispatch chain below, so each alias
                        // reaches the same branch as its target name. Because matching ignores
                        // case, "reaction" and "REACTION" are rewritten as well.
                        if ("Reaction".equalsIgnoreCase(actionId)) {
                            // Reaction renamed to Transformation
                            actionId = "Transformation";
                        } else if ("ImplH".equalsIgnoreCase(actionId)) {
                            // ImplH renamed to RemoveExplicitH
                            actionId = "RemoveExplicitH";
                        } else if ("Hydrogenize".equalsIgnoreCase(actionId)) {
                            // Hydrogenize renamed to AddExplicitH
                            actionId = "AddExplicitH";
                        } else if ("Dehydrogenize".equalsIgnoreCase(actionId)) {
                            // Dehydrogenize renamed to RemoveExplicitH
                            actionId = "RemoveExplicitH";
                        } else if ("UnmapReaction".equalsIgnoreCase(actionId)) {
                            // UnmapReaction renamed to Unmap
                            actionId = "Unmap";
                        }
                        // Branches compare names case-insensitively, and the first match wins. An
                        // action that matches none falls through to the final else and produces no
                        // element.
                        if ("AbsoluteStereo".equalsIgnoreCase(actionId)) {
                            //------------------ AbsoluteStereo(Set/Remove) ----------/
                            String act = elem.attributeValue("Act", "");
                            // Only Act="Clear" gives the remove element. A missing Act, or any
                            // other value, gives the set element.
                            if ("Clear".equalsIgnoreCase(act)) {
                                ce = factory.create(RemoveAbsoluteStereoElement.class);
                            } else {
                                ce = factory.create(SetAbsoluteStereoElement.class);
                            }
                        } else if ("SetAbsoluteStereo".equalsIgnoreCase(actionId)) {
                            //---------------- SetAbsoluteStereo ---------------------/
                            ce = factory.create(SetAbsoluteStereoElement.class);
                        } else if ("RemoveAbsoluteStereo".equalsIgnoreCase(actionId)) {
                            //---------------- RemoveAbsoluteStereo ------------------/
                            ce = factory.create(RemoveAbsoluteStereoElement.class);
                        } else if ("AliasToAtom".equalsIgnoreCase(actionId)) {
                            // Actions without attributes are built by name. The factory resolves
                            // the string itself, so the name passed is the rewritten actionId and
                            // not the raw XML name.
                            ce = factory.create(actionId);
                        } else if ("AliasToGroup".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("Aromatize".equalsIgnoreCase(actionId)) {
                            ce = factory.create(AromatizeElement.class);
                            String type = elem.attributeValue("Type", "");
                            // Three spellings select basic aromatization, and "loose" selects
                            // loose. Any other Type, including a missing one, leaves the element's
                            // own default untouched, because neither setter is called.
                            if ("beldetia".equalsIgnoreCase(type) || "basic".equalsIgnoreCase(type) || "1".equals(type)) {
                                ((AromatizeElement)ce).setType("basic");
                            } else if ("loose".equalsIgnoreCase(type)) {
                                ((AromatizeElement)ce).setType("loose");
                            }
                        } else if ("ClearIsotopes".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("ClearStereo".equalsIgnoreCase(actionId)) {
                            // All three flags are first cleared, and then only the listed kinds
                            // are turned back on. A Type made only of unknown words therefore
                            // clears nothing.
                            ce = factory.create(ClearStereoElement.class);
                            ((ClearStereoElement)ce).setTetrahedral(false);
                            ((ClearStereoElement)ce).setDoubleBond(false);
                            ((ClearStereoElement)ce).setSingleUpOrDownBond(false);
                            // Type is a comma list, and each entry is trimmed. For example,
                            // "Chirality, DoubleBond" sets tetrahedral and double bond but not
                            // single up-or-down. The default "All" sets all three.
                            String type = elem.attributeValue("Type", "All");
                            String[] options = type.split(",");
                            for (int j=0;j<options.length;j++) {
                                if (options[j].trim().equalsIgnoreCase("all") || options[j].trim().equalsIgnoreCase("Chirality")) {
                                    ((ClearStereoElement)ce).setTetrahedral(true);
                                }
                                if (options[j].trim().equalsIgnoreCase("all") || options[j].trim().equalsIgnoreCase("DoubleBond")) {
                                    ((ClearStereoElement)ce).setDoubleBond(true);
                                }
                                if (options[j].trim().equalsIgnoreCase("all") || options[j].trim().equalsIgnoreCase("SingleUpOrDownBond")) {
                                    ((ClearStereoElement)ce).setSingleUpOrDownBond(true);
                                }
                            }
                        } else if ("Clean".equalsIgnoreCase(actionId)) {
                            // Clean with Dim="3" is treated as Clean3D. Any other Dim value, or
                            // none, is handled exactly like the Clean2D branch below.
                            if (elem.attributeValue("Dim","").equalsIgnoreCase("3")) {
                                ce = factory.create(Clean3DElement.class);
                            } else {
                                ce = factory.create(Clean2DElement.class);
                                try {
                                    // A Type the element rejects with IllegalArgumentException is
                                    // reported on standard error and replaced with Partial.
                                    String type = elem.attributeValue(PROPERTY_KEY_TYPE, PROPERTY_KEY_PARTIAL);
                                    ((Clean2DElement)ce).setType(type);
                                } catch (IllegalArgumentException iae) {
                                    System.err.println(iae.getMessage());
                                    ((Clean2DElement)ce).setType(PROPERTY_KEY_PARTIAL);
                                }
                                // The raw attribute is read again here, independently of what
                                // setType accepted. Templates are gathered only when the text says
                                // TemplateBased, in any case.
                                if (elem.attributeValue(PROPERTY_KEY_TYPE, PROPERTY_KEY_PARTIAL).equalsIgnoreCase("TemplateBased")) {
                                    List<Molecule> templates = null;
                                    // A non-empty TemplateFile path wins over the inline Templates
                                    // attribute. The inline text is decoded in query mode.
                                    if (!"".equals(elem.attributeValue(PROPERTY_KEY_TEMPLATE_FILE, ""))) {
                                        templates = inlineMolecules(elem.attributeValue(PROPERTY_KEY_TEMPLATE_FILE, ""));
                                    } else {
                                        templates = decodeMolecules(elem.attributeValue("Templates", ""), true);
                                    }
                                    // decodeMolecules can return null, and this guard covers that
                                    // case. inlineMolecules returns an empty list on failure, so
                                    // that path just adds no templates.
                                    if (templates != null) {
                                        for (int j=0;j<templates.size();j++) {
                                            ((Clean2DElement)ce).addTemplateMolecule(templates.get(j));
                                        }
                                    }
                                }
                            }
                        } else if ("Clean2D".equalsIgnoreCase(actionId)) {
                            // Same handling as the two-dimensional path of the Clean branch: the
                            // type falls back to Partial, and template molecules come from a file
                            // or from inline text.
                            ce = factory.create(Clean2DElement.class);
                            try {
                                String type = elem.attributeValue(PROPERTY_KEY_TYPE, PROPERTY_KEY_PARTIAL);
                                ((Clean2DElement)ce).setType(type);
                            } catch (IllegalArgumentException iae) {
                                System.err.println(iae.getMessage());
                                ((Clean2DElement)ce).setType(PROPERTY_KEY_PARTIAL);
                            }
                            // Templates are collected only for the TemplateBased type, compared
                            // without regard to case.
                            if (elem.attributeValue(PROPERTY_KEY_TYPE, PROPERTY_KEY_PARTIAL).equalsIgnoreCase("TemplateBased")) {
                                List<Molecule> templates = null;
                                if (!"".equals(elem.attributeValue(PROPERTY_KEY_TEMPLATE_FILE, ""))) {
                                    templates = inlineMolecules(elem.attributeValue(PROPERTY_KEY_TEMPLATE_FILE, ""));
                                } else {
                                    templates = decodeMolecules(elem.attributeValue("Templates", ""), true);
                                }
                                if (templates != null) {
                                    for (int j=0;j<templates.size();j++) {
                                        ((Clean2DElement)ce).addTemplateMolecule(templates.get(j));
                                    }
                                }
                            }
                        } else if ("Clean3D".equalsIgnoreCase(actionId)) {
                            // Clean3D reads no attributes.
                            ce = factory.create(Clean3DElement.class);
                        } else if ("ConvertDoubleBonds".equalsIgnoreCase(actionId)) {
                            // The Type defaults to Wiggly. A value the element rejects is reported
                            // and also replaced with Wiggly.
                            ce = factory.create(ConvertDoubleBondsElement.class);
                            String type = elem.attributeValue(PROPERTY_KEY_TYPE, "Wiggly");
                            try {
                                ((ConvertDoubleBondsElement)ce).setType(type);
                            } catch (IllegalArgumentException iae) {
                                System.err.println(iae.getMessage());
                                ((ConvertDoubleBondsElement)ce).setType("Wiggly");
                            }
                        } else if ("ConvertPiMetalBonds".equalsIgnoreCase(actionId)) {
                            // Built by name, and no attributes are read.
                            ce = factory.create(actionId);
                        } else if ("ConvertToEnhancedStereo".equalsIgnoreCase(actionId)) {
                            // parseBoolean yields true only for "true" in any case. A missing
                            // attribute or any other text turns absolute stereo off.
                            ce = factory.create(ConvertToEnhancedStereoElement.class);
                            String absStereo = elem.attributeValue("AbsStereo", PROPERTY_VALUE_FALSE);
                            if (Boolean.parseBoolean(absStereo)) {
                                ((ConvertToEnhancedStereoElement)ce).setAbsoluteStereo(true);
                            } else {
                                ((ConvertToEnhancedStereoElement)ce).setAbsoluteStereo(false);
                            }
                            // The default non-absolute stereo group is "and". A value rejected by
                            // the element is reported and reset to "and".
                            String defaultNonAbsStereoGroup = elem.attributeValue("DefaultNonAbsStereoGroup", "and");
                            try {
                                ((ConvertToEnhancedStereoElement)ce).setDefaultNonAbsoluteStereoGroup(defaultNonAbsStereoGroup);
                            } catch (IllegalArgumentException iae) {
                                System.err.println(iae.getMessage());
                                ((ConvertToEnhancedStereoElement)ce).setDefaultNonAbsoluteStereoGroup("and");
                            }
                        } else if ("ConvertWedgeInterpretation".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("CreateGroup".equalsIgnoreCase(actionId)) {
                            // Each GroupDefinition child needs both a non-empty abbr attribute and
                            // non-empty text. Its text is imported in the abbrevgroup format and
                            // registered under that abbreviation.
                            ce = factory.create(CreateGroupElement.class);
                            List<Element> groupDefs = elem.selectNodes("GroupDefinition");
                            for (Element geElem : groupDefs) {
                                String groupAbbr = geElem.attributeValue("abbr", "");
                                String structure = geElem.getText();
                                // A definition missing either part is ignored without a message.
                                // Text that fails to import is also dropped silently, and the
                                // remaining definitions are still read.
                                if (!"".equals(groupAbbr) && !"".equals(structure)) {
                                    try {
                                        ((CreateGroupElement)ce).addGroupData(groupAbbr, MolImporter.importMol(structure, "abbrevgroup"));
                                    } catch (MolFormatException e) {/* This group definition is not valid */}
                                }
                            }
                        } else if ("Dearomatize".equalsIgnoreCase(actionId)) {
                            // These parameterless actions are all created from the factory by
                            // name, and no attributes are read.
                            ce = factory.create(actionId);
                        } else if ("DisconnectMetalAtoms".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("Tautomerize".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("Map".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("MapReaction".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("Unmap".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("Mesomerize".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("Neutralize".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("RemoveAtomValues".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("RemoveAttachedData".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("RemoveExplicitH".equalsIgnoreCase(actionId)) {
                            // Each of the twelve flags defaults to false. Boolean.valueOf is true
                            // only for "true" in any case, so a value such as "yes" or "1" also
                            // means false.
                            ce = factory.create(RemoveExplicitHElement.class);
                            ((RemoveExplicitHElement)ce).setCharged(Boolean.valueOf(elem.attributeValue("Charged", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setIsotopic(Boolean.valueOf(elem.attributeValue("Isotopic", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setLonely(Boolean.valueOf(elem.attributeValue("Lonely", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setMapped(Boolean.valueOf(elem.attributeValue("Mapped", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setRadical(Boolean.valueOf(elem.attributeValue("Radical", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setWedged(Boolean.valueOf(elem.attributeValue("Wedged", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setHconnected(Boolean.valueOf(elem.attributeValue("Hconnected", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setPolymerendgroup(Boolean.valueOf(elem.attributeValue("Polymerendgroup", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setSgroupend(Boolean.valueOf(elem.attributeValue("Sgroupend", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setSgroup(Boolean.valueOf(elem.attributeValue("Sgroup", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setBridgehead(Boolean.valueOf(elem.attributeValue("Bridgehead", PROPERTY_VALUE_FALSE)));
                            ((RemoveExplicitHElement)ce).setValenceerror(Boolean.valueOf(elem.attributeValue("Valenceerror", PROPERTY_VALUE_FALSE)));
                        } else if ("RemoveStereoCareBox".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("ReplaceAtoms".equalsIgnoreCase(actionId)) {
                            // The cast below relies on the factory returning a ReplaceAtomsElement
                            // for this name.
                            ce = factory.create(actionId);
                            // Every attribute is passed through, Groups included, keyed by its
                            // lower-cased name. If two attributes differ only in case, the later
                            // one overwrites the earlier in the map.
                            Map<String, String> params = new HashMap<>();
                            for (Object att: elem.attributes()) {
                                params.put(((Attribute)att).getName().toLowerCase(), ((Attribute)att).getValue());
                            }
                            ((ReplaceAtomsElement)ce).setAction(new ReplaceAtomsAction(params));
                        } else if ("Expand".equalsIgnoreCase(actionId)) {
                            // With Data absent or equal to "Stoichiometry", the standard expansion
                            // is used. Any other value switches the element to custom mode and
                            // keeps that text as its data.
                            ce = factory.create(ExpandElement.class);
                            String data = elem.attributeValue("Data", "Stoichiometry");
                            if (data.equalsIgnoreCase("Stoichiometry")) {
                                ((ExpandElement)ce).setCustom(false);
                            } else {
                                ((ExpandElement)ce).setCustom(true);
                                ((ExpandElement)ce).setCustomData(data);
                            }
                        } else if ("Sgroups".equalsIgnoreCase(actionId)) {
                            // Act chooses the element class, with Contract as the default for a
                            // missing or unrecognised value. Exclude is then applied the same way
                            // to whichever subclass was made.
                            String act = elem.attributeValue("Act", "Contract");
                            String exclude = elem.attributeValue("Exclude", "");
                            if ("Expand".equalsIgnoreCase(act)) {
                                ce = factory.create(ExpandGroupsElement.class);
                            } else if ("Ungroup".equalsIgnoreCase(act)) {
                                ce = factory.create(UngroupElement.class);
                            } else {
                                ce = factory.create(ContractGroupsElement.class);
                            }
                            ((AbstractSgroupsElement)ce).setExclude(exclude);
                        } else if ("ExpandSgroups".equalsIgnoreCase(actionId)) {
                            // The direct names map to the same classes as the matching Act values.
                            // They read no Exclude, so the element keeps its own default.
                            ce = factory.create(ExpandGroupsElement.class);
                        } else if ("UngroupSgroups".equalsIgnoreCase(actionId)) {
                            ce = factory.create(UngroupElement.class);
                        } else if ("ContractSgroups".equalsIgnoreCase(actionId)) {
                            ce = factory.create(ContractGroupsElement.class);
                        } else if ("AddExplicitH".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else if ("StripSalts".equalsIgnoreCase(actionId)) {
                            // Attributes are collected into a map with lower-cased keys, as for
                            // ReplaceAtoms, and passed to the action's constructor. The
                            // SaltDefinition children are added to that same action afterwards.
                            ce = factory.create(actionId);
                            Map<String, String> params = new HashMap<>();
                            for (Object att: elem.attributes()) {
                                params.put(((Attribute)att).getName().toLowerCase(), ((Attribute)att).getValue());
                            }
                            StripSaltsAction action = new StripSaltsAction(params);
                            List<Element> saltsDefs = elem.selectNodes("SaltDefinition");
                            for (Element saltDef : saltsDefs) {
                                // Each salt needs an ID and non-empty text. The format defaults to
                                // cxsmarts. A definition that fails to import is skipped silently,
                                // and the remaining salts are still added.
                                String saltID = saltDef.attributeValue("ID", "");
                                String format = saltDef.attributeValue("format", "cxsmarts");
                                String structure = saltDef.getText();
                                if (!"".equals(saltID) && !"".equals(structure)) {
                                    try {
                                        action.addSalt(saltID, MolImporter.importMol(structure, format));
                                    } catch (MolFormatException e) {/* This salt definition is not valid */}
                                }
                            }
                            ((StripSaltsElement)ce).setAction(action);
                        } else if ("Transformation".equalsIgnoreCase(actionId)) {
                            // Builds a transform from search options, a name and one structure.
                            // The structure is re-exported as a string before it is stored on the
                            // element.
                            ce = factory.create(TransformElement.class);
                            String strOpts = elem.attributeValue("SearchOptions", null);
                            MolSearchOptions opts;
                            // Exact="true" makes the search match whole fragments, and anything
                            // else uses substructure search. A SearchOptions string, if present,
                            // is then applied on top of that base mode.
                            if (Boolean.valueOf(elem.attributeValue("Exact", PROPERTY_VALUE_FALSE))) {
                                opts = new MolSearchOptions(SearchConstants.FULL_FRAGMENT);
                            } else {
                                opts = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
                            }
                            if (strOpts != null) {
                                opts.setOptions(strOpts);
                            }
                            ((TransformElement)ce).setSearchOptions(opts);
                            ((TransformElement)ce).setName(elem.attributeValue("ID", "Transform"));
                            List<Molecule> transformations = null;
                            // Type="Path" treats Structure as a file path. Otherwise Structure is
                            // decoded as inline text in query mode.
                            if (elem.attributeValue(PROPERTY_KEY_TYPE, "").equalsIgnoreCase("Path")) {
                                transformations = inlineMolecules(elem.attributeValue("Structure", ""));
                            } else {
                                transformations = decodeMolecules(elem.attributeValue("Structure", ""), true);
                            }
                            // Only the first molecule is used, exported to cxsmarts with the "+c"
                            // option. When there is no molecule, or the export fails, the element
                            // is kept without a structure.
                            if (transformations != null && !transformations.isEmpty()) {
                                try {
                                    String structure = MolExporter.exportToFormat(transformations.get(0), "cxsmarts:+c");
                                    ((TransformElement)ce).setStructure(structure);
                                } catch (IOException e) {
                                    System.err.println("Molecule can not be exported for transform action: " + e.getMessage());
                                }
                            }
                        } else if ("Removal".equalsIgnoreCase(actionId)) {
                            // Method="rgroups", in any case, selects R-group removal, and no
                            // Measure is read. Every other method goes to fragment removal,
                            // including the default keepLargest.
                            if (elem.attributeValue("Method", "keepLargest").equalsIgnoreCase("rgroups")) {
                                ce = factory.create(RemoveRGroupsElement.class);
                            } else {
                                ce = factory.create(RemoveFragmentElement.class);
                                // Both method and measure fall back to their defaults, keepLargest
                                // and atomCount. This happens when the attribute is missing, or
                                // when the element rejects the given value and the error is
                                // reported.
                                String method = elem.attributeValue("Method", "keepLargest");
                                try {
                                    ((RemoveFragmentElement)ce).setMethod(method);
                                } catch (IllegalArgumentException iae) {
                                    System.err.println(iae.getMessage());
                                    ((RemoveFragmentElement)ce).setMethod("keepLargest");
                                }
                                String measure = elem.attributeValue("Measure", "atomCount");
                                try {
                                    ((RemoveFragmentElement)ce).setMeasure(measure);
                                } catch (IllegalArgumentException iae) {
                                    System.err.println(iae.getMessage());
                                    ((RemoveFragmentElement)ce).setMeasure("atomCount");
                                }
                            }
                        } else if ("RemoveRGroupDefinitions".equalsIgnoreCase(actionId)) {
                            // Takes no attributes, so it is the same as Removal with
                            // Method="rgroups".
                            ce = factory.create(RemoveRGroupsElement.class);
                        } else if ("RemoveFragment".equalsIgnoreCase(actionId)) {
                            // Same handling as the fragment path of Removal: method and measure
                            // each fall back to their default on a missing or rejected value.
                            ce = factory.create(RemoveFragmentElement.class);
                            String method = elem.attributeValue("Method", "keepLargest");
                            try {
                                ((RemoveFragmentElement)ce).setMethod(method);
                            } catch (IllegalArgumentException iae) {
                                System.err.println(iae.getMessage());
                                ((RemoveFragmentElement)ce).setMethod("keepLargest");
                            }
                            String measure = elem.attributeValue("Measure", "atomCount");
                            try {
                                ((RemoveFragmentElement)ce).setMeasure(measure);
                            } catch (IllegalArgumentException iae) {
                                System.err.println(iae.getMessage());
                                ((RemoveFragmentElement)ce).setMeasure("atomCount");
                            }
                        } else if ("WedgeClean".equalsIgnoreCase(actionId)) {
                            ce = factory.create(actionId);
                        } else {
                            // An unknown action is only reported. Because ce stays null, nothing
                            // is added, and reading continues with the next action.
                            System.err.println("Unknown element: " + actionId);
                        }
                        if (ce != null) {
                            // An absent Groups attribute splits to one empty string, which the
                            // length check treats as no groups. An entry such as "a,,b" still adds
                            // an empty middle group, and the entries are not trimmed.
                            String[] actionGroups = elem.attributeValue("Groups", "").split(",");
                            if (actionGroups[0].length() > 0) {
                                for (int j=0;j<actionGroups.length;j++)
                                    ce.addGroup(actionGroups[j]);
                            }
                            elementList.add(ce);
                        }
                    }
                }
            }
        }
        return elementList;
    }
    
    /**
     * Returns true if any comma-separated name in the element's Groups attribute is among the
     * requested groups. The match is exact and ignores no spaces, so " b" does not match "b".
     */
    private boolean hasGroup(Element elem, String[] group) {
        boolean hasGroup = false;
        String[] actionGroups = elem.attributeValue("Groups", "").split(",");
        // binarySearch needs a sorted array, so the caller's array is sorted in place. The caller
        // sees its array reordered, and later calls re-sort an array that is already sorted.
        Arrays.sort(group);
        for (int j=0;j<actionGroups.length;j++)
            if (Arrays.binarySearch(group, actionGroups[j])>=0)
                return true;
        return hasGroup;
    }
    
    /**
     * Reads every molecule from the file at path, in file order, until read returns null. The
     * importer is closed even if reading fails.
     */
    private List<Molecule> inlineMolecules(String path) {
        List<Molecule> molecules = new ArrayList<>();
        try {
            MolImporter importer = new MolImporter(path);
            try {
                Molecule mol;
                while((mol=importer.read())!=null) {
                    molecules.add(mol);
                }
            } finally {
                importer.close();
            }
        } catch (IOException e) {
            // Any IOException, from opening or from reading, discards the molecules read so far.
            // The result is then an empty list, never null.
            molecules.clear();
        }
        return molecules;
    }
    
    /**
     * Decodes inline structure text into one primary molecule per document. The query flag is
     * passed to the importer's query mode. The result is null only if the importer cannot be
     * created.
     */
    private List<Molecule> decodeMolecules(String struct, boolean query) {
        List<Molecule> mols = null;
        MolImporter i = null;
        try {
            // Each two-character sequence of a backslash followed by n is turned into a real
            // newline, so multi-line formats can sit in one attribute. The bytes use the platform
            // default charset.
            i = new MolImporter(new ByteArrayInputStream(struct.replaceAll("\\\\n","\n").getBytes()));
            i.setQueryMode(query);
            MDocument doc;
            mols = new ArrayList<>();
            while((doc = i.nextDoc())!=null) {
                // Only the primary molecule of each document is kept. Any other molecules in that
                // document are dropped.
                mols.add(doc.getPrimaryMolecule());
            }
        } catch (Exception e) {
            // molecules decoded before the failure are kept
        } finally {
            // The importer is closed even on failure, and an error from close is ignored, so it
            // never replaces the result.
            try {
                if (i != null) {
                    i.close();
                }
            } catch (IOException e) {}
        }
        return mols;
    }

    /** {@inheritDoc} */
    @Override
    public ConfigElement[] readConfiguration(String[] group) {
        // Starts empty, so a document that fails to parse yields an empty array rather than null.
        List<ConfigElement> elementList = new ArrayList<>();
        SAXReader reader = new SAXReader();
        // external entities and DTDs are not resolved
        try {
            // The features are set before read, because they affect only later parses.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {/* parser does not support these features */}
        Document document = null;
        try {
            // Reads the stream given to the constructor. A malformed document is caught as
            // DocumentException and gives an empty array.
            document = reader.read(inputStream);
            elementList = getConfigElements(document.getRootElement(), group);
        } catch (DocumentException e) {/* Erroneous configuration file */ }
        return elementList.toArray(new ConfigElement[elementList.size()]);
    }

    /** {@inheritDoc} */
    @Override
    public ConfigElement[] readConfiguration() {
        // A null group turns off filtering in getConfigElements, so every recognised action is
        // returned.
        return readConfiguration(null);
    }
}
