/*
 * Backs the main drawer's list of dates. reset replaces the dates and refreshes the list, and
 * getView shows each date through ReelsUis.formatDate in a platform single-line row. indexOfDate
 * lets callers find the row for a date, and each item id is just its row position.
 */
package com.obtazo.reels.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's dates (yyyyMMdd ints), each shown as ReelsUis.formatDate. The checked row is
 * marked by the list's single choice.
 */
public class DateAdapter extends BaseAdapter {

  private final Context context;
  private final List<Integer> dates = new ArrayList<Integer>();

  public DateAdapter(Context context) {
    this.context = context;
  }

  /**
   * Copies the given elements, so later changes to the caller's list do not reach the adapter
   * until the next reset.
   */
  public void reset(List<Integer> dates) {
    this.dates.clear();
    this.dates.addAll(dates);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return dates.size();
  }

  @Override
  public Integer getItem(int position) {
    return dates.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Returns -1 when the date is not listed.
   */
  public int indexOfDate(int date) {
    return dates.indexOf(date);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Inflated only when there is no row to reuse. The activated-style layout lets the list's
      // checked row show as highlighted.
      convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
    }
    ((TextView) convertView).setText(ReelsUis.formatDate(context, getItem(position)));
    return convertView;
  }
}
