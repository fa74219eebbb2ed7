/*
 * Reads named settings, an API key and a base URL, from one profile section of an INI
 * configuration file. readProfile picks the file, from an environment variable or a fixed location
 * under the user's home directory, and returns one of two nested implementations. A missing or
 * unparseable file gives a shared empty profile whose lookups always return empty, so callers
 * never handle file errors. Otherwise each lookup reads the key inside the section named by the
 * profile. The private constructor keeps these two nested classes the only subclasses.
 */
package com.lorbezo.app;

import com.lorbezo.app.util.ClientAppValidationUtil;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RescaleClientProfile {

    private static final Logger LOG
            = LoggerFactory.getLogger(RescaleClientProfile.class);


    private RescaleClientProfile() {}

    /**
     * An explicit config file path from the environment wins; otherwise the path is .config, then
     * rescale, then apiconfig under user.home.
     */
    private static File getProfilePath(Map<String, String> environment) {
        final String path = environment.get("RESCALE_CONFIG_FILE");

        if (path == null) {
            final File configHome = new File(System.getProperty("user.home"), ".config");
            final File rescaleConfig = new File(configHome, "rescale");
            return new File(rescaleConfig, "apiconfig");
        } else {
            return new File(path);
        }
    }

    public static RescaleClientProfile readProfile(Map<String, String> environment,
                                                   String apiProfileName) {
        final File path = getProfilePath(environment);
        // A directory or nonexistent path both fail isFile, giving a warning and the empty
        // profile.
        if (!path.isFile()) {
            LOG.warn("The Rescale configuration file does not exist ({})", path);
            return NullProfile.INSTANCE;
        }

        HierarchicalINIConfiguration iniConfiguration;
        try {
            iniConfiguration = new HierarchicalINIConfiguration(path);
        } catch (ConfigurationException e) {
            // Parse errors are logged with their cause and downgraded to the empty profile rather
            // than rethrown.
            LOG.warn(String.format("Unable to parse the Rescale config file (%s)", path), e);
            return NullProfile.INSTANCE;
        }

        return new HierarchicalIniConfigurationProfile(apiProfileName, path, iniConfiguration);
    }

    public Optional<URL> getBaseUrl() {
        final Optional<String> baseUrl = getValue("apibaseurl");
        // An empty value stays empty; a present value is turned into a URL by the shared
        // normalizer.
        return baseUrl.map(ClientAppValidationUtil::normalizeUrl);
    }

    public Optional<String> getApiKey() {
        return getValue("apikey");
    }

    protected abstract Optional<String> getValue(String key);

    /**
     * Shared singleton used when no usable config file exists; every key is absent.
     */
    private static final class NullProfile extends RescaleClientProfile {
        private static final NullProfile INSTANCE
                = new NullProfile();

        @Override
        protected Optional<String> getValue(String key) {
            return Optional.empty();
        }
    }

    private static final class HierarchicalIniConfigurationProfile
            extends RescaleClientProfile {
        private final String mApiProfileName;
        private final File mPath;
        private final HierarchicalINIConfiguration mIniConfiguration;

        private HierarchicalIniConfigurationProfile(String apiProfileName,
                                                    File path,
                                                    HierarchicalINIConfiguration iniConfiguration) {
            // The profile name must be non-null; run guarantees this through the "default" option
            // default.
            this.mApiProfileName = Objects.requireNonNull(apiProfileName);
            this.mPath = Objects.requireNonNull(path);
            this.mIniConfiguration = Objects.requireNonNull(iniConfiguration);
        }

        @Override
        protected Optional<String> getValue(String key) {
            // Builds a section-qualified key: profile "default" and key "apikey" give
            // "default.apikey", read from the [default] section.
            final String configKey = mApiProfileName + "." + Objects.requireNonNull(key);
            final Optional<String> value = Optional.ofNullable(mIniConfiguration.getString(configKey, null));
            if (!value.isPresent()) {
                // Each missing key is logged, so a profile lacking both values warns twice when
                // base URL and API key are both requested.
                LOG.warn("Did not find {} in the configuration file ({})", configKey, mPath);
            }
            return value;
        }
    }
}
