/*
 * Turns a remote job's type, version, core settings, staging directory and command into the three
 * pieces a platform submission needs: an Analysis picked from a fixed table, single-slot
 * HardwareSettings, and a newline-joined shell script. The nested Builder only collects raw
 * values, and all translation and checking happens once in the constructor. An instance is
 * therefore fixed after build(), and its getters just return what was computed there. An unknown
 * type and version pair makes build() throw IllegalArgumentException.
 */
package com.lorbezo.app.ansys;

import com.google.common.collect.ImmutableMap;
import com.lorbezo.platform.api.model.HardwareSettings;
import com.lorbezo.platform.client.api.model.Analysis;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Ansys HPC cluster that the running analysis will be submitted to
 */
public class AnsysCluster
{
	/**
	 * Collects raw settings with no checks; any unset string stays null and the core count
	 * defaults to 1, and validation happens only when build() runs the constructor.
	 */
	public static class Builder
	{
		private String mJobType;
		private String mVersion;
		private String mCoreType;
		private int mCoreCount = 1;
		private String mStagingDir;
		private String mCommand;

		public Builder withJobType(String jobType)
		{
			mJobType = jobType;
			return this;
		}

		public Builder withVersion(String version)
		{
			mVersion = version;
			return this;
		}

		public Builder withCoreType(String coreType)
		{
			mCoreType = coreType;
			return this;
		}

		/**
		 * Becomes the cores per slot and is passed through unchecked, so zero or a negative value
		 * reaches HardwareSettings as is.
		 */
		public Builder withCoreCount(int coreCount)
		{
			mCoreCount = coreCount;
			return this;
		}

		/**
		 * Wrapped in double quotes in each generated shell line so a directory with spaces stays
		 * one word, but otherwise inserted as written.
		 */
		public Builder withStagingDir(String stagingDir)
		{
			mStagingDir = stagingDir;
			return this;
		}

		/**
		 * 
		 * @param command
		 *            the command to run on the remote machine
		 */
		public Builder withCommand(String command)
		{
			mCommand = command;
			return this;
		}

		/**
		 * Can throw IllegalArgumentException from the constructor when the job type and version
		 * pair is not in the lookup table.
		 */
		public AnsysCluster build()
		{
			return new AnsysCluster(this);
		}
	}

	/**
	 * Used when the builder's core type is null or empty; a whitespace-only value is not empty
	 * under StringUtils.isEmpty and is passed through.
	 */
	private static final String DEFAULT_CORETYPE = "hpc-3";

	// Translate an Ansys job configuration to the equivalent Rescale configuration
	private static final Map<String, Analysis> ANALYSIS_LOOKUP = new ImmutableMap.Builder<String, Analysis>()
		.put("Workbench_DESIGNPOINT|182", new Analysis().withCode("ansys_workbench_designpoint").withVersion("18.2"))
		.put("Workbench_DESIGNPOINT|181", new Analysis().withCode("ansys_workbench_designpoint").withVersion("18.1"))	
		.put("Workbench_DESIGNPOINT|180", new Analysis().withCode("ansys_workbench_designpoint").withVersion("18.0"))
		.put("Workbench_FLUENT|182", new Analysis().withCode("ansys_fluent").withVersion("18.2"))
		.put("Workbench_FLUENT|181", new Analysis().withCode("ansys_fluent").withVersion("18.1"))
		.put("Workbench_FLUENT|180", new Analysis().withCode("ansys_fluent").withVersion("18.0"))
		.put("Workbench_FLUENT|172", new Analysis().withCode("ansys_fluent").withVersion("17.2-pcmpi"))
		.put("Workbench_FLUENT|171", new Analysis().withCode("ansys_fluent").withVersion("17.1.0-pcmpi"))
		.put("Mechanical_ANSYS|182", new Analysis().withCode("ansys_mechanical").withVersion("18.2"))
		.put("Mechanical_ANSYS|181", new Analysis().withCode("ansys_mechanical").withVersion("18.1"))
		.put("Mechanical_ANSYS|180", new Analysis().withCode("ansys_mechanical").withVersion("18.0"))
		.put("Mechanical_ANSYS|172", new Analysis().withCode("ansys_mechanical").withVersion("17.2"))
		.put("Mechanical_ANSYS|171", new Analysis().withCode("ansys_mechanical").withVersion("17.1"))
		.put("Workbench_CFX|182", new Analysis().withCode("ansys_cfx").withVersion("18.2"))
		.put("Workbench_CFX|181", new Analysis().withCode("ansys_cfx").withVersion("18.1"))
		.put("Workbench_CFX|180", new Analysis().withCode("ansys_cfx").withVersion("18.0"))
		.put("Workbench_CFX|172", new Analysis().withCode("ansys_cfx").withVersion("17.2"))
		.put("Workbench_CFX|171", new Analysis().withCode("ansys_cfx").withVersion("17.1"))
		.put("Workbench_ICEPAK|182", new Analysis().withCode("ansys_icepak").withVersion("18.2"))
		.put("Workbench_ICEPAK|181", new Analysis().withCode("ansys_icepak").withVersion("18.1"))
		.put("Workbench_ICEPAK|180", new Analysis().withCode("ansys_icepak").withVersion("18.0"))
		.put("Workbench_ICEPAK|172", new Analysis().withCode("ansys_icepak").withVersion("17.2"))
		.put("Workbench_ICEPAK|171", new Analysis().withCode("ansys_icepak").withVersion("17.1"))
		.put("Workbench_ANSYS|182", new Analysis().withCode("ansys_mechanical").withVersion("18.2"))
		.put("Workbench_ANSYS|181", new Analysis().withCode("ansys_mechanical").withVersion("18.1"))
		.put("Workbench_ANSYS|180", new Analysis().withCode("ansys_mechanical").withVersion("18.0-pcmpi"))
		.put("Workbench_ANSYS|172", new Analysis().withCode("ansys_mechanical").withVersion("17.2"))
		.put("Workbench_ANSYS|171", new Analysis().withCode("ansys_mechanical").withVersion("17.1"))
		.put("SERVERTEST|182", new Analysis().withCode("ansys_fluent").withVersion("18.2"))
		.put("SERVERTEST|181", new Analysis().withCode("ansys_fluent").withVersion("18.1"))
		.put("SERVERTEST|180", new Analysis().withCode("ansys_fluent").withVersion("18.0"))
		.put("SERVERTEST|172", new Analysis().withCode("ansys_fluent").withVersion("17.2-pcmpi"))
		.put("SERVERTEST|171", new Analysis().withCode("ansys_fluent").withVersion("17.1.0-pcmpi"))
		.build();
	
	/* Change the home directory referenced by Fluent control file to the actual home location */
	private static final String SET_REAL_HOME_DIR_IN_CONTROL_FILE = 
			"sed -i \"s|\\$HOME/work|$HOME/work|\" control.txt";
	
	/* Point the PBS_NODEFILE env var at the hosts file in the home directory */
	private static final String IMPERSONATE_PBS_JOB = "export PBS_NODEFILE=$HOME/hosts";

	// Internal data
	private final Analysis mAnalysis;
	private final HardwareSettings mHardwareSettings;
	private final String mCommand;

	protected AnsysCluster(Builder builder)
	{
		// Runs first, so an unknown job type and version fails construction before the hardware
		// settings or the command are built.
		mAnalysis = createAnalysis(builder.mJobType, builder.mVersion);
		mHardwareSettings = createHardwareSettings(StringUtils.isEmpty(builder.mCoreType) ? DEFAULT_CORETYPE : builder.mCoreType, builder.mCoreCount);
		mCommand = createCommand(builder.mCommand, builder.mStagingDir);
	}

	public Analysis getAnalysis()
	{
		return mAnalysis;
	}

	public HardwareSettings getHardwareSettings()
	{
		return mHardwareSettings;
	}

	public String getCommand()
	{
		return mCommand;
	}

	// helper to create Analysis object
	private Analysis createAnalysis(String jobType, String version)
	{	
		// The key joins the two values with a pipe: job type Workbench_FLUENT and version 172 give
		// Workbench_FLUENT|172, which maps to code ansys_fluent and version 17.2-pcmpi; a null
		// part becomes the text null and so never matches.
		final String analysisKey = String.format("%s|%s", jobType, version);

		// find the matching Rescale app, version based on RSM config
		final Analysis analysis = ANALYSIS_LOOKUP.get(analysisKey);
		if (analysis == null)
		{
			throw new IllegalArgumentException("Unknown analysis: " + analysisKey);
		}

		// A fresh Analysis is built from the table entry's code and version, so the shared table
		// instances are not handed out to callers.
		return new Analysis()
			.withCode(analysis.getCode())
			.withVersion(analysis.getVersion());
	}

	// helper to create HardwareSettings object
	private HardwareSettings createHardwareSettings(String coreType, int coresPerNode)
	{
		// Minimum and maximum slots are both 1, so the job always gets exactly one slot with the
		// requested core count.
		return new HardwareSettings()
				.withCoreType(coreType)
				.withCoresPerSlot(coresPerNode)
				.withMaxSlots(1)
				.withMinSlots(1);
	}
	
	// get Fluent command for remote machine
	private String createCommand(String rsmCommand, String stagingDir)
	{
		final String quotedStagingDir = String.format("\"%s\"", stagingDir);
		
		// Order matters: replace the text $HOME/work in control.txt with the expanded home path,
		// set PBS_NODEFILE, create the staging directory and open its permissions to everyone,
		// move the working files into it, and run the given command from there. Then return, move
		// the results back and delete the staging directory.
		final List<String> commands = Arrays.asList(SET_REAL_HOME_DIR_IN_CONTROL_FILE,
				IMPERSONATE_PBS_JOB, 
				String.format("mkdir -p %s", quotedStagingDir), 
				String.format("chmod 777 %s", quotedStagingDir),
				String.format("mv * %s", quotedStagingDir), 
				"pushd .", 
				String.format("cd %s", quotedStagingDir),
				
				rsmCommand, 
				
				"popd", 
				String.format("mv %s/* .", quotedStagingDir), 
				String.format("rm -rf %s", quotedStagingDir));
		// Lines are joined with newlines and no trailing newline; StringUtils.join writes a null
		// element as an empty string, so a null command leaves a blank line.
		return StringUtils.join(commands, "\n");
	}
}
