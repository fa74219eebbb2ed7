/*
 * Holds the settings for publishing software as JSON-mapped sections (software, sandbox,
 * installation, package). The settings are loaded from a file, built empty, or wrapped from a
 * given Settings object, and written back as pretty-printed JSON. validateAll walks each section,
 * and the shared Validator base reflects over that section's own fields. For any null field marked
 * with PromptUserInputIfMissing it asks a caller-supplied function, falling back to
 * DefaultIfMissing, and converts the answer to the field's type through the same Serializer used
 * for reading. Software continues into its version and the version into its environment variables,
 * so prompts follow that nesting.
 */
package com.lorbezo.app.spub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.annotations.VisibleForTesting;
import com.lorbezo.platform.Serializer;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPubSettings {
	private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");

	/**
	 * Set only by the Path constructor; the other constructors leave it null.
	 */
	private Path mPath;
	private Settings mSettings;
	
	public SPubSettings() {
		mSettings = new Settings();
	}
	
	public SPubSettings(Settings settings) {
		mSettings = settings;
	}
	
	/**
	 * Parses the file right away, replacing the whole settings tree; read and JSON errors surface
	 * from here.
	 */
	public SPubSettings(Path path) throws IOException {
		mPath = path;
		
		readFile();
	}
	
	/**
	 * JSON root object; each section starts as an empty instance, so sections absent from the file
	 * remain non-null with null fields that validation can fill.
	 */
	public static class Settings {
		@JsonProperty("sandbox")
		private Sandbox mSandbox = new Sandbox();
		
		@JsonProperty("install")
		private Installation mInstallation = new Installation();

		@JsonProperty("package")
		private Package mPackage = new Package();

		@JsonProperty("software")
		private Software mSoftware = new Software();

		public Sandbox getSandbox() {
			return mSandbox;
		}

		public Installation getInstallation() {
			return mInstallation;
		}

		public Package getPackage() {
			return mPackage;
		}

		public Software getSoftware() {
			return mSoftware;
		}

		/**
		 * Prompts run section by section in this order, so software questions, including version
		 * and environment variables, come before sandbox, installation and package ones. The
		 * function receives the prompt text and whether a blank answer is allowed, and returns the
		 * answer.
		 */
		public void validateAll(BiFunction<String, Boolean, String> getUserInput) {
			mSoftware.validate(getUserInput);
			mSandbox.validate(getUserInput);
			mInstallation.validate(getUserInput);
			mPackage.validate(getUserInput);
		}
		
	}
	
	
	/**
	 * Marks a field whose null value is asked for during validation; blank controls whether an
	 * empty answer is stored, and template enables {fieldName} substitution in the prompt.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PromptUserInputIfMissing {
		String prompt();
		boolean blank() default false;
		boolean template() default false;
	}
	
	/**
	 * Value used when the field is null and either has no prompt or the answer is blank.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DefaultIfMissing {
		String value();
	}
	
	public void validateAll(BiFunction<String, Boolean, String> getUserInput) {
		mSettings.validateAll(getUserInput);
	}
	
	@VisibleForTesting
	public static class Validator {
		
		/**
		 * Works only on the declared fields of the concrete subclass that are still null, so
		 * values read from JSON are kept and unannotated fields such as the lists and mNumber are
		 * skipped. allowBlank starts true, so a field with only DefaultIfMissing always gets its
		 * default. When blank is not allowed and both the answer and the default are blank, the
		 * field stays null. Example: a blank mpi answer becomes "none"; mpiCommand, which has no
		 * prompt, becomes "".
		 */
		public void validate(BiFunction<String, Boolean, String> getUserInput) {
			for (Field field : getClass().getDeclaredFields()) {
				try {
					if (field.get(this) == null) {
						String newValueStr = "";
						PromptUserInputIfMissing input = field.getAnnotation(PromptUserInputIfMissing.class);
						DefaultIfMissing def = field.getAnnotation(DefaultIfMissing.class);
						if (input != null || def != null) {
							Boolean allowBlank = true;
							if (input != null) {
								allowBlank = input.blank();
								
								String prompt = input.prompt();
								if (input.template()) {
									prompt = fillPrompt(input.prompt());
								}
								
								newValueStr = getUserInput.apply(prompt, allowBlank);
							}
							
							if (newValueStr.isBlank() && def != null) {
								newValueStr = def.value();
							}
							
							// The answer is written as a JSON string and read back as the field's
							// type, so a String field keeps the text and an Integer field such as
							// cores is read from "\"8\"" as 8.
							if (allowBlank || !newValueStr.isBlank()) {
								// Encode as a JSON string so the value is parsed from a string node
								Object newValue = Serializer.INSTANCE.readValue(Serializer.INSTANCE.writeValueAsString(newValueStr), field.getType());
								field.set(this, newValue);
							}
						}
						
					}
				} catch (JsonProcessingException | IllegalArgumentException | IllegalAccessException e) {
					// Reflection and conversion failures, such as non-numeric text for an Integer
					// field, abort validation as an unchecked exception.
					throw new RuntimeException(e); // Wrap in unchecked exception
				}
			}
		}
		
		/**
		 * Replaces each {name} with the current value of the declared field of that name. Example:
		 * with mNumber 2, "environment variable {mNumber}:" becomes "environment variable 2:". A
		 * placeholder whose field is null or does not exist is left in the text as written.
		 */
		private String fillPrompt(String template) throws IllegalArgumentException, IllegalAccessException {
	        Pattern p = Pattern.compile("\\{(.*)\\}");
	        Matcher matcher = p.matcher(template);
	        // The matcher runs over the original template, so replacements made to template do not
	        // shift later matches.
	        while (matcher.find()) {
	            try {
	                String match = matcher.group();
	                String fieldName = matcher.group(1);
					Field field = getClass().getDeclaredField(fieldName);
					Object fieldValue = field.get(this);
					if (fieldValue == null) {
						continue;
					}
	                template= template.replace(match, fieldValue.toString());
	            } catch (NoSuchFieldException | SecurityException e) {
	                
	            }

	        }

	        return template;
	    }
	}
	
	public static final class Sandbox extends Validator {
		@JsonProperty("cores")
		@PromptUserInputIfMissing(prompt="Please enter the sandbox core count:")
		private Integer mCores;
		
		@JsonProperty("walltime")
		@PromptUserInputIfMissing(prompt="Please enter the sandbox walltime:")
		private Integer mWalltime;
		
		@JsonProperty("osFamily")
		@PromptUserInputIfMissing(prompt="Please enter the sandbox os family:")
		private String mOsFamily;
		
		@JsonProperty("distro")
		@PromptUserInputIfMissing(prompt="Please enter the sandbox os distro:")
		private String mDistro;
		
		@JsonProperty("mpi")
		@PromptUserInputIfMissing(prompt="Please enter the sandbox mpi type or leave blank for none:", blank=true)
		@DefaultIfMissing("none")
		private String mMpi;
		
		@JsonProperty("inputFiles")
		private List<String> mInputFiles = new ArrayList<String>();
		
		@JsonProperty("inputFileIds")
		private List<String> mInputFileIds = new ArrayList<String>();

		public Integer getCores() {
			return mCores;
		}

		public Integer getWalltime() {
			return mWalltime;
		}

		public String getOsFamily() {
			return mOsFamily;
		}

		public String getDistro() {
			return mDistro;
		}

		public String getMpi() {
			return mMpi;
		}

		
		public List<String> getInputFiles() {
			return mInputFiles;
		}

		public List<String> getInputFileIds() {
			return mInputFileIds;
		}
		
	}
	
	public static final class Installation extends Validator {
		@JsonProperty("command")
		@PromptUserInputIfMissing(prompt="Please enter the installation command:", blank=true)
		private String mCommand;
		
		@JsonProperty("volumeSize")
		@PromptUserInputIfMissing(prompt="Please enter the installation volume size in GB:")
		private Integer mVolumeSize;
		
		@JsonProperty("mountPoint")
		@PromptUserInputIfMissing(prompt="Please enter the installation mount point:")
		private String mMountPoint;

		public String getCommand() {
			return mCommand;
		}

		public int getVolumeSize() {
			return mVolumeSize;
		}

		public String getMountPoint() {
			return mMountPoint;
		}
		
	}
	
	public static final class Package extends Validator {
		@JsonProperty("name")
		@PromptUserInputIfMissing(prompt="Please enter the package name:", blank=true)
		private String mName;

		public String getName() {
			return mName;
		}
		
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Software extends Validator {
		@JsonProperty("code")
		@PromptUserInputIfMissing(prompt="Please enter the software code:")
		private String mCode;
		
		@JsonProperty("name")
		@PromptUserInputIfMissing(prompt="Please enter the software name:")
		private String mName;
		
		@JsonProperty("description")
		@PromptUserInputIfMissing(prompt="Please enter the software description:")
		private String mDescription;
		
		@JsonProperty("isInteractive")
		@DefaultIfMissing("false")
		private Boolean mIsInteractive;
		
		@JsonProperty("pngThumbnail")
		private String mPngThumbnail;
		
		public String getCode() {
			return mCode;
		}

		public String getName() {
			return mName;
		}

		public String getDescription() {
			return mDescription;
		}

		public Boolean getIsInteractive() {
			return mIsInteractive;
		}
		
		public String getPngThumbnail() {
			return mPngThumbnail;
		}
		
		public SoftwareVersion getVersion() {
			return mVersion;
		}

		@JsonProperty("version")
		private SoftwareVersion mVersion = new SoftwareVersion();

		/**
		 * Validates its own fields first and then the nested version, which is non-null when built
		 * by default.
		 */
		@Override
		public void validate(BiFunction<String, Boolean, String> getUserInput) {
			super.validate(getUserInput);
			mVersion.validate(getUserInput);
		}
		
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class SoftwareVersion extends Validator {
		@JsonProperty("version")
		@PromptUserInputIfMissing(prompt="Please enter the software version name:")
		private String mVersion;
		
		@JsonProperty("versionCode")
		@PromptUserInputIfMissing(prompt="Please enter the software version code:")
		private String mVersionCode;
		
		@JsonProperty("mountBase")
		@PromptUserInputIfMissing(prompt="Please enter the software mount base:")
		private String mMountBase;
		
		@JsonProperty("mpiCommand")
		@DefaultIfMissing("")
		private String mMpiCommand;

		@JsonProperty("smpCommand")
		@DefaultIfMissing("")
		private String mSmpCommand;

		@JsonProperty("stdCommand")
		@PromptUserInputIfMissing(prompt="Please enter the software command:", blank=true)
		private String mStdCommand;

		@JsonProperty("env")
		private List<EnvironmentVariable> mEnv;
		
		public String getVersion() {
			return mVersion;
		}

		public String getVersionCode() {
			return mVersionCode;
		}

		public String getMountBase() {
			return mMountBase;
		}

		public String getMpiCommand() {
			return mMpiCommand;
		}

		public String getSmpCommand() {
			return mSmpCommand;
		}

		public String getStdCommand() {
			return mStdCommand;
		}

		public List<EnvironmentVariable> getEnv() {
			return mEnv;
		}

		/**
		 * After the plain fields, environment variables are handled. If the list is missing, the
		 * user is asked for a count until a non-negative integer is given, since unparsable text
		 * maps to -1, and that many numbered entries are created. Every entry, whether new or read
		 * from JSON, is then validated, so any missing name or value is prompted for.
		 */
		@Override
		public void validate(BiFunction<String, Boolean, String> getUserInput) {
			super.validate(getUserInput);
			
			if (mEnv == null) {
				mEnv = new ArrayList<EnvironmentVariable>();
				int evCount;
				do {
					evCount = NumberUtils.toInt(getUserInput.apply("Please enter the number of environment variables you'd like to add:", false), -1);
				} while (evCount < 0);
				for (int i = 0; i < evCount; i++) {
					// Numbering starts at 1 for the prompt text, e.g. a count of 2 creates entries
					// 1 and 2.
					mEnv.add(new EnvironmentVariable(i + 1));
				}
			}
			
			for (EnvironmentVariable ev : mEnv) {
				ev.validate(getUserInput);
			}
		}
		
		
	}
	
	public static final class EnvironmentVariable extends Validator {
		/**
		 * Has no JsonProperty; it only feeds the {mNumber} placeholder in the name prompt and
		 * stays null for entries read from JSON.
		 */
		private Integer mNumber;
		
		@JsonProperty("name")
		@PromptUserInputIfMissing(prompt="Please enter the name for environment variable {mNumber}:", template=true)
		private String mName;
		
		/**
		 * The {mName} placeholder is filled only if the name is already set when this prompt is
		 * built; otherwise the braces remain in the prompt.
		 */
		@JsonProperty("value")
		@PromptUserInputIfMissing(prompt="Please enter the value environment variable {mName}:", template=true)
		private String mValue;

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}
		
		// Constructor for JSON parsing
		public EnvironmentVariable() {
		}

		// Non-JSON constructor 
		public EnvironmentVariable(int number) {
			mNumber = number;
		}
		
	}
	
	private void readFile() throws IOException {
		// Decodes the bytes with the platform default charset.
		String content = new String(Files.readAllBytes(mPath));
		mSettings = Serializer.INSTANCE.readValue(content, Settings.class);
	}
	
	/**
	 * Serializes the current settings tree, including any values filled during validation.
	 */
	public void writeFile(Path destination) throws JsonGenerationException, JsonMappingException, IOException  {
		ObjectWriter writer = Serializer.INSTANCE.writerWithDefaultPrettyPrinter();
		File destinationFile = destination.toFile();
		// The written file is scheduled for deletion when the JVM exits, so it does not persist
		// beyond this run.
		destinationFile.deleteOnExit();
		writer.writeValue(destinationFile, mSettings);
	}

	/**
	 * The section getters return the live objects, so changes made through them appear in the next
	 * writeFile.
	 */
	public Sandbox getSandbox() {
		return mSettings.getSandbox();
	}

	public Installation getInstallation() {
		return mSettings.getInstallation();
	}

	public Package getPackage() {
		return mSettings.getPackage();
	}

	public Software getSoftware() {
		return mSettings.getSoftware();
	}
	
}
