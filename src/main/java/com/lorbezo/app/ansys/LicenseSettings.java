package com.lorbezo.app.ansys;

import com.lorbezo.platform.api.model.EnvironmentVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tells the server if a job is using a user-specific or Rescale-managed ANSYS license.
 *
 */
public class LicenseSettings
{
	private static final String ENV_PREFIX = "RSM_CLIENT_ENV_";
	private static final String RESCALE_LICENSE_DOMAIN_SUFFIX = ".internal.lorbezo.com";
	private final List<EnvironmentVariable> mVariables;

	public LicenseSettings(Map<String, String> environment)
	{
		this.mVariables = new ArrayList<>();

		for (Map.Entry<String, String> entry : environment.entrySet())
		{
			String name = entry.getKey();

			if (name.startsWith(ENV_PREFIX) && !usesRescaleLicenseServer(entry.getValue()))
			{
				mVariables.add(new EnvironmentVariable(name.substring(ENV_PREFIX.length()), entry.getValue()));
			}
		}
	}

	/**
	 * Returns the list of user-specified environment variables needed for the Ansys license server.
	 *
	 * @return the list of environment variables
	 */
	public List<EnvironmentVariable> environmentVariables()
	{
		return Collections.unmodifiableList(mVariables);
	}

	/**
	 * Returns {@code true} if a Rescale-managed Ansys license will be used. This mirrors the fact that if there are no user-specified environment variables to be used by
	 * the Ansys license server, then Rescale will take care of it.
	 *
	 * @return {@code true} if a Rescale-managed license is to be used
	 */
	public boolean useRescaleLicense()
	{
		return mVariables.isEmpty();
	}

	private boolean usesRescaleLicenseServer(String value)
	{    
		return value.contains(RESCALE_LICENSE_DOMAIN_SUFFIX);
	}
}
