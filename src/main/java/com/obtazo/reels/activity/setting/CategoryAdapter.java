/*
 * Backs the category selection grid, where the shown categories and the selected set are kept
 * apart. reset swaps the shown list but keeps the selection, clear empties both, toggle flips one
 * category, and setAllSelected selects every shown category or none. Each change calls
 * notifyDataSetChanged so that getView redraws the cells, with selected ones activated.
 */
package com.obtazo.reels.activity.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.reels.R;
import com.obtazo.reels.model.video.ReelsCategory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The category grid: one cell per category with its icon and name; a selected category's cell is
 * activated (the grid resets its cells' selected state to its own selection).
 */
public class CategoryAdapter extends BaseAdapter {

	private final List<ReelsCategory> categories = new ArrayList<ReelsCategory>();
	/**
	 * An EnumSet, so its own order follows the enum; getSelectedCategories returns grid order
	 * instead. It is package-private, so code elsewhere in the package can change it without
	 * triggering a redraw.
	 */
	final Set<ReelsCategory> selected = EnumSet.noneOf(ReelsCategory.class);

	public void clear() {
		categories.clear();
		selected.clear();
		notifyDataSetChanged();
	}

	public void reset(List<ReelsCategory> categories) {
		this.categories.clear();
		this.categories.addAll(categories);
		notifyDataSetChanged();
	}

	public void toggle(ReelsCategory category) {
		// remove reports whether the category was present; only when it was absent is it added, so
		// each call flips the state.
		if (!selected.remove(category)) {
			selected.add(category);
		}
		notifyDataSetChanged();
	}

	public void setAllSelected(boolean select) {
		selected.clear();
		if (select) {
			// Adds only the categories shown now. A later reset can leave selected entries that
			// are no longer in the grid, and getSelectedCategories leaves those out.
			selected.addAll(categories);
		}
		notifyDataSetChanged();
	}

	/**
	 * The selected categories in grid order.
	 */
	public List<ReelsCategory> getSelectedCategories() {
		List<ReelsCategory> result = new ArrayList<ReelsCategory>();
		for (ReelsCategory category : categories) {
			if (selected.contains(category)) {
				result.add(category);
			}
		}
		return result;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public ReelsCategory getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
		}
		ReelsCategory category = getItem(position);
		TextView cell = (TextView) convertView;
		cell.setText(category.getStringResourceId());
		// The drawable goes in the top slot, so the icon sits above the name.
		cell.setCompoundDrawablesWithIntrinsicBounds(0, category.getDrawableId(), 0, 0);
		cell.setActivated(selected.contains(category));
		return convertView;
	}
}
