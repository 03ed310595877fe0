/*
 * Spinner that shows one time of day as HH:mm and, when tapped, opens a material time picker
 * instead of a dropdown. init stores a start and a predicted end as counts of seconds read as
 * hours and minutes, and shows the end. performClick uses the start as the picker's lower bound
 * and the end as its preset, and the chosen time replaces the single row. getTimestamp turns that
 * row back into seconds, either as hours and minutes or as epoch seconds for a given day. init
 * must run before performClick so the bounds and adapter are set.
 */
package com.midavel.facetracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeDialogSpinner extends StyledDialogSpinner {

  /**
   * Replaced rather than updated each time; both init and onTimeSet give it exactly one row.
   */
  ArrayAdapter<String> adapter;
  private long expiredStartTimeInSeconds;
  private long predictedEndTimeInSeconds;

  public TimeDialogSpinner(Context context) {
    super(context);
  }

  public TimeDialogSpinner(Context context, int mode) {
    super(context, mode);
  }

  public TimeDialogSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TimeDialogSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public TimeDialogSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
    super(context, attrs, defStyleAttr, mode);
  }

  public TimeDialogSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
    super(context, attrs, defStyleAttr, mode, popupTheme);
  }

  /**
   * The end time becomes the only row, so an end of 63000 shows "17:30"; the start is kept only as
   * the picker's minimum.
   */
  public void init(long startTimeInSeconds, long endTimeInSeconds) {
    expiredStartTimeInSeconds = startTimeInSeconds;
    predictedEndTimeInSeconds = endTimeInSeconds;
    adapter = new ArrayAdapter<>(getContext(), R.layout.expired_spiner_item, new String[]{formatSeconds(endTimeInSeconds)});
    setAdapter(adapter);
  }

  @Override
  public boolean performClick() {
    // Splitting into hours and minutes drops leftover seconds, so 30659 gives 8 and 30.
    long[] time = convertToHoursMinutes(expiredStartTimeInSeconds);
    long[] endTime = convertToHoursMinutes(predictedEndTimeInSeconds);
    // The picker opens on the predicted end time in 24-hour mode. The seconds it reports are
    // ignored, and only hours and minutes become the new single row.
    TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        adapter = new ArrayAdapter<>(getContext(), R.layout.expired_spiner_item, new String[]{formatTime(hourOfDay, minute)});
        setAdapter(adapter);
        setSelection(0);
      }
    }, (int) endTime[0], (int) endTime[1], true);
    // Times before the stored start or after 23:59 cannot be picked.
    tpd.setMinTime(new Timepoint((int) time[0], (int) time[1]));
    tpd.setMaxTime(new Timepoint(23, 59));
    tpd.vibrate(false);
    // The cast means this view must live in an Activity. Returning true without calling the parent
    // keeps the spinner's own dropdown from opening.
    tpd.show(((Activity) getContext()).getFragmentManager(), "TimePickerDialog");
    return true;
  }

  /**
   * Parses the HH:mm row back into seconds: "08:30" gives 8*3600 + 30*60 = 30600, returned as a
   * decimal string. A row without a colon, or with non-digit parts, throws.
   */
  public String getTimestamp() {
    String timeText = getSelectedItem().toString();
    String[] parts = timeText.split(":");
    int seconds = Integer.valueOf(parts[0]) * 60 * 60;
    seconds = seconds + (Integer.valueOf(parts[1]) * 60);
    return String.valueOf(seconds);
  }

  /**
   * Joins the given yyyy-MM-dd day with the row and parses it in the device's default time zone,
   * returning epoch seconds as a string. An unparsable day gives an empty string.
   */
  public String getTimestamp(String yearMonthDay) {
    String timeText = getSelectedItem().toString();
    SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    try {
      Date date = parseFormat.parse(yearMonthDay + " " + timeText);
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return String.valueOf(cal.getTimeInMillis() / 1000);

    } catch (ParseException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Example: 63000 seconds is 17 hours, and 1050 minus 1020 leaves 30 minutes, giving "17:30".
   */
  private String formatSeconds(long seconds) {
    return String.format("%02d:%02d", TimeUnit.SECONDS.toHours(seconds),
      TimeUnit.SECONDS.toMinutes(seconds) -
        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)));
  }

  private long[] convertToHoursMinutes(long seconds) {
    return new long[]{ TimeUnit.SECONDS.toHours(seconds),
      TimeUnit.SECONDS.toMinutes(seconds) -
        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds))};
  }

  /**
   * Zero-pads both parts, so 9 and 5 give "09:05", the HH:mm form that getTimestamp parses.
   */
  private String formatTime(int hours, int minutes) {

    return convertUnitsInTens(hours) + ":" + convertUnitsInTens(minutes);
  }

  private String convertUnitsInTens(int unit) {
    return String.format("%02d", unit);
  }
}
