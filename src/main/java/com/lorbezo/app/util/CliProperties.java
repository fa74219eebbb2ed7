/*
 * Loads key/value settings from a classpath resource once and answers lookups for the fixed set of
 * keys declared in Prop, falling back to each key's declared default. getInstance builds the
 * shared instance on its first call by reading the resource through load, while getForTest builds
 * a separate instance from any stream. getValue and getProperty look a key up in the loaded
 * Properties and log a console warning whenever they fall back to the default. getBoolean builds
 * on getProperty and adds a type check and a strict true/false parse.
 */
package com.lorbezo.app.util;

import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple container for CLI properties and their defaults.
 *
 * Used as a singleton so properties are only loaded once.
 *
 */
public final class CliProperties {

	private static final Logger LOG = LoggerFactory.getLogger(CliProperties.class);
	private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");

	// Static singleton instance
	private static CliProperties sInstance = null;

	/**
	 * The leading slash makes getResourceAsStream resolve the name from the classpath root rather
	 * than relative to this class's package.
	 */
	private static final String CLI_PROPERTIES_PATH = "/cli.properties";

	/**
	 * Holds either the loaded file's entries as String values or, if loading failed, every Prop
	 * default stored as its own object type, such as a Boolean.
	 */
	private Properties mProperties;

	/**
	 * Each constant pairs a property key with its default value and the Java type the value is
	 * meant to have; getBoolean uses that type to refuse keys that are not Boolean.
	 */
	public enum Prop {
		/**
		 * Determine which encryption code will be used.
		 * <ul>
		 *   <li>true: Use FIPS compliant encryption.</li>
		 *   <li>false: Don't use FIPS compliant encryption.</li>
		 * </ul>
		 *
		 * Defaults to true.
		 */
		USE_FIPS_COMPLIANT_ENCRYPTION("use_compliant_fips_encryption", Boolean.TRUE, Boolean.class),

		/**
		 * install4j application and updater settings.
		 * Default values are used when the properties are not configured.
		 */
		INSTALL4J_APPLICATION_ID("install4j_application_id", "3573-2118-3874-7360", String.class),
		INSTALL4J_UPDATER_APPLICATION_ID("install4j_updater_application_id", "236", String.class),
		INSTALL4J_UPDATES_XML_URL("install4j_updates_xml_url", "https://updates.example/cli/updates.xml", String.class);

		private String mKey;
		private Object mDefaultValue;
		private Class mType;

		Prop(String key, Object defaultValue, Class type) {
			mKey = key;
			mDefaultValue = defaultValue;
			mType = type;
		}

		public String getKey() {
			return mKey;
		}

		public Object getDefault() {
			return mDefaultValue;
		}

		@VisibleForTesting
		Class getType() {
			return mType;
		}
	}

	/**
	 * Get the singleton instance of the class,
	 * lazy loading the cli.properties file from the classpath.
	 *
	 * @return Initialized CliProperties object.
	 */
	public static CliProperties getInstance() {
		if (sInstance == null) {
			// If the resource is absent, getResourceAsStream yields null, and load then fails on
			// that stream and fills in defaults instead of throwing.
			sInstance = new CliProperties(CLI_PROPERTIES_PATH, CliProperties.class.getResourceAsStream(CLI_PROPERTIES_PATH));
		}
		return sInstance;
	}

	/**
	 * Create an instance of a CliProperties object with a different file name
	 * and input stream for testing.
	 *
	 * @param cliPropertiesLocation Location of properties file to load.
	 * @param cliProperties Alternate properties file to load.
	 * @return CliProperties instance.
	 */
	@VisibleForTesting
	static CliProperties getForTest(String cliPropertiesLocation, InputStream cliProperties) {
		return new CliProperties(cliPropertiesLocation, cliProperties);
	}

	private CliProperties(String cliPropertiesLocation, InputStream propertiesFile) {
		mProperties = load(cliPropertiesLocation, propertiesFile);
	}

	/**
	 * Get specified CLI property as an object.
	 *
	 * @param prop CliProperties property to get.
	 * @return Object representing value from property, or its default.
	 */
	public Object getValue(Prop prop) {
		// Properties.get returns the raw stored object, so the result is a String for values read
		// from the file but is the default object itself, e.g. Boolean.TRUE, when loading failed
		// or the key is absent.
		return Optional.ofNullable(mProperties.get(prop.getKey())).orElseGet(() -> {
			CONSOLE_LOG.warn("CLI Properties WARN: {} property wasn't found in cli.properties, using its default: {}",
					prop.getKey(), prop.getDefault().toString());
			return prop.getDefault();
		});
	}

	/**
	 * Get specified CLI property as a string.
	 *
	 * @param prop CliProperties property to get.
	 * @return string representing value from property.
	 */
	public String getProperty(Prop prop) {
		// Properties.getProperty only returns String values, so a Boolean default stored after a
		// failed load is not seen here; the lambda then supplies its string form and still logs
		// the warning.
		return Optional.ofNullable(mProperties.getProperty(prop.getKey())).orElseGet(() -> {
			CONSOLE_LOG.warn("CLI Properties WARN: {} property wasn't found in cli.properties, using its default: {}",
					prop.getKey(), prop.getDefault().toString());
			return prop.getDefault().toString();
		});
	}

	/**
	 * Get a boolean from property if it was setup as type Boolean
	 *
	 * @param prop CliProperties property to get.
	 * @return Boolean value if the property is a Boolean type,
	 * Optional.empty() if it was configured as non Boolean.
	 */
	public Optional<Boolean> getBoolean(Prop prop) {
		// Fetched before the type check, so a missing key logs the default warning even when the
		// call then returns empty.
		String value = getProperty(prop);
		// Check that the property was indeed a boolean property
		if (prop.getType() != Boolean.class) {
			LOG.warn("Requested boolean for a non-boolean property: {} = {} If its a boolean, is it setup correctly?",
					prop.getKey(), mProperties.getProperty(prop.getKey()));
			return Optional.empty();
		}

		// Check if value isn't a boolean
		if (!value.equalsIgnoreCase("true")
				&& !value.equalsIgnoreCase("false")) {
			LOG.warn("Requested boolean for a boolean-typed property, but configured with non boolean value: {}", value);
			return Optional.empty();
		}

		return Optional.of(Boolean.parseBoolean(value));
	}

	/**
	 * Load CLI specific properties from provided location as a Properties object.
	 *
	 * @param cliPropertiesLocation String representing location of cli.properties.
	 * @param cliPropertiesStream InputStream with Properties to load.
	 *
	 * @return Properties representing the contents of the file.
	 */
	private Properties load(String cliPropertiesLocation, InputStream cliPropertiesStream) {
		Properties properties = new Properties();
		// try-with-resources closes the reader, and the given stream with it, on every path; a
		// null stream makes the reader constructor throw, which lands in the catch below.
		try (InputStreamReader inputStreamReader = new InputStreamReader(cliPropertiesStream)) {
			CONSOLE_LOG.debug("Loading CLI Properties from {}", cliPropertiesLocation);
			properties.load(inputStreamReader);
			// An empty but readable file leaves the Properties empty; defaults then come from the
			// getters key by key, each logging a warning.
			if (properties.isEmpty()) {
				CONSOLE_LOG.warn("WARN: Rescale CLI Properties is empty, using defaults.");
			}
		} catch (Exception e) {
			CONSOLE_LOG.warn("Failed to load {} file, using defaults.", cliPropertiesLocation, e);
			// Set defaults in case something went wrong, and don't modify defaults,
			// only add default values into properties
			for (Prop prop : Prop.values()) {
				// put stores the raw default object rather than its string form, which is why
				// getValue and getProperty see different things after this path.
				properties.put(prop.getKey(), prop.getDefault());
			}
		}

		// Print CLI properties file contents to debug.
		StringBuilder out = new StringBuilder("Rescale CLI Properties Contents:\n");
		// stringPropertyNames lists only entries whose key and value are both Strings, so Boolean
		// defaults stored by the catch block are left out of this dump.
		properties.stringPropertyNames()
				.forEach(key -> out.append(String.format("%s : %s\n", key, properties.get(key).toString())));
		// Remove newline
		out.setLength(out.length() - 1);
		CONSOLE_LOG.debug(out.toString());

		return properties;
	}

}
