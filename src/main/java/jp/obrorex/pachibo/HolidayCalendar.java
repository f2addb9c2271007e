/*
 * Works out the name of a Japanese public holiday, if any, for a Gregorian year, month (1–12) and
 * day, or null when the date is an ordinary day. getHolidayName turns the date into a weekday
 * number (0 Sunday to 6 Saturday) and asks findFixedHoliday, which switches on the month and
 * checks year-limited fixed dates, nth-Monday rules and the equinox days from springEquinoxDay and
 * autumnEquinoxDay. If nothing matches and the date is a Monday, getHolidayName calls
 * findFixedHoliday again for the Sunday before it to detect a substitute holiday.
 */
package jp.obrorex.pachibo;

import java.util.Calendar;

public class HolidayCalendar {

	/**
	 * Weekday numbers match getHolidayName's dow, which is Calendar.DAY_OF_WEEK minus one, so
	 * Sunday is 0.
	 */
	static int MONDAY = 1;
	static int TUESDAY = 2;
	static int WEDNESDAY = 3;

	/**
	 * 春分日を計算します.
	 * @param nYear 対象年
	 * @return 春分日
	 */
	static int springEquinoxDay(int nYear)
	{
		double dBase;
		int nDay;
		// Each year range has its own base value. Years outside 1948–2150 give 0, which no day of
		// the month equals, so no equinox holiday is found. For example, 2024 gives 20.8431 +
		// 0.242194*44 - 44/4 = 20.4996, truncated to 20.
		if (nYear >= 1948  &&  nYear <= 1979) {
			dBase = 20.8357;
			nDay = (int)(dBase + 0.242194 * (nYear - 1980) - (nYear - 1983) / 4);
		}
		else if (nYear >= 1980  &&  nYear <= 2099) {
			dBase = 20.8431;
			nDay = (int)(dBase + 0.242194 * (nYear - 1980) - (nYear - 1980) / 4);
		}
		else if (nYear >= 2100  &&  nYear <= 2150) {
			dBase = 21.851;
			nDay = (int)(dBase + 0.242194 * (nYear - 1980) - (nYear - 1980) / 4);
		}
		else {
			return 0; // とりあえず0
		}
		return nDay;
	}

	/**
	 * 秋分日を計算します。
	 * @param nYear 対象年
	 * @return 秋分日
	 */
	static int autumnEquinoxDay(int nYear)
	{
		double dBase;
		int nDay;
		// Same scheme as springEquinoxDay with September base values; 2024 gives 23.2488 + 10.6565
		// - 11 = 22.9053, truncated to 22.
		if (nYear >= 1948  &&  nYear <= 1979) {
			dBase = 23.2588;
			nDay = (int)(dBase + 0.242194 * (nYear - 1980) - (nYear - 1983) / 4);
		}
		else if (nYear >= 1980  &&  nYear <= 2099) {
			dBase = 23.2488;
			nDay = (int)(dBase + 0.242194 * (nYear - 1980) - (nYear - 1980) / 4);
		}
		else if (nYear >= 2100  &&  nYear <= 2150)
		{
			dBase = 24.2488;
			nDay = (int)(dBase + 0.242194 * (nYear - 1980) - (nYear - 1980) / 4);
		}
		else {
			return 0; // とりあえず0
		}
		return nDay;
	}

	/**
	 * dow must use getHolidayName's numbering (0 Sunday). Returns the holiday name or null, and
	 * does not handle the general Monday substitute rule.
	 */
	static String findFixedHoliday(int year, int month, int day, int dow)
	{
		switch (month) {
			case 1:
				if (day == 1) {
					return "元日";
				}
				else if (year >= 2000) {
					// Week of the month counted from day 1, so days 8–14 give (day-1)/7+1 = 2, the
					// second Monday.
					int week = (day - 1) / 7 + 1;
					if (week == 2 && dow == MONDAY) {
						return "成人の日";
					}
				}
				else if (day == 15) {
					return "成人の日";
				}
				break;

			case 2:
				if (day == 11  &&  year >= 1967) {
					return "建国記念の日";
				}
				if (day == 23  &&  year >= 2020) {
					return "天皇誕生日";
				}
				if (day == 24  &&  year == 1989) {
					return "昭和天皇の大喪の礼";
				}
				break;

			case 3:
				if (springEquinoxDay(year) == day) {
					return "春分の日";
				}
				break;

			case 4:
				if (day == 30  &&  year == 2019) {
					return "国民の休日";
				}
				if (day == 29) {
					if (year >= 2007) {
						return "昭和の日";
					}
					else if (year >= 1989) {
						return "みどりの日";
					}
					else if (year >= 1948) {
						return "天皇誕生日";
					}
				}
				break;

			case 5:
				if (day == 1 && year == 2019) {
					return "即位の日";
				}
				if (day == 2 && year == 2019) {
					return "国民の休日";
				}
				if (day == 3) {
					return "憲法記念日";
				}
				if (day == 4) {
					if (year >= 2007) {
						return "みどりの日";
					}
					else if (year >= 1986  &&  dow >= TUESDAY) {
						return "国民の休日";
					}
				}
				if (day == 5) {
					return "こどもの日";
				}
				// From 2007 a holiday on Sunday moves to the next free day. Before then only a
				// Monday after a Sunday holiday counts, which the general rule below finds.
				if ((day == 6) && year >= 2007 && (dow == MONDAY || dow == TUESDAY || dow == WEDNESDAY)) {
					return "振替休日";
				}
				break;

			case 6:
				if (day == 9 && year == 1993) {
					return "皇太子徳仁親王の結婚の儀";
				}
				break;

			case 7:
				if (day == 23 && year == 2021) {
					return "スポーツの日";
				}
				if (day == 24 && year == 2020) {
					return "スポーツの日";
				}
				// In 2020 and 2021 only the fixed dates above count, so the third-Monday rule is
				// skipped for those years.
				if (year == 2021 || year == 2020) {
					if (day == 22 && year == 2021) {
						return "海の日";
					}
					if (day == 23 && year == 2020) {
						return "海の日";
					}
				}
				else if (year >= 2003) {
					int week = (day - 1) / 7 + 1;
					if (week == 3 && dow == MONDAY) {
						return "海の日";
					}
				}
				else if (year >= 1996 && day == 20) {
					return "海の日";
				}
				break;

			case 8:
				if (day == 8 && year == 2021) {
					return "山の日";
				}
				if (day == 10 && year == 2020) {
					return "山の日";
				}
				if (year >= 2016 && year != 2021 && year != 2020) {
					if (day == 11) {
						return "山の日";
					}
				}
				break;

			case 9:
				if (autumnEquinoxDay(year) == day) {
					return "秋分の日";
				}
				else if (year >= 2003) {
					int week = (day - 1) / 7 + 1;
					if (week == 3 && dow == MONDAY) {
						return "敬老の日";
					}
					// A Tuesday whose next day is the autumn equinox.
					if (autumnEquinoxDay(year) == day + 1  &&  dow == TUESDAY) {
						return "国民の休日";
					}
				}
				else if (year >= 1966 && day == 15) {
					return "敬老の日";
				}
				break;

			case 10:
				if (day == 22 && year == 2019) {
					return "即位礼正殿の儀";
				}
				// This empty branch keeps 2020 and 2021 out of the second-Monday rule below.
				if (year == 2021 || year == 2020) {
					// 2020年・2021年のスポーツの日は7月
				}
				else if (year >= 2000) {
					int week = (day - 1) / 7 + 1;
					if (week == 2 && dow == MONDAY) {
						if (year <= 2019) {
							return "体育の日";
						}
						else {
							return "スポーツの日";
						}
					}
				}
				else if (year >= 1966 && day == 10) {
					return "体育の日";
				}
				break;

			case 11:
				if (day == 3) {
					return "文化の日";
				}
				if (day == 23) {
					return "勤労感謝の日";
				}
				if (day == 12 && year == 1990) {
					return "即位礼正殿の儀";
				}
				break;

			case 12:
				if (day == 23 && year >= 1989  &&  year <= 2018) {
					return "天皇誕生日";
				}
				break;
		}

		return null;
	}

	static String getHolidayName(int year, int month, int day)
	{
		int dow;

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day);
		// Calendar.DAY_OF_WEEK runs from Sunday = 1, so subtracting one matches MONDAY = 1 used by
		// findFixedHoliday.
		dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;	/* 0:日曜日, 1:月曜日 */

		String fixed = findFixedHoliday(year, month, day, dow);
		if (fixed != null) {
			return fixed;
		}
	
		/*** 振り替え休日の判定 ***/

		if (dow == MONDAY) {
			// Only the day before within the same month is checked. The previous weekday is (1 - 1
			// + 7) % 7 = 0, Sunday.
			if (day >= 2) {
				if (findFixedHoliday(year, month, day - 1, (dow - 1 + 7) % 7) != null) {
					return "振替休日";
				}
			}
		}
	
		return null;
	}
}
