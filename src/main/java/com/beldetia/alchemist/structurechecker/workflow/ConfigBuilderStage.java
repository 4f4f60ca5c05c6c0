/*
 * Moves the checker configuration between the workflow state and the application's config builder
 * support. On entering, the state's configuration text is loaded as UTF-8 into the builder entry
 * keyed by the Stage class name, or that entry is cleared when there is no text. On leaving, the
 * entry is saved back into the state as a UTF-8 string.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import com.beldetia.alchemist.configbuilder.workflow.AbstractConfigBuilderStage;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.structurechecker.StructureCheckerWizard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigBuilderStage extends AbstractConfigBuilderStage<StructureCheckerState> {

    private final StructureCheckerWizard application;

    public ConfigBuilderStage(StructureCheckerWizard application) {
        // The same Stage class name key is used here and in enterStage and leaveStage, so all
        // three work on one builder entry.
        super(application, application.getConfigBuilderSupport().get(Stage.class.getName()));
        this.application = application;
    }

    @Override
    public String getName() {
        return "Configure checkers";
    }

    @Override
    public void enterStage(StructureCheckerState state) {
        lastSentNotifications = null;
        // A null, empty or whitespace-only configuration clears the entry instead of loading it.
        if (state.getConfiguration() == null || state.getConfiguration().trim().isEmpty()) {
            application.getConfigBuilderSupport().get(Stage.class.getName()).clear();
        } else {
            application.getConfigBuilderSupport().load(Stage.class.getName(), new ByteArrayInputStream(state.getConfiguration().getBytes(Charset.forName("utf-8"))));
        }
        updateNotifications();
    }

    @Override
    public void leaveStage(StructureCheckerState state) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        application.getConfigBuilderSupport().save(Stage.class.getName(), output);
        try {
            // UTF-8 matches the charset used for loading in enterStage; if decoding fails,
            // setConfiguration is skipped and the state keeps its previous configuration.
            state.setConfiguration(output.toString("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unsupported encoding.", e);
        }
    }
}
