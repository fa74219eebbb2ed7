/*
 * Keeps a job id and an input file id in a properties file inside a working directory, loading the
 * file when it exists and creating it empty otherwise. Reads come from memory, and every setter
 * writes the whole set back to the file at once.
 */
package com.lorbezo.app.ansys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class JobProperties
{
	private static final String DEFAULT_FILE_NAME = "rescalejob.properties";

	private static final String JOB_ID_KEY = "jobId";
	private static final String INPUT_FILE_ID = "input_file_id";

	private final Properties mProperties;
	private final File mBackingFile;

	public JobProperties(Path workingDir) throws IOException
	{
		this(workingDir, DEFAULT_FILE_NAME);
	}

	public JobProperties(Path workingDir, String filename) throws IOException
	{
		this.mProperties = new Properties();
		this.mBackingFile = new File(workingDir.toFile(), filename);

		// Only a regular file is loaded; otherwise an empty file is created so that later saves
		// have a file to write to.
		if (mBackingFile.isFile())
		{
			try (InputStream stream = new BufferedInputStream(new FileInputStream(mBackingFile)))
			{
				mProperties.load(stream);
			}
		}
		else
		{
			FileUtils.touch(mBackingFile);
		}
	}

	public String getJobId()
	{
		return mProperties.getProperty(JOB_ID_KEY);
	}

	public void setJobId(String jobId) throws IOException
	{
		mProperties.setProperty(JOB_ID_KEY, jobId);
		// Saved right away, rewriting the whole file; a null id throws from Properties before
		// anything is written.
		save();
	}

	public String getInputFileId() {
		return mProperties.getProperty(INPUT_FILE_ID);
	}

	public void setInputFileId(String inputFileId) throws IOException {
		mProperties.setProperty(INPUT_FILE_ID, inputFileId);
		save();
	}


	private void save() throws IOException
	{
		try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(mBackingFile)))
		{
			mProperties.store(stream, "");
		}
	}
}
