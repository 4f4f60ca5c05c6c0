package com.beldetia.alchemist.standardizer.workflow;

import com.beldetia.alchemist.framework.features.profile.Profile;
import com.beldetia.alchemist.framework.features.profile.ProfileTransient;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

/**
 * The values collected by the Standardizer wizard: input files, the
 * configuration XML, output file and format, and whether errors are ignored.
 * Profiles store the configuration as lines of at most 8192 characters,
 * the longest value a preference can hold.
 */
@Profile
public final class StandardizerState implements Cloneable {

    private File[] inputFiles = null;
    private String configuration = null;
    private File outputFile = null;
    private String outputFormat = null;
    private boolean ignoringErrors = false;

    public StandardizerState() {
    }

    /**
     * Copies another state.
     *
     * @param other the state to copy
     */
    public StandardizerState(StandardizerState other) {
        // The array is copied so the two states do not share it.
        this.inputFiles = other.inputFiles == null ? null : other.inputFiles.clone();
        this.configuration = other.configuration;
        this.outputFile = other.outputFile;
        this.outputFormat = other.outputFormat;
        this.ignoringErrors = other.ignoringErrors;
    }

    public File[] getInputFiles() {
        return inputFiles;
    }

    public void setInputFiles(File[] inputFiles) {
        this.inputFiles = inputFiles;
    }

    /**
     * Kept out of profiles and stored through the configuration lines instead.
     */
    @ProfileTransient
    public String getConfiguration() {
        return configuration;
    }

    @ProfileTransient
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the configuration cut into pieces of at most 8192 characters
     */
    public String[] getConfigurationLines() {
        if (configuration == null) {
            // With no configuration there are no lines. Reading them back gives an empty string,
            // not null.
            return new String[0];
        }
        // \G anchors each match where the last one ended, and (?s) lets the dot match line breaks.
        // So the text splits after every 8192 characters: 20000 characters give pieces of 8192,
        // 8192 and 3616.
        return configuration.split("(?<=\\G(?s).{8192})");
    }

    /**
     * Joins the pieces back in order with nothing between them.
     */
    public void setConfigurationLines(String[] lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line);
        }
        configuration = builder.toString();
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * @return the output format (a file extension such as "sdf"), or null
     */
    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public boolean isIgnoringErrors() {
        return ignoringErrors;
    }

    public void setIgnoringErrors(boolean ignoringErrors) {
        this.ignoringErrors = ignoringErrors;
    }

    @Override
    public StandardizerState clone() {
        return new StandardizerState(this);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode matches Arrays.equals, so equal states hash the same.
        return Objects.hash(Arrays.hashCode(inputFiles), configuration, outputFile, outputFormat, ignoringErrors);
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so this check keeps equals symmetric.
        if (!(obj instanceof StandardizerState)) {
            return false;
        }
        StandardizerState other = (StandardizerState) obj;
        return Arrays.equals(inputFiles, other.inputFiles)
                && Objects.equals(configuration, other.configuration)
                && Objects.equals(outputFile, other.outputFile)
                && Objects.equals(outputFormat, other.outputFormat)
                && ignoringErrors == other.ignoringErrors;
    }
}
