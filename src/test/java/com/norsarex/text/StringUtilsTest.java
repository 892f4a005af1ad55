/*
 * Pins down StringUtils emptiness: null and "" count as empty while a single space does not, and
 * isNotEmpty answers the opposite for both.
 */
package com.norsarex.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which strings count as empty.
 */
public class StringUtilsTest
{
	@Test
	public void nullAndBlankAreEmptyButSpaceIsNot()
	{
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty(" "));
		assertFalse(StringUtils.isNotEmpty(""));
		assertTrue(StringUtils.isNotEmpty(" "));
	}
}
