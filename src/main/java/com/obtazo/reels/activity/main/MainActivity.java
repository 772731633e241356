/*
 * Runs the app's main screen: a drawer of the last ten days, a video list or collection list in
 * the fragment container, a detail page stacked over the list, and an embedded YouTube player
 * shown above them. Screen changes arrive as bus events, which are delivered only between onResume
 * and onPause. They open detail pages, play videos and move between days. Whether the drawer
 * indicator is enabled marks list mode versus detail mode: opening a detail page turns it off,
 * refrechActionBarItems turns it back on, and back handling and menu preparation read it. videoId
 * and player are shared by playVideo, the player callbacks and hidePlayer, and player stays null
 * until YouTube initialization succeeds.
 */
package com.obtazo.reels.activity.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.ActionItemTarget;
import com.espian.showcaseview.targets.Target;
import com.espian.showcaseview.targets.ViewTarget;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.obtazo.future.Consumer;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.reels.NotifyManager;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.activity.setting.SettingActivity;
import com.obtazo.reels.model.event.AddCollectionEvent;
import com.obtazo.reels.model.event.FragmentLoadSuccessEvent;
import com.obtazo.reels.model.event.LoadNextDayEvent;
import com.obtazo.reels.model.event.LoadPreDayEvent;
import com.obtazo.reels.model.event.OpenDetailPageFragmentEvent;
import com.obtazo.reels.model.event.PlayRelativeVideoEvent;
import com.obtazo.reels.model.event.PlayVideoEvent;
import com.obtazo.reels.model.event.RemoveCollectionEvent;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.scheduler.Scheduler;
import com.obtazo.reels.targetedintent.TargetedIntentMatcher;
import com.obtazo.reels.utils.AbTestKey;
import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.BaseActivity;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Boolean extra read by didVideoSourceChange from a result intent in onActivityResult; when
     * true, today's videos are reloaded.
     */
    public static final String SOURCE_CHANGED = "SOURCE_CHANGED";
    /**
     * Boolean extra read by didSelectedCategoriesChange after the SETTING or SELECT_CATEGORY
     * request, triggering a reload of the selected day.
     */
    public static final String SELECTED_CATEGORIES_CHANGED = "SELECTED_CATEGORIES_CHANGED";
    /**
     * Sentinel for "no date row selected", set while the collection list is shown;
     * onActivityResult maps it to row 0 before reading the adapter.
     */
    private static final int CURRENT_DATE_INDEX_DEFAULT_VALUE = -1;
    /**
     * Prefix only; getListViewFragmentTag appends the current video source, so each source has its
     * own list fragment tag.
     */
    private static final String LISTVIEW_FRAGMENT_TAG = "LISTVIEW_FRAGMENT_TAG";
    private static final String VIDEO_PAGE_FRAGMENT_TAG = "VIDEO_PAGE_FRAGMENT_TAG";

    /**
     * Back stack name of the detail page transaction; popping it inclusively also removes the
     * unnamed entries that onPlayRelativeVideo adds above it.
     */
    private static final String FRAGMENT_TX_POP_BACK_STACK_NAME = "DETAIL";
    /**
     * Extra written by createIntentFromNotificaiton and removed on first read in onResume.
     */
    private static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";

    /**
     * Key passed to YouTubePlayerSupportFragment.initialize in both initPlayer and reInitPlayer.
     */
    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * Request codes are the constants' ordinals (SETTING 0, SELECT_CATEGORY 1, UPDATE_YOUTUBE 2,
     * FB_LOGIN 3), so reordering them changes the codes matched in onActivityResult.
     */
    public enum RequestCode {
        SETTING,
        SELECT_CATEGORY,
        UPDATE_YOUTUBE,
        FB_LOGIN
    }

    enum ErrorType {
        NETWORK_ERROR, INSUFFICIENT_ERROR
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View drawer;
    private ListView drawerList;
    private DateAdapter datesAdapter;
    private TextView actionBarTitleTextView;
    private View collectButton;
    /**
     * Row in the drawer adapter, where 0 is the newest day; holds CURRENT_DATE_INDEX_DEFAULT_VALUE
     * while the collection list is shown.
     */
    private int currentDateIndex = CURRENT_DATE_INDEX_DEFAULT_VALUE;
    private View playerFragmentContainer;

    private MenuItem fullScreenItem;
    private MenuItem collectItem;
    /**
     * Set by enterFullScreen and by the landscape branch of onConfigurationChanged; onBackPressed
     * uses it to go back to portrait first.
     */
    private boolean isFullScreen;
    /**
     * Non-null only while the list tutorial overlay is showing; onBackPressed and
     * onOpenDetailPageFragmentEvent test it before hiding it.
     */
    private ShowcaseView showcaseView;
    /**
     * Non-null only while the collect-item tutorial is showing; hideCollectionShowcaseView nulls
     * it.
     */
    private ShowcaseView collectShowcaseVew;

    /**
     * Id of the video being shown; null once hidePlayer runs, which stops onLoaded from starting
     * playback.
     */
    private String videoId;
    /**
     * When false, the next pause is swallowed and the flag is re-armed; when true, a pause posts
     * ShowRelativeVideoEvent. onPlayRelativeVideo clears it before its own pause so switching
     * videos does not show the related list.
     */
    private boolean showRelativeVideoFlag;
    /**
     * Cached collection state of the detail page video; onPrepareOptionsMenu picks the collect
     * icon from it.
     */
    private boolean isCollected;

    /**
     * Null until onInitializationSuccess; detail fragments receive player == null, and playVideo
     * opens the video in a browser or app instead while it is null.
     */
    protected YouTubePlayer player;
    /**
     * One listener shared by initPlayer and reInitPlayer, so a retry after a YouTube update wires
     * up the same callbacks.
     */
    private final OnInitializedListener onInitializedListener = new OnInitializedListener() {
        @Override
        public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
            // The player's own fullscreen button is hidden; full screen is entered through
            // fullScreenItem or rotation instead.
            player.setShowFullscreenButton(false);
            MainActivity.this.player = player;
            player.setPlaybackEventListener(new PlaybackEventListener() {
                @Override
                public void onBuffering(boolean isBuffering) {
                }

                @Override
                public void onPaused() {
                    // A first pause after the flag is cleared is ignored; any later pause while
                    // the flag is set shows related videos.
                    if (!showRelativeVideoFlag) {
                        showRelativeVideoFlag = true;
                    } else {
                        showRelativeVideo();
                    }
                }

                @Override
                public void onPlaying() {
                }

                @Override
                public void onSeekTo(int newPositionMillis) {
                }

                @Override
                public void onStopped() {
                    // Stopping only arms the flag, so the following pause goes on to show related
                    // videos.
                    if (!showRelativeVideoFlag) {
                        showRelativeVideoFlag = true;
                    }
                }
            });
            player.setPlayerStateChangeListener(new PlayerStateChangeListener() {
                @Override
                public void onAdStarted() {
                }

                @Override
                public void onError(ErrorReason reason) {
                    // Only these four reasons are treated as the video itself being unplayable;
                    // every other reason is just logged.
                    if (EnumSet.of(ErrorReason.BLOCKED_FOR_APP,
                            ErrorReason.EMBEDDING_DISABLED,
                            ErrorReason.USER_DECLINED_RESTRICTED_CONTENT,
                            ErrorReason.NOT_PLAYABLE).contains(reason)) {
                        ReelsUis.showToast(MainActivity.this, R.string.error_player_internal_error);
                        Mixpanel.getInstance().errorVideo(videoId, reason != null ? reason.toString() : "reason is null");
                        // disableVideo runs only when an id is known; the error is still reported
                        // with whatever videoId holds.
                        if (!TextUtils.isEmpty(videoId)) {
                            ReelsManager.getInstance().disableVideo(videoId);
                        }
                    }

                    Log.d(TAG, "onError:" + reason + " video:" + videoId);
                }

                @Override
                public void onLoaded(String loadedVideoId) {
                    Log.d(TAG, "onLoaded:" + videoId);
                    // Auto-plays only while videoId is set, so a load that finishes after
                    // hidePlayer does not restart playback.
                    if (!TextUtils.isEmpty(videoId)) {
                        player.play();
                    }
                }

                @Override
                public void onLoading() {
                }

                @Override
                public void onVideoEnded() {
                    Mixpanel.getInstance().onVideoEnded();
                    showRelativeVideo();
                }

                @Override
                public void onVideoStarted() {
                    Mixpanel.getInstance().onVideoStarted();
                }
            });

            // A restored player keeps its own state, so a video is started only on a fresh
            // initialization.
            if (!wasRestored) {
                playVideo();
            }
        }

        @Override
        public void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason) {
            // Recoverable failures show a dialog whose result comes back with UPDATE_YOUTUBE, and
            // onActivityResult then calls reInitPlayer.
            if (errorReason.isUserRecoverableError()) {
                errorReason.getErrorDialog(MainActivity.this, RequestCode.UPDATE_YOUTUBE.ordinal()).show();
            } else {
                String errorMessage = errorReason.toString();
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return intent;
    }

    public static Intent createIntentFromNotificaiton(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(FROM_NOTIFICATION, true);
        return intent;
    }

    /**
     * Removing the extra means later onResume calls on the same intent, such as after returning
     * from settings, do not count another notification click.
     */
    private static boolean consumeIsFromNotificaiton(Intent intent) {
        boolean isFromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        intent.removeExtra(FROM_NOTIFICATION);// remove once to consume this extra data.
        return isFromNotification;
    }

    private boolean abTestTutorial() {
        // The Pref flag's getAndSet runs first; the A/B group is checked only when it returns
        // true, because && short-circuits.
        return Pref.getInstance().showWatchTutorial.getAndSet() && AbTestKey.TUTORIAL.isInTestGroup(this);
    }

    /**
     * Toggles whether the detail page video is collected: it queries isCollaged, then removes or
     * adds the video, updates isCollected, posts the matching bus event and shows a toast. Nothing
     * happens when no detail page fragment exists.
     */
    private void collectVideo() {
        VideoDetailPageFragment fragment = ((VideoDetailPageFragment) getSupportFragmentManager()
                .findFragmentByTag(VIDEO_PAGE_FRAGMENT_TAG));
        if (fragment != null) {
            final ReelsVideo reelsVideo = fragment.getVideo();
            // The collect item stays disabled until the chained future completes, so repeated taps
            // cannot start overlapping toggles.
            collectItem.setEnabled(false);
            invalidateOptionMenu();
            ReelsManager.getInstance().isCollaged(reelsVideo.getId()).flatMap(new FunctionWait<Boolean, Void>() {
                @Override
                public IFuture<Void> run(Boolean isCollect) {
                    // The Boolean from isCollaged picks the branch: true removes the video with
                    // removeCollaged, false adds it with collecVideo.
                    return isCollect ?
                            ReelsManager.
                                    getInstance().
                                    removeCollaged(reelsVideo.getId()).
                                    consume(new Consumer<Boolean>() {
                                        @Override
                                        public void run(Boolean success) {
                                            // State, event and toast change only on success; on
                                            // failure only whenComplete runs.
                                            if (success) {
                                                isCollected = false;
                                                ReelsManager.getInstance().bus.post(new RemoveCollectionEvent(reelsVideo));
                                                Toast.makeText(MainActivity.this, MainActivity.this.getText(R.string.remove_collection_success), Toast.LENGTH_SHORT).show();
                                                Mixpanel.getInstance().removeCollection(reelsVideo.getId());
                                            }
                                        }
                                    }).
                                    whenComplete(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on completion of either outcome, so the item is
                                            // always re-enabled once the remove finishes.
                                            collectItem.setEnabled(true);
                                            invalidateOptionMenu();
                                        }
                                    }) :
                            ReelsManager.getInstance().collecVideo(reelsVideo).consume(new Consumer<Boolean>() {
                                @Override
                                public void run(Boolean success) {
                                    if (success) {
                                        isCollected = true;
                                        ReelsManager.getInstance().bus.post(new AddCollectionEvent(reelsVideo));
                                        Toast.makeText(MainActivity.this, MainActivity.this.getText(R.string.collect_success), Toast.LENGTH_SHORT).show();
                                        Mixpanel.getInstance().collectVideo(reelsVideo.getId());
                                    }
                                }
                            }).whenComplete(new Runnable() {
                                @Override
                                public void run() {
                                    // Same re-enable as the remove branch, run once the add
                                    // completes.
                                    collectItem.setEnabled(true);
                                    invalidateOptionMenu();
                                }
                            });
                }
            });
        }
    }

    /**
     * Null-safe; returns false when there is no intent or the extra is missing.
     */
    public boolean didSelectedCategoriesChange(Intent intent) {
        return intent != null && intent.getBooleanExtra(SELECTED_CATEGORIES_CHANGED, false);
    }

    /**
     * True when the list fragment registered under the current source's tag holds at least one
     * video; used to decide whether the tutorial has something to point at.
     */
    private boolean didVideoLoad() {
        VideoListViewFragment fragment = ((VideoListViewFragment) getSupportFragmentManager()
                .findFragmentByTag(getListViewFragmentTag()));
        return fragment.videoCount() > 0;
    }

    /**
     * Null-safe check of SOURCE_CHANGED, with false as the default.
     */
    public boolean didVideoSourceChange(Intent intent) {
        return intent != null && intent.getBooleanExtra(SOURCE_CHANGED, false);
    }

    /**
     * On API 9 and above, sensor landscape allows either landscape direction; older devices get
     * fixed landscape.
     */
    @SuppressLint("NewApi")
    public void enterFullScreen() {
        isFullScreen = true;
        if (Build.VERSION.SDK_INT >= 9) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private String getCollageFragmentTag() {
        // The collection list is tagged with its class's simple name, a single tag shared by every
        // video source.
        return CollectListViewFragment.class.getSimpleName();
    }

    private Fragment getCollectListFragment() {
        return CollectListViewFragment.newInstance();
    }

    /**
     * Prefers the list for the current source and falls back to the collection list; the detail
     * page transaction hides whichever one is found.
     */
    private Fragment getCurrentListFragment(FragmentManager fragmentManager) {
        Fragment listFragment = fragmentManager.findFragmentByTag(getListViewFragmentTag());
        if (listFragment == null) {
            listFragment = fragmentManager.findFragmentByTag(getCollageFragmentTag());
        }
        return listFragment;
    }

    private String getListViewFragmentTag() {
        // For example, a source value S gives "LISTVIEW_FRAGMENT_TAG_S"; after a source change,
        // lookups under the new tag find nothing until a fragment is added under it.
        return LISTVIEW_FRAGMENT_TAG + "_" + ReelsManager.getInstance().getVideoSource();
    }

    private Fragment getNewListFragment() {
        // Uses today's date from ReelsUis.getDate.
        return getNewListFragment(ReelsUis.getDate());
    }

    private Fragment getNewListFragment(int date) {
        return VideoListViewFragment.newInstance(date);
    }

    private String getYoutubeFragmentTag() {
        // Fixed tag that lets reInitPlayer find the player fragment added by initPlayer.
        return "YOUTUBE_FRAGMENT_TAG";
    }

    private void gotoSettingActivity() {
        startActivityForResult(SettingActivity.createIntent(this), RequestCode.SETTING.ordinal());
    }

    /**
     * Hides the overlay, drops its child views and clears the field, which onBackPressed checks
     * for null.
     */
    private void hideCollectionShowcaseView() {
        collectShowcaseVew.hide();
        collectShowcaseVew.removeAllViews();
        collectShowcaseVew = null;
    }

    /**
     * Returns true only when the player was visible. Clearing videoId keeps onLoaded from
     * auto-playing, and the vibration pattern {100, 50} with repeat -1 waits 100 ms, buzzes for 50
     * ms and does not repeat.
     */
    private boolean hidePlayer() {
        boolean hidden;

        if (isPlayerVisible()) {
            Log.d(TAG, "hidePlayer");
            videoId = null;
            playerFragmentContainer.setVisibility(View.GONE);
            // The container is hidden before this call, so the orientation locks back to portrait.
            setOrientationByPlayerVisibility();
            if (player != null) {
                player.pause();
            }

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[] { 100, 50 }, -1);
            hidden = true;
        } else {
            hidden = false;
        }
        return hidden;
    }

    private void hideShowCaseTutorial() {
        showcaseView.hide();
        showcaseView.removeAllViews();
        showcaseView = null;
    }

    /**
     * Fills the drawer with ten dates, newest first: row 0 is today and row 9 is nine days back.
     * The index is set directly, not through selectDate, so no list is reloaded here; callers
     * either reload (updateDatesAndVideos) or create the list (onCreate).
     */
    public void initDates() {
        Calendar calendar = Calendar.getInstance();
        final int DAY_COUNT = 10;
        List<Integer> dates = new ArrayList<Integer>();

        for (int i = 0; i < DAY_COUNT; ++i) {
            dates.add(ReelsUis.getDate(calendar));
            calendar.add(Calendar.DATE, -1);
        }
        datesAdapter.reset(dates);
        actionBarTitleTextView.setText(ReelsUis.formatDate(MainActivity.this, dates.get(0)));

        currentDateIndex = 0;
        // Marks row 0 as checked to match currentDateIndex.
        drawerList.setItemChecked(currentDateIndex, true);
    }

    /**
     * Sets up the drawer toggle, the date list, the settings and collection buttons and the custom
     * action bar title. It must run before initDates and useVideListViewFragment, which use
     * datesAdapter, actionBarTitleTextView and collectButton.
     */
    private void initDrawer() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, 0, 0) {
            // Each time the drawer opens or closes, the menu is invalidated so
            // onPrepareOptionsMenu recomputes item visibility.
            public void onDrawerClosed(View view) {
                ActivityCompat.invalidateOptionsMenu(MainActivity.this);
            }

            public void onDrawerOpened(View drawerView) {
                ActivityCompat.invalidateOptionsMenu(MainActivity.this);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawer = findViewById(R.id.drawer);
        drawerList = (ListView) findViewById(R.id.drawerList);

        datesAdapter = new DateAdapter(this);
        drawerList.setAdapter(datesAdapter);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row position maps straight to an index into datesAdapter.
                selectDate(position);
            }
        });

        findViewById(R.id.settingButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSettingActivity();
                // The drawer is closed after the settings activity is started.
                drawerLayout.closeDrawer(drawer);
            }
        });

        collectButton = findViewById(R.id.collageButton);
        collectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches to the collection list, reports entering it and closes the drawer.
                useCollectFragment();
                Mixpanel.getInstance().enterCollectionList();
                drawerLayout.closeDrawer(drawer);
            }
        });

        getSupportActionBar().setIcon(R.drawable.icon_drawer);
        View actionBarCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
        getSupportActionBar().setCustomView(actionBarCustomView);
        actionBarTitleTextView = (TextView) actionBarCustomView.findViewById(R.id.actionBarTitleTextView);
        // Combines the up indicator, the home icon and the custom title view in the action bar.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Looks up the player container, sets its top margin, swaps in a new YouTube fragment and
     * starts initialization; the outcome arrives through onInitializedListener.
     */
    private void initPlayer() {
        playerFragmentContainer = findViewById(R.id.playerFragmentContainer);
        // playerFragmentContainer must be assigned before this call, which reads its layout
        // params.
        updatePlayerMarginTop();

        YouTubePlayerSupportFragment youtubeFragment = new YouTubePlayerSupportFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.playerFragmentContainer, youtubeFragment,
                getYoutubeFragmentTag());
        fragmentTransaction.commit();

        youtubeFragment.initialize(YOUTUBE_API_KEY, onInitializedListener);
    }

    private void invalidateOptionMenu() {
        ActivityCompat.invalidateOptionsMenu(MainActivity.this);// invalidate menu

        // On API levels below 14, the options menu is also opened after invalidating.
        if (Build.VERSION.SDK_INT < 14) {
            openOptionsMenu();
        }
    }

    private boolean isPlayerVisible() {
        // Null-safe, so it returns false before initPlayer has assigned the container.
        return playerFragmentContainer != null && playerFragmentContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Dates are stored newest first, so the next day is at index - 1. For example, with rows
     * [d0..d9] and date d3 it returns d2 formatted; it returns null for d0 or a date not in the
     * adapter.
     */
    public String nextDay(int date) {
        final int index = datesAdapter.indexOfDate(date);
        return index - 1 < 0 ? null : ReelsUis.formatDate(this, datesAdapter.getItem(index - 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The first-entry flag is consumed on the FB_LOGIN result regardless of the result code;
        // the tutorial is shown only when videos are loaded and the A/B check passes.
        if (requestCode == RequestCode.FB_LOGIN.ordinal()) {
            if (Pref.getInstance().firstTimeEnterMain.getAndSet()) {
                Mixpanel.getInstance().firstTimeEnterMain();
                if (didVideoLoad() && abTestTutorial()) {
                    showTutorial();
                }
            }
        }

        if (resultCode == RESULT_OK) {
            // A source change takes priority and reloads today, whichever request produced the
            // result.
            if (didVideoSourceChange(intent)) {
                reloadVideos(ReelsUis.getDate());
            } else if (requestCode == RequestCode.SETTING.ordinal() || requestCode == RequestCode.SELECT_CATEGORY.ordinal()) {
                if (didSelectedCategoriesChange(intent)) {
                    // A category change reloads the selected day, using row 0 while the collection
                    // list has reset the index to -1.
                    reloadVideos(datesAdapter.getItem(currentDateIndex == CURRENT_DATE_INDEX_DEFAULT_VALUE ? 0 : currentDateIndex));
                }
            }
        }

        // Retries player initialization after the YouTube update dialog, whatever result code came
        // back.
        if (requestCode == RequestCode.UPDATE_YOUTUBE.ordinal()) {
            reInitPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: list tutorial, collection tutorial, full screen,
        // detail page, then the default behavior.
        Log.d(TAG, "onBackPressed");

        if (showcaseView != null) {
            hideShowCaseTutorial();
        } else if (collectShowcaseVew != null) {
            hideCollectionShowcaseView();
        } else if (isFullScreen) {
            isFullScreen = false;
            // Leaving full screen through back forces portrait rather than restoring the earlier
            // orientation request.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (!drawerToggle.isDrawerIndicatorEnabled()) {// now is in detail page

            // A disabled drawer indicator means a detail page is showing; the player is hidden,
            // the action bar returns to list mode and the whole detail stack is popped.
            if (isPlayerVisible()) {
                hidePlayer();
            }

            refrechActionBarItems();
            getSupportFragmentManager().popBackStack(FRAGMENT_TX_POP_BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In landscape, the collection tutorial and the drawer are closed, the player fills the height
     * and the action bar is hidden. Portrait restores the normal player height, background and
     * action bar. The top margin is recomputed afterward so it matches the new orientation.
     */
    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (collectShowcaseVew != null) {
                hideCollectionShowcaseView();
            }

            drawerLayout.closeDrawer(drawer);

            isFullScreen = true;
            if (Build.VERSION.SDK_INT >= 11) {
                // The system UI flags exist only from API 11, so older devices keep the status
                // bar.
                playerFragmentContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            playerFragmentContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            getSupportActionBar().hide();
        } else {
            if (Build.VERSION.SDK_INT >= 11) {
                playerFragmentContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            playerFragmentContainer.setBackgroundColor(getResources().getColor(R.color.bg_player_normal));
            playerFragmentContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            getSupportActionBar().show();
            isFullScreen = false;
        }

        // Gives a top margin of 0 in landscape and the action bar height in portrait.
        updatePlayerMarginTop();
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView; it is only done on API 10 and
        // below.
        if (Build.VERSION.SDK_INT <= 10) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_main);
        // Order matters: initDrawer creates the adapter, title view and collect button that
        // initDates and useVideListViewFragment use.
        initDrawer();
        initDates();
        initPlayer();
        TargetedIntentMatcher.init(this);
        // Starts with the list for today's date under the current source's tag.
        useVideListViewFragment();// default
        Scheduler.scheduleFetchVideosRoutine(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Cached for onPrepareOptionsMenu, which dereferences both fields.
        fullScreenItem = menu.findItem(R.id.fullScreenItem);
        collectItem = menu.findItem(R.id.collectItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onFragmentLoadSuccessEvent(FragmentLoadSuccessEvent event) {
        // Shows the list tutorial once a list fragment reports a successful load, subject to the
        // first-time flag and A/B check.
        if (abTestTutorial()) {
            showTutorial();
        }
    }

    @Subscribe
    public void onLoadNextDayVideoEvent(LoadNextDayEvent event) {
        // The next day is newer and sits one row up, so index 3 selects row 2.
        final int index = datesAdapter.indexOfDate(event.getCurrentDate());
        selectDate(index - 1);
    }

    @Subscribe
    public void onLoadPreDayVideoEvent(LoadPreDayEvent event) {
        // The previous day is older and sits one row down, so index 3 selects row 4.
        final int index = datesAdapter.indexOfDate(event.getCurrentDate());
        selectDate(index + 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // Replaces the stored intent so consumeIsFromNotificaiton in onResume sees the new
        // intent's notification extra.
        setIntent(intent);
    }

    /**
     * Opens the detail page for a video: it reports a first view, loads the collection state,
     * switches to detail mode, stacks the detail fragment over the list and starts playback.
     * Events without a video are ignored.
     */
    @Subscribe
    public void onOpenDetailPageFragmentEvent(final OpenDetailPageFragmentEvent event) {
        final ReelsVideo reelsVideo = event.getReelsVideo();

        if (reelsVideo != null) {
            if (showcaseView != null) {
                hideShowCaseTutorial();
            }

            ReelsManager.getInstance().isWatched(reelsVideo.getId()).consume(new Consumer<Boolean>() {
                        @Override
                        public void run(Boolean isWatched) {
                            // viewedVideo is reported only when the video is not already marked as
                            // watched.
                            if (!isWatched) {
                                Mixpanel.getInstance().viewedVideo(reelsVideo.getId(), event.getPosition());
                            }
                        }
                    });

            ReelsManager.getInstance().isCollaged(reelsVideo.getId()).consume(new Consumer<Boolean>() {
                @Override
                public void run(Boolean isCollected) {
                    // Updates the cached state and refreshes the menu so the collect icon matches;
                    // on the first-time flag it also shows the collect tutorial.
                    MainActivity.this.isCollected = isCollected;
                    invalidateOptionMenu();

                    if (Pref.getInstance().firstSeeCollection.getAndSet()) {
                        showCollectionTutorial();
                    }
                }
            });

            // These two calls mark detail mode: the home button acts as up and the drawer cannot
            // be opened.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment listFragment = getCurrentListFragment(fragmentManager);
            // The second argument tells the detail page whether an embedded player is available.
            VideoDetailPageFragment videoPageFragment = VideoDetailPageFragment.newInstance(reelsVideo, player == null);

            // Each setCustomAnimations call applies to the operations after it: the list leaves
            // with anim_list_exit and comes back on pop with anim_list_enter, while the detail
            // page enters with anim_detail_enter and leaves on pop with anim_detail_exit.
            fragmentManager.
                    beginTransaction().
                    setCustomAnimations(0, R.anim.anim_list_exit, R.anim.anim_list_enter, 0).
                    hide(listFragment).
                    setCustomAnimations(R.anim.anim_detail_enter, 0, 0, R.anim.anim_detail_exit).
                    add(R.id.fragmentContainer, videoPageFragment, VIDEO_PAGE_FRAGMENT_TAG).
                    addToBackStack(FRAGMENT_TX_POP_BACK_STACK_NAME).
                    commit();

            // videoId is set after the transaction so playVideo has the new id; an empty id skips
            // playback.
            videoId = reelsVideo.getId();

            if (!TextUtils.isEmpty(videoId)) {
                playVideo();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        // The toggle handles home only while the drawer indicator is enabled; in detail mode it
        // returns false and home falls through to the up handling below.
        boolean handledByDrawer = drawerToggle.onOptionsItemSelected(item);

        if (!handledByDrawer) {
            switch (item.getItemId()) {
            case android.R.id.home:
                // Up from a detail page pops the whole named stack, hides the player and restores
                // list mode.
                getSupportFragmentManager().popBackStack(FRAGMENT_TX_POP_BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                hidePlayer();
                refrechActionBarItems();
                break;
            case R.id.fullScreenItem:
                enterFullScreen();
                break;
            case R.id.collectItem:
                if (collectShowcaseVew != null) {
                    hideCollectionShowcaseView();
                }
                // Any open collect tutorial is dismissed first, then the collection state is
                // toggled.
                collectVideo();
                break;
            default:
                break;
            }

            // Even for items handled here, the returned value comes from the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Paired with the register call in onResume, so subscriber methods run only while the
        // activity is resumed.
        ReelsManager.getInstance().bus.unregister(this);
        super.onPause();
    }

    /**
     * Swaps the current detail page for one showing a related video and plays it.
     */
    @Subscribe
    public void onPlayRelativeVideo(PlayRelativeVideoEvent event) {
        if (player != null) {
            // The flag is cleared before pausing so that this pause is swallowed instead of
            // showing related videos again.
            showRelativeVideoFlag = false;
            player.pause();
        }
        final ReelsVideo reelsVideo = event.getReelsVideo();
        Mixpanel.getInstance().playRelativeVideo(reelsVideo.getId(), reelsVideo.getReelsCategory());

        ReelsManager.getInstance().isCollaged(reelsVideo.getId()).consume(new Consumer<Boolean>() {
            @Override
            public void run(Boolean isCollected) {
                MainActivity.this.isCollected = isCollected;
                invalidateOptionMenu();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        VideoDetailPageFragment videoPageFragment = VideoDetailPageFragment.newInstance(reelsVideo, player == null);
        Fragment oldFragment = fragmentManager.findFragmentByTag(VIDEO_PAGE_FRAGMENT_TAG);
        fragmentManager.
                beginTransaction().
                setCustomAnimations(0, R.anim.anim_list_exit, R.anim.anim_list_enter, 0).
                remove(oldFragment).
                setCustomAnimations(R.anim.anim_detail_enter, 0, 0, R.anim.anim_detail_exit).
                add(R.id.fragmentContainer, videoPageFragment, VIDEO_PAGE_FRAGMENT_TAG).
                addToBackStack(null).
                commit();

        this.videoId = reelsVideo.getId();
        if (!TextUtils.isEmpty(videoId)) {
            playVideo();
        }
    }

    @Subscribe
    public void onPlayVideoEvent(PlayVideoEvent event) {
        // Plays the given id in the current player without changing fragments; an empty id does
        // nothing.
        videoId = event.getVideoId();
        if (!TextUtils.isEmpty(videoId)) {
            playVideo();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer state after any restored state has been
        // applied.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Full screen is offered only while the player is visible, and collect only in detail
        // mode.
        fullScreenItem.setVisible(isPlayerVisible());
        collectItem.setVisible(!drawerToggle.isDrawerIndicatorEnabled());

        collectItem.setIcon(isCollected ? R.drawable.icon_collect : R.drawable.icon_no_collect);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is matched by the unregister call in onPause.
        ReelsManager.getInstance().bus.register(this);

        // Rebuilds the dates and reloads today when the day has rolled over since the adapter was
        // filled.
        if (shouldUpdateDate()) {
            updateDatesAndVideos();
        }

        // Only when today's row is selected and holds today's date is the list asked whether it
        // needs to fetch videos.
        if (currentDateIndex == 0 && datesAdapter.getItem(currentDateIndex) == ReelsUis.getDate()) {
            VideoListViewFragment fragment = (VideoListViewFragment) getSupportFragmentManager().findFragmentByTag(getListViewFragmentTag());
            if (fragment != null) {
                fragment.checkIfNeedFetchVideos();
            }
        }

        // On entry from a notification, the click is reported, the NEW_VIDEOS notification is
        // cancelled and the drawer jumps to today.
        if(consumeIsFromNotificaiton(getIntent())) {
            Log.d(TAG, "onResume: from notification");
            Mixpanel.getInstance().clickOnNotification();
            NotifyManager.getInstance().cancelNotification(NotifyManager.NotificationType.NEW_VIDEOS);
            if(currentDateIndex != 0){
                Log.d(TAG, "onResume: currentDateIndex is not 0");
                selectDate(0);
            }
        }
    }

    public void openDrawer() {
        // Opens the drawer from the left edge.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Records the id as watched, then acts on one of three cases: with no id it cues a fixed id,
     * with no player it opens the YouTube watch URL through ACTION_VIEW, and otherwise it shows
     * the container and loads the video, which onLoaded then plays.
     */
    private void playVideo() {
        if (videoId != null) {
            ReelsManager.getInstance().addWatchedId(videoId);
        }
        if (videoId == null) {
            player.cueVideo("RNUwDXUKZfE");
            Log.d(TAG, "playVideo: no video to play");
        } else if (player == null) {
            Log.d(TAG, "playVideo: no player, intent to web");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
        } else {
            playerFragmentContainer.setVisibility(View.VISIBLE);
            // The container is visible at this point, so orientation is unlocked and rotating can
            // enter full screen.
            setOrientationByPlayerVisibility();
            Log.d(TAG, "playVideo:" + videoId);
            player.loadVideo(videoId);
        }
    }

    /**
     * The previous day is older and sits at index + 1. With ten rows, index 9 returns null, as
     * does a date not found; index 2 returns row 3 formatted.
     */
    public String preDay(int date) {
        String result = null;
        final int index = datesAdapter.indexOfDate(date);

        if (index != -1) {// -1 means the date was not found
            if (index + 1 < datesAdapter.getCount()) {
                result = ReelsUis.formatDate(this, datesAdapter.getItem(index + 1));
            }
        }

        return result;
    }

    /**
     * Leaves detail mode: restores the drawer indicator, unlocks the drawer and refreshes the menu
     * so the collect item is hidden.
     */
    private void refrechActionBarItems() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        invalidateOptionMenu();
    }

    /**
     * Reinitializes the fragment added by initPlayer; if it cannot be found, only a toast is
     * shown.
     */
    private void reInitPlayer() {
        YouTubePlayerSupportFragment youtubeFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentByTag(getYoutubeFragmentTag());
        if (youtubeFragment == null) {
            Toast.makeText(this, getText(R.string.init_youtube_failed), Toast.LENGTH_LONG).show();
        } else {
            youtubeFragment.initialize(YOUTUBE_API_KEY, onInitializedListener);
        }
    }

    /**
     * When a list exists under the current source's tag, it reloads for the date. Otherwise a new
     * list is created with today's date, not the argument. commitAllowingStateLoss avoids the
     * exception that commit throws when state is already saved, which can happen when this runs
     * from onActivityResult.
     */
    private void reloadVideos(final int date) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(getListViewFragmentTag());
        if (fragment == null) {
            Fragment listViewFragment = getNewListFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, listViewFragment, getListViewFragmentTag())
                    .commitAllowingStateLoss();
        } else {
            ((VideoListViewFragment) fragment).loadFilteredVideos(date, false);
        }
    }

    /**
     * Selecting the already selected row changes nothing except closing the drawer. Otherwise it
     * updates the check mark and title and reports the change, then either reloads the existing
     * list or, when the collection list replaced it, creates a new one for that date.
     */
    private void selectDate(int position) {
        if (currentDateIndex != position) {
            currentDateIndex = position;
            // The position must be a valid adapter row; callers pass drawer clicks or neighbors of
            // a known index.
            Integer date = datesAdapter.getItem(position);
            drawerList.setItemChecked(position, true);
            actionBarTitleTextView.setText(ReelsUis.formatDate(MainActivity.this, date));

            Fragment listViewFragment = getSupportFragmentManager().findFragmentByTag(getListViewFragmentTag());
            Mixpanel.getInstance().selectDate(ReelsUis.getDate(), date);
            if (listViewFragment != null) {
                ((VideoListViewFragment) listViewFragment).loadFilteredVideos(date, false);
            } else {
                useVideListViewFragment(date);
            }
        }
        drawerLayout.closeDrawer(drawer);
    }

    private void setOrientationByPlayerVisibility() {
        // Rotation is unlocked while the player shows, and portrait is locked while it is hidden.
        if (isPlayerVisible()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private boolean shouldUpdateDate() {
        // True when the adapter is empty or its newest date is less than ReelsUis.getDate(); the
        // code relies on later days having larger values.
        return datesAdapter.getCount() == 0 || datesAdapter.getItem(0) < ReelsUis.getDate();
    }

    private void showCollectionTutorial() {
        // Points at the collect menu item and can only be dismissed through its button or back,
        // since outside clicks are ignored; the highlight is drawn at half scale.
        Target target = new ActionItemTarget(this, R.id.collectItem);
        ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
        co.hideOnClickOutside = false;
        collectShowcaseVew = ShowcaseView.insertShowcaseView(target, this, R.string.showcase_collect_item_menu_title, R.string.showcase_collect_item_menu_message, co);
        collectShowcaseVew.setScaleMultiplier(0.5f);
    }

    private void showRelativeVideo() {
        // Posts ShowRelativeVideoEvent on the bus; this activity has no subscriber for it.
        ReelsManager.getInstance().bus.post(new ShowRelativeVideoEvent());
    }

    /**
     * Sizes showcaseFrame to cover the area below the action bar and points a buttonless tutorial
     * at it. For example, a 1080 px wide screen gives 1080 × 0.5625 = 607.5, which is truncated to
     * 607 px.
     */
    private void showTutorial() {
        ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
        co.hideOnClickOutside = false;
        co.noButton = true;
        View showCaseFrame = findViewById(R.id.showcaseFrame);
        showCaseFrame.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) showCaseFrame.getLayoutParams();

        // 16:9 frame over the player area
        final int height = (int) (ReelsUis.getScreenWidth(this) * 0.5625f), actionBarHeight = ReelsUis.getActionBarHeight(this);
        layoutParams.height = height;
        layoutParams.topMargin = actionBarHeight;
        showcaseView = ShowcaseView.insertShowcaseView(new ViewTarget(showCaseFrame), this, R.string.showcase_fragment_title, R.string.showcase_fragment_message, co);
    }

    private void updateDatesAndVideos() {
        // Resets the drawer to the last ten days ending today, then reloads today's videos.
        initDates();
        reloadVideos(ReelsUis.getDate());
    }

    private void updatePlayerMarginTop() {
        // The top margin is 0 in landscape so the player can reach the top edge, and the default
        // action bar height otherwise.
        final int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height);
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) playerFragmentContainer.getLayoutParams());
        layoutParams.topMargin = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : actionBarHeight;
    }

    /**
     * Shows the collection list and unchecks the date row. The fragment is replaced and the index
     * and title reset only when no collection list exists yet, so repeated taps do not recreate
     * it.
     */
    protected void useCollectFragment() {
        collectButton.setSelected(true);
        drawerList.setItemChecked(currentDateIndex, false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(getCollageFragmentTag());
        if (fragment == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, getCollectListFragment(), getCollageFragmentTag())
                    .commit();
            // Reset after the row was unchecked; onActivityResult and selectDate treat -1 as "no
            // day selected".
            currentDateIndex = CURRENT_DATE_INDEX_DEFAULT_VALUE;
            actionBarTitleTextView.setText(R.string.collect_button_title);
        }
    }

    private void useVideListViewFragment() {
        useVideListViewFragment(ReelsUis.getDate());
    }

    /**
     * Always replaces the container with a fresh list for the date under the current source's tag,
     * and deselects the collection button.
     */
    private void useVideListViewFragment(int date) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, getNewListFragment(date), getListViewFragmentTag())
                .commit();
        collectButton.setSelected(false);
    }

}
