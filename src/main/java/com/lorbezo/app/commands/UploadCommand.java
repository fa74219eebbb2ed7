/*
 * Implements the "upload" command. It stores one or more local files, registers each one as an
 * input-file record through the metadata client, and prints a JSON result. doExecute passes the
 * clients to upload, which pairs every file with a target name, runs the per-file loop in
 * fileListUpload under an access recorder, and builds either a summary or a detailed result. All
 * files in one run share a single encryption key, and each storage key is built from a generated
 * name based on the target name.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.Version;
import com.lorbezo.app.logging.ConsoleLog;
import com.lorbezo.app.logging.ProgressBarLogger;
import com.lorbezo.app.logging.TransferProgressListener;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.Serializer;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.cli.DetailedTransferResult;
import com.lorbezo.platform.client.api.cli.TimedCliResult;
import com.lorbezo.platform.client.api.cli.TransferResult;
import com.lorbezo.platform.client.api.model.RemoteObject;
import com.lorbezo.platform.client.api.model.RemoteObjectType;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.api.model.TransferDirection;
import com.lorbezo.platform.client.api.util.AccessRecorder;
import com.lorbezo.platform.client.requests.CreateRequest;
import com.lorbezo.platform.transfer.ProgressListener;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.lorbezo.platform.transfer.models.UploadKey;
import com.lorbezo.platform.transfer.models.UploadSettings;
import com.lorbezo.platform.transfer.models.UploadedFile;
import com.lorbezo.platform.util.UniqueFilePathGenerator;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.argparse4j.ext.java7.PathArgumentType;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadCommand extends CredentialedCommand {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger(ConsoleLog.NAME);

    /**
     * Receives exactly one serialized result line per execution.
     */
    private final PrintStream mOutput;

    public UploadCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "upload";
    }

    /**
     * The storage key in fileListUpload is built from this generated name, while the metadata
     * record keeps the plain target name.
     */
    private String getUniqueFilename(String fileName) {
        return UniqueFilePathGenerator.generate(fileName);
    }

    @Override
    public void doExecute(
            ClientAppSettings settings,
            Namespace input,
            Authenticator.Clients clients) throws IOException, InterruptedException {

        // The storage client, metadata client and upload settings all come from the authenticated
        // clients bundle.
        TimedCliResult result = upload(settings, input, clients.getStorageClient(),
                clients.getMetadataClient(), clients.getStorageSettings());

        mOutput.println(Serializer.INSTANCE.writeValueAsString(result));
    }

    /**
     * The success flag in the result is true only when at least one record was saved; an
     * interrupted run or an empty list gives false.
     */
    TimedCliResult upload(ClientAppSettings settings,
            Namespace input,
            StorageClient storageClient,
            AuthenticatedMetadataClient metadataClient,
            UploadSettings storageSettings) throws InterruptedException {

        List<SavedRemoteObject> uploaded = new ArrayList<>();
        // The start time is taken before any transfer, so the reported times span the whole run,
        // including name checks.
        Date start = new Date();

        // The recorder collects the transferred byte counts for this upload under the label
        // "uploadWithList".
        AccessRecorder recorder = new AccessRecorder(metadataClient, TransferDirection.UPLOAD, "uploadWithList", Version.userAgent());
        try {
            List<Path> filesToUpload = input.get("upload");
            List<String> targetNames = getTargetNames(filesToUpload, input);

            uploaded = fileListUpload(filesToUpload, targetNames, RemoteObjectType.INPUT_FILE, storageClient, metadataClient, recorder, storageSettings);
        } finally {
            // Closing in finally releases the recorder even when getTargetNames throws
            // IllegalArgumentException or an upload call throws; closeQuietly suppresses errors
            // raised while closing.
            IOUtils.closeQuietly(recorder);
        }

        // uploaded is null when fileListUpload was interrupted, hence the null check before
        // isEmpty.
        return result(uploaded, uploaded != null && !uploaded.isEmpty(), start, input);
    }

    private List<SavedRemoteObject> fileListUpload(List<Path> filesToUpload, List<String> targetNames, RemoteObjectType roType, StorageClient storageClient,
                                                   AuthenticatedMetadataClient metadataClient, AccessRecorder recorder, UploadSettings storageSettings) {
        // One key is created per call and reused for every file; its Base64 form is stored in each
        // metadata record.
        EncryptionKey ek = new EncryptionKey();
        CONSOLE_LOG.info("Uploading to target {}", storageSettings.getUploadPathPrefix());
        List<SavedRemoteObject> uploaded = new ArrayList<>(); 
        try {
            // Files and target names are matched by index; getTargetNames has already ensured both
            // lists have the same length.
            for (int i = 0; i < filesToUpload.size(); i++) {

                Path fileToUpload = filesToUpload.get(i);
                String targetName = targetNames.get(i);

                UploadKey destinationKey = storageSettings.makeKey(getUniqueFilename(targetName));
                ProgressListener uploadListener = TransferProgressListener.uploadListener(LoggerFactory.getLogger(ProgressBarLogger.NAME), fileToUpload.getFileName().toString());
                // The file is stored before its metadata record is created, so a failure here
                // leaves no record for this file, while earlier files keep theirs.
                UploadedFile uploadedFile = storageClient.uploadInStorage(fileToUpload.toFile(), destinationKey, ek, uploadListener);

                SavedRemoteObject response = metadataClient.create(CreateRequest.forRemoteObject(new RemoteObject()
                        .withFileKey(destinationKey)
                        .withEncryptionKey(ek.b64Encoded())
                        .withFileName(targetName)
                        .withType(roType)
                        .withIsUploaded(true)
                        .withFileChecksums(uploadedFile.getCheckSums())
                        .withDecryptedSize(uploadedFile.getDecryptedSize())));
                uploaded.add(response);
                // The recorder adds the decrypted size reported back in the saved record, not the
                // size of the local file.
                recorder.addTransferSize(response.getDecryptedSize());
                CONSOLE_LOG.info("Successfully uploaded {} to Rescale platform.", fileToUpload.toString());
            }
        } catch (InterruptedException e) {
            // An interruption drops the list of records already saved and returns null, which
            // upload reports as a failed result; files stored before it are not removed.
            uploaded = null;
        }
        return uploaded;
    }

    /**
     * Without -T each file's last path element is used as its target name; with -T the given names
     * are used as they are. For example -f a/x.txt b/y.txt -T one two maps x.txt to one and y.txt
     * to two, while -T one alone throws because the counts differ.
     */
    private List<String> getTargetNames(List<Path> filesToUpload, Namespace input) {
        List<String> targetNames = new ArrayList<>();
        if (input.get("target") == null) {
            for (Path fileToUpload : filesToUpload) {
                targetNames.add(fileToUpload.getFileName().toString());
            }
        } else {
            targetNames = input.get("target");
        }
        if (filesToUpload.size() != targetNames.size()) {
            throw new IllegalArgumentException("size of input files and target filenames not match");
        }
        return targetNames;
    }

    private TimedCliResult result(List<SavedRemoteObject> transfers, boolean success, Date start, Namespace input) {
        Date end = new Date();
        // With -e the detailed result also carries the saved records; otherwise only the success
        // flag and the start and end times are returned.
        if (input.getBoolean("extendedOutput")) {
            return new DetailedTransferResult(transfers, success, start, end);
        } else {
            return new TransferResult(success, start, end);
        }
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        // The group holds only --files, so required(true) makes -f mandatory.
        MutuallyExclusiveGroup uploadGroup = parser.addMutuallyExclusiveGroup().required(true);

        uploadGroup.addArgument("-f", "--files")
                .dest("upload")
                .type(new PathArgumentType().verifyExists().verifyIsFile().verifyCanRead())
                .nargs("+")
                .help("The path of the input files to upload");
        // The number of -T values must equal the number of -f files; the parser does not check
        // this, getTargetNames does.
        parser.addArgument("-T", "--Target")
                .dest("target")
                .nargs("+")
                .help("Customized target filenames for input files");
        parser.addArgument("-e", "--extended-output")
                .action(Arguments.storeTrue())
                .dest("extendedOutput")
                .setDefault(false)
                .help("Return complete file metadata in the result.");
    }
}
