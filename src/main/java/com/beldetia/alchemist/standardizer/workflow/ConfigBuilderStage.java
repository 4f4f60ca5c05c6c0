/*
 * Wizard stage that moves the action configuration between the StandardizerState text and the
 * config builder support entry keyed by the Stage class name. On entry the text is loaded into
 * that entry; on leaving, the entry is saved back into the state as UTF-8 text.
 */
package com.beldetia.alchemist.standardizer.workflow;

import com.beldetia.alchemist.configbuilder.workflow.AbstractConfigBuilderStage;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.standardizer.StandardizerWizard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigBuilderStage extends AbstractConfigBuilderStage<StandardizerState> {

    private final StandardizerWizard application;

    public ConfigBuilderStage(final StandardizerWizard application) {
        super(application, application.getConfigBuilderSupport().get(Stage.class.getName()));
        this.application = application;
    }

    @Override
    public String getName() {
        return "Configure Actions";
    }

    @Override
    public void enterStage(StandardizerState state) {
        lastSentNotifications = null;
        // A null, empty or whitespace-only text counts as no configuration, so the entry is
        // emptied instead of parsed.
        if (state.getConfiguration() == null || state.getConfiguration().trim().isEmpty()) {
            application.getConfigBuilderSupport().get(Stage.class.getName()).clear();
        } else {
            application.getConfigBuilderSupport().load(Stage.class.getName(), new ByteArrayInputStream(state.getConfiguration().getBytes(Charset.forName("utf-8"))));
        }
        updateNotifications();
    }

    @Override
    public void leaveStage(StandardizerState state) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        application.getConfigBuilderSupport().save(Stage.class.getName(), output);
        try {
            // If UTF-8 is unsupported, the state keeps its previous configuration and only a
            // warning is logged.
            state.setConfiguration(output.toString("UTF-8"));
        } catch(final UnsupportedEncodingException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unsupported encoding.", e);
        }
    }

    @Override
    public boolean isValid() {
        // An empty component is accepted, so the stage can be passed with no actions configured;
        // otherwise the parent's check decides.
        return getComponent().isEmpty() || super.isValid();
    }
}
