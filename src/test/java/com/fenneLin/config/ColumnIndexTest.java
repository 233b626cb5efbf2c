/*
 * Checks that ColumnIndex formats a parsed five-entry order back unchanged, and that a two-entry
 * list falls back to the defaults.
 */
package com.fenneLin.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnIndexTest {
	@Test
	public void infoBarOrderRoundTripsAndBadTextFallsBack() {
		ColumnIndex c = new ColumnIndex();
		c.parse("[4,3,2,1,0]");
		assertEquals("[4,3,2,1,0]", c.format());
		c.parse("[4,3]");
		assertEquals(ColumnIndex.defaults().format(), c.format());
	}
}
