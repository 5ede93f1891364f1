package com.obnonor.client.component.calendar;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date of a date field and the month its popup shows: a grid of 6 weeks,
 * the selected date, and the parse and display formats.
 */
public class DateModel {
	/**
	 * Six weeks of 7 days. The worst month needs 6 leading days + 31 = 37 cells, so 42 always hold
	 * it.
	 */
	private static final int GRID_SIZE = 42;

	private TimeZone zone;
	private Locale locale;
	private Date selectedDate;
	/** First day of the month shown. */
	private Calendar view;
	private String parseFormat;
	private String displayFormat;

	public DateModel() {
		this(null, Locale.getDefault());
	}

	public DateModel(TimeZone zone, Locale locale) {
		this.zone = zone != null ? zone : TimeZone.getDefault();
		this.locale = locale != null ? locale : Locale.getDefault();
		clear();
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(Date date) {
		selectedDate = date;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
		// Rebuilds the view, because the calendar's first day of the week comes from the locale.
		// The month of the selected date stays shown.
		clear();
	}

	public void setParseFormat(String format) {
		parseFormat = format;
	}

	public void setDisplayFormat(String format) {
		displayFormat = format;
	}

	public String formatDate(Date date) {
		if (date == null)
			return null;
		return createFormat(displayFormat).format(date);
	}

	/**
	 * Parses a date with the parse format (else the display format), null if
	 * the text is no date.
	 */
	public Date parseDate(String text) {
		if (text == null)
			return null;
		DateFormat format = createFormat(parseFormat != null ? parseFormat : displayFormat);
		// Strict parsing rejects dates such as February 30.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(text.trim(), pos);
		// Text followed by extra characters gives null, not the date of its prefix, because the
		// parse must end at the last character.
		if (date == null || pos.getIndex() != text.trim().length())
			return null;
		return date;
	}

	public boolean isValidDate(String text) {
		return parseDate(text) != null;
	}

	/**
	 * Moves the month shown by <code>delta</code> units of the Calendar field
	 * (Calendar.MONTH or Calendar.YEAR).
	 */
	public void setField(int field, int delta) {
		// The view is always on day 1, so adding months never clamps the day into a neighbouring
		// month.
		view.add(field, delta);
	}

	/**
	 * Selects the date of the grid cell <code>index</code>.
	 */
	public void setDay(int index) {
		// Cell 0 can lie in the previous month. The date gets the view's midnight, and the month
		// shown does not move.
		Calendar cal = gridStart();
		cal.add(Calendar.DATE, index);
		selectedDate = cal.getTime();
	}

	/**
	 * Selects today.
	 */
	public void reset() {
		// Selects the current time, not midnight. The month shown is not moved.
		selectedDate = newCalendar().getTime();
	}

	/**
	 * Shows the month of the selected date (of today if none).
	 */
	public void clear() {
		view = newCalendar();
		if (selectedDate != null)
			view.setTime(selectedDate);
		// Day 1 and midnight keep the grid arithmetic free of day clamping and time of day.
		view.set(Calendar.DATE, 1);
		view.set(Calendar.HOUR_OF_DAY, 0);
		view.set(Calendar.MINUTE, 0);
		view.set(Calendar.SECOND, 0);
		view.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The day numbers of the 42 grid cells: the end of the previous month, the
	 * month shown and the start of the next one.
	 */
	public int[] getDaysOfMonth() {
		int[] days = new int[GRID_SIZE];
		Calendar cal = gridStart();
		for (int i = 0; i < GRID_SIZE; i++) {
			days[i] = cal.get(Calendar.DATE);
			cal.add(Calendar.DATE, 1);
		}
		return days;
	}

	/**
	 * The grid cell of the selected date, -1 if it is not in the month shown.
	 */
	public int getSelectedDayIndex() {
		if (selectedDate == null)
			return -1;
		Calendar sel = newCalendar();
		sel.setTime(selectedDate);
		if (sel.get(Calendar.YEAR) != view.get(Calendar.YEAR)
				|| sel.get(Calendar.MONTH) != view.get(Calendar.MONTH))
			return -1;
		// With Sunday as first day and the 1st on a Wednesday there are 3 leading days, so the
		// 15th sits in cell 3 + 15 - 1 = 17.
		return leadingDays() + sel.get(Calendar.DATE) - 1;
	}

	public String getMonthTitle() {
		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", locale);
		format.setTimeZone(zone);
		return format.format(view.getTime());
	}

	public String getSelectedDateText() {
		return formatDate(selectedDate);
	}

	public String getTodayLabel() {
		return formatDate(newCalendar().getTime());
	}

	/**
	 * The short names of the 7 week days, in grid order.
	 */
	public String[] getDayNames() {
		String[] shortNames = new DateFormatSymbols(locale).getShortWeekdays();
		String[] names = new String[7];
		int first = view.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
			names[i] = shortNames[(first - 1 + i) % 7 + 1];
		return names;
	}

	private int leadingDays() {
		// Adding 7 keeps the value non-negative before the remainder. With Monday first and the
		// 1st on a Sunday: (1 - 2 + 7) % 7 = 6.
		return (view.get(Calendar.DAY_OF_WEEK) - view.getFirstDayOfWeek() + 7) % 7;
	}

	private Calendar gridStart() {
		// Works on a clone, so the view keeps day 1.
		Calendar cal = (Calendar) view.clone();
		cal.add(Calendar.DATE, -leadingDays());
		return cal;
	}

	private Calendar newCalendar() {
		return Calendar.getInstance(zone, locale);
	}

	private DateFormat createFormat(String pattern) {
		// Without a pattern, the locale's short date style is used.
		DateFormat format = pattern != null ? new SimpleDateFormat(pattern, locale)
				: DateFormat.getDateInstance(DateFormat.SHORT, locale);
		format.setTimeZone(zone);
		return format;
	}
}
