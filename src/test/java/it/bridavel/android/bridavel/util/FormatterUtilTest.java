/*
 * Checks FormatterUtil's age rule at the eighteenth birthday, and its short and long date formats.
 */
package it.bridavel.android.bridavel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class FormatterUtilTest {

	@Test
	public void ofAgeFromTheEighteenthBirthday() {
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -18);
		// Exactly 18 years ago today counts as of age; a birthday one day later does not.
		assertTrue(FormatterUtil.isMaggioreEta(birth.getTime()));
		birth.add(Calendar.DAY_OF_MONTH, 1);
		assertFalse(FormatterUtil.isMaggioreEta(birth.getTime()));
	}

	@Test
	public void datesInItalian() {
		Date christmas = new GregorianCalendar(2015, Calendar.DECEMBER, 25).getTime();
		assertEquals("25/12/2015", FormatterUtil.dateToString(christmas));
		assertEquals("venerd\u00ec 25 dicembre 2015", FormatterUtil.dateToStringExtended(christmas));
		// A null date gives an empty string.
		assertEquals("", FormatterUtil.dateToString(null));
	}
}
