/*
 * The second page of the video detail pager, listing videos related to the one passed in the
 * arguments. When the view is created, it marks that video as watched. flatMap starts
 * listRelativeVideos only after addWatchedId's future is done. The result fills the adapter and
 * shows or hides the empty-state message. Tapping a row posts a PlayRelativeVideoEvent on the bus.
 */
package com.obtazo.reels.activity.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtazo.future.Consumer;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.model.event.PlayRelativeVideoEvent;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.ui.BaseFragment;

import java.util.List;

public class RelativeVideoFragment extends BaseFragment {

  public static final String TAG = RelativeVideoFragment.class.getSimpleName();
  /**
   * Argument key for the current video. putSerializable requires ReelsVideo to be Serializable.
   */
  private static final String CURRENT_VIDEO_KEY = "CURRENT_VIDEO_KEY";

  static RelativeVideoFragment newInstance(ReelsVideo reelsVideo) {
    Log.d(TAG, "newInstance:");
    RelativeVideoFragment f = new RelativeVideoFragment();
    Bundle args = new Bundle();
    args.putSerializable(CURRENT_VIDEO_KEY, reelsVideo);
    f.setArguments(args);
    return f;
  }

  /**
   * The related videos, in the same rows as the day list.
   */
  private class RelativeVideoAdapter extends VideoAdapter {
    /**
     * getActivity() must be non-null here, so the adapter is created in onCreateView and not
     * earlier.
     */
    RelativeVideoAdapter() {
      super(getActivity());
    }
  }

  private ListView listView;
  private RelativeVideoAdapter adapter;
  private View rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_relative_video, container, false);
    listView = (ListView) rootView.findViewById(R.id.relativeVideoListView);
    adapter = new RelativeVideoAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This list has no header view, so the position indexes the adapter directly.
        ReelsVideo reelsVideo = adapter.getItem(position);
        ReelsManager.getInstance().bus.post(new PlayRelativeVideoEvent(reelsVideo));
      }
    });

    final View progressBar = rootView.findViewById(R.id.relativeVideoProgressBar);

    // Reads the video that newInstance stored in the arguments.
    final ReelsVideo reelsVideo = (ReelsVideo) getArguments().getSerializable(CURRENT_VIDEO_KEY);

    IFuture<List<ReelsVideo>> future = //
    ReelsManager //
        .getInstance() //
        .addWatchedId(reelsVideo.getId()) //
        .flatMap(new FunctionWait<Void, List<ReelsVideo>>() {
          @Override
          public IFuture<List<ReelsVideo>> run(Void input) {
            return ReelsManager.getInstance().listRelativeVideos(reelsVideo);
          }
        });

    addToSession(future).consume(new Consumer<List<ReelsVideo>>() {
      @Override
      public void run(List<ReelsVideo> relativeVideos) {
        // The progress bar is hidden only when the result arrives in this consumer.
        progressBar.setVisibility(View.GONE);

        // The empty-state message is shown only when no related videos come back.
        rootView.findViewById(R.id.noRelativeVideoErrorMessage).setVisibility(//
            relativeVideos.isEmpty() ? View.VISIBLE : View.GONE);

        adapter.reset(relativeVideos);
      }
    });

    return rootView;
  }

}
