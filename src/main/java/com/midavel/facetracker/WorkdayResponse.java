/*
 * Callbacks for a workday changing state: opened, closed, started, paused or expired.
 */
package com.midavel.facetracker;

public interface WorkdayResponse {

  void onWorkdayOpened();

  void onWorkdayClosed();

  void onWorkdayStarted();

  void onWorkdayPaused();

  void onWorkdayExpired();
}
