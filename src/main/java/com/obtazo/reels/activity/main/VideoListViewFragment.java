/*
 * Shows one day's videos in a ListView inside MainActivity, loads them through ReelsManager and
 * lets the user step to the previous or next day from the list footer. loadFilteredVideos drives
 * the screen state: it hides the footer controls, clears the adapter, chains initUserData into
 * loadVideosFromDBOrServer for currentDate, and then either fills the adapter or shows an error
 * panel. Day changes are not loaded here; they are posted as LoadPreDayEvent or LoadNextDayEvent
 * on the ReelsManager bus. If the list is not at the top, the request waits in changeToOtherDay
 * until the scroll listener sees position 0. onCreateView must run before any load, because
 * loadFilteredVideos uses the views it assigns.
 */
package com.obtazo.reels.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.obtazo.future.Consumer;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.activity.main.MainActivity.ErrorType;
import com.obtazo.reels.activity.setting.CategoryActivity;
import com.obtazo.reels.model.event.FragmentLoadSuccessEvent;
import com.obtazo.reels.model.event.LoadNextDayEvent;
import com.obtazo.reels.model.event.LoadPreDayEvent;
import com.obtazo.reels.model.event.OpenDetailPageFragmentEvent;
import com.obtazo.reels.model.event.VideoAvaliableEvent;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.ui.BaseFragment;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class VideoListViewFragment extends BaseFragment {

	public static final String TAG = VideoListViewFragment.class.getSimpleName();
	/**
	 * Argument key under which newInstance stores the day and from which onCreate reads it back
	 * into currentDate.
	 */
	private static final String DATE_KEY = "DATE_KEY";

	/**
	 * Day change the user asked for while the list was scrolled down; None means nothing is
	 * pending.
	 */
	enum LoadOtherDateVideoRequest {
		PreDay, NextDay, None
	}

	private VideoAdapter videoAdapter;
	private ListView listView;

	private View nextLayout;
	private View preLayout;

	private TextView preButton;
	private TextView nextButton;

	private View shareAppLayout;

	private View progressBar;
	private View errorMessageView;

	/**
	 * Non-null while a load is running: loadFilteredVideos returns early in that case and
	 * whenComplete clears it, so loads started through that method never overlap.
	 */
	private IFuture<List<ReelsVideo>> loadVideoFuture;

	private MainActivity mainActivity;
	/**
	 * Set by scrollToTopAndLoadVideo when a scroll is needed, and left set until the next
	 * loadFilteredVideos call resets it to None.
	 */
	private LoadOtherDateVideoRequest changeToOtherDay = LoadOtherDateVideoRequest.None;
	/**
	 * Day passed to the loader and to preDay/nextDay; seeded from the arguments in onCreate and
	 * overwritten by each load.
	 */
	private int currentDate;

	private SwingBottomInAnimationAdapter animationAdapter;
	private ShowcaseView showcaseView;

	private View reloadButton;
	private View selectMoreCategoryButton;
	private View otherDayButton;

	private TextView errorMessageTextView;
	private View rootView;

	private View footerSeparator;

	/**
	 * The date goes into the arguments bundle rather than a field, so it is still there when the
	 * system recreates the fragment.
	 */
	static VideoListViewFragment newInstance(int date) {
		Log.d(TAG, "newInstance:");
		VideoListViewFragment f = new VideoListViewFragment();

		Bundle args = new Bundle();
		args.putInt(DATE_KEY, date);
		f.setArguments(args);

		return f;
	}

	/**
	 * Reloads with ReelsUis.getDate() rather than currentDate, and only when the adapter holds no
	 * videos; videoAdapter exists only after onCreateView.
	 */
	public void checkIfNeedFetchVideos() {
		if (videoAdapter.isEmpty())
			loadFilteredVideos(ReelsUis.getDate(), false);
	}

	public int getCurrentDate() {
		return currentDate;
	}

	private void gotoCategoryActivity() {
		Intent intent = CategoryActivity.createIntent(getActivity());
		getActivity().startActivityForResult(intent, MainActivity.RequestCode.SELECT_CATEGORY.ordinal());
	}

	/**
	 * A call made while another load is in flight is dropped, not queued. currentDate is set
	 * before the async chain starts, so the flatMap step reads the new date.
	 */
	public void loadFilteredVideos(final int date, final boolean rollback) {
		if (loadVideoFuture != null) {
			return;
		}

		Log.d(TAG, "loadVideos: date:" + date);
		currentDate = date;

		// Footer controls are hidden and the adapter is cleared up front, so an empty or failed
		// load leaves no stale day buttons or videos.
		preLayout.setVisibility(View.GONE);
		nextLayout.setVisibility(View.GONE);
		footerSeparator.setVisibility(View.GONE);
		shareAppLayout.setVisibility(View.GONE);

		changeToOtherDay = LoadOtherDateVideoRequest.None;
		progressBar.setVisibility(View.VISIBLE);
		errorMessageView.setVisibility(View.GONE);
		videoAdapter.clear();

		// flatMap makes the video request wait until initUserData has completed.
		loadVideoFuture = ReelsManager.getInstance().initUserData().flatMap(new FunctionWait<Void, List<ReelsVideo>>() {

			@Override
			public IFuture<List<ReelsVideo>> run(Void input) {
				return ReelsManager.getInstance().loadVideosFromDBOrServer(currentDate);
			}
		});

		addToSession(loadVideoFuture).consume(new Consumer<List<ReelsVideo>>() {

			@Override
			public void run(List<ReelsVideo> result) {
				// A null result is handled the same way as a network failure.
				if (result == null) {
					showErrorMessageView(ErrorType.NETWORK_ERROR);
				} else {
					// The success event is posted before filtering, so it fires even when
					// filtering leaves no videos.
					ReelsManager.getInstance().bus.post(new FragmentLoadSuccessEvent());
					List<ReelsVideo> filteredVideos = ReelsManager.getInstance().filterVideos(result);
					if (filteredVideos.isEmpty()) {
						showErrorMessageView(ErrorType.INSUFFICIENT_ERROR);
						// Only the first load from onCreateView passes rollback true; the reload
						// button and checkIfNeedFetchVideos pass false, so only an empty first
						// load opens the drawer.
						if (rollback) {
							mainActivity.openDrawer();
						}
					} else {
						// An empty label from nextDay or preDay means that day is not offered, so
						// its button stays hidden; if nextDay returns "" only the previous-day
						// button appears.
						String nextDay = mainActivity.nextDay(date);
						if (!TextUtils.isEmpty(nextDay)) {
							nextLayout.setVisibility(View.VISIBLE);
							nextButton.setText(nextDay);
						}
						String preDay = mainActivity.preDay(date);
						if (!TextUtils.isEmpty(preDay)) {
							preLayout.setVisibility(View.VISIBLE);
							preButton.setText(preDay);
						}
						shareAppLayout.setVisibility(View.VISIBLE);
						footerSeparator.setVisibility(View.VISIBLE);

						videoAdapter.reset(filteredVideos);
					}
				}
			}

		}).consumeError(new Consumer<IOException>() {

			@Override
			public void run(IOException input) {
				Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.error_network_message), Toast.LENGTH_SHORT).show();

				showErrorMessageView(ErrorType.NETWORK_ERROR);
			}
		}).whenComplete(new Runnable() {

			@Override
			public void run() {
				// Runs after either the success or the error branch, clearing loadVideoFuture so
				// the next loadFilteredVideos call is accepted.
				progressBar.setVisibility(View.GONE);
				loadVideoFuture = null;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mainActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentDate = getArguments().getInt(DATE_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_video_list, container, false);

		listView = (ListView) rootView.findViewById(R.id.videoListView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Any scroll dismisses the showcase overlay.
				if (showcaseView != null) {
					showcaseView.hide();
				}

				// once the list has scrolled back to the top, request the pending day change
				if ((changeToOtherDay != LoadOtherDateVideoRequest.None) && (view.getFirstVisiblePosition() == 0)) {
					if (changeToOtherDay == LoadOtherDateVideoRequest.PreDay) {
						ReelsManager.getInstance().bus.post(new LoadPreDayEvent(currentDate));
					} else {
						ReelsManager.getInstance().bus.post(new LoadNextDayEvent(currentDate));
					}
				}
			}
		});

		videoAdapter = new VideoAdapter(getActivity());
		// The header's minimum height is the padding dimension plus the action bar height; for
		// example, 16px of padding and a 56px bar give a 72px header above the first video.
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_video_list_header, null);
		int actionBarHeight = ReelsUis.getActionBarHeight(getActivity());
		headerView.setMinimumHeight((int) getActivity().getResources().getDimension(R.dimen.list_item_padding_top_bottom) + actionBarHeight);
		listView.addHeaderView(headerView);

		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_video_list_footer, null);
		footerView.setOnClickListener(null);
		shareAppLayout = footerView.findViewById(R.id.shareThisAppLayout);
		footerView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Plain-text share intent whose subject is the app name and whose body is the
				// share message.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getActivity().getString(R.string.share_app_content));
				getActivity().startActivity(intent);
			}
		});
		listView.addFooterView(footerView);

		preButton = (TextView) footerView.findViewById(R.id.prevBtn);
		preLayout = footerView.findViewById(R.id.preLayout);
		preLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks at tap time that a previous day exists for currentDate, and logs the
				// change to Mixpanel before requesting it.
				if (!TextUtils.isEmpty(mainActivity.preDay(currentDate))) {
					Mixpanel.getInstance().changeDateButton(ReelsUis.getDate(), ReelsUis.getPreDate(currentDate));
					scrollToTopAndLoadVideo(LoadOtherDateVideoRequest.PreDay);
				}
			}
		});

		nextButton = (TextView) footerView.findViewById(R.id.nextBtn);
		nextLayout = footerView.findViewById(R.id.nextLayout);
		nextLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(mainActivity.nextDay(currentDate))) {
					Mixpanel.getInstance().changeDateButton(ReelsUis.getDate(), ReelsUis.getNextDate(currentDate));
					scrollToTopAndLoadVideo(LoadOtherDateVideoRequest.NextDay);
				}
			}
		});

		footerSeparator = footerView.findViewById(R.id.footerSeparator);

		// The list receives the animation wrapper, but clear, reset and removal calls go to
		// videoAdapter directly.
		animationAdapter = new SwingBottomInAnimationAdapter(videoAdapter);
		animationAdapter.setAbsListView(listView);
		listView.setAdapter(animationAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts the header row, so the item is taken from the parent's
				// adapter, which accounts for it; the event carries the video's own index in
				// videoAdapter instead.
				final ReelsVideo reelsVideo = (ReelsVideo) parent.getAdapter().getItem(position);

				ReelsManager.getInstance().bus.post(new OpenDetailPageFragmentEvent(reelsVideo, videoAdapter.getIndexOfReelsVideo(reelsVideo)));
			}
		});

		progressBar = rootView.findViewById(R.id.progressBar);
		errorMessageView = rootView.findViewById(R.id.errorMessageView);
		rootView.findViewById(R.id.reloadButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadFilteredVideos(ReelsUis.getDate(), false);
			}
		});
		rootView.findViewById(R.id.selectMoreCategoryButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoCategoryActivity();
			}
		});
		rootView.findViewById(R.id.otherDayButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.openDrawer();
			}
		});
		reloadButton = rootView.findViewById(R.id.reloadButton);
		selectMoreCategoryButton = rootView.findViewById(R.id.selectMoreCategoryButton);
		otherDayButton = rootView.findViewById(R.id.otherDayButton);
		errorMessageTextView = (TextView) rootView.findViewById(R.id.errorMessageTextView);

		// The first load uses the date from the arguments and allows the drawer to open if nothing
		// is left after filtering.
		loadFilteredVideos(currentDate, true);

		return rootView;
	}

	/**
	 * Bus handler that drops the videos whose ids the event marks as disabled.
	 */
	@Subscribe
	public void onRemoveDisabledVideos(VideoAvaliableEvent event) {
		Set<String> disabledIds = event.getDisabledIds();
		Log.d(TAG, "onRemoveDisabledVideos disabledIds:" + disabledIds);
		videoAdapter.removeVideoWithIds(disabledIds);
	}

	/**
	 * At the top, the event is posted at once. Otherwise the request is stored and the list
	 * scrolls up; for example, tapping previous at position 5 sets PreDay, and onScroll posts the
	 * event once the first visible position reaches 0.
	 */
	private void scrollToTopAndLoadVideo(LoadOtherDateVideoRequest changeRequest) {
		if (listView.getFirstVisiblePosition() == 0) {
			if (changeRequest == LoadOtherDateVideoRequest.PreDay) {
				ReelsManager.getInstance().bus.post(new LoadPreDayEvent(currentDate));
			} else if (changeRequest == LoadOtherDateVideoRequest.NextDay) {
				ReelsManager.getInstance().bus.post(new LoadNextDayEvent(currentDate));
			}
			return;
		} else {
			changeToOtherDay = changeRequest;
			listView.smoothScrollToPosition(0);
		}
	}

	/**
	 * NETWORK_ERROR shows only the reload button with the network message; any other type hides
	 * reload and offers category selection and another day with the insufficient-content message.
	 */
	private void showErrorMessageView(ErrorType type) {
		errorMessageView.setVisibility(View.VISIBLE);

		if (ErrorType.NETWORK_ERROR.equals(type)) {
			reloadButton.setVisibility(View.VISIBLE);
			otherDayButton.setVisibility(View.GONE);
			selectMoreCategoryButton.setVisibility(View.GONE);
			errorMessageTextView.setText(R.string.error_network_message);
		} else {
			reloadButton.setVisibility(View.GONE);
			selectMoreCategoryButton.setVisibility(View.VISIBLE);
			otherDayButton.setVisibility(View.VISIBLE);
			errorMessageTextView.setText(R.string.error_insufficient_content_message);
		}
	}

	/**
	 * Counts videoAdapter rather than the list, so the header and footer rows are not included.
	 */
	public int videoCount() {
		return videoAdapter.getCount();
	}

}
