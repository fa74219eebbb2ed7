/*
 * Decides which paths are selected from two semicolon-separated glob lists, one of includes and
 * one of excludes, each parsed once into FileReference matchers.
 */
package com.lorbezo.app.ansys;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TargetedFiles implements PathMatcher
{

	private final List<FileReference> mIncludes;
	private final List<FileReference> mExcludes;

	public TargetedFiles(String encodedFileList, String encodedExcludesList)
	{
		this.mIncludes = toFileReference(encodedFileList);
		this.mExcludes = toFileReference(encodedExcludesList);
	}

	@Override
	public boolean matches(Path p)
	{
		// Exclusion wins: a path must match no exclude and at least one include, so an empty
		// include list selects nothing. For includes *.dat and excludes tmp.dat, a.dat passes and
		// tmp.dat does not.
		return isNotExcluded(p) && isIncluded(p);
	}

	public boolean anyIncludeContainsWildcard()
	{
		for (FileReference fileReference : mIncludes)
		{
			if (fileReference.containsWildcard())
			{
				return true;
			}
		}

		return false;
	}
	
	public List<FileReference> getIncludes() {
		return Collections.unmodifiableList(mIncludes);
	}
	
	private boolean isNotExcluded(Path p)
	{
		return !anyMatch(mExcludes, p);
	}

	private boolean isIncluded(Path p)
	{
		return anyMatch(mIncludes, p);
	}

	private boolean anyMatch(List<FileReference> matchers, Path p)
	{
		for (PathMatcher m : matchers)
		{
			if (m.matches(p))
			{
				return true;
			}
		}

		return false;
	}
	
	private List<FileReference> toFileReference(String fileList)
	{
		final List<FileReference> matchers = new ArrayList<>();
		
		// A null input gives null here and so an empty list; adjacent separators produce no empty
		// tokens, and blank tokens are skipped below.
		final String[] paths = StringUtils.split(fileList, ';');
		
		if (paths != null)
		{
			for (String path : paths)
			{
				if (StringUtils.isNotBlank(path))
				{
					matchers.add(new FileReference(path));
				}
			}
		}
		
		return matchers;
		
	}
}
