/*
 * Checks that ConvertToMD5 gives the lowercase hex MD5 digest and hashes null as the empty string.
 */
package com.talvetra.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilsTest
{
	@Test
	public void lowerCaseHexDigestAndNullHashesAsEmpty()
	{
		assertEquals("9e107d9d372bb6826bd81d3542a419d6",
				MD5Utils.ConvertToMD5("The quick brown fox jumps over the lazy dog"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.ConvertToMD5(null));
	}
}
