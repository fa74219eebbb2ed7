/*
 * Creates and manages a software-publishing sandbox on a remote platform through an authenticated
 * metadata client. run checks the project rules and the settings, creates or updates a developer
 * analysis and its version, uploads local files to storage and registers each one as a remote
 * object, then saves the sandbox and submits it as a job. The other public methods act on the
 * sandbox held in mSandbox: polling its status, packaging and publishing, attaching more files,
 * and suspending, resuming or stopping it. mSandbox must be set, either by a constructor or by
 * run, before any of these calls, because each one reads its id. The settings object, the file
 * lists and mSandbox are shared state that these steps fill in and read in that order.
 */
package com.lorbezo.app.spub;

import com.google.common.annotations.VisibleForTesting;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.Version;
import com.lorbezo.app.logging.TransferProgressListener;
import com.lorbezo.platform.api.model.HardwareSettings;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.Analysis;
import com.lorbezo.platform.client.api.model.AnalysisInfo;
import com.lorbezo.platform.client.api.model.ClusterReference;
import com.lorbezo.platform.client.api.model.ClusterSuspensionStatus;
import com.lorbezo.platform.client.api.model.ConnectionDetails;
import com.lorbezo.platform.client.api.model.DeveloperAnalysis;
import com.lorbezo.platform.client.api.model.DeveloperAnalysisVersion;
import com.lorbezo.platform.client.api.model.DeveloperEnvironmentVariable;
import com.lorbezo.platform.client.api.model.InputFile;
import com.lorbezo.platform.client.api.model.Project;
import com.lorbezo.platform.client.api.model.PublisherSandboxStatus;
import com.lorbezo.platform.client.api.model.RemoteInputFile;
import com.lorbezo.platform.client.api.model.RemoteObject;
import com.lorbezo.platform.client.api.model.RemoteObjectType;
import com.lorbezo.platform.client.api.model.SPubIBTAnalysisMap;
import com.lorbezo.platform.client.api.model.SPubPackage;
import com.lorbezo.platform.client.api.model.SPubSandbox;
import com.lorbezo.platform.client.api.model.SPubSandboxPostModel;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.api.model.TransferDirection;
import com.lorbezo.platform.client.api.model.UnsavedJobAnalysis;
import com.lorbezo.platform.client.api.model.UserProfile;
import com.lorbezo.platform.client.api.util.AccessRecorder;
import com.lorbezo.platform.client.requests.CreateRequest;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.client.requests.UpdateRequest;
import com.lorbezo.platform.transfer.ProgressListener;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.lorbezo.platform.transfer.models.UploadKey;
import com.lorbezo.platform.transfer.models.UploadSettings;
import com.lorbezo.platform.transfer.models.UploadedFile;
import com.lorbezo.platform.util.Sleeper;
import com.lorbezo.platform.util.TimeoutException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPubClientApp {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");
    private static final Logger PROGRESS_LOG = LoggerFactory.getLogger("progressBarLogger");
    /**
     * The settings are written under this name in the temp directory during run and uploaded with
     * the other input files, so the sandbox receives them.
     */
    private static final String SPUB_SETTINGS_FILE_NAME = "settings.json";
    private final AuthenticatedMetadataClient mClient;
    /**
     * Set by the main constructor, either parsed from the given file or built from defaults, so
     * later code can call its section getters without a null check.
     */
    private SPubSettings mSPubSettings;
    private Path mSPubSettingsFile;
    /**
     * Local paths to upload. Constructor arguments and, during run, the settings file and the
     * sandbox's input files are added here; run removes duplicates, but uploadFilesToSandbox uses
     * the list as it stands.
     */
    private List<Path> mFiles;
    /**
     * Ids of files that already exist on the platform. They are attached as inputs without being
     * uploaded.
     */
    private List<String> mRemoteFiles;
    /**
     * Comes from a constructor or is replaced by the saved sandbox in run; every status, package
     * and job call reads its id.
     */
    private SPubSandbox mSandbox;
    /**
     * getUserInput reads from it, so it must be set whenever a settings check or a configuration
     * choice can prompt.
     */
    private Scanner mScanner;
    private StorageClient mStorageClient;
    /**
     * uploadFiles builds storage keys from these settings and needs both this and the storage
     * client to be set.
     */
    private UploadSettings mStorageSettings;
    private ClientAppSettings mSettings;
    /**
     * A random UUID for each instance, so every file uploaded by one instance shares the folder
     * SPub/Job-<id>/.
     */
    private String mUniqueId;
    /**
     * Defaults to Thread::sleep; the test constructors replace it so polling loops can run without
     * real waits.
     */
    private Sleeper mSleeper;
    /**
     * Optional, set through withProjectName; it must be set before run for the project check and
     * the project assignment to see it.
     */
    private String mProjectName;
    /**
     * Milliseconds between status polls, so each round of waiting takes one minute.
     */
    private final static int SANDBOX_STATUS_POLL_INTERVAL = 60000;

    /**
     * For an existing sandbox when no files, prompts or uploads are needed, such as stopping it or
     * reading its connection details.
     */
    public SPubClientApp(AuthenticatedMetadataClient client, SPubSandbox sandbox, ClientAppSettings settings) {
       this(client, null, sandbox, null, null, settings, null, null, null);
    }

    @VisibleForTesting
    public SPubClientApp(AuthenticatedMetadataClient client, SPubSandbox sandbox, ClientAppSettings settings, Sleeper sleeper) {
        this(client, null, sandbox, null, null, settings, null, null, null);
        // Assigned after delegating, because the main constructor always sets mSleeper to
        // Thread::sleep last.
        mSleeper = sleeper;
    }

    /**
     * Supplies a scanner for work on an existing sandbox that may prompt, such as
     * packageAndPublish asking for package settings.
     */
    public SPubClientApp(AuthenticatedMetadataClient client, SPubSandbox sandbox, ClientAppSettings settings, Scanner scanner) {
        this(client, null, sandbox, null, null, settings, scanner, null, null);
    }
    
    @VisibleForTesting
    public SPubClientApp(AuthenticatedMetadataClient client, SPubSandbox sandbox, ClientAppSettings settings, Scanner scanner, Sleeper sleeper) {
        this(client, null, sandbox, null, null, settings, scanner, null, null);
        mSleeper = sleeper;
    }

    /**
     * For an existing sandbox that will get more files through uploadFilesToSandbox, so storage is
     * needed but no scanner.
     */
    public SPubClientApp(AuthenticatedMetadataClient client, SPubSandbox sandbox,
                            List<Path> inputFilePaths, List<String> inputFileIds,
                            ClientAppSettings settings, StorageClient storageClient, UploadSettings storageSettings) {
        this(client, null, sandbox, inputFilePaths, inputFileIds, settings, null, storageClient, storageSettings);
    }

    /**
     * For creating a new sandbox through run, with settings loaded from a file and a scanner for
     * any missing values.
     */
    public SPubClientApp(AuthenticatedMetadataClient client, Path settingsFile,
                            List<Path> inputFilePaths, List<String> inputFileIds,
                            ClientAppSettings settings, Scanner scanner, StorageClient storageClient, UploadSettings storageSettings) {
        this(client, settingsFile, null, inputFilePaths, inputFileIds, settings, scanner, storageClient, storageSettings);
    }

    /**
     * Every other constructor delegates here; settings must not be null, because its temp
     * directory is read below.
     */
    public SPubClientApp(AuthenticatedMetadataClient client, Path settingsFile, SPubSandbox sandbox,
                            List<Path> inputFilePaths, List<String> inputFileIds,
                            ClientAppSettings settings, Scanner scanner, StorageClient storageClient, UploadSettings storageSettings) {
        mClient = client;
        if (settingsFile != null) {
            try {
                mSPubSettings = new SPubSettings(settingsFile);
            } catch (IOException e) {
                CONSOLE_LOG.error("Could not parse settings file");
                // A settings file that cannot be read or parsed stops construction, with the
                // IOException kept as the cause.
                throw new IllegalArgumentException("Could not parse settings file", e);
            }
        } else {
            mSPubSettings = new SPubSettings();
        }
        mSandbox = sandbox;
        // The argument lists are copied into new lists, so the later adds and the duplicate
        // removal in run do not change the caller's lists.
        mFiles = new ArrayList<>();
        mRemoteFiles = new ArrayList<>();
        if (inputFilePaths != null)
            mFiles.addAll(inputFilePaths);
        if (inputFileIds != null)
            mRemoteFiles.addAll(inputFileIds);
        mSettings = settings;
        mScanner = scanner;
        mStorageClient = storageClient;
        mStorageSettings = storageSettings;
        mUniqueId = UUID.randomUUID().toString();
        mSPubSettingsFile = settings.getTempDir().resolve(SPUB_SETTINGS_FILE_NAME);
        mSleeper = Thread::sleep;
    }
    
    /**
     * Builds the storage key from the base file name alone; for example data.csv with id abc
     * becomes SPub/Job-abc/data.csv, so two paths with the same file name map to the same key.
     */
    private UploadKey getRemoteKey(String fileName, String uniqueId) {
        return mStorageSettings.makeKey(
            String.format("SPub/Job-%s/%s", uniqueId, fileName));
    }

    /**
     * Uploads every path in mFiles in order and returns one input file per path, in the same
     * order. Each file is first stored encrypted, then registered with the metadata service so it
     * can be used as a job input. With an empty list nothing is uploaded, but the recorder is
     * still opened and closed.
     */
    @VisibleForTesting
    public List<InputFile> uploadFiles() throws InterruptedException {
        // A single key encrypts every file in this call, and its base64 form is saved with each
        // remote object so the platform can decrypt the file.
        EncryptionKey ek = new EncryptionKey();
        List<InputFile> files = new ArrayList<>();
        // The recorder label carries the file count; for example three files give uploadFiles-3.
        AccessRecorder recorder = new AccessRecorder(mClient, TransferDirection.UPLOAD, String.format("uploadFiles-%s", mFiles.size()), Version.userAgent());
        try {
            for (Path f : mFiles) {
                File file = f.toFile();
                UploadKey remoteKey = getRemoteKey(file.getName(), mUniqueId);
                CONSOLE_LOG.info("Uploading: {}", f);
                ProgressListener progressListener = TransferProgressListener.uploadListener(PROGRESS_LOG, file.getName());
                UploadedFile uploadedFile = mStorageClient.uploadInStorage(file, remoteKey, ek, progressListener);
                // The size recorded for the transfer is the local file length, not the encrypted
                // size.
                recorder.addTransferSize(file.length());
    
                // Registering the object records the storage key, the checksums and the decrypted
                // size returned by the upload, so the platform can find, check and decrypt the
                // file.
                SavedRemoteObject response = mClient.create(CreateRequest.forRemoteObject(
                        new RemoteObject()
                            .withFileKey(remoteKey)
                            .withEncryptionKey(ek.b64Encoded())
                            .withFileName(file.getName())
                            .withType(RemoteObjectType.INPUT_FILE)
                            .withIsUploaded(true)
                            .withFileChecksums(uploadedFile.getCheckSums())
                            .withDecryptedSize(uploadedFile.getDecryptedSize())
                        )
                    );
                files.add(RemoteInputFile.fromRemoteObject(response));
            }
        }
        finally {
            // Runs even when an upload fails, and any error raised while closing is ignored.
            IOUtils.closeQuietly(recorder);
        }
        return files;
    }

    /**
     * Prints the prompt and reads lines until one is non-null and, when blank is false, non-empty.
     * The settings checks receive it as a callback. Scanner.nextLine throws instead of returning
     * null once input ends.
     */
    private String getUserInput(String prompt, boolean blank) {
        String answer;

        do {
            System.out.println(prompt);
            answer = mScanner.nextLine();
        } while (answer == null || !blank && answer.isEmpty());

        return answer;
    }

    /**
     * Picks the platform analysis for the sandbox from a map nested by OS family, then distro,
     * then MPI. A key missing at any level falls back to an empty map or list, which ends in the
     * exception below. A single match is returned without prompting.
     */
    @VisibleForTesting
    public SPubIBTAnalysisMap.SPubIBTAnalysis getIBTAnalysis() {
        SPubIBTAnalysisMap ibtMap = mClient.get(ReadRequest.forSPubIBTAnalysesMap());
        
        List<SPubIBTAnalysisMap.SPubIBTAnalysis> ibtAnalyses = ibtMap.getMap()
            .getOrDefault(mSPubSettings.getSandbox().getOsFamily(), Map.of())
            .getOrDefault(mSPubSettings.getSandbox().getDistro(), Map.of())
            .getOrDefault(mSPubSettings.getSandbox().getMpi(), new ArrayList<>());

        if (ibtAnalyses.isEmpty()) {
            throw new RuntimeException("Couldn't find a suitable sandbox configuration for your workspace");
        }

        int i = 0;

        if (ibtAnalyses.size() > 1) {
            String prompt = "Please choose from the following configuration options: \n";
            for(int j = 0; j < ibtAnalyses.size(); j++) {
                prompt += j + ". " + ibtAnalyses.get(j).getAnalysisVersion() + "\n";
            }

            do {
                // Input that is not a number becomes -1, and this and any index outside the list
                // repeat the prompt; with two options, an input of 2 or abc asks again, and 1
                // picks the second.
                i = NumberUtils.toInt(getUserInput(prompt, false), -1);
            } while (i < 0 || i >= ibtAnalyses.size());
        }

        return ibtAnalyses.get(i);
    }

    /**
     * Reads the analysis and takes the first result, then finds the version whose code matches the
     * chosen one. From that version's allowed core types, emerald is preferred; otherwise the
     * first listed type is used. For example, x and emerald give emerald, and x and y give x.
     */
    @VisibleForTesting
    public String getSandboxCoreType(SPubIBTAnalysisMap.SPubIBTAnalysis ibtAnalysis) {
        AnalysisInfo analysis = mClient.get(ReadRequest.forAnalysis(ibtAnalysis.getAnalysisCode())).iterator().next();

        Optional<List<String>> allowedCoreTypes =  analysis.getVersions().stream()
            .filter(av -> av.getVersionCode().equals(ibtAnalysis.getAnalysisVersionCode()))
            .map(av -> av.getAllowedCoreTypes()).findFirst();

        if (allowedCoreTypes.isPresent()) {
            // The orElse argument is evaluated in every case, so an empty list of allowed types
            // throws NoSuchElementException here.
            return allowedCoreTypes.get().stream()
                .filter(c -> c.equals("emerald")).findFirst()
                .orElse(allowedCoreTypes.get().iterator().next());
        } else {
            throw new RuntimeException("Couldn't determine a suitable sandbox configuration from the input");
        }
    }

    /**
     * Builds the sandbox request but does not send it. It may prompt through getIBTAnalysis and
     * reads the analysis from the service to choose the core type.
     */
    @VisibleForTesting
    public SPubSandboxPostModel buildSandbox(List<InputFile> inputFiles, boolean isAutomatic, DeveloperAnalysisVersion devAnalysisVersion, String visibility) {
        SPubIBTAnalysisMap.SPubIBTAnalysis ibtAnalysis = getIBTAnalysis();
        
        // Exactly one interactive slot, with the core count and walltime taken from the sandbox
        // settings.
        HardwareSettings hardware = new HardwareSettings()
            .withRole(HardwareSettings.Role.INTERACTIVE)
            .withCoresPerSlot(mSPubSettings.getSandbox().getCores())
            .withMaxSlots(1)
            .withMinSlots(1)
            .withCoreType(getSandboxCoreType(ibtAnalysis))
            .withWalltime(mSPubSettings.getSandbox().getWalltime());

        String name = "SPub Sandbox: " + mSPubSettings.getSoftware().getName();

        Analysis analysis = new Analysis()
            .withCode(ibtAnalysis.getAnalysisCode())
            .withVersion(ibtAnalysis.getAnalysisVersionCode());

        // The job skips input validation and has no set end, so it keeps running until it is
        // suspended or stopped.
        UnsavedJobAnalysis ja = new UnsavedJobAnalysis()
            .withAnalysis(analysis)
            .withHardware(hardware)
            .withInputFiles(inputFiles)
            .withIgnoreValidation(true)
            .withRunForever(true);

        return new SPubSandboxPostModel()
            .withJobAnalysisSet(Arrays.asList(ja))
            .withName(name)
            .withInstallCommand(mSPubSettings.getInstallation().getCommand())
            .withVolumeSize(mSPubSettings.getInstallation().getVolumeSize())
            .withMountPoint(mSPubSettings.getInstallation().getMountPoint())
            .withAnalysisVersionId(devAnalysisVersion.getId())
            .withIsAutomatedPackage(isAutomatic)
            .withPublishingVisibility(visibility);
    }

    /**
     * Order matters: project checks come before anything is created, the software sync must
     * produce the version id that buildSandbox needs, all uploads finish before the sandbox is
     * saved, and the saved sandbox's id is needed for project assignment and job submission.
     */
    public SPubSandbox run(boolean isAutomatic, String visibility) throws IOException, InterruptedException {
        UserProfile userProfile = mClient.get(ReadRequest.forAuthenticatedUser());
        // Fails early on project errors, before any files are uploaded or records are created.
        validateProjectAssignment(userProfile);

        if (!isAutomatic && mSPubSettings == null) {
            mSPubSettings = new SPubSettings();
        }

        // Automatic mode checks every settings section at once; interactive mode checks only
        // software, sandbox and installation, and packageAndPublish checks the package section
        // later.
        if (isAutomatic) {
            mSPubSettings.validateAll(this::getUserInput);
        } else {
            mSPubSettings.getSoftware().validate(this::getUserInput);
            mSPubSettings.getSandbox().validate(this::getUserInput);
            mSPubSettings.getInstallation().validate(this::getUserInput);
        }

        DeveloperAnalysisVersion devAnalysisVersion = syncSoftware();

        // Collect settings file and input files for upload
        mSPubSettings.writeFile(mSPubSettingsFile);
        // The settings file is uploaded as one of the sandbox inputs.
        mFiles.add(mSPubSettingsFile);
        mFiles.addAll(mSPubSettings.getSandbox().getInputFiles().stream()
                                   .map(inputFile -> Paths.get(inputFile))
                                   .collect(Collectors.toList()));
        mRemoteFiles.addAll(mSPubSettings.getSandbox().getInputFileIds());

        // Ensure we don't send duplicate paths or file ids
        mFiles = new ArrayList<>( new HashSet<>(mFiles));
        mRemoteFiles = new ArrayList<>( new HashSet<>(mRemoteFiles));

        CONSOLE_LOG.info("Uploading Files");
        List<InputFile> inputFiles = uploadFiles();
        // Existing remote files are wrapped by id and placed after the uploaded ones, without any
        // transfer.
        inputFiles.addAll(mRemoteFiles.stream()
                           .map(RemoteInputFile::new)
                           .collect(Collectors.toList()));

        // Build Sandbox
        SPubSandboxPostModel sandbox = buildSandbox(inputFiles, isAutomatic, devAnalysisVersion, visibility);

        CONSOLE_LOG.info("Sandbox: Saving Sandbox");

        // The sandbox returned by the service replaces the held one, so later calls use the id it
        // assigned.
        mSandbox = mClient.create(CreateRequest.forSPubSandbox(sandbox));
        CONSOLE_LOG.info("Sandbox {}: Saved", mSandbox.getId());

        assignSandboxToProject(userProfile);
        // The job is submitted only after the optional project assignment, and it passes on the
        // SLA waiver setting.
        mClient.create(CreateRequest.toSubmitJob(mSandbox.getId(), mSettings.getWaiveSLA()));
        return mSandbox;
    }

    /**
     * Does nothing without a project name; otherwise it looks the project up by name, which
     * validateProjectAssignment has already confirmed exists, and assigns the sandbox job to it
     * under the user's company code.
     */
    private void assignSandboxToProject(UserProfile userProfile) {
        if (mProjectName == null || mProjectName.isBlank()) {
            // no need to assign
            return;
        }
        Project project = userProfile.getWorkspace().getProjects().getByName(mProjectName);

        mClient.create(CreateRequest.toJobProjectAssignment(userProfile.getCompany().getCode(), mSandbox.getId(), project.getId()));
        CONSOLE_LOG.info("Sandbox has been assigned to project: {}", mProjectName);
    }

    /**
     * Fails when the workspace requires a project and none was given, or when a project name was
     * given but the workspace has no project with that name. With no name and no requirement, it
     * passes.
     */
    private void validateProjectAssignment(UserProfile userProfile) {
        if (userProfile.getWorkspace().isProjectRequired() && (mProjectName == null || mProjectName.isBlank())) {
            throw new RuntimeException(String.format("Your current workspace [%s] requires the sandbox to be assigned to a project. Please provide a project: '--project PROJECTNAME'", userProfile.getWorkspace().getName()));
        }
        if (mProjectName != null && !mProjectName.isBlank()) {
            Project project = userProfile.getWorkspace().getProjects().getByName(mProjectName);
            // validate that the project exists
            if (project == null) {
                throw new RuntimeException(String.format("Project [%s] could not be found in current workspace [%s]", mProjectName, userProfile.getWorkspace().getName()));
            }
        }
    }

    /**
     * The analysis is synced first, because the version lookup and the version creation both need
     * its id.
     */
    @VisibleForTesting
    public DeveloperAnalysisVersion syncSoftware() {
        CONSOLE_LOG.info("Sandbox: Syncing software");

        DeveloperAnalysis analysis = updateOrCreateDeveloperAnalysis();
        return updateOrCreateDeveloperAnalysisVersion(analysis);
    }

    /**
     * Upserts the developer analysis by its software code: if one already exists, the first
     * match's id is put on the new object and an update is sent; otherwise a new one is created.
     */
    private DeveloperAnalysis updateOrCreateDeveloperAnalysis() {
        SPubSettings.Software software = mSPubSettings.getSoftware();
        DeveloperAnalysis analysis = new DeveloperAnalysis()
                .withCode(software.getCode())
                .withName(software.getName())
                .withDescription(software.getDescription())
                .withIsInteractive(software.getIsInteractive())
                .withPngThumbnail(software.getPngThumbnail());

        Iterable<DeveloperAnalysis> currentAnalysis = mClient.get(ReadRequest.forDeveloperAnalysisByCode(mSPubSettings
                .getSoftware()
                .getCode()));

        if (currentAnalysis.iterator().hasNext()) {
            String analysisId = currentAnalysis.iterator().next().getId();
            analysis.withId(analysisId);
            // The object returned by update is not kept; the local object with the existing id is
            // returned instead.
            mClient.update(UpdateRequest.forDeveloperAnalysis(analysis));
            CONSOLE_LOG.info("updated dev analysis {}", analysisId);
        } else {
            analysis = mClient.create(CreateRequest.forDeveloperAnalysis(analysis));
            CONSOLE_LOG.info("created dev analysis {}", analysis.getId());
        }
        return analysis;
    }

    /**
     * Upserts the version by version code under the given analysis, sending the commands, mount
     * base and environment variables from settings. The visibility is always draft here and only
     * changes when publish runs.
     */
    private DeveloperAnalysisVersion updateOrCreateDeveloperAnalysisVersion(DeveloperAnalysis analysis) {
        SPubSettings.SoftwareVersion softwareVersion = mSPubSettings.getSoftware().getVersion();

        var envVars = softwareVersion.getEnv().stream()
                .map(envVar ->
                        new DeveloperEnvironmentVariable()
                                .withVariable(envVar.getName())
                                .withValue(envVar.getValue()))
                .collect(Collectors.toList());

        DeveloperAnalysisVersion version = new DeveloperAnalysisVersion()
                .withVersion(softwareVersion.getVersion())
                .withVersionCode(softwareVersion.getVersionCode())
                .withMountBase(softwareVersion.getMountBase())
                .withStdCommand(softwareVersion.getStdCommand())
                .withMpiCommand(softwareVersion.getMpiCommand())
                .withSmpCommand(softwareVersion.getSmpCommand())
                .withEnvironmentVariables(envVars)
                .withVisibility("draft");

        Iterable<DeveloperAnalysisVersion> currentVersions = mClient.get(ReadRequest.forDeveloperAnalysisVersions(analysis.getId()));

        // Only the first matching version code found is used.
        Optional<DeveloperAnalysisVersion> currentVersion = StreamSupport.stream(currentVersions.spliterator(), true)
                .filter(v -> v.getVersionCode().equals(softwareVersion.getVersionCode())).findFirst();

        if (currentVersion.isPresent()) {
            String versionId = currentVersion.get().getId();
            // The service's response replaces the local object, so the returned version carries
            // the server's values.
            version = mClient.update(UpdateRequest.forDeveloperAnalysisVersion(version.withId(versionId)));
            CONSOLE_LOG.info("updated dev analysis version {}", versionId);
        } else {
            version = mClient.create(CreateRequest.forDeveloperAnalysisVersion(analysis.getId(), version));
            CONSOLE_LOG.info("created dev analysis version {}", version.getId());
        }
        CONSOLE_LOG.info("created dev analysis version {} env", version.getId());
        return version;
    }

    /**
     * Returns the sandbox's status codes in the order the service sends them; the wait loops treat
     * the first one as the current status.
     */
    private List<PublisherSandboxStatus.Code> getSandboxStatuses() {
        return StreamSupport.stream(mClient.get(ReadRequest.forPublisherSandboxStatuses(mSandbox.getId()))
                                           .spliterator(), false)
                            .map(PublisherSandboxStatus::getStatus)
                            .collect(Collectors.toList());
    }

    public List<ClusterSuspensionStatus.Status> getSuspensionStatuses(String clusterId) {
        return StreamSupport.stream(mClient.get(ReadRequest.forClusterSuspensionStatuses(clusterId)).spliterator(), false)
                            .map(ClusterSuspensionStatus::getStatus)
                            .collect(Collectors.toList());
    }

    /**
     * Returns once any reported status is the desired one, SANDBOX_TERMINATED or ERROR, so a
     * return does not prove the desired status was reached. For example, waiting for
     * INSTALLATION_COMPLETE while the statuses include ERROR returns at once. There is no time
     * limit; the loop ends only on a match or an interrupt from the sleeper.
     */
    public void waitForSandboxStatus(PublisherSandboxStatus.Code desiredStatus) throws InterruptedException {
        List<PublisherSandboxStatus.Code> terminalStatuses = Arrays.asList(
                desiredStatus,
                PublisherSandboxStatus.Code.SANDBOX_TERMINATED,
                PublisherSandboxStatus.Code.ERROR);

        if (getSandboxStatuses().stream().anyMatch(terminalStatuses::contains)) {
            // The sandbox can get stuck in an old state when its just switched to another state.
            // Here, we check to see if any of the statuses are in our terminal statuses.
            // If they are in the terminal statuses, then continue. Otherwise, wait.
            return;
        }

        CONSOLE_LOG.info("Sandbox {}: Waiting for status {}", mSandbox.getId(), desiredStatus);
        List<PublisherSandboxStatus.Code> statuses = null;
        PublisherSandboxStatus.Code currentStatus = null;

        do {
            // Sleeps before each poll, since the status check just above covered the current
            // state.
            mSleeper.sleep(SANDBOX_STATUS_POLL_INTERVAL);
            statuses = getSandboxStatuses();
            // On an empty poll the previous status is kept, and it is used only for logging.
            if (statuses.size() > 0) {
                currentStatus = statuses.get(0);
            }

            if (currentStatus == null) {
                CONSOLE_LOG.info("Sandbox {}: Status - None", mSandbox.getId());
            } else {
                CONSOLE_LOG.info("Sandbox {}: Status - {}", mSandbox.getId(), currentStatus);
            }
        } while (!statuses.stream().anyMatch(terminalStatuses::contains));
    }

    /**
     * Uses only the first cluster of the sandbox job and just logs when there is none. Waiting
     * ends when that cluster reports the desired suspension status or the sandbox reports
     * SANDBOX_TERMINATED or ERROR.
     */
    public void waitForSuspensionStatus(ClusterSuspensionStatus.Status desiredStatus) throws InterruptedException {
        Iterator<ClusterReference> clusters = mClient.get(ReadRequest.forJobClusterReferences(mSandbox.getId())).iterator();
        if(!clusters.hasNext()) {
            CONSOLE_LOG.error("Sandbox {}: No cluster found", mSandbox.getId());
            return;
        }

        ClusterReference cluster = clusters.next();

        if (getSuspensionStatuses(cluster.getId()).contains(desiredStatus) ||
            getSandboxStatuses().stream().anyMatch(Arrays.asList(
                PublisherSandboxStatus.Code.SANDBOX_TERMINATED,
                PublisherSandboxStatus.Code.ERROR)::contains)) {
            // The sandbox can get stuck in an old state when its just switched to another state.
            // Here, we check to see if any of the statuses are in our terminal statuses.
            // If they are in the terminal statuses, then continue. Otherwise, wait.
            return;
        }

        CONSOLE_LOG.info("Sandbox {}: Waiting for suspension status {}", mSandbox.getId(), desiredStatus);
        List<PublisherSandboxStatus.Code> sandboxStatuses = null;
        List<ClusterSuspensionStatus.Status> suspensionStatuses = null;
        // The value logged each round is the first sandbox status code, kept from the previous
        // round when the list comes back empty.
        PublisherSandboxStatus.Code currentSuspensionStatus = null;

        do {
            mSleeper.sleep(SANDBOX_STATUS_POLL_INTERVAL);
            suspensionStatuses = getSuspensionStatuses(cluster.getId());
            sandboxStatuses = getSandboxStatuses();
            if (sandboxStatuses.size() > 0) {
                currentSuspensionStatus = sandboxStatuses.get(0);
            }

            CONSOLE_LOG.info(
                "Sandbox {}: Suspension status - {}",
                mSandbox.getId(),
                currentSuspensionStatus);
        } while (!suspensionStatuses.stream().anyMatch(Arrays.asList(desiredStatus)::contains) &&
                    !sandboxStatuses.stream().anyMatch(Arrays.asList(
                        PublisherSandboxStatus.Code.SANDBOX_TERMINATED,
                        PublisherSandboxStatus.Code.ERROR)::contains));
    }

    /**
     * Asks the service to package the sandbox's installation, tagged with the package name from
     * settings, using the installation id on the sandbox object held here.
     */
    private void createPackage() {
        HashMap<String, String> tags = new HashMap<>();
        tags.put("name" , mSPubSettings.getPackage().getName());

        SPubPackage sPubPackage = new SPubPackage()
            .withInstallationId(mSandbox.getInstallationId())
            .withTags(tags)
            ;

        sPubPackage = mClient.create(CreateRequest.forPackage(sPubPackage));

        CONSOLE_LOG.info("Sandbox {}: created package {}", mSandbox.getId(), sPubPackage.getId());
    }

    /**
     * Sets the visibility of the version linked to the sandbox through a partial update, which
     * replaces the draft visibility set during the software sync.
     */
    private void publish(String visibility){
        DeveloperAnalysisVersion devAnalysisVersion = new DeveloperAnalysisVersion()
            .withId(mSandbox.getAnalysisVersionId())
            .withVisibility(visibility);

        devAnalysisVersion = mClient.partialUpdate(UpdateRequest.toPublishDeveloperAnalysisVersion(devAnalysisVersion));

        CONSOLE_LOG.info("Sandbox {}: Published software version {} | id: {}",
        mSandbox.getId(),
        devAnalysisVersion.getVersionCode(),
        devAnalysisVersion.getId());
    }

    /**
     * If the sandbox is already terminated, packaging is skipped and only the publish step runs.
     * Otherwise the package settings are checked first, because that may prompt, then it waits for
     * installation, creates the package and waits for packaging to finish. Because the waits also
     * return on ERROR or termination, publish still runs in those cases.
     */
    public void packageAndPublish(String visibility) throws IOException, TimeoutException, InterruptedException {
        if (!getSandboxStatuses().contains(PublisherSandboxStatus.Code.SANDBOX_TERMINATED)) {
            mSPubSettings.getPackage().validate(this::getUserInput);
            waitForSandboxStatus(PublisherSandboxStatus.Code.INSTALLATION_COMPLETE);
            createPackage();
            waitForSandboxStatus(PublisherSandboxStatus.Code.PACKAGE_COMPLETE);
        }

        publish(visibility);
    }

    /**
     * Uploads mFiles as they stand, without removing duplicates, and attaches the new ids together
     * with mRemoteFiles to the sandbox.
     */
    public void uploadFilesToSandbox() throws InterruptedException {
        List<InputFile> uploadedFiles = uploadFiles();
        List<String> fileIds = uploadedFiles.stream().map(f -> f.getId()).collect(Collectors.toList());
        fileIds.addAll(mRemoteFiles);
        mClient.partialUpdate(UpdateRequest.toAttachDesktopFiles(mSandbox.getId(), fileIds));
    }

    /**
     * Sends the suspend request, then blocks until the first cluster reports SUSPENDED or the
     * sandbox ends.
     */
    public void suspend() throws InterruptedException {
        mClient.create(CreateRequest.toSuspendJob(mSandbox.getId()));
        waitForSuspensionStatus(ClusterSuspensionStatus.Status.SUSPENDED);
    }

    /**
     * Sends the resume request, then blocks until the first cluster reports NOT_SUSPENDED or the
     * sandbox ends.
     */
    public void resume() throws InterruptedException {
        mClient.create(CreateRequest.toResumeJob(mSandbox.getId()));
        waitForSuspensionStatus(ClusterSuspensionStatus.Status.NOT_SUSPENDED);
    }

    /**
     * Sends the stop request and waits for SANDBOX_TERMINATED, or for ERROR, which also ends the
     * wait.
     */
    public void terminate() throws InterruptedException {
        mClient.create(CreateRequest.toStopJob(mSandbox.getId()));
        waitForSandboxStatus(PublisherSandboxStatus.Code.SANDBOX_TERMINATED);
    }

    /**
     * Reads the connection details at once, without waiting for any sandbox status.
     */
    public ConnectionDetails connectionDetails() {
        return mClient.get(ReadRequest.forJobConnectionDetails(mSandbox.getId()));
    }

    /**
     * Returns this instance so the call can be chained.
     */
    public SPubClientApp withProjectName(String projectName) {
        mProjectName = projectName;
        return this;
    }
}
