/*
 * Controller for the document style settings view: it builds the view lazily, seeds it with a
 * style model derived from the user settings, and handles the view's accept, save, restore-default
 * and cancel commands. Accept copies the style's drawing values into the user settings and records
 * the chosen style name. Accept and cancel both end by calling the exit listener, so
 * addExitListener must be called before either.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.converters.CCUnitToBLPConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToCmConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToInchConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToPtConverter;
import beldetia.marvin.paint.internal.converters.UnitConverter;
import beldetia.marvin.sketch.swing.modules.documentstyle.swing.DocumentStyleSettingsUI;
import beldetia.marvin.sketch.swing.modules.documentstyle.swing.UICommandHandler;

public class DocumentStyleSettings implements UICommandHandler {

    /**
     * Unit converters offered to the view, the point converter first.
     */
    private static final UnitConverter[] SUPPORTED_UNIT_CONVERTERS = new UnitConverter[] {
        CCUnitToPtConverter.getInstance(),
        CCUnitToCmConverter.getInstance(),
        CCUnitToInchConverter.getInstance(),
        CCUnitToBLPConverter.getInstance()
    };

    public static interface ExitListener {
        public void exit();
    }

    // model
    private UserSettings appSettings;
    private DocumentStyleRepository repository;

    // view
    private DocumentStyleSettingsUI ui;

    // controller
    private ExitListener exiter;

    public DocumentStyleSettings(UserSettings settings) {
        this(settings, new DocumentStyleRepository());
    }

    public DocumentStyleSettings(UserSettings settings,
                                 DocumentStyleRepository stylesRepository) {
        this.appSettings = settings;
        this.repository = stylesRepository;
    }

    public DocumentStyleSettingsUI getUI() {
        // The view is built once and then reused; save reads the model from it, so getUI must have
        // run before save.
        if (ui == null) {
            ui = new DocumentStyleSettingsUI();
            ui.setStyleRepository(repository);
            ui.setStyleModel(createStyleModel());
            ui.setAvailableConverters(SUPPORTED_UNIT_CONVERTERS);
            ui.setUICommandHandler(this);
        }
        return ui;
    }

    /**
	 * method to set Exit handler
	 */
	public void addExitListener(ExitListener exiter) {
		this.exiter = exiter;
	}

    private DocumentStyle createStyleModel() {
        if (!appSettings.getDocumentStyleName().isEmpty()) {
            // The stored name is kept only if it names a repository style (compared with exact
            // case) whose settings are similar to the current user settings; otherwise it is
            // cleared.
            if (repository.getAvailableStyleNames().contains(appSettings.getDocumentStyleName())) {
                DocumentStyle style = new DocumentStyle(repository.getDocumentStyle(appSettings.getDocumentStyleName()));
                // The unnamed style exists only to compare the current user settings with the
                // repository style.
                DocumentStyle realAppStyle = new DocumentStyle("", appSettings.asProperties("all"));
                if (style.containsSimilarSettings(realAppStyle)) {
                    return style;
                }
            }
            appSettings.setDocumentStyleName("");
        }

        DocumentStyle style = new DocumentStyle("Custom...", appSettings.asProperties("all"));
        // The loop does not stop at the first match, so the last similar style in sorted order
        // gives its name and built-in flag; with no match the name stays "Custom...".
        for (DocumentStyle s : repository.getAvailableStyleDefinitons()) {
            if (style.containsSimilarSettings(s)) {
				style.setName(s.getName());
				style.setBuiltInStyle(s.isBuiltInStyle());
			}
        }
        return style;
    }

	@Override
	public void accept(DocumentStyle style) {
		appSettings.setProperty("bondLength", style.getProperty("bondLength"));
        appSettings.setProperty("bondSpacing", style.getProperty("bondSpacing"));
        appSettings.setProperty("wireThickness", style.getProperty("wireThickness"));
        appSettings.setProperty("bondHashSpacing", style.getProperty("bondHashSpacing"));
        appSettings.setProperty("boldBondWidth", style.getProperty("boldBondWidth"));
        appSettings.setProperty("marginSize", style.getProperty("marginSize"));

		// "Custom..." is the placeholder name set by createStyleModel, so choosing it clears the
		// stored style name.
		if (!style.getName().equals("Custom...")) {
			appSettings.setDocumentStyleName(style.getName(), true);
		} else {
			appSettings.setDocumentStyleName("");
		}

		appSettings.setProperty("atomFont", style.getProperty("atomFont"));
		appSettings.setProperty("atomsize", style.getProperty("atomsize"));
		exiter.exit();
	}

	@Override
	public void save(DocumentStyle style) {
		// Saves the model the view currently holds, not the argument.
		repository.storeCustomStyle(ui.getStyleModel());
	}

	@Override
	public void restoreDefault() {
		// When the stored name is known its style is shown first and then replaced by the default
		// style below; the stored name is cleared in either case.
		if (!appSettings.getDocumentStyleName().isEmpty()) {
			if (repository.getAvailableStyleNames().contains(appSettings.getDocumentStyleName())) {
				getUI().setStyleModel(new DocumentStyle(repository.getDocumentStyle(appSettings.getDocumentStyleName())));
			}
			appSettings.setDocumentStyleName("");
		}
		getUI().setStyleModel(new DocumentStyle(repository.getDefaultStyle()));
	}

    @Override
    public void cancel() {
        exiter.exit();
    }
}
