/*
 * Holds the settings of one structure-checking run: input files, a configuration text, an output
 * mode with its files and formats, a log mode with field names or a log file, a checker mode and
 * an ignore-errors flag. The getters and setters are plain field access. The configuration
 * accessors carry @ProfileTransient, while getConfigurationLines and setConfigurationLines expose
 * the same text as fixed-size chunks. equals and hashCode cover every field, and clone gives the
 * copy its own input array. isValid checks that each chosen mode has what it needs, that each
 * named file is a readable regular file, and that no file serves two roles.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import com.beldetia.alchemist.framework.features.profile.Profile;
import com.beldetia.alchemist.framework.features.profile.ProfileTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Profile
public final class StructureCheckerState implements Cloneable {
    /**
     * May be null or empty, but isValid accepts only a non-empty array whose elements are all
     * readable regular files.
     */
    private File[] inputFiles = null;
    /**
     * The whole configuration text; getConfigurationLines and setConfigurationLines read and write
     * this same field in chunks.
     */
    private String configuration = null;

    /**
     * These three field names are checked only when the log mode is Field, and isValid then
     * requires each one to be non-blank after trimming.
     */
    private String originalResultsField = null;
    private String finalResultsField = null;
    private String appliedFixersField = null;
    /**
     * Checked only when the log mode is File; it must then exist as a readable regular file and
     * must not share a path with any other file in this state.
     */
    private File logFile = null;
    private OptionsStage.LogMode logMode = null;
    /**
     * Compared and hashed like the other fields, but isValid never looks at it.
     */
    private OptionsStage.CheckerMode checkerMode = null;
    /**
     * Simple uses outputFile with outputFormat; Separated uses the accepted and discarded files
     * with their formats.
     */
    private OutputStage.OutputMode outputMode = null;
    private File outputFile = null;
    private File acceptedFile = null;
    private File discardedFile = null;
    /**
     * Compared, hashed and printed, but not checked by isValid.
     */
    private boolean ignoreErrors = false;

    private String outputFormat = null;
    private String acceptedFormat = null;
    private String discardedFormat = null;

    public File[] getInputFiles() {
        return inputFiles;
    }

    public void setInputFiles(final File[] inputFiles) {
        this.inputFiles = inputFiles;
    }

    @ProfileTransient
    public String getConfiguration() {
        return configuration;
    }

    @ProfileTransient
    public void setConfiguration(final String configuration) {
        this.configuration = configuration;
    }

    /**
     * \G anchors each match where the previous one ended, and (?s) lets the dot cross line breaks,
     * so a split falls after every 8192nd character and no character is dropped; a 20000-character
     * text gives chunks of 8192, 8192 and 3616.
     */
    public String[] getConfigurationLines() {
        // With no configuration set, an empty array is returned rather than null.
        if (this.getConfiguration() == null) {
            return new String[0];
        }
        // split into chunks of at most 8192 characters
        return this.getConfiguration().split("(?<=\\G(?s).{8192})");
    }

    /**
     * Chunks are joined with no separator, which is what makes this the exact inverse of
     * getConfigurationLines; a null array throws in the loop, and a null element appends the text
     * "null".
     */
    public void setConfigurationLines(final String[] lines) {
        StringBuilder builder = new StringBuilder();
        for (String line: lines) {
            builder.append(line);
        }
        this.setConfiguration(builder.toString());
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(final String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getAcceptedFormat() {
        return acceptedFormat;
    }

    public void setAcceptedFormat(final String acceptedFormat) {
        this.acceptedFormat = acceptedFormat;
    }

    public String getDiscardedFormat() {
        return discardedFormat;
    }

    public void setDiscardedFormat(final String discardedFormat) {
        this.discardedFormat = discardedFormat;
    }

    public String getOriginalResultsFieldName() {
        return originalResultsField;
    }

    public void setOriginalResultsFieldName(final String origialResultsFieldName) {
        this.originalResultsField = origialResultsFieldName;
    }

    public String getFinalResultsFieldName() {
        return finalResultsField;
    }

    public void setFinalResultsFieldName(final String finalResultsFieldName) {
        this.finalResultsField = finalResultsFieldName;
    }

    public String getAppliedFixersFieldName() {
        return appliedFixersField;
    }

    public void setAppliedFixersFieldName(final String appliedFixersFieldName) {
        this.appliedFixersField = appliedFixersFieldName;
    }

    public File getLogFile() {
        return logFile;
    }

    public void setLogFile(final File logFile) {
        this.logFile = logFile;
    }

    public OptionsStage.LogMode getLogMode() {
        return logMode;
    }

    public void setLogMode(final OptionsStage.LogMode logMode) {
        this.logMode = logMode;
    }

    public OptionsStage.CheckerMode getCheckerMode() {
        return checkerMode;
    }

    public void setCheckerMode(final OptionsStage.CheckerMode checkerMode) {
        this.checkerMode = checkerMode;
    }

    public OutputStage.OutputMode getOutputMode() {
        return this.outputMode;
    }

    public void setOutputMode(final OutputStage.OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    public File getOutputFile() {
        return this.outputFile;
    }

    public void setOutputFile(final File outputFile) {
        this.outputFile = outputFile;
    }

    public File getAcceptedFile() {
        return this.acceptedFile;
    }

    public void setAcceptedFile(final File acceptedFile) {
        this.acceptedFile = acceptedFile;
    }

    public File getDiscardedFile() {
        return this.discardedFile;
    }

    public void setDiscardedFile(final File discardedFile) {
        this.discardedFile = discardedFile;
    }

    public boolean isIgnoreErrors() {
        return this.ignoreErrors;
    }

    public void setIgnoreErrors(final boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual multiply-by-31 step, so the result depends on the
        // field order used here.
        final int prime = 31;
        int result = 1;
        // Elements are folded in array order, so swapping two inputs changes the hash; a null
        // array and an empty array both add nothing and hash alike, though equals tells them
        // apart.
        if (this.inputFiles != null && this.inputFiles.length > 0) {
            for (int i = 0; i < this.inputFiles.length; i++) {
                result = prime * result + ((this.inputFiles[i] == null) ? 0 : this.inputFiles[i].hashCode());
            }
        }
        result = prime * result + ((this.configuration == null) ? 0 : this.configuration.hashCode());
        result = prime * result + ((this.outputFormat == null) ? 0 : this.outputFormat.hashCode());
        result = prime * result + ((this.acceptedFormat == null) ? 0 : this.acceptedFormat.hashCode());
        result = prime * result + ((this.discardedFormat == null) ? 0 : this.discardedFormat.hashCode());
        result = prime * result + ((this.originalResultsField == null) ? 0 :
            this.originalResultsField.hashCode());
        result = prime * result + ((this.appliedFixersField == null) ? 0 :
            this.appliedFixersField.hashCode());
        result = prime * result + ((this.finalResultsField == null) ? 0 :
            this.finalResultsField.hashCode());
        result = prime * result + ((this.logFile == null) ? 0 : this.logFile.hashCode());
        result = prime * result + ((this.logMode == null) ? 0 : this.logMode.hashCode());
        result = prime * result + ((this.checkerMode == null) ? 0 : this.checkerMode.hashCode());
        result = prime * result + ((this.outputMode == null) ? 0 : this.outputMode.hashCode());
        result = prime * result + ((this.outputFile == null) ? 0 : this.outputFile.hashCode());
        result = prime * result + ((this.acceptedFile == null) ? 0 : this.acceptedFile.hashCode());
        result = prime * result + ((this.discardedFile == null) ? 0 : this.discardedFile.hashCode());
        // The boolean adds 1 when set and 0 otherwise.
        result = prime * result + (this.ignoreErrors ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // Any non-StructureCheckerState argument, including null, yields false.
        if (obj instanceof StructureCheckerState) {
            StructureCheckerState other = (StructureCheckerState) obj;
            // The arrays match only when both are null or both have the same length, so a null
            // array never equals an empty one.
            boolean arraysEqual = (this.inputFiles == null && other.inputFiles == null)
                    || (this.inputFiles != null && other.inputFiles != null && this.inputFiles.length == other.inputFiles.length);
            // Compares elements at the same index, so the same files in a different order are not
            // equal.
            if (arraysEqual && this.inputFiles != null) {
                for (int i = 0; i < this.inputFiles.length; i++) {
                    arraysEqual =
                            arraysEqual && ((this.inputFiles[i] == null && other.inputFiles[i] == null) || (this.inputFiles[i] != null && this.inputFiles[i]
                                .equals(other.inputFiles[i])));
                }
            }
            // Each remaining field is compared null-safely; the fields are the same ones hashCode
            // uses, so equal states always hash alike.
            return arraysEqual
                    && ((this.configuration == null && other.configuration == null)
                    || (this.configuration != null && this.configuration.equals(other.configuration)))
                    && ((this.outputFormat == null && other.outputFormat == null) ||
                    (this.outputFormat != null && this.outputFormat.equals(other.outputFormat)))
                    && ((this.acceptedFormat == null && other.acceptedFormat == null) ||
                    (this.acceptedFormat != null && this.acceptedFormat.equals(other.acceptedFormat)))
                    && ((this.discardedFormat == null && other.discardedFormat == null) ||
                    (this.discardedFormat != null && this.discardedFormat.equals(other.discardedFormat)))
                    && ((this.originalResultsField == null && other.originalResultsField == null)
                    || (this.originalResultsField != null && this.originalResultsField
                    .equals(other.originalResultsField)))
                    && ((this.appliedFixersField == null && other.appliedFixersField == null)
                    || (this.appliedFixersField != null && this.appliedFixersField
                    .equals(other.appliedFixersField)))
                    && ((this.finalResultsField == null && other.finalResultsField == null)
                    || (this.finalResultsField != null && this.finalResultsField
                    .equals(other.finalResultsField)))
                    && ((this.logFile == null && other.logFile == null)
                    || (this.logFile != null && this.logFile
                    .equals(other.logFile)))
                    && ((this.logMode == null && other.logMode == null)
                    || (this.logMode != null && this.logMode
                    .equals(other.logMode)))
                    && ((this.checkerMode == null && other.checkerMode == null)
                    || (this.checkerMode != null && this.checkerMode.equals(other.checkerMode)))
                    && ((this.outputMode == null && other.outputMode == null)
                    || (this.outputMode != null && this.outputMode.equals(other.outputMode)))
                    && ((this.outputFile == null && other.outputFile == null)
                    || (this.outputFile != null && this.outputFile.equals(other.outputFile)))
                    && ((this.acceptedFile == null && other.acceptedFile == null)
                    || (this.acceptedFile != null && this.acceptedFile.equals(other.acceptedFile)))
                    && ((this.discardedFile == null && other.discardedFile == null)
                    || (this.discardedFile != null && this.discardedFile.equals(other.discardedFile)))
                    && (this.ignoreErrors == other.ignoreErrors);
        } else {
            return false;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field as is; strings and enum constants are immutable, so
        // sharing them between the two states is harmless.
        StructureCheckerState clone = (StructureCheckerState) super.clone();
        if (this.inputFiles != null) {
            // A fresh array means replacing an element in the copy's input array leaves this
            // state's array untouched; the File objects inside it are still shared.
            clone.inputFiles = new File[this.inputFiles.length];
            System.arraycopy(this.inputFiles, 0, clone.inputFiles, 0, this.inputFiles.length);
        } else {
            clone.inputFiles = null;
        }
        // Each single File is rebuilt from its absolute path, so a relative path in this state
        // appears as an absolute one in the copy.
        clone.setLogFile((this.logFile == null) ? null : new File(this.logFile.getAbsolutePath()));
        clone.setOutputFile((outputFile == null) ? null : new File(outputFile.getAbsolutePath()));
        clone.setAcceptedFile((acceptedFile == null) ? null : new File(acceptedFile.getAbsolutePath()));
        clone.setDiscardedFile((discardedFile == null) ? null : new File(discardedFile.getAbsolutePath()));
        return clone;
    }

    /**
     * Returns null instead of propagating CloneNotSupportedException, so callers must be ready for
     * a null copy.
     */
    public StructureCheckerState cloneState() {
        try {
            return (StructureCheckerState) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Returns false at the first failed check; meanwhile it gathers every file that plays a role
     * into a list for the duplicate check at the end.
     */
    @ProfileTransient
    public boolean isValid() {
        List<File> files = new ArrayList<File>();
        if (this.getInputFiles() == null || this.getInputFiles().length < 1) {
            return false;
        } else {
            for (File f: this.getInputFiles()) {
                // canRead and isFile both require the file to exist already, and a directory is
                // rejected by isFile.
                if (f == null || !f.canRead() || !f.isFile()) {
                    return false;
                } else {
                    // A repeated input is listed only once, so naming the same input twice is
                    // allowed, while reusing an input as an output or log file is caught later.
                    if (!files.contains(f)) files.add(f);
                }
            }
        }
        // Output mode and log mode must both be set; a state with either one unset is invalid.
        if (this.getOutputMode() == null || this.getLogMode() == null) {
            return false;
        }
        // Any output mode other than Simple or Separated makes the state invalid through the
        // default branch.
        switch (this.getOutputMode()) {
        case Simple:
            // Even the output file has to exist already as a readable regular file; a path not yet
            // created fails here.
            if (this.getOutputFormat() == null || this.getOutputFile() == null) {
                return false;
            } else if (!this.getOutputFile().canRead() || !this.getOutputFile().isFile()) {
                return false;
            } else {
                files.add(this.getOutputFile());
            }
            break;
        case Separated:
            // Both the accepted and the discarded file must pass before either one is added to the
            // list.
            if (this.getAcceptedFormat() == null || this.getAcceptedFile() == null) {
                return false;
            } else if (!(this.getAcceptedFile().canRead() && this.getAcceptedFile().isFile())) {
                return false;
            }
            if (this.getDiscardedFormat() == null || this.getDiscardedFile() == null) {
                return false;
            } else if (!this.getDiscardedFile().canRead() || !this.getDiscardedFile().isFile()) {
                return false;
            } else {
                files.add(this.getAcceptedFile());
                files.add(this.getDiscardedFile());
            }
            break;
        default: return false;
        }
        // NoLog needs nothing more; any mode other than NoLog, Field or File falls to the default
        // branch and fails.
        switch (this.getLogMode()) {
        case NoLog:
            break;
        case Field:
            // trim() makes a name made only of spaces, such as "  ", count as missing.
            if (this.getOriginalResultsFieldName() == null || this.getOriginalResultsFieldName().trim().length() == 0 ||
                this.getAppliedFixersFieldName() == null || this.getAppliedFixersFieldName().trim().length() == 0 ||
                this.getFinalResultsFieldName() == null || this.getFinalResultsFieldName().trim().length() == 0) {
                return false;
            }
            break;
        case File:
            // Like the output files, the log file has to exist already as a readable regular file.
            if (this.getLogFile() == null || !this.getLogFile().canRead() || !this.getLogFile().isFile()) {
                return false;
            } else {
                files.add(this.getLogFile());
            }
            break;
        default: return false;
        }
        // the same file must not be used for more than one role
        Set<File> filesSet = new HashSet<File>(files);
        // File.equals compares path names. With inputs [a, b, a], Simple output c and NoLog, the
        // list is [a, b, c] and the set also has 3 entries, so the check passes; with output a
        // instead, the list [a, b, a] gives a set of 2 and the result is false.
        if (filesSet.size() != files.size()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the input array through Arrays.toString and includes the full configuration text,
        // so the string can be very long.
        return "StructureCheckerState [inputFiles=" + Arrays.toString(inputFiles) + ", configuration=" +
               configuration + ", originalResultsField=" + originalResultsField + ", finalResultsField=" +
               finalResultsField + ", appliedFixersField=" + appliedFixersField + ", logFile=" + logFile +
               ", logMode=" + logMode + ", checkerMode=" + checkerMode + ", outputMode=" + outputMode +
               ", outputFile=" + outputFile + ", acceptedFile=" + acceptedFile + ", discardedFile=" +
               discardedFile + ", ignoreErrors=" + ignoreErrors + ", outputFormat=" + outputFormat +
               ", acceptedFormat=" + acceptedFormat + ", discardedFormat=" + discardedFormat + "]";
    }
}
