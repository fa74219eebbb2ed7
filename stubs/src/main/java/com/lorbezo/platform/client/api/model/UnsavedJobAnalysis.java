// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import com.lorbezo.platform.api.model.EnvironmentVariableList;
import com.lorbezo.platform.api.model.HardwareSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UnsavedJobAnalysis {
    private String mCommand;
    private Analysis mAnalysis;
    private HardwareSettings mHardware;
    private EnvironmentVariableList mEnvVars;
    private Boolean mUseRescaleLicense;
    private List<InputFile> mInputFiles;
    private Boolean mIgnoreValidation;
    private Boolean mRunForever;

    public UnsavedJobAnalysis withCommand(String command) { mCommand = command; return this; }

    public UnsavedJobAnalysis withAnalysis(Analysis analysis) { mAnalysis = analysis; return this; }

    public UnsavedJobAnalysis withHardware(HardwareSettings hardware) { mHardware = hardware; return this; }

    public UnsavedJobAnalysis withEnvironmentVariables(EnvironmentVariableList envVars) { mEnvVars = envVars; return this; }

    public UnsavedJobAnalysis withUseRescaleLicense(boolean useRescaleLicense) { mUseRescaleLicense = useRescaleLicense; return this; }

    public UnsavedJobAnalysis withInputFiles(Collection<? extends InputFile> inputFiles) {
        mInputFiles = new ArrayList<>(inputFiles);
        return this;
    }

    public UnsavedJobAnalysis withIgnoreValidation(boolean ignoreValidation) { mIgnoreValidation = ignoreValidation; return this; }

    public UnsavedJobAnalysis withRunForever(boolean runForever) { mRunForever = runForever; return this; }

    public void addInputFiles(Collection<? extends InputFile> inputFiles) {
        if (mInputFiles == null) {
            mInputFiles = new ArrayList<>();
        }
        mInputFiles.addAll(inputFiles);
    }
}
