/*
 * Spinner whose rows come from a JSON object that maps ids to labels. initAdapter parses the
 * object, shows each value as a row with the expired_spiner_item layout and keeps the object.
 * getValueId uses that object to turn the selected label back into its key. initAdapter must run
 * before getValueId, because the stored object is only set there.
 */
package com.midavel.facetracker;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StyledDialogSpinner extends AppCompatSpinner {

  private JSONObject jsonAdapter;

  public StyledDialogSpinner(Context context) {
    super(context);
  }

  public StyledDialogSpinner(Context context, int mode) {
    super(context, mode);
  }

  public StyledDialogSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StyledDialogSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public StyledDialogSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
    super(context, attrs, defStyleAttr, mode);
  }

  public StyledDialogSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
    super(context, attrs, defStyleAttr, mode, popupTheme);
  }

  /**
   * A null string or malformed JSON is replaced by an empty object, so the spinner shows no rows
   * and getValueId later returns an empty string.
   */
  public void initAdapter(String adapterJson) {
    try {
      jsonAdapter = new JSONObject(adapterJson);
    } catch (JSONException | NullPointerException e) {
      e.printStackTrace();
      jsonAdapter = new JSONObject();
    }

    List<String> items = new ArrayList<>();
    Iterator<String> keys = jsonAdapter.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      items.add(jsonAdapter.optString(key, ""));
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.expired_spiner_item, items );
    setAdapter(adapter);
  }

  /**
   * Scans the keys for the first whose label equals the selected text. With duplicate labels, e.g.
   * keys a and b both mapping to "Day", the key iterated first wins. With no match it returns an
   * empty string, and a selected item must exist.
   */
  public String getValueId() {
    Iterator<String> keys = jsonAdapter.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (jsonAdapter.optString(key, "").equals(getSelectedItem().toString())) {
        return key;
      }
    }
    return "";
  }

}
