/*
 * Checks HolidayCalendar.getHolidayName against chosen dates, expecting a name for a holiday and
 * null for any other day, grouped into fixed dates, equinoxes, Monday rules and substitute or
 * in-between days.
 */
package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HolidayCalendarTest {

	@Test
	public void fixedDateHolidays() {
		assertEquals("元日", HolidayCalendar.getHolidayName(2025, 1, 1));
		assertEquals("建国記念の日", HolidayCalendar.getHolidayName(2025, 2, 11));
		assertEquals("天皇誕生日", HolidayCalendar.getHolidayName(2020, 2, 23));
		assertEquals("天皇誕生日", HolidayCalendar.getHolidayName(2018, 12, 23));
		// The same December date has a name in 2018 but not in 2019, so fixed dates depend on the
		// year as well as the day.
		assertNull(HolidayCalendar.getHolidayName(2019, 12, 23));
		assertEquals("昭和の日", HolidayCalendar.getHolidayName(2025, 4, 29));
		assertEquals("みどりの日", HolidayCalendar.getHolidayName(2025, 5, 4));
		assertEquals("山の日", HolidayCalendar.getHolidayName(2021, 8, 8));
		assertEquals("文化の日", HolidayCalendar.getHolidayName(2025, 11, 3));
		assertNull(HolidayCalendar.getHolidayName(2025, 6, 10));
	}

	@Test
	public void equinoxDays() {
		assertEquals("春分の日", HolidayCalendar.getHolidayName(2024, 3, 20));
		// In 2024 the spring equinox is 3-20 and 3-21 must be null; with 2023-09-23 against
		// 2024-09-22 below, the equinox days have to be worked out per year.
		assertNull(HolidayCalendar.getHolidayName(2024, 3, 21));
		assertEquals("秋分の日", HolidayCalendar.getHolidayName(2024, 9, 22));
		assertEquals("秋分の日", HolidayCalendar.getHolidayName(2023, 9, 23));
	}

	@Test
	public void mondayHolidays() {
		// 2025-01-13 is the second Monday of January, while 2025-01-06, the first Monday, must
		// give null.
		assertEquals("成人の日", HolidayCalendar.getHolidayName(2025, 1, 13));
		assertNull(HolidayCalendar.getHolidayName(2025, 1, 6));
		assertEquals("海の日", HolidayCalendar.getHolidayName(2025, 7, 21));
		// 2021-07-22 and 07-23 are a Thursday and a Friday, and 2019-10-14 keeps the older name,
		// so both the date and the name depend on the year.
		assertEquals("海の日", HolidayCalendar.getHolidayName(2021, 7, 22));
		assertEquals("スポーツの日", HolidayCalendar.getHolidayName(2021, 7, 23));
		assertEquals("敬老の日", HolidayCalendar.getHolidayName(2025, 9, 15));
		assertEquals("体育の日", HolidayCalendar.getHolidayName(2019, 10, 14));
		assertEquals("スポーツの日", HolidayCalendar.getHolidayName(2025, 10, 13));
		assertNull(HolidayCalendar.getHolidayName(2025, 10, 6));
	}

	@Test
	public void substituteAndCitizensHolidays() {
		// 2023-01-01 is a Sunday, so Monday the 2nd is the substitute; in 2025 5-4 is a Sunday and
		// 5-5 is itself a holiday, so the substitute moves on to 5-6.
		assertEquals("振替休日", HolidayCalendar.getHolidayName(2023, 1, 2));
		assertEquals("振替休日", HolidayCalendar.getHolidayName(2025, 5, 6));
		// 2025-11-03 is a Monday, so the day after gets no substitute.
		assertNull(HolidayCalendar.getHolidayName(2025, 11, 4));
		assertNull(HolidayCalendar.getHolidayName(2025, 11, 10));
		assertEquals("国民の休日", HolidayCalendar.getHolidayName(2015, 9, 22));
		assertEquals("国民の休日", HolidayCalendar.getHolidayName(2019, 4, 30));
	}
}
