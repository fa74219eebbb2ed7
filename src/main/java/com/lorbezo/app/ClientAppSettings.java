/*
 * Holds settings shared by one client run: the platform base URL, which falls back to a default
 * when none is given, the end-to-end and waive-SLA flags, a working directory taken from the
 * user.dir property, and a fresh temporary directory made when the object is built.
 */
package com.lorbezo.app;

import com.google.common.base.Strings;
import com.lorbezo.app.util.ClientAppValidationUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientAppSettings {
  private static final Logger LOG = LoggerFactory.getLogger(ClientAppSettings.class);
  private static final String TEMP_DIR_PREFIX = "rescale-cli-work";
  private static final URL DEFAULT_BASE_URL = ClientAppValidationUtil.normalizeUrl("https://platform.lorbezo.com");

  private final URL mBaseUrl;
  private boolean mEndToEnd;
  private boolean mWaiveSLA;
  private Path mWorkingDir;
  private Path mTempDir;

  public ClientAppSettings(String baseUrl) {
    // A null or empty string picks the default URL; any other value goes through normalizeUrl.
    this(Strings.isNullOrEmpty(baseUrl) ? DEFAULT_BASE_URL : ClientAppValidationUtil.normalizeUrl(baseUrl));
  }

  public ClientAppSettings(URL baseUrl) {
    mBaseUrl = baseUrl;

    String currentUserDir = System.getProperty("user.dir");
    if (!Strings.isNullOrEmpty(currentUserDir)) {
      mWorkingDir = Paths.get(System.getProperty("user.dir"));
    } else {
      // An empty path resolves against the process's current directory when it is used in file
      // operations.
      mWorkingDir = Paths.get("");
      LOG.warn("System property 'user.dir' was empty or null, using default path (\"\") to get current dir.");
    }

    try {
      // Each instance creates a new directory. deleteOnExit removes it at JVM exit only if it is
      // empty by then.
      mTempDir = Files.createTempDirectory(TEMP_DIR_PREFIX);
      mTempDir.toFile().deleteOnExit();
    } catch (IOException e) {
      LOG.error("Failed to create a temporary working directory.", e);
      // Construction fails with an unchecked exception, so no settings object exists without a
      // temp dir.
      throw new IllegalStateException("Failed to create the working temp directory.", e);
    }
  }

  public void setWorkingDir(Path workingDir) {
    this.mWorkingDir = workingDir;
  }

  /**
   * The same as setWorkingDir, but returns this so calls can be chained.
   */
  public ClientAppSettings withWorkingDir(Path workingDir) {
    setWorkingDir(workingDir);
    return this;
  }


  public Path getWorkingDir() {
    return mWorkingDir;
  }

  public Path getTempDir() {
    return mTempDir;
  }

  public void setEndToEnd(boolean endToEnd) {
    mEndToEnd = endToEnd;
  }

  public boolean getEndToEnd() {
    return mEndToEnd;
  }

  public void setWaiveSLA(boolean waiveSLA) {
    mWaiveSLA = waiveSLA;
  }

  public boolean getWaiveSLA() {
    return mWaiveSLA;
  }

  public String getBaseUrl() {
    return mBaseUrl.toString();
  }
}
