/*
 * Turns one parsed license into entitlement entries in two caller-owned maps, and also fills those
 * maps with the built-in entitlements that need no license. convert picks a per-product routine by
 * the license's software name. Each routine then calls addTechnicalLicense once per product or
 * plugin that the license unlocks. addTechnicalLicense files a product as a global valid license
 * when the license has no "Integrated With" restriction. Otherwise it files the product as an
 * internal usage keyed by an environment string, which is often a fully qualified class name. Both
 * entry points rebind the two static map fields before any helper runs, so all later writes land
 * in the maps passed by the latest caller.
 */
package beldetia.license;

import java.util.HashMap;
import java.util.Map;

class LicenseConverter {
	/**
	 * Environment keys that are not class names. The ChemCurator and Markush editor routines use
	 * them to scope bundled products to their own environment instead of granting them globally.
	 */
	private static final String CLASS_SMARTS_ENUMERATON = "beldetia.marvin.io.formats.smiles.SmartsEnumeration";
	private static final String MARKUSH_EDITOR_LICENSE_ENVIRONMENT = "BeldetiaMarkushEditorLicenseEnvironment";
	private static final String CHEM_CURATOR_LICENSE_ENVIRONMENT = "ChemCuratorLicenseEnvironment";

	/**
	 * Package-visible list of product display names. The array is static but not final in content,
	 * so any class in the package can change its elements.
	 */
	static String[] products = { "Marvin Applets", "Marvin Beans",
			"Instant JChem", "Instant JChem VIZ", "Instant JChem Server",
			"JChem Base", "JChem Cartridge", "Standardizer", "Screen",
			"Reactor", "Fragmenter", "JKlustor", "Metabolizer",
			"Markush Editor", "Markush Composer", "Markush Overlap",
			"Markush Search", "ChemCurator Viewer", "ChemCurator Compound",
			"ChemCurator Full", "Name to Structure", "Chinese Name to Structure",
			"Japanese Name to Structure", "Document to Structure",
			"Document to Database", "JChem for Excel", "JChem for Office",
			"Calculations Pack", "Web Services Server", "JChem for SharePoint",
			"JChem for SharePoint Search", "Structure Checker", "3D Alignment",
			"3D Screen", "Molecular Descriptors", "ECFP/FCFP",
			"Registration System", "Plexus",
			"Marvin Live", "Postgres Cartridge", "Document Annotator" };

	/**
	 * Calculator plugin names expanded by both addCalculatorPlugins overloads, one entry per
	 * element in array order. There are 17 names. A few of them also name standalone products, so
	 * a full plugin expansion also writes entries for those products.
	 */
	static String[] plugins = { "Protonation Plugin Group",
			"Partitioning Plugin Group", "Charge Plugin Group", "NMR Predictor",
			"Isomers Plugin Group", "Conformation Plugin Group",
			"3D Alignment", "Geometry Plugin Group", "Huckel Analysis Plugin",
			"Refractivity Plugin", "HBDA Plugin", "Markush Enumeration Plugin",
			"Solubility Plugin", "Structure to Name Plugin",
			"Structural Frameworks Plugin", "Predictor Plugin", "Free Plugin" };
		
	/**
	 * Maps product name to the latest expiration time seen. This field holds a reference to the
	 * caller's map, not a copy, and is rebound on every call to convert or addBuiltInLicenses. The
	 * private helpers dereference it without a check, so it must be set before any of them runs.
	 */
	private static Map<String, Long> validLicenses;
	/**
	 * Maps product name to an inner map from environment key to expiration time. It is a reference
	 * to the caller's structure and is rebound on each call to convert or addBuiltInLicenses.
	 * Inner maps are created lazily by addInternalLicenseUsage and are then mutated in place.
	 */
	private static Map<String, Map<String, Long>> internalLicenseUsages;


	/**
	 * Fully qualified class names used only as environment keys for internal usages. They are
	 * plain strings, so nothing in this class loads these classes or checks that they exist.
	 */
	private static final String REACTOR_CLASS = "beldetia.reaction.Reactor";
	private static final String CARTRIDGE_CLASS = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
	private static final String STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.AbstractStandardizerAction";
	private static final String TAUTOMER_STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.actions.TautomerizeAction";
	private static final String TAUTOMERTABLE_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerTable";
	private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
	private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
	private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
	private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
	private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
	private static final String NAME_TO_STRUCTURE_STRUCTURE_CLASS = "beldetia.marvin.io.formats.name.nameimport.parse.data.Structure";
	private static final String NAME_TO_STRUCTURE_CONVERT_CLASS = "beldetia.naming.n2s.SystematicConverter";
	private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";

	private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "beldetia.marvin.calculations.AlignmentPluginDisplay";
	private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
	private static final String ALIGNMENT_PLUGIN_GAUSSIAN_CLASS = "beldetia.marvin.alignment.GaussianSum";
	private static final String RECENT_PIECES_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";
	private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
	private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
	private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
	private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
	private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";

	private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";
	private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
	private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";
	private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
	private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";
	private static final String MOLALIGNER_CLASS = "beldetia.util.MolAligner";

	private static final String REACTIONSEARCH_CLASS = "beldetia.sss.search.ReactionSearch";
	private static final String EXPANSION_GRAPH_UTIL_CLASS = "beldetia.markush.graph.ExpansionGraphUtil";

	private static final String LIBRARYMCS_CLASS = "beldetia.clustering.LibraryMCS";

	private static final String NMR_CALCULATOR_CLASS = "beldetia.calculations.nmr.NMRCalculator";
	private static final String NMR_SPECTRUM_CLASS = "beldetia.calculations.nmr.NMRSpectrum";
	private static final String NMR_TAUTOMERCALCULATORDISPLAY_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay";
	private static final String MAJORMICROSPECIESACCESSORPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin";

	private static final String RGDECOMP_CLASS = "beldetia.sss.search.RGroupDecomposition";

	private static final String DOCKINGFORMSPACE_CLASS = "beldetia.marvin.space.gui.DockingForMSpace";
	private static final String ALIGNMENTFORMSPACE_CLASS = "beldetia.marvin.space.gui.AlignmentForMSpace";
	private static final String POPUPFORMSPACE_CLASS = "beldetia.marvin.space.gui.JMSpaceTreePopup";

	private static final String PLEXUS_WS_CLASS = "beldetia.jchem.webservice2.util.license.ExternalAppLicenseFilter";

	private static final String NAMING_OSR_CLASS = "beldetia.naming.document.osr.OSR";

	private static final String MARKUSH_OVERLAP_CLASS = "com.beldetia.markush.overlap.OverlapAnalyzer";
	private static final String MARKUSH_COMPOSER_CLASS1 = "com.beldetia.markush.composer.MarkushComposerMain";
	private static final String MARKUSH_COMPOSER_CLASS2 = "com.beldetia.markush.composer.MarkushComposerInputChecker";

	/**
	 * Synchronized on the class, so concurrent convert calls cannot interleave their rebinding of
	 * the shared static maps. Each call writes only into the maps it passes in. A license whose
	 * software name matches nothing in the chain is filed under its own name.
	 */
	public static synchronized void convert(License lic,
			Map<String, Long> valids,
			Map<String, Map<String, Long>> internalUsages) {

		// These assignments must come first: every helper reached from the dispatch below reads
		// these fields, not the parameters.
		LicenseConverter.validLicenses = valids;
		LicenseConverter.internalLicenseUsages = internalUsages;
		// A missing "Integrated With" restriction becomes the empty string, which
		// addTechnicalLicense treats as "grant globally". Any non-empty value scopes the grants to
		// that environment key. For example, a value of "E" makes the license count only for
		// usages registered under "E".
		String integration = lic.getRestriction("Integrated With");
		integration = integration == null ? "" : integration;
		// The name is compared with exact, case-sensitive equals, and getSoftware() is
		// dereferenced each time, so it must not return null. Only the first matching branch runs.
		if (lic.getSoftware().equals("Screen")) {
			convertScreenLicense(lic, integration);
		} else if (lic.getSoftware().equals("Reactor")) {
			convertReactorLicense(lic, integration);
		} else if (lic.getSoftware().equals("JKlustor")) {
			convertJKlustorLicense(lic, integration);
		} else if (lic.getSoftware().equals("Standardizer")) {
			convertStandardizerLicense(lic, integration);
		} else if (lic.getSoftware().equals("Fragmenter")) {
			convertFragmenterLicense(lic, integration);
		} else if (lic.getSoftware().equals("Metabolizer")) {
			convertMetabolizerLicense(lic, integration);
		} else if (lic.getSoftware().equals("JChem Base")) {
			convertJChemBaseLicense(lic, integration);
		} else if (lic.getSoftware().equals("JChem Cartridge")) {
			convertJChemCartridgeLicense(lic, integration);
		} else if (lic.getSoftware().equals("Postgres Cartridge")) {
			convertPostgresCartridgeLicense(lic, integration);
		} else if (lic.getSoftware().equals("Structure Search")) {
			convertMolsearchLicense(lic, integration);
		} else if (lic.getSoftware().equals("3D Alignment")) {
			convertAlignmentLicense(lic, integration);
		} else if (lic.getSoftware().equals("Instant JChem")) {
			convertIJCLicense(lic, integration);
		} else if (lic.getSoftware().equals("JChem for Excel")) {
			convertJChemForExcelLicense(lic, integration);
		} else if (lic.getSoftware().equals("JChem for Office")) {
			convertJChemForOfficeLicense(lic, integration);
		} else if (lic.getSoftware().equals("Markush Search")) {
			convertMarkushSearchLicense(lic, integration);
		} else if (lic.getSoftware().equals("Structural Calculations")) {
			convertStructuralCalculationsLicense(lic, integration);
		} else if (lic.getSoftware().equals("Calculations Pack")) {
			convertCalculationsPackLicense(lic, integration);
		} else if (lic.getSoftware().equals("JChem for SharePoint")) {
			convertJChemForSharePointLicense(lic, integration);
		} else if (lic.getSoftware().equals("JChem for SharePoint Search")) {
			convertJChemForSharePointSearchLicense(lic, integration);
		} else if (lic.getSoftware().equals("ChemLocator")) {
			convertChemLocatorLicense(lic, integration);
		} else if (lic.getSoftware().equals("Document to Structure")) {
			convertDocumentToStructureLicense(lic, integration);
		} else if (lic.getSoftware().equals("Document to Database")) {
			convertDocumentToDatabaseLicense(lic, integration);
		} else if (lic.getSoftware().equals("3D Screen")) {
			convertScreen3DLicense(lic, integration);
		} else if (lic.getSoftware().equals("ECFP/FCFP")) {
			convertECFP_FCFPLicense(lic, integration);
		} else if (lic.getSoftware().equals("Molecular Descriptors")) {
			convertMolecularDescriptorLicense(lic, integration);
		} else if (lic.getSoftware().equals("Registration System")) {
			convertRegistrationSystemLicense(lic, integration);
		} else if (lic.getSoftware().equals("NMR Predictor")) {
			convertNMRLicense(lic, integration);
		} else if (lic.getSoftware().equals("Markush Editor")) {
			convertMarkushEditorLicense(lic, integration);
		} else if (lic.getSoftware().equals("Markush Composer")) {
			convertMarkushComposerLicense(lic, integration);
		} else if (lic.getSoftware().equals("Markush Overlap")) {
			convertMarkushOverlapLicense(lic, integration);
		} else if (lic.getSoftware().equals("ChemCurator Viewer")) {
			convertChemCuratorViewerLicense(lic, integration);
		} else if (lic.getSoftware().equals("ChemCurator Compound")) {
			convertChemCuratorCompoundLicense(lic, integration);
		} else if (lic.getSoftware().equals("ChemCurator Full")) {
			convertChemCuratorFullLicense(lic, integration);
		} else if (lic.getSoftware().equals("Biomolecule Toolkit")) {
			convertBiomoleculeToolkitLicense(lic, integration);
		} else if (lic.getSoftware().equals("Plexus Connect")) {
			convertPlexusConnectLicense(lic, integration);
		} else if (lic.getSoftware().equals("Plexus Registration")) {
			convertPlexusRegistrationLicense(lic, integration);
		} else if (lic.getSoftware().equals("Plexus Design")) {
			convertPlexusDesignLicense(lic, integration);
		} else if (lic.getSoftware().equals("Plexus Analysis")) {
			convertPlexusAnalysisLicense(lic, integration);
		} else if (lic.getSoftware().equals("Marvin for JavaScript")) {
			convertMarvinJSLiense(lic, integration);
		} else {
			// Fallback for any unlisted software name: the license's own name becomes the single
			// entry, either global or scoped to the integration environment.
			addTechnicalLicense(lic, lic.getSoftware(), integration);
		}
	}

	/**
	 * Grants the license's own product plus the automapper entry, both scoped by the same
	 * environment.
	 */
	private static void convertMarvinJSLiense(License lic, String env) {
		addTechnicalLicense(lic, "Automapper", env);
		addTechnicalLicense(lic, "Marvin for JavaScript", env);
	}

	/**
	 * Grants the viewer product under the license's environment. The shared ChemCurator bundle is
	 * added under the fixed ChemCurator environment whatever env is.
	 */
	private static void convertChemCuratorViewerLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "ChemCurator Viewer", env);

		convertChemCuratorLicenses(lic);
	}

	/**
	 * Same pattern as the viewer routine: the product itself under env, then the shared bundle
	 * under the fixed ChemCurator environment.
	 */
	private static void convertChemCuratorCompoundLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "ChemCurator Compound", env);

		convertChemCuratorLicenses(lic);
	}

	/**
	 * The full edition additionally gets the editor and composer products. These are scoped to the
	 * ChemCurator environment, not to env, so they stay internal usages even when the license is
	 * unrestricted.
	 */
	private static void convertChemCuratorFullLicense(License lic, String env) {
		addTechnicalLicense(lic, "ChemCurator Full", env);
		addTechnicalLicense(lic, "Markush Editor",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Markush Composer",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);

		convertChemCuratorLicenses(lic);
	}

	/**
	 * Shared dependency bundle for every ChemCurator edition. Each entry uses the fixed
	 * ChemCurator environment and the license's expiration, so these products are only ever
	 * recorded as internal usages here, never as global valid licenses.
	 */
	private static void convertChemCuratorLicenses(License lic) {
		addTechnicalLicense(lic, "Marvin Beans", CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Structure to Name Plugin",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Name to Structure",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Chinese Name to Structure",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Japanese Name to Structure",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Document to Structure",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Markush Enumeration Plugin",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Structure Checker", CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Structure Search", CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Markush Search", CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "MCES", CHEM_CURATOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Document Annotator",
				CHEM_CURATOR_LICENSE_ENVIRONMENT);
	}

	/**
	 * add here for built in pieces like Marvin panels, methods, etc.
	 */
	static void addBuiltInLicenses(boolean addTestLicenses,
			Map<String, Long> valids,
			Map<String, Map<String, Long>> internalUsages) {
		// Rebinds the static maps to the caller's maps exactly as convert does. Every
		// addInternalLicenseUsage call below writes into the maps passed here. All built-in
		// entries use Long.MAX_VALUE, so they never expire and no later license can replace them.
		LicenseConverter.validLicenses = valids;
		LicenseConverter.internalLicenseUsages = internalUsages;

		// Registers all 17 calculator plugins for the sketch panel and for the view panel. This
		// loop is also what creates the plugin's inner map read just below.
		addCalculatorPlugins(SKETCH_PANEL_CLASS);
		addCalculatorPlugins(VIEW_PANEL_CLASS);
		// The get cannot return null here, because the loop above has just created this plugin's
		// map. The remove drops only the view panel key, and a later call in this method adds that
		// same key back with Long.MAX_VALUE.
		Map<String, Long> extraLicenses = internalLicenseUsages
				.get("Structure to Name Plugin");
		extraLicenses.remove(VIEW_PANEL_CLASS);

		// From here on, each call grants one product to one class name or environment key with no
		// expiry. Repeating a pair is harmless, because an equal time does not pass the strict
		// greater-than check and the entry stays as it is.
		addInternalLicenseUsage("Markush Enumeration Plugin", SKETCH_PANEL_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", VIEW_PANEL_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Structure to Name Plugin", SKETCH_PANEL_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin",
				"beldetia.marvin.sketch.MolEditor", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin",
				"beldetia.marvin.modules.AtomIndexLabeller", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", VIEW_PANEL_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin",
				EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", FREE_LOAD_SAVE_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin",
				RECENT_PIECES_ACTION_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin",
				ALIGNMENT_PLUGIN_DISPLAY_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin",
				MSPACE_PLUGIN_ALIGNMENT_CLASS, Long.MAX_VALUE);

		addInternalLicenseUsage("Name to Structure", SKETCH_PANEL_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", PASTE_ACTION_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", EDIT_MOLFILE_FRAME_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", MOLECULE_VIEWER_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", FREE_LOAD_SAVE_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", DND_HANDLER_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Geometry Plugin Group",
				NAME_TO_STRUCTURE_STRUCTURE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group",
				ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_GAUSSIAN_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Isomers Plugin Group", LOGP_PLUGIN_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Charge Plugin Group", GRAPHIC_SCENE_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Structure Checker", CHECKER_STATUSBAR_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Structure Checker", EXPANSION_GRAPH_UTIL_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Isomers Plugin Group", TAUTOMER_STANDARDIZER_ACTION_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Isomers Plugin Group", TAUTOMERTABLE_CLASS, Long.MAX_VALUE);

		// The descriptor class gets three plugin groups, one entry per call. Each product's inner
		// map gains the same class key.
		addInternalLicenseUsage("HBDA Plugin", BCUT_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Charge Plugin Group", BCUT_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Isomers Plugin Group", BCUT_CLASS, Long.MAX_VALUE);

		// Grants the same fixed set of four entries to each of two pharmacophore class names
		// through the shared helper.
		addPharmacophoreImpliedLicenses(PHARMACOFORE_CLASS);
		addPharmacophoreImpliedLicenses("beldetia.pharmacophore.PMapper");

		addInternalLicenseUsage("Isomers Plugin Group", PKAPLUGIN_CLASS,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Isomers Plugin Group", MAJORMICROSPECIESPLUGIN_CLASS,
				Long.MAX_VALUE);

		addInternalLicenseUsage("Protonation Plugin Group",
				MAJORMICROSPECIESACCESSORPLUGIN_CLASS, Long.MAX_VALUE);

		addInternalLicenseUsage("Structure Checker", NAME_TO_STRUCTURE_CONVERT_CLASS, Long.MAX_VALUE);
		// Keys such as this one are free-form environment identifiers, not class names. They grant
		// the product to any code that presents that identifier as its environment.
		addInternalLicenseUsage("Isomers Plugin Group", "LicenseEnvironmentForFreeIsomersInternalUsage", Long.MAX_VALUE);
		
		addInternalLicenseUsage("Markush Enumeration Plugin",
				CLASS_SMARTS_ENUMERATON, Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "FreeMarkushEnumerationForInternalUseLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", "StructureSearchForInternalMolSearchLicenseEnvironment", Long.MAX_VALUE);

		// Alignment is granted to the aligner utility class and to two 3D-space GUI classes, each
		// without expiry.
		addInternalLicenseUsage("3D Alignment", MOLALIGNER_CLASS, Long.MAX_VALUE);

		addInternalLicenseUsage("3D Alignment", DOCKINGFORMSPACE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("3D Alignment", ALIGNMENTFORMSPACE_CLASS, Long.MAX_VALUE);

		addInternalLicenseUsage("Structure Checker", POPUPFORMSPACE_CLASS, Long.MAX_VALUE);

		addInternalLicenseUsage("Reactor", REACTIONSEARCH_CLASS, Long.MAX_VALUE);

		addInternalLicenseUsage("Standardizer", LIBRARYMCS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("MCES", LIBRARYMCS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("MCES", "beldetia.clustering.backend.LibraryMCS",
				Long.MAX_VALUE);

		addInternalLicenseUsage("Markush Enumeration Plugin",
				"beldetia.enumeration.supergraph.MarkushAromata", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin",
				"beldetia.enumeration.SearchEnumerator", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", RGDECOMP_CLASS, Long.MAX_VALUE);
		
		addInternalLicenseUsage("MCES", "beldetia.automapper.MaxCliqueMCSBasedMapperModule", Long.MAX_VALUE);
		
		// The automapper product is granted to reaction, standardizer, search and transformer
		// classes and to both Marvin panels. This makes automapping available in those contexts
		// without a license.
		addInternalLicenseUsage("Automapper", "beldetia.reaction.Reactor", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "beldetia.reaction.Reaction", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "beldetia.standardizer.actions.MapReaction", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "beldetia.fixers.MapReactionFixer", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "beldetia.transform.ReactionPerformer", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "beldetia.descriptors.RFGenerator", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "com.beldetia.transformer.Transformer", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", "beldetia.sss.search.SearchUtil", Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", VIEW_PANEL_CLASS, Long.MAX_VALUE);
		
		addInternalLicenseUsage("Structure Search", "beldetia.checkers.SubstructureChecker", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", "com.beldetia.transformer.util.MolSearchNode", Long.MAX_VALUE);
		addInternalLicenseUsage("Standardizer", "beldetia.descriptors.MDParameters", Long.MAX_VALUE);
		addInternalLicenseUsage("MCES", "beldetia.marvin.calculations.StructuralFrameworksPlugin", Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group", "beldetia.calculations.RingAnalyzer", Long.MAX_VALUE);

		addInternalLicenseUsage("Structure Search", "beldetia.jchem.db.JChemSearch", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.jchem.db.JChemSearch", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", "beldetia.jchem.base.search.MolSetSearch", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.jchem.base.search.MolSetSearch", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.sss.search.MolSearch", Long.MAX_VALUE);

		// The web-service filter class receives five separate product grants. Each one lands in a
		// different product's inner map under the same class key.
		addInternalLicenseUsage("JChem Base", PLEXUS_WS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", PLEXUS_WS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("MCES", PLEXUS_WS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Automapper", PLEXUS_WS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Web Services Server", PLEXUS_WS_CLASS, Long.MAX_VALUE);
		
		addInternalLicenseUsage("Structure Checker", NAMING_OSR_CLASS, Long.MAX_VALUE);

		// These environment identifiers receive base and GUI product grants. Code running under
		// them therefore passes without a purchased license for those products.
		addInternalLicenseUsage("JChem Base", "TaylorAndFrancisPublicationLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("JChem Base", "JChemOracleCartridgeLicenseEnvironment", Long.MAX_VALUE);

		addInternalLicenseUsage("Marvin Beans", "BeldeTiaGUILicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("Marvin Beans", "BeldetiaMarkushEditorLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("Marvin Beans", "JChemForOfficeLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("Marvin Beans", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("JChem Base", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
		addInternalLicenseUsage("MCES", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
		
		addInternalLicenseUsage("Marvin Beans", "KNIMELicenseEnvironment", Long.MAX_VALUE);

		addInternalLicenseUsage("Structure Checker", "beldetia.jchem.ws2.markush.restservices.v0.resources.MarkushCheckerFixer", Long.MAX_VALUE);
		
		addInternalLicenseUsage("Markush Enumeration Plugin", "com.beldetia.markush.editor.view.PreviewPanel", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "com.beldetia.markush.backport.PreviewPanel", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "com.beldetia.markush.view.EnumerationTopComponent$BackgroundWorker", Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", "com.beldetia.markush.editor.view.ScaffoldViewPanel", Long.MAX_VALUE);
		
		addInternalLicenseUsage("HBDA Plugin", "com.beldetia.markush.enumeration.MarkushHBDACalculator", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Search", "com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator", Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group", "com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator", Long.MAX_VALUE);
		addInternalLicenseUsage("Protonation Plugin Group", "com.beldetia.calculations.solubility.SolubilityCalculator", Long.MAX_VALUE);
		addInternalLicenseUsage("Solubility Plugin", "beldetia.marvin.sketch.swing.actions.calculation.SolubilityAction", Long.MAX_VALUE);
  

		// Extra entries used by unit tests. They are added only when the caller passes true, and
		// otherwise this call leaves no trace in the maps.
		if (addTestLicenses) {
			// for unit tests
			addInternalLicenseUsage("Reactor",
					"beldetia.license.LicenseEnvironmentAcceptanceTest",
					Long.MAX_VALUE);
			addInternalLicenseUsage("Structure to Name Plugin",
					"beldetia.license.NameLicenserTest", Long.MAX_VALUE);
		}

		// The free plugin is the one product this method grants globally rather than per
		// environment, and it never expires.
		addValidLicense("Free Plugin", Long.MAX_VALUE);

	}

	/**
	 * Grants four products without expiry to the given environment key. It writes through the
	 * static maps, so it must run after those fields are bound.
	 */
	protected static void addPharmacophoreImpliedLicenses(
			String parentLincese) {
		addInternalLicenseUsage("HBDA Plugin", parentLincese, Long.MAX_VALUE);
		addInternalLicenseUsage("Protonation Plugin Group", parentLincese,
				Long.MAX_VALUE);
		addInternalLicenseUsage("Charge Plugin Group", parentLincese, Long.MAX_VALUE);
		addInternalLicenseUsage("Standardizer", parentLincese, Long.MAX_VALUE);
	}

	/**
	 * Keeps the later expiration when a product is granted more than once. For example, a stored
	 * 100 with a new 50 keeps 100, while a new 200 replaces it. Because the comparison is strict,
	 * an equal time is ignored, and a stored Long.MAX_VALUE can never be replaced.
	 */
	private static void addValidLicense(String product, long time) {
		Long oldtime = validLicenses.get(product);
		if (oldtime == null || time > oldtime) {
			validLicenses.put(product, time);
		}
	}

	/**
	 * Records that product may be used from environment until time, keeping the later time per
	 * (product, environment) pair. Inner maps are shared by reference, so updates to an existing
	 * product edit the map already in internalLicenseUsages.
	 */
	private static void addInternalLicenseUsage(String product,
			String environment, long time) {
		// A product seen for the first time gets a fresh HashMap. Because oldtime is null in that
		// case, the put below always runs and stores the new map in the outer map.
		Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
		if (extraLicenses == null) {
			extraLicenses = new HashMap<String, Long>();
		}

		// Same max-time rule as addValidLicense. For example, an entry at 100 is replaced by 150
		// but kept when 80 or 100 arrives. An unchanged entry skips the outer put, which is
		// harmless because the existing inner map is already stored.
		Long oldtime = extraLicenses.get(environment);
		if (oldtime == null || time > oldtime) {
			extraLicenses.put(environment, time);
			internalLicenseUsages.put(product, extraLicenses);
		}
	}

	/**
	 * The one place where a license's expiration enters the maps. Callers choose between a global
	 * grant (empty environment) and a scoped grant (any other string), and the expiration is read
	 * fresh from the license on each call.
	 */
	private static void addTechnicalLicense(License lic, String product,
			String environment) {
		long expiration = LicenseStateChecker.getExpirationTime(lic);
		// Only the exact empty string means global. Passing null instead would go to the else
		// branch and use null as the environment key.
		if ("".equals(environment) ) {
			addValidLicense(product, expiration);
		} else {
			addInternalLicenseUsage(product, environment, expiration);
		}

	}

	/**
	 * Bundles alignment, MCES and the geometry group with the 3D screening product, all under the
	 * same env and expiration.
	 */
	private static void convertScreen3DLicense(License lic, String env) {
		addTechnicalLicense(lic, "3D Screen", env);
		addTechnicalLicense(lic, "3D Alignment", env);
		addTechnicalLicense(lic, "MCES", env);
		addTechnicalLicense(lic, "Geometry Plugin Group", env);
	}

	/**
	 * Screen licenses also grant the metric optimisation entry under the same environment.
	 */
	private static void convertScreenLicense(License lic, String env) {
		addTechnicalLicense(lic, "Screen", env);
		addTechnicalLicense(lic, "Optimize Metrics", env);
	}

	/**
	 * The base product is always granted. The extras below depend on the edition restriction.
	 */
	private static void convertReactorLicense(License lic, String env) {
		addTechnicalLicense(lic, "Reactor", env);
		// Edition lookup: the newer four-letter key wins, then the older three-letter key, and a
		// license with neither is treated as "Professional". For example, a license with only
		// B/S/P="Standard" gets the base product alone. A license with no edition key gets
		// everything in the branch below.
		String bsp = lic.getRestriction("B/S/P/E");
		if(bsp == null) {
			bsp = lic.getRestriction("B/S/P");
			if(bsp == null) {
				bsp = "Professional";
			}
		}
		if (bsp.equals("Professional")) {
			addTechnicalLicense(lic, "Synthesizer", env);
			// These internal usages are tied to fixed class names and ignore env. A professional
			// license therefore enables them for those classes even when the license itself is
			// scoped to another environment.
			long expiration = LicenseStateChecker.getExpirationTime(lic);
			addInternalLicenseUsage("Standardizer", REACTOR_CLASS, expiration);
			addInternalLicenseUsage("Structure Search", REACTOR_CLASS, expiration);
			addInternalLicenseUsage("Reactor", CARTRIDGE_CLASS, expiration);
			// Grants all calculator plugins to the reactor class with this license's expiration.
			// The null exception means no plugin is skipped.
			addCalculatorPlugins(lic, REACTOR_CLASS, null);
			// Stub grants read the test flag from the LicenseHandler singleton, not from a
			// parameter, and use Long.MAX_VALUE rather than the license's expiration.
			if (LicenseHandler.getInstance().addTestLicenses) {
				addInternalLicenseUsage("Reactor",
						"beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
				addInternalLicenseUsage("Structure Search",
						"beldetia.license.util.ReactorStub", Long.MAX_VALUE);
			}
		}
	}

	private static void convertJKlustorLicense(License lic, String env) {
		addTechnicalLicense(lic, "JKlustor", env);
		addTechnicalLicense(lic, "Molecular Descriptors", env);
		// Unlike the reactor routine there is no default edition here. When both restriction keys
		// are absent, bsp stays null and the null check below skips the extras.
		String bsp = lic.getRestriction("B/S/P/E");
		if(bsp == null) {
			bsp = lic.getRestriction("B/S/P");
		}
		// Only the exact value "Standard" unlocks the three extra products. For example,
		// "Professional" or a missing key grants just the clustering product and the descriptors.
		if (bsp != null && bsp.equals("Standard")) {
			addTechnicalLicense(lic, "Pharmacophore Recognition", env);
			addTechnicalLicense(lic, "Library MCS", env);
			addTechnicalLicense(lic, "Structure Search", env);
		}
	}

	private static void convertStandardizerLicense(License lic, String env) {
		addTechnicalLicense(lic, "Standardizer", env);
		// Both internal usages are keyed to the standardizer action class, independent of env, and
		// use the license's own expiration.
		addInternalLicenseUsage("Structure Search", STANDARDIZER_ACTION_CLASS, 
				LicenseStateChecker.getExpirationTime(lic));
		addInternalLicenseUsage("Isomers Plugin Group", STANDARDIZER_ACTION_CLASS,
				LicenseStateChecker.getExpirationTime(lic));
		addTechnicalLicense(lic, "Automapper", env);
	}

	private static void convertNMRLicense(License lic, String env) {
		addTechnicalLicense(lic, "NMR Predictor", env);
	
		// The NMR classes get the geometry and isomer groups until the NMR license expires. The
		// NMR product itself follows env.
		addInternalLicenseUsage("Geometry Plugin Group", NMR_CALCULATOR_CLASS,
				LicenseStateChecker.getExpirationTime(lic));
		addInternalLicenseUsage("Geometry Plugin Group", NMR_SPECTRUM_CLASS,
				LicenseStateChecker.getExpirationTime(lic));
		addInternalLicenseUsage("Isomers Plugin Group", NMR_TAUTOMERCALCULATORDISPLAY_CLASS,
				LicenseStateChecker.getExpirationTime(lic));
	}

	private static void convertFragmenterLicense(License lic, String env) {
		addTechnicalLicense(lic, "Fragmenter", env);
		addTechnicalLicense(lic, "Structure Search", env);
	}

	private static void convertMolsearchLicense(License lic, String env) {
		addTechnicalLicense(lic, "Structure Search", env);
		addTechnicalLicense(lic, "MCES", env);
		addTechnicalLicense(lic, "Marvin Beans", env);
	}

	private static void convertAlignmentLicense(License lic, String env) {
		addTechnicalLicense(lic, "3D Alignment", env);
		addTechnicalLicense(lic, "MCES", env);
		addTechnicalLicense(lic, "Geometry Plugin Group", env);
	}

	/**
	 * Also reached from the Instant JChem and Plexus routines with a fixed environment, so those
	 * licenses scope every grant below to that environment.
	 */
	private static void convertJChemBaseLicense(License lic, String env) {
		// Copies the license's searches-per-minute restriction into the LicenseReader singleton.
		// This is a process-wide side effect beyond the two maps, and later calls overwrite it.
		LicenseReader.getInstance().setJChemSearchPerMin(lic.getRestriction("Search/Min"));
		addTechnicalLicense(lic, "JChem Base", env);
		addTechnicalLicense(lic, "Structure Search", env);
		addTechnicalLicense(lic, "Automapper", env);
		addTechnicalLicense(lic, "MCES", env);
		addTechnicalLicense(lic, "Marvin Beans", env);
	}

	/**
	 * Grants the base product directly instead of through convertJChemBaseLicense, so the search
	 * rate comes from the fixed "Unlimited" value and not from the license restriction.
	 */
	private static void convertRegistrationSystemLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Registration System", env);
		addTechnicalLicense(lic, "JChem Base", env);
		LicenseReader.getInstance().setJChemSearchPerMin("Unlimited");
		addTechnicalLicense(lic, "Standardizer", env);
		addTechnicalLicense(lic, "Structure Checker", env);
		addTechnicalLicense(lic, "Structure Search", env);
		addTechnicalLicense(lic, "Isomers Plugin Group", env);
	}
	

	private static void convertJChemCartridgeLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "JChem Cartridge", env);
		addTechnicalLicense(lic, "Structure Search", env);
		addTechnicalLicense(lic, "Automapper", env);
		addTechnicalLicense(lic, "MCES", env);
	}

	/**
	 * Only the cartridge product follows env. The standardizer and search grants are pinned to
	 * three fixed server class names.
	 */
	private static void convertPostgresCartridgeLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Postgres Cartridge", env);			
		addTechnicalLicense(lic, "Standardizer",
				"tx.rules.Normalizer");
		addTechnicalLicense(lic, "Standardizer",
				"com.beldetia.jchem.indexing.server.config.TransportRecordConverterRule");
		addTechnicalLicense(lic, "Structure Search",
				"com.beldetia.jchem.indexing.server.ZetorService");
	}

	/**
	 * Dependencies are scoped to the Office environment rather than env, so they never become
	 * global even for an unrestricted license.
	 */
	private static void convertJChemForExcelLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "JChem for Excel", env);
		addTechnicalLicense(lic, "Structure Search", "JChemForOfficeLicenseEnvironment");
		addTechnicalLicense(lic, "MCES", "JChemForOfficeLicenseEnvironment");
		addTechnicalLicense(lic, "Marvin Beans", "JChemForOfficeLicenseEnvironment");
	}

	/**
	 * The Office license includes the Excel product under the same env, plus the same
	 * Office-scoped dependency set as the Excel routine.
	 */
	private static void convertJChemForOfficeLicense(License lic, String env) {
		addTechnicalLicense(lic, "JChem for Office", env);
		addTechnicalLicense(lic, "JChem for Excel", env);
		addTechnicalLicense(lic, "Structure Search", "JChemForOfficeLicenseEnvironment");
		addTechnicalLicense(lic, "MCES", "JChemForOfficeLicenseEnvironment");
		addTechnicalLicense(lic, "Marvin Beans", "JChemForOfficeLicenseEnvironment");
	}

	/**
	 * The Instant JChem product follows env. The base bundle is delegated with a fixed
	 * environment, so its products become internal usages, and the search-rate setting is applied
	 * from this license.
	 */
	private static void convertIJCLicense(License lic, String env) {
		addTechnicalLicense(lic, "Instant JChem", env);
		convertJChemBaseLicense(lic, "InstantJChemLicenseEnvironment");
	}

	private static void convertMarkushSearchLicense(License lic, String env) {
		addTechnicalLicense(lic, "Markush Search", env);
		addTechnicalLicense(lic, "Structure Search", env);
	}

	private static void convertStructuralCalculationsLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Charge Plugin Group", env);
		addTechnicalLicense(lic, "Conformation Plugin Group", env);
		addTechnicalLicense(lic, "3D Alignment", env);
		addTechnicalLicense(lic, "Geometry Plugin Group", env);
		addTechnicalLicense(lic, "Huckel Analysis Plugin", env);
		addTechnicalLicense(lic, "Refractivity Plugin", env);
		addTechnicalLicense(lic, "HBDA Plugin", env);
		addTechnicalLicense(lic, "Structural Frameworks Plugin", env);
	}

	private static void convertCalculationsPackLicense(License lic, String env) {
		// Sets a flag on the LicenseHandler singleton. The flag stays set after this call, since
		// nothing in this class resets it.
		LicenseHandler.getInstance().allowIJCRegistration = true;
		addTechnicalLicense(lic, "Calculations Pack", env);	
		addTechnicalLicense(lic, "Standardizer", "JChemForOfficeLicenseEnvironment");
		addTechnicalLicense(lic, "Standardizer", PLEXUS_WS_CLASS);
		// Two full plugin expansions, each writing 17 entries with this license's expiration: one
		// under the Office environment and one under the web-service filter class.
		addCalculatorPlugins(lic, "JChemForOfficeLicenseEnvironment", null);
		addCalculatorPlugins(lic, PLEXUS_WS_CLASS, null);
	}

	private static void convertECFP_FCFPLicense(License lic, String env) {
		addTechnicalLicense(lic, "ECFP/FCFP", env);	
		// Grants every calculator plugin to the ECFP descriptor class. The null exception keeps
		// all 17.
		addCalculatorPlugins(lic, ECFP_CLASS, null);
	}

	private static void convertMolecularDescriptorLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Molecular Descriptors", env);
		addTechnicalLicense(lic, "Pharmacophore Recognition", env);
		addTechnicalLicense(lic, "Structure Search", env);
	}

	/**
	 * Dependencies and plugins are scoped to two metabolism class names, never to env, so only
	 * those classes gain them.
	 */
	private static void convertMetabolizerLicense(License lic, String env) {
		addTechnicalLicense(lic, "Metabolizer", env);

		addTechnicalLicense(lic, "Reactor", "beldetia.metabolism.Transformation");
		addTechnicalLicense(lic, "Standardizer", "beldetia.metabolism.Transformation");
		addTechnicalLicense(lic, "Structure Search", "beldetia.metabolism.Transformation");

		addCalculatorPlugins(lic, "beldetia.metabolism.Transformation", null);

		addCalculatorPlugins(lic, "beldetia.metabolism.Metabolizer", null);

		// Unlike the reactor stubs, these stub grants go through addTechnicalLicense and so carry
		// the license's expiration rather than Long.MAX_VALUE.
		if (LicenseHandler.getInstance().addTestLicenses) {
			addTechnicalLicense(lic, "Reactor",
					"beldetia.license.util.MetabolizerStub");
			addTechnicalLicense(lic, "Charge Plugin Group",
					"beldetia.license.util.MetabolizerStub");
		}
	}

	/**
	 * Search and MCES are scoped to the SharePoint environment. Only the SharePoint product itself
	 * follows env.
	 */
	private static void convertJChemForSharePointLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "JChem for SharePoint", env);
		addTechnicalLicense(lic, "Structure Search", "JChemForSharePointLicenseEnvironment");	
		addTechnicalLicense(lic, "MCES", "JChemForSharePointLicenseEnvironment");
	}

	private static void convertJChemForSharePointSearchLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "JChem for SharePoint Search", env);
		addTechnicalLicense(lic, "Structure Search", "JChemForSharePointLicenseEnvironment");	
		addTechnicalLicense(lic, "MCES", "JChemForSharePointLicenseEnvironment");
		addTechnicalLicense(lic, "JChem Base", "JChemForSharePointLicenseEnvironment");
	}
	

	/**
	 * Every dependency is pinned to the ChemLocator environment. Only the ChemLocator entry itself
	 * can be global.
	 */
	private static void convertChemLocatorLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "ChemLocator", env);
		addTechnicalLicense(lic, "Structure Search", "ChemLocatorLicenseEnvironment");	
		addTechnicalLicense(lic, "MCES", "ChemLocatorLicenseEnvironment");
		addTechnicalLicense(lic, "JChem Base", "ChemLocatorLicenseEnvironment");
		addTechnicalLicense(lic, "Document to Structure", "ChemLocatorLicenseEnvironment");
		addTechnicalLicense(lic, "Name to Structure", "ChemLocatorLicenseEnvironment");
	}

	/**
	 * Document conversion carries name conversion under the same env.
	 */
	private static void convertDocumentToStructureLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Document to Structure", env);
		addTechnicalLicense(lic, "Name to Structure", env);
	}
	
	/**
	 * Database ingestion grants three products in a chain under one env.
	 */
	private static void convertDocumentToDatabaseLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Document to Database", env);
		addTechnicalLicense(lic, "Document to Structure", env);
		addTechnicalLicense(lic, "Name to Structure", env);
	}
	
	private static void convertMarkushEditorLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Markush Editor", env);
		addTechnicalLicense(lic, "Structure Checker", MARKUSH_EDITOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Markush Enumeration Plugin", MARKUSH_EDITOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "MCES", MARKUSH_EDITOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Structure Search", MARKUSH_EDITOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Markush Search", MARKUSH_EDITOR_LICENSE_ENVIRONMENT);
		addTechnicalLicense(lic, "Markush Composer", MARKUSH_EDITOR_LICENSE_ENVIRONMENT);
	}

	private static void convertMarkushComposerLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Markush Composer", env);
		addTechnicalLicense(lic, "MCES", MARKUSH_COMPOSER_CLASS1);
		addTechnicalLicense(lic, "MCES", MARKUSH_COMPOSER_CLASS2);
	}

	private static void convertMarkushOverlapLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Markush Overlap", env);
		addTechnicalLicense(lic, "Structure Search", MARKUSH_OVERLAP_CLASS);
		addTechnicalLicense(lic, "Markush Enumeration Plugin", MARKUSH_OVERLAP_CLASS);
	}
	
	/**
	 * All three grants share env, so an unrestricted toolkit license makes each of them globally
	 * valid.
	 */
	private static void convertBiomoleculeToolkitLicense(License lic,
			String env) {
		addTechnicalLicense(lic, "Biomolecule Toolkit", env);
		addTechnicalLicense(lic, "Marvin Applets", env);
		addTechnicalLicense(lic, "JChem Base", env);
	}
	
	
	/**
	 * Base entry point for all four Plexus routines; the other three call it first.
	 */
	private static void convertPlexusConnectLicense(License lic,
			String env) {
		
		addTechnicalLicense(lic, "Plexus Connect", env);
		addTechnicalLicense(lic, "Instant JChem", env);
		// The base bundle is scoped to the Plexus suite environment. As part of that bundle, the
		// search rate is first set from this license's restriction.
		convertJChemBaseLicense(lic, "Plexus Suite");
		// Runs after convertJChemBaseLicense, so this is the later of the two setter calls on the
		// reader singleton.
		LicenseReader.getInstance().setJChemSearchPerMin("Unlimited");
	}
	
	/**
	 * The registration edition is the connect grants plus one product.
	 */
	private static void convertPlexusRegistrationLicense(License lic,
			String env) {
		convertPlexusConnectLicense(lic, env);
		addTechnicalLicense(lic, "Plexus Registration", env);
	}
	
	/**
	 * Adds every calculator plugin under the suite environment. It also grants the checker to the
	 * metabolism transformation class and the reactor to the suite environment, whatever env is.
	 */
	private static void convertPlexusDesignLicense(License lic,
			String env) {
		convertPlexusConnectLicense(lic, env);
		addTechnicalLicense(lic, "Plexus Design", env);
		addCalculatorPlugins(lic, "Plexus Suite", ""); // empty exception: no plugin is skipped
		addTechnicalLicense(lic, "Structure Checker","beldetia.metabolism.Transformation" );
		addTechnicalLicense(lic, "Reactor", "Plexus Suite");
	}
	
	/**
	 * Same as the design edition's plugin grant, except that the named plugin is left out. That
	 * gives 16 of the 17 plugins under the suite environment.
	 */
	private static void convertPlexusAnalysisLicense(License lic,
			String env) {
		
		convertPlexusConnectLicense(lic, env);
		addTechnicalLicense(lic, "Plexus Analysis", env);
		addCalculatorPlugins(lic, "Plexus Suite", "Markush Enumeration Plugin");
		
	}
	
	
	// the plugin equal to exception, if any, is not added
	private static void addCalculatorPlugins(License lic, String env, String exception) {
		// The exception is matched by exact equals against each element. For example, null keeps
		// all 17, a matching name keeps 16, and a name not in the array keeps all 17.
		for (int i = 0; i < plugins.length; i++) {
			if(exception == null || !plugins[i].equals(exception))
				addTechnicalLicense(lic, plugins[i], env);
		}
	}
	
	
	/**
	 * Built-in variant with no license: every plugin is granted to the environment with
	 * Long.MAX_VALUE, so these grants never expire.
	 */
	private static void addCalculatorPlugins(String environment) {
		for (int i = 0; i < plugins.length; i++) {
			addInternalLicenseUsage(plugins[i], environment, Long.MAX_VALUE);
		}
	}

}
