/*
 * Wraps one trimmed file reference as a glob PathMatcher on the default file system, keeping the
 * trimmed text for display, wildcard detection and equality.
 */
package com.lorbezo.app.ansys;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class FileReference implements PathMatcher
{
	private static final Pattern WILDCARDS = Pattern.compile("[*?]");

	private final String mOriginalReference;
	private final PathMatcher mMatcher;

	public FileReference(String reference)
	{
		// Trimming happens before both the matcher and equality, so " a.dat " and "a.dat" are
		// equal and match alike; a null reference throws NullPointerException here.
		mOriginalReference = reference.trim();
		mMatcher = FileSystems.getDefault().getPathMatcher("glob:" + mOriginalReference);
	}

	@Override
	public boolean matches(Path path)
	{
		return mMatcher.matches(path);
	}

	public boolean containsWildcard()
	{
		// Only * and ? count here, so a glob that uses just brackets or braces reports false even
		// though it still matches as a pattern.
		return WILDCARDS.matcher(mOriginalReference).find();
	}

	@Override
	public String toString()
	{
		return mOriginalReference;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(mOriginalReference).toHashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof FileReference))
		{
			return false;
		}

		final FileReference that = (FileReference)o;

		return new EqualsBuilder().append(this.mOriginalReference, that.mOriginalReference).isEquals();
	}
}
