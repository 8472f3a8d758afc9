/*
 * Checks that two IdGen ids in a row differ. It also checks that getDateStr, given a long id or a
 * newIdStr string, gives today's day of month.
 */
package com.netty.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;

import org.junit.Test;

public class IdGenTest {
	@Test
	public void idsAreUniqueAndCarryTheDayOfMonth() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		long id = IdGen.newId();
		assertNotEquals(id, IdGen.newId());
		assertEquals(day, IdGen.getDateStr(id));
		assertEquals(day, IdGen.getDateStr(IdGen.newIdStr()));
	}
}
