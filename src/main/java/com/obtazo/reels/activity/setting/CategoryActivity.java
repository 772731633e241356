/*
 * Lets the user pick reel categories from a grid and saves the choice once at least three are
 * picked. On create, every ReelsCategory value is loaded into a CategoryAdapter, and each id saved
 * in Pref is passed to toggle so the saved picks show as selected. Grid taps and the select-all
 * and deselect-all menu items change the adapter's selection. Confirm compares the picked ids with
 * the saved set and, only when they differ, saves them and returns RESULT_OK with
 * SELECTED_CATEGORIES_CHANGED true.
 */
package com.obtazo.reels.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obtazo.reels.R;
import com.obtazo.reels.model.video.ReelsCategory;
import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.BaseActivity;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryActivity extends BaseActivity {
	private static final String TAG = CategoryActivity.class.getSimpleName();
	/**
	 * Confirm is refused below this count, and a long warning is shown on open if fewer saved
	 * categories are found.
	 */
	private static final int MINIMUM_SELECTED_CATEGORIES = 3;

	private GridView gridView;
	private CategoryAdapter categoryAdapter;

	/**
	 * Both menu items are assigned in onCreateOptionsMenu and read in onPrepareOptionsMenu.
	 */
	private MenuItem selectAllItem;

	private MenuItem deselectAllItem;

	private View confirmButton;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context,CategoryActivity.class);
		return intent;
	}

	/**
	 * The extra key matches the one SettingActivity uses, so either result can be read the same
	 * way by the caller.
	 */
	public static Intent createResultIntent(boolean changed) {
		Intent intent = new Intent();
		intent.putExtra("SELECTED_CATEGORIES_CHANGED", changed);
		return intent;
	}
	
	/**
	 * Each saved id goes through toggle once, so the adapter must be freshly reset first or saved
	 * picks already marked could be flipped back.
	 */
	private void initSelectedCategories() {
		Set<Integer> selectedCategories = Pref.getInstance().getSelectedReelsCategories();
		for ( Integer id : selectedCategories) {
			ReelsCategory category = 
					ReelsCategory.getById(id);
			categoryAdapter.toggle(category);
		}
	}

	/**
	 * Clears, refills with every enum value, then restores the saved picks, and finally
	 * invalidates the menu so the select-all items are re-evaluated against the new item count.
	 */
	private  void loadCategories() {
		categoryAdapter.clear();
		List<ReelsCategory> result = 
				Arrays.asList(ReelsCategory.values());
		categoryAdapter.reset(result);
		initSelectedCategories();
		ActivityCompat.invalidateOptionsMenu(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		gridView = (GridView) findViewById(R.id.categoryListView);
		categoryAdapter = new CategoryAdapter();
		gridView.setAdapter(categoryAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReelsCategory item = 
						(ReelsCategory) categoryAdapter.getItem(position);
				categoryAdapter.toggle(item);
			}

		});

		confirmButton = findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collected into a set, so the size check counts distinct ids only.
				Set<Integer> selectedCategoryIds = new HashSet<Integer>();
				List<ReelsCategory> selectedCategories = 
						categoryAdapter.getSelectedCategories();
				for (ReelsCategory reelsCategory : selectedCategories) {
					selectedCategoryIds.add(reelsCategory.getId());
				}
				// Example: two picked gives size 2 < 3, so a toast appears and the screen stays
				// open.
				if ( selectedCategoryIds.size() < MINIMUM_SELECTED_CATEGORIES) {
					ReelsUis.showToast(CategoryActivity.this, 
							R.string.warning_insufficient_category);
				} else {
					Set<Integer> oldSelectedCategories =
							Pref.getInstance().getSelectedReelsCategories();


					// Set equality ignores order, so the same ids picked in a different order
					// count as unchanged.
					boolean modified  = !oldSelectedCategories.equals(selectedCategoryIds);
					// When nothing changed no result is set, so the caller gets the default
					// cancelled result.
					if (!modified ) {
						Log.d(TAG, "no change");
					} else {
						Log.d(TAG, "selected categories updated");
						Pref.getInstance().saveSelectedReelsCategories(selectedCategoryIds);

						setResult(RESULT_OK, createResultIntent(true));
					}

					Mixpanel.getInstance().trackCategories(selectedCategoryIds, modified );
					finish();
				}
			}
		});
		loadCategories();
		// Checked after loadCategories, so this reflects the saved picks restored into the
		// adapter.
		if ( categoryAdapter.selected.size() < MINIMUM_SELECTED_CATEGORIES ) {
			ReelsUis.showToastLong(this, 
					R.string.warning_insufficient_category);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_category, menu);
		selectAllItem = menu.findItem(R.id.selectAll);
		deselectAllItem = menu.findItem(R.id.deselectAll);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			// Navigation up is handled as a back press instead of being passed to the superclass.
			return false;
		case R.id.selectAll:
		case R.id.deselectAll:
			// One branch serves both items: true selects all, false clears all.
			categoryAdapter.setAllSelected(item.getItemId() == R.id.selectAll);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both items are hidden while the adapter is empty.
		selectAllItem.setVisible(categoryAdapter.getCount() > 0);
		deselectAllItem.setVisible(categoryAdapter.getCount() > 0);
		return super.onPrepareOptionsMenu(menu);
	}
}
