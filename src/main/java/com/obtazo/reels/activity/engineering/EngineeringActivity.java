/*
 * A debug menu that lists maintenance actions and runs the one the user taps. Each row is an
 * EngineerFunction: its getName gives the row text and its run does the work. Some actions close
 * the screen through finishWithOk, so the starting activity receives RESULT_OK. Others only reset
 * preferences, start a service or copy files, and leave the screen open. Clearing everything first
 * asks for confirmation in ClearAllDialogFragment, which calls back into this activity.
 */
package com.obtazo.reels.activity.engineering;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obtazo.reels.Constants;
import com.obtazo.reels.R;
import com.obtazo.reels.ReelsManager;
import com.obtazo.reels.model.db.DatabaseHelper;
import com.obtazo.reels.model.db.VideoSourceDao;
import com.obtazo.reels.scheduler.Action;
import com.obtazo.reels.scheduler.ScheduleIntentService;
import com.obtazo.reels.scheduler.Scheduler;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.ui.BaseActivity;
import com.obtazo.reels.utils.ui.ReelsUis;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EngineeringActivity extends BaseActivity {

    /**
     * The order of this array is the order of the list rows, and onItemClick looks up an entry by
     * the row position. Inserting or reordering entries changes which action each row runs.
     */
    private final EngineerFunction[] functions = new EngineerFunction[] {

    new EngineerFunction() {
      @Override
      public String getName() {
        return "Clear database";
      }

      @Override
      public void run() {
        // The confirmation dialog does the clearing. This entry only shows it, with an empty
        // fragment tag.
        ClearAllDialogFragment dialog = new ClearAllDialogFragment();
        dialog.show(getSupportFragmentManager(), "");
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "Clear today's videos";
      }

      @Override
      public void run() {
        // finishWithOk is passed as the Runnable to the object that deleteAllByDate returns,
        // instead of being called right away.
        ReelsManager.getInstance().deleteAllByDate(ReelsUis.getDate()).run(new Runnable() {
          @Override
          public void run() {
            finishWithOk();
          }
        });
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "Clear watched videos";
      }

      @Override
      public void run() {
        ReelsManager.getInstance().deleteWatchedIds();
        // Plain finish sets no result, so the caller gets the default RESULT_CANCELED, unlike the
        // other clearing actions.
        finish();
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "Notificaiton";
      }

      @Override
      public void run() {
        Intent serviceIntent = new Intent(EngineeringActivity.this, ScheduleIntentService.class);
        // The service is started with the enum constant's name as the intent action string.
        serviceIntent.setAction(Action.NOTIFY_USER.name());
        startService(serviceIntent);
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "test schedule fetch and notif";
      }

      @Override
      public void run() {
        ReelsManager.getInstance().deleteAllByDate(ReelsUis.getDate()).run(new Runnable() {
          @Override
          public void run() {
            // After today's videos are deleted, both image caches are emptied before the two test
            // schedules are set, so thumbnails are fetched again.
            ImageLoader.getInstance().clearDiscCache();
            ImageLoader.getInstance().clearMemoryCache();

            Scheduler.testScheduleFetchVideos(EngineeringActivity.this);
            Scheduler.testScheduleNotification(EngineeringActivity.this);
          }
        });
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "Show all tips";
      }

      @Override
      public void run() {
        // Resets the three tip flags to their defaults. The screen stays open, so more actions can
        // follow.
        Pref.getInstance().firstTimeEnterMain.setToDefaultValue();
        Pref.getInstance().firstSeeCollection.setToDefaultValue();
        Pref.getInstance().showWatchTutorial.setToDefaultValue();

      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "Reset Category";
      }

      @Override
      public void run() {
        Pref.getInstance().applyNewCategories.set(false);
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        return "Copy DB to file system";
      }

      @Override
      public void run() {
        DatabaseHelper.copyDbToFs();
      }
    }, new EngineerFunction() {

      @Override
      public String getName() {
        // The version row is built each time getName is called. If the package lookup throws
        // NameNotFoundException, info stays null and the row shows "?" and 0.
        PackageInfo info = null;
        try {
          info = getPackageManager().getPackageInfo( //
              getPackageName(), 0 //
              );
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        return String.format("versionName:%s versionCode:%d DEBUG:%s ServerType:%s", //
            info == null ? "?" : info.versionName, //
            info == null ? 0 : info.versionCode, //
            String.valueOf(false), //
            Constants.SERVER_TYPE.name() //
            );
      }

      @Override
      public void run() {
        // Tapping the version row copies the database, the same as the entry above it.
        DatabaseHelper.copyDbToFs();
      }
    }, new EngineerFunction() {
      @Override
      public String getName() {
        // The label reads the saved source on every getName call, so the current value appears
        // whenever the row text is requested.
        return "Tap to select Video Source. \nCurrent Source:" + Pref.getInstance().videoSource.get();
      }

      @Override
      public void run() {
        final CharSequence[] items = new CharSequence[] { //
          VideoSourceDao.Source.DEFAULT.getSource(),//
          VideoSourceDao.Source.A.getSource(),//
          VideoSourceDao.Source.B.getSource(),//
          VideoSourceDao.Source.C.getSource()//
        };

        // -1 tells setSingleChoiceItems to check no item. The loop picks the first item whose text
        // equals the saved source, ignoring case.
        int checkedItem = -1;
        final String savedSource = Pref.getInstance().videoSource.get();
        for (int i = 0; i < items.length; i++) {
          final String curSource = items[i].toString();
          if (curSource.toLowerCase().equals(savedSource.toLowerCase())) {
            checkedItem = i;
            break;
          }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(EngineeringActivity.this);
        builder.setTitle("Select video source");
        // The click listener is empty on purpose: the dialog's ListView keeps the checked position
        // itself, and the Yes handler reads it from there.
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
          }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            ListView lw = ((AlertDialog) dialog).getListView();
            // Nothing checked (the saved source matched no item and none was picked): keep it.
            if (lw.getCheckedItemPosition() == ListView.INVALID_POSITION) {
              return;
            }
            String selectedSource = (String) lw.getAdapter().getItem(lw.getCheckedItemPosition());
            Toast.makeText(EngineeringActivity.this, "You select source: " + selectedSource, Toast.LENGTH_SHORT).show();
            // The manager is switched to the new source, then the choice is saved to preferences,
            // then the screen closes with RESULT_OK.
            ReelsManager.getInstance().setVideoSource(selectedSource);
            Pref.getInstance().videoSource.set(selectedSource);
            finishWithOk();
          }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {}
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
    } //
  };

  /**
   * ArrayAdapter shows each item's toString in R.id.text. Because toString returns getName, the
   * rows show the names.
   */
  private abstract static class EngineerFunction {
    public abstract String getName();

    public abstract void run();

    @Override
    public String toString() {
      return getName();
    }
  }

  private ListView listView;

  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, EngineeringActivity.class);
    return intent;
  }

  /**
   * Every action that changes stored videos or the video source closes the screen through here,
   * except "Clear watched videos".
   */
  private void finishWithOk() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_engineering);

    listView = (ListView) findViewById(R.id.listView);

    listView.setAdapter(new ArrayAdapter<EngineerFunction>( //
        this, R.layout.item_engineering_function, R.id.text, functions));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header view, so the row position is also the index into functions.
        functions[position].run();
      }
    });
  }

  /**
   * The positive button casts getActivity() to EngineeringActivity, so this fragment only works
   * inside that activity. The negative button has a null listener, so it just dismisses the
   * dialog.
   */
  public static class ClearAllDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage("clear all?").setPositiveButton("Clear", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          ReelsManager.getInstance().deleteVideos();
          ReelsManager.getInstance().deleteWatchedIds();
          ((EngineeringActivity) getActivity()).finishWithOk();
        }
      }).setNegativeButton("Cancel", null);
      // Create the AlertDialog object and return it
      return builder.create();
    }
  }
}
