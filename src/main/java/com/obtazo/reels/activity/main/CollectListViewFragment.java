/*
 * Shows the user's collected videos in a list. The list is filled by
 * ReelsManager.listCollectVideos and kept up to date by bus events for added and removed
 * collections. The adapter is wrapped in a swing-in animation adapter, and a header view is sized
 * to sit below the action bar. listCollectionFuture guards the load: loadCollectVideos does
 * nothing while a load is pending, and the completion callback clears the field so a later load
 * can run.
 */
package com.obtazo.reels.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.model.event.AddCollectionEvent;
import com.obtazo.reels.model.event.OpenDetailPageFragmentEvent;
import com.obtazo.reels.model.event.RemoveCollectionEvent;
import com.obtazo.reels.model.video.ReelsCollectVideo;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.BaseFragment;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectListViewFragment extends BaseFragment {
  public static final String TAG = CollectListViewFragment.class.getSimpleName();
  private ListView listView;
  /**
   * Non-null only while a load started by loadCollectVideos is still pending.
   */
  private IFuture<Void> listCollectionFuture;
  private View progressBar;
  private VideoAdapter videoAdapter;
  private View noCollectMessageView;
  private MainActivity mainActivity;
  private SwingBottomInAnimationAdapter animationAdapter;

  static CollectListViewFragment newInstance() {
    Log.d(TAG, "newInstance:");
    CollectListViewFragment f = new CollectListViewFragment();
    return f;
  }

  /**
   * Set only by the load's consumer. It stays null until the first load finishes, and add and
   * remove events change the adapter but not this list.
   */
  List<ReelsCollectVideo> collectVideos;

  /**
   * Matches the video by id against the last loaded collection and returns that entry's date, or 0
   * if no entry matches.
   */
  public int getDateOfReelsVideo(ReelsVideo reelsVideo) {
    for (ReelsCollectVideo video : collectVideos) {
      if (reelsVideo.getId().equals(video.getReelsVideo().getId())) {
        return video.getDate();
      }
    }
    return 0;
  }

  /**
   * Uses the progress bar, the message view and the adapter, so it can only run after onCreateView
   * has set them up.
   */
  public void loadCollectVideos() {
    if (listCollectionFuture == null) {
      Log.d(TAG, "loadCollectVideos");
      progressBar.setVisibility(View.VISIBLE);
      noCollectMessageView.setVisibility(View.GONE);
      // The adapter is emptied before the fetch, so old rows don't stay visible while loading, and
      // an empty result leaves the list empty.
      videoAdapter.clear();

      listCollectionFuture = //
      ReelsManager.getInstance().listCollectVideos() //
          .consume(new Consumer<List<ReelsCollectVideo>>() {
            @Override
            public void run(List<ReelsCollectVideo> result) {
              collectVideos = result;
              if (result.isEmpty()) {
                showErrorMessage();
              } else {
                List<ReelsVideo> reelsVideos = new ArrayList<ReelsVideo>();
                for (ReelsCollectVideo reelsCollectVideo : result) {
                  reelsVideos.add(reelsCollectVideo.getReelsVideo());
                }

                videoAdapter.reset(reelsVideos);
              }
            }
          }) //
          .whenComplete(new Runnable() {
            @Override
            public void run() {
              listCollectionFuture = null;
              progressBar.setVisibility(View.GONE);
            }
          }) //
      ;
    }
  }

  @Subscribe
  public void onAddCollectionEvent(AddCollectionEvent event) {

    ReelsVideo reelsVideo = event.getReelsVideo();
    List<ReelsVideo> newVideos = Arrays.asList(reelsVideo);

    // addReelsVideos inserts at index 0, so a newly collected video appears at the top of the
    // list.
    videoAdapter.addReelsVideos(newVideos);

    if (videoAdapter.getCount() > 0) {
      noCollectMessageView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast requires the host activity to be a MainActivity. The watch-other-day button later
    // uses it to open the drawer.
    mainActivity = (MainActivity) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_collect_video, container, false);
    listView = (ListView) rootView.findViewById(R.id.videoListView);

    View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_video_list_header, null);
    int actionBarHeight = ReelsUis.getActionBarHeight(getActivity());
    // The header's minimum height is the padding dimension plus the action bar height. For
    // example, 16 px of padding and a 112 px bar give 128 px.
    headerView.setMinimumHeight((int) getActivity().getResources().getDimension(R.dimen.list_item_padding_top_bottom) + actionBarHeight);
    listView.addHeaderView(headerView);

    videoAdapter = new VideoAdapter(getActivity());
    animationAdapter = new SwingBottomInAnimationAdapter(videoAdapter);
    animationAdapter.setAbsListView(listView);
    listView.setAdapter(animationAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is the ListView's adapter, which counts the header, so the clicked
        // position maps to the right video. The event instead carries the video's index in
        // videoAdapter, which does not count the header.
        ReelsVideo reelsVideo = (ReelsVideo) parent.getAdapter().getItem(position);
        ReelsManager.getInstance().bus.post(new OpenDetailPageFragmentEvent(reelsVideo, videoAdapter.getIndexOfReelsVideo(reelsVideo)));
      }
    });
    progressBar = rootView.findViewById(R.id.progressBar);
    noCollectMessageView = rootView.findViewById(R.id.noCollectMessageView);

    rootView.findViewById(R.id.watchOtherDayButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mainActivity.openDrawer();
      }
    });

    // The fetch restarts every time the view is created.
    loadCollectVideos();
    return rootView;
  }

  @Subscribe
  public void onRemoveCollectionEvent(RemoveCollectionEvent event) {
    ReelsVideo reelsVideo = event.getReelsVideo();
    Set<String> removeIds = new HashSet<String>();
    removeIds.add(reelsVideo.getId());
    // Removal goes by id. If that empties the adapter, the no-collection message is shown.
    videoAdapter.removeVideoWithIds(removeIds);

    if (videoAdapter.isEmpty()) {
      showErrorMessage();
    }
  }

  protected void showErrorMessage() {
    noCollectMessageView.setVisibility(View.VISIBLE);
  }

}
