/*
 * Checks TimeFormat.convertTimeToString on null, seconds, minutes and hours. Once hours appear,
 * only minutes follow, so 3620 seconds gives "1 hour", dropping the 20 seconds, and null gives
 * "0".
 */
package cz.cyritec.daily.Format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TimeFormatTest {
	
	@Test
	public void convertsEachRangeToWords() {
		
		assertEquals("0", TimeFormat.convertTimeToString(null));
		assertEquals("1 second", TimeFormat.convertTimeToString(1));
		assertEquals("45 seconds", TimeFormat.convertTimeToString(45));
		assertEquals("1 minute", TimeFormat.convertTimeToString(60));
		assertEquals("5 minutes", TimeFormat.convertTimeToString(300));
		assertEquals("1 minute 5 seconds", TimeFormat.convertTimeToString(65));
		assertEquals("2 minutes 5 seconds", TimeFormat.convertTimeToString(125));
		assertEquals("1 hour", TimeFormat.convertTimeToString(3620));
		assertEquals("1 hour 2 minutes", TimeFormat.convertTimeToString(3720));
		assertEquals("2 hours 30 minutes", TimeFormat.convertTimeToString(9000));
		
	}
	
}
