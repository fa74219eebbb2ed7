package com.lorbezo.app.ansys;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Rules for mapping from a location in the cluster's actual staging location to a potentially different path for Rescale to upload/download to/from.
 *
 */
public class StagingPath
{
	private final Path mRsmClusterStagingPath;

	public StagingPath(String rsmClusterStagingPath)
	{
		mRsmClusterStagingPath = Paths.get(rsmClusterStagingPath);
	}

	/**
	 * Returns a cluster-relative path starting at the node (i.e., the element beneath the staging "work" folder) for the given local path. If the local path is relative,
	 * then the cluster staging path is prefixed. 
	 * <p>
	 * {@code ./foo	-> work_user_xyz/foo}
	 *
	 * @param localPath
	 *            the local path
	 * @return the cluster-relative path beneath the staging work directory
	 */
	public Path toClusterPath(Path localPath)
	{
		final Path clusterRelativePath = mRsmClusterStagingPath.resolve(localPath);

		return clusterRelativePath.subpath(workIndex(), clusterRelativePath.getNameCount());
	}
	
	/**
	 * Returns a relative path starting at the node (i.e., the element beneath the staging "work" folder) for the given ANSYS-specified cluster path. If the cluster path does not
	 * begin with the staging work path, the specified path is used as is and not made relative.
	 * <p>
	 * {@code work_user_xyz/foo	-> ./foo}
	 *
	 * @param clusterPath
	 *            the path as it was specified by ANSYS
	 * @return the relativized path beginning at the node folder
	 */
	public Path toLocalPath(Path clusterPath)
	{
		for (int i = 0; i < mRsmClusterStagingPath.getNameCount(); i++)
		{
			final Path relativePath = mRsmClusterStagingPath.subpath(i, mRsmClusterStagingPath.getNameCount());

			if (clusterPath.startsWith(relativePath))
			{
				return relativePath.relativize(clusterPath);
			}
		}

		return clusterPath;
	}

	private int workIndex()
	{
		for (int i = 0; i < mRsmClusterStagingPath.getNameCount(); i++)
		{
			if (mRsmClusterStagingPath.getName(i).toString().startsWith("work"))
			{
				// +1 so that the path is relative to the "work_xyz_abc" folder, not starting with it. Paths are represented locally
				// relative to the node folder beneath it.
				return i + 1;
			}
		}

		return mRsmClusterStagingPath.getNameCount();
	}
}
