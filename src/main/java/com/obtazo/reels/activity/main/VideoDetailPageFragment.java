/*
 * Shows a video's detail page: a 16:9 thumbnail under the action bar, a blurred copy of it as
 * background, share buttons, and a swipeable pager of detail pages below. The video and a flag
 * about the YouTube app arrive in the argument bundle and are read in onCreate. onCreateView then
 * positions views from measured heights, wires the share buttons to targeted intents or a chooser,
 * and builds the pager. A tapped button stays selected until onResume clears it on return, and an
 * event subscription moves the pager to its second page.
 */
package com.obtazo.reels.activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtazo.reels.R;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.targetedintent.ShareVideoAction;
import com.obtazo.reels.targetedintent.TargetedIntentMatcher;
import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.ui.BaseFragment;
import com.obtazo.reels.utils.ui.BlurImageLoader;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

public class VideoDetailPageFragment extends BaseFragment {
	private static final String TAG = VideoDetailPageFragment.class.getSimpleName();
	private static final String REELS_VIDEO = "REELS_VIDEO";

	private static final String KEY_NEED_YOUTUBE_APP = "KEY_NEED_YOUTUBE_APP";

	/**
	 * Read in onCreate; when true, onCreateView shows a mask over the thumbnail.
	 */
	private boolean needYoutubeApp;
	/**
	 * Up to three direct share buttons, and this array's length also sizes targetAppButtons.
	 */
	private static int[] targetAppButtonResIds = new int[] { R.id.targetAppButton0, R.id.targetAppButton1,R.id.targetAppButton2 };
	
	private View shareButton;
	/**
	 * Filled in onCreateView and walked in onResume, so onResume depends on the view having been
	 * created.
	 */
	private final ImageView[] targetAppButtons = new ImageView[targetAppButtonResIds.length];
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	private ReelsVideo video;
	public ImageView thumbnailView;
	private ImageView backgroundImageView;
	private View videoDetailLayout;

	private View needYoutubeMask;

	/**
	 * Both values must be Serializable; the boolean is boxed here and unboxed again in onCreate.
	 */
	static VideoDetailPageFragment newInstance(ReelsVideo video, boolean needYoutubeApp) {
		Log.d(TAG, "newInstance:" + video.getId());
		VideoDetailPageFragment f = new VideoDetailPageFragment();
		Bundle args = new Bundle();
		args.putSerializable(REELS_VIDEO, video);
		args.putSerializable(KEY_NEED_YOUTUBE_APP, needYoutubeApp);
		f.setArguments(args);
		return f;
	}

	protected void actionLayoutAnimation() {
		// The thumbnail height is taken as screen width × 9 / 16.
		final int thumbnailHeight = (int) (ReelsUis.getScreenWidth(getActivity()) * (9.0f / 16));
		final int actionBarHeight = ReelsUis.getActionBarHeight(getActivity());
		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoDetailLayout.getLayoutParams();
				int layoutHeight = ReelsUis.getPixelSize(R.dimen.action_layout_height, getActivity());
				// The top margin slides down by exactly action_layout_height over 300 ms. For
				// example, with a 168 px action bar, a 1080 px screen (thumbnail 607 px) and a 120
				// px layout, it moves from 655 to 775, which is the resting margin onCreateView
				// gives when its thumbnail height matches.
				layoutParams.topMargin = (int) ((actionBarHeight + thumbnailHeight - layoutHeight) + layoutHeight * interpolatedTime);
				videoDetailLayout.setLayoutParams(layoutParams);
			}
		};
		animation.setDuration(300);
		videoDetailLayout.startAnimation(animation);
	}

	private Intent getShareIntent() {
		// Wraps a plain ACTION_SEND intent with this video's share data; the chooser in
		// onCreateView lists the apps that can take it.
		return ShareVideoAction.createIntent(new Intent(Intent.ACTION_SEND), video, "intent");
	}

	public ReelsVideo getVideo() {
		return video;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so video and needYoutubeApp are set before any view code uses
		// them.
		video = (ReelsVideo) getArguments().getSerializable(REELS_VIDEO);
		needYoutubeApp = (Boolean) getArguments().getSerializable(KEY_NEED_YOUTUBE_APP);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_video_page, container, false);

		// Buttons pair up by index with matched share activities, and any extra button is hidden;
		// with two matches, the third button is set to GONE.
		List<ShareVideoAction> shareVideoActivities = TargetedIntentMatcher.getShareVideoActivities();
		for (int i = 0; i < targetAppButtonResIds.length; i++) {
			targetAppButtons[i] = (ImageView) v.findViewById(targetAppButtonResIds[i]);
			final ImageView imageView = targetAppButtons[i];
			if(i < shareVideoActivities.size()){
				final ShareVideoAction shareVideoAction = shareVideoActivities.get(i);
				imageView.setImageResource(shareVideoAction.getIconRes());
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selected state marks the tapped button until onResume resets it.
						imageView.setSelected(true);
						startActivity(shareVideoAction.getShareIntent(video));
						Mixpanel.getInstance().shareVideo(video.getId(), shareVideoAction.getTrackingKey());
					}
				});
			}else{
				imageView.setVisibility(View.GONE);
			}
		}

		backgroundImageView = (ImageView) v.findViewById(R.id.backgroundImageView);

		final int actionBarHeight = ReelsUis.getActionBarHeight(getActivity());

		View thumbnailLayout = v.findViewById(R.id.thumbnailLayout);
		RelativeLayout.LayoutParams thumbnailLayoutParams = (RelativeLayout.LayoutParams) thumbnailLayout.getLayoutParams();
		// The thumbnail sits directly below the action bar.
		thumbnailLayoutParams.topMargin = actionBarHeight;

		thumbnailView = ((ImageView) v.findViewById(R.id.thumbnailImageView));
		int thumbnailHeight = ReelsUis.getThumbnailHeight(getActivity());
		thumbnailLayout.getLayoutParams().height = thumbnailHeight;
		thumbnailView.getLayoutParams().height = thumbnailHeight;

		if (needYoutubeApp) {
			// The mask is looked up only when needed, so needYoutubeMask stays null when the flag
			// is false.
			needYoutubeMask = v.findViewById(R.id.needYoutubeAppMask);
			needYoutubeMask.getLayoutParams().height = thumbnailHeight;
			needYoutubeMask.setVisibility(View.VISIBLE);
		}

		videoDetailLayout = v.findViewById(R.id.videoDetailLayout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoDetailLayout.getLayoutParams();
		// The detail layout starts just below the thumbnail: action bar height plus thumbnail
		// height.
		layoutParams.topMargin = actionBarHeight + thumbnailHeight;

		shareButton = v.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setSelected(true);
				Intent chooser = Intent.createChooser(getShareIntent(), getString(R.string.share_to));
				startActivity(chooser);
				Mixpanel.getInstance().shareVideo(video.getId(), "intent_chooser");
			}
		});

		// The blurred background is requested from the same URI only after the thumbnail has
		// loaded, so it never starts while the thumbnail load is still pending or has failed.
		ImageLoader.getInstance().displayImage(video.getThumbnailUri(), thumbnailView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				BlurImageLoader.getInstance().displayImage(imageUri, backgroundImageView);
			}
		});

		viewPager = (ViewPager) v.findViewById(R.id.detailFragmentContainer);
		// The child fragment manager is used because the pager's pages are fragments nested inside
		// this one.
		pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), video);
		viewPager.setAdapter(pagerAdapter);

		UnderlinePageIndicator pagerIndicator = (UnderlinePageIndicator) v.findViewById(R.id.pageIndicator);
		pagerIndicator.setViewPager(viewPager);
		// With fading off, the underline stays visible at all times instead of disappearing after
		// a swipe.
		pagerIndicator.setFades(false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every slot, hidden ones included, was assigned in onCreateView, so each button can be
		// cleared here after returning from a share.
		for(ImageView targetAppButton : targetAppButtons){
			targetAppButton.setSelected(false);
		}
		shareButton.setSelected(false);
	}

	@Subscribe
	public void onShowRelativeVideo(ShowRelativeVideoEvent event) {
		if (viewPager != null) {
			viewPager.setCurrentItem(1, true);
		}
	}
}
