/*
 * Home screen of the child lock: shows the approved apps from the local table as an icon grid,
 * launches the tapped one, and mirrors the lock state reported by broadcasts and the service's
 * static flags. onCreate loads preferences, the sound pool and views and wires the enable button.
 * onResume checks the stored version, registers three receivers, opens the database, binds
 * ApplicationsAdapter and sets the initial state; onPause undoes the receivers and the database.
 * setState keeps the state that both the menu, disabled while locked, and the back key, swallowed
 * while locked, read.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

public class Approved extends Activity {
  /**
   * Lock states recorded by setState and read by onPrepareOptionsMenu; APP_LIST is a menu item id
   * that shares the value 0 with NOT_RUNNING but is unrelated to it.
   */
  private static final int NOT_RUNNING = 0;
  private static final int IS_RUNNING = 1;
  private static final int SMART_LOCKED = 2;
  private static final int APP_LIST = 0;
  private int state = NOT_RUNNING;
  /**
   * True only after setState(SMART_LOCKED) while the stored type is Child Lock; onKeyDown reads it
   * to block the back key.
   */
  private boolean isLocked = false;
  private Context context;
  private Cursor cursor;
  private SmartLockDbAdapter mDbHelper;
  private GridView grid;
  private TextView empty;
  private TextView status;
  private Button enable_button;
  /**
   * Holds the last tapped grid row id, so the dialog's yes handler, which runs later, unapproves
   * that row.
   */
  private long mId;
  SharedPreferences sharedSettings;
  private BroadcastReceiver lockOnReceiver;
  private BroadcastReceiver lockOffReceiver;
  private BroadcastReceiver serviceStateReceiver;

  private SoundPool soundPool;
  private HashMap<Integer, Integer> soundPoolMap;
  private Context mcontext;
  public static final int SOUND_EXPLOSION = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);
    // The no-title feature must be requested before setContentView, which is why this comes first.
    if (sharedSettings.getBoolean("fullscreen", false)) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    setContentView(R.layout.approved);
    // Volume keys then adjust the music stream, the same stream the sound pool plays on.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Set before initSounds, which loads the sound through this context.
    mcontext = this;

    initSounds();

    grid = (GridView) findViewById(R.id.GridView01);
    empty = (TextView) findViewById(R.id.empty);
    status = (TextView) findViewById(R.id.status);
    enable_button = (Button) findViewById(R.id.enable);

    context = this;

    // Turn on the child lock.
    enable_button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only when the accessibility service is set up and setSmartLocktype succeeds is the type
        // saved as Child Lock and the controller started; otherwise a click does nothing.
        if (SmartLockController.isAccessibilityServiceSetup(context)) {
          if (SmartLockController.setSmartLocktype(context, "Child Lock")) {
            SharedPreferences.Editor editor = sharedSettings.edit();
            editor.putString("smartlock_type", "Child Lock");
            editor.commit();
            SmartLockController.startItUp(context, true);
          }
        }
      }
    });
  }

  @Override
  protected void onResume() {
    Eula.show(this);
    try {
      // A stored VERSION of 0 means none was saved yet, so the current versionCode is stored
      // without a dialog; after that, a higher installed versionCode shows the update dialog.
      if (sharedSettings.getInt("VERSION", 0) == 0) {
        SharedPreferences.Editor editor = sharedSettings.edit();
        editor.putInt("VERSION", getPackageManager().getPackageInfo("com.ellero.smartlock.lite",
            PackageManager.GET_META_DATA).versionCode);
        editor.commit();
      } else if (sharedSettings.getInt("VERSION", 0) < getPackageManager().getPackageInfo(
          "com.ellero.smartlock.lite", PackageManager.GET_META_DATA).versionCode) {
        SmartLockController.showUpatedDialog(this);
      }

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // The lock was turned on.
    lockOnReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        setState(SMART_LOCKED);
      }
    };
    this.registerReceiver(lockOnReceiver, new IntentFilter("com.goldfishview.smartlock.ACTION_SMARTLOCK_ON"));
    // The lock was turned off.
    lockOffReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        setState(IS_RUNNING);
      }
    };
    this.registerReceiver(lockOffReceiver, new IntentFilter("com.goldfishview.smartlock.ACTION_SMARTLOCK_OFF"));
    // Follow the accessibility service starting up and shutting down.
    IntentFilter serviceStateFilter =
        new IntentFilter("com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_OFF");
    serviceStateFilter.addAction("com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_ON");
    serviceStateReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent i) {
        // The filter holds only two actions, so anything other than SERVICE_ON means the service
        // stopped.
        if (i != null) {
          if (i.getAction().equals("com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_ON")) {
            setState(IS_RUNNING);
          } else {
            setState(NOT_RUNNING);
          }
        }
      }
    };
    registerReceiver(serviceStateReceiver, serviceStateFilter);

    mDbHelper = new SmartLockDbAdapter(this);
    mDbHelper.open();
    cursor = mDbHelper.fetchApprovedApps();
    startManagingCursor(cursor);

    // moveToFirst returns false when there are no approved apps, and the empty text then replaces
    // the grid.
    if (!cursor.moveToFirst()) {
      empty.setVisibility(View.VISIBLE);
      grid.setVisibility(View.GONE);
    } else {
      empty.setVisibility(View.GONE);
      grid.setVisibility(View.VISIBLE);
    }

    ApplicationsAdapter mAdapter = new ApplicationsAdapter(this, cursor);

    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        mId = id;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Looks up the row's package and activity name to build an explicit launcher intent; the
        // lookup cursor is closed as soon as both strings are read.
        Cursor c = mDbHelper.fetchIntentToLanuch(id);
        c.moveToFirst();
        intent.setComponent(new ComponentName(c.getString(c
            .getColumnIndex("package_name")), c.getString(c
            .getColumnIndex("intent"))));
        c.close();

        SmartLockAccessibility.launchReset = true;

        // If no installed activity matches, for example after an uninstall, the dialog's yes
        // button toggles approval off for mId, and the requery drops the row from the grid.
        if (isIntentAvailable(mcontext, intent)) {
          startActivity(intent);
        } else {
          new AlertDialog.Builder(mcontext)
              .setMessage(
                  "There was a problem launching this application.\nYou might have uninstalled it.\nDo you want to remove this application from the Launcher?")
              .setTitle("Problem").setCancelable(true)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  mDbHelper.toggleApprove(mId);
                  cursor.requery();
                }
              })

              .setNegativeButton(android.R.string.no, null).show();
        }
      }
    });

    grid.setAdapter(mAdapter);

    try {
      // The initial state comes from the service's static flags, but only when the stored type is
      // Child Lock; any exception while reading them falls back to NOT_RUNNING.
      if (SmartLockService.isRunning
          && sharedSettings.getString("smartlock_type", "Lock Off").equals("Child Lock")) {
        if (SmartLockService.smartLocked) {
          setState(SMART_LOCKED);
        } else {
          setState(IS_RUNNING);
        }
      } else {
        setState(NOT_RUNNING);
      }
    } catch (Exception e) {
      setState(NOT_RUNNING);
    }
    super.onResume();
  }

  /**
   * Returns true when at least one activity resolves the intent; an empty result gives false.
   */
  public static boolean isIntentAvailable(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
    return list.size() > 0;
  }

  @Override
  protected void onPause() {
    // Must unregister exactly the three receivers that onResume registered, because unregistering
    // a receiver that is not registered throws IllegalArgumentException.
    mDbHelper.close();
    unregisterReceiver(lockOnReceiver);
    unregisterReceiver(lockOffReceiver);
    unregisterReceiver(serviceStateReceiver);
    super.onPause();
  }

  private static class ApplicationsAdapter extends CursorAdapter {
    ViewHolder holder;

    public ApplicationsAdapter(Context context, Cursor apps) {
      super(context, apps);
    }

    /**
     * Sets the name and decodes the icon from the stored PNG blob on every bind, since grid cells
     * are reused for other rows.
     */
    public void bindView(View v, Context mcontext, Cursor c) {
      holder = (ViewHolder) v.getTag();
      holder.text.setText(c.getString(c.getColumnIndex("app_name")));

      byte[] iconBytes = c.getBlob(c.getColumnIndex("icon"));
      holder.icon.setImageBitmap(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
    }

    public View newView(Context mcontext, Cursor c, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(mcontext);
      View v = inflater.inflate(R.layout.app_item_grid, parent, false);

      holder = new ViewHolder();

      holder.icon = ((ImageView) v.findViewById(R.id.icon));
      holder.text = ((TextView) v.findViewById(R.id.text1));

      holder.text.setText(c.getString(c.getColumnIndex("app_name")));
      // The marquee ellipsis with horizontal scrolling lets long names scroll within the fixed
      // cell width instead of wrapping.
      holder.text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      holder.text.setHorizontallyScrolling(true);
      holder.text.setHorizontalFadingEdgeEnabled(true);

      v.setTag(holder);
      return v;
    }

    static class ViewHolder {
      TextView text;
      ImageView icon;
    }
  }

  @Override
  protected void onDestroy() {
    soundPool.release();
    super.onDestroy();
  }

  private void initSounds() {
    // Up to 4 sounds can play at once on the music stream; the id returned by load is stored under
    // SOUND_EXPLOSION for playSound.
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    soundPoolMap = new HashMap<Integer, Integer>();
    soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(mcontext, R.raw.pop1, 1));
  }

  public void playSound(int sound) {
    AudioManager mgr = (AudioManager) mcontext.getSystemService(Context.AUDIO_SERVICE);
    int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Plays the mapped sound once (loop 0) at normal rate 1.0 with priority 1, using the music
    // stream's current volume for both channels.
    soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
  }

  /**
   * Volume keys play the sound and return false, so the system still changes the volume; the back
   * key is swallowed with a toast while locked, and all other keys take the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        playSound(SOUND_EXPLOSION);
        result = false;
        break;
      case KeyEvent.KEYCODE_VOLUME_UP:
        playSound(SOUND_EXPLOSION);
        result = false;
        break;
      case KeyEvent.KEYCODE_BACK:
        if (isLocked) {
          Toast.makeText(getApplicationContext(), "Locked: Press the Home Key", Toast.LENGTH_SHORT)
              .show();
          result = true;
        } else {
          result = super.onKeyDown(keyCode, event);
        }
        break;
      default:
        result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, APP_LIST, 0, "Add Apps to Approved Launcher").setIcon(R.drawable.ic_menu_add);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs before each time the menu is shown; group 0 holds the only item, so adding apps is
    // blocked while the lock is on.
    if (state == SMART_LOCKED) {
      menu.setGroupEnabled(0, false);
    } else {
      menu.setGroupEnabled(0, true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case APP_LIST:
        Intent i = new Intent(this, AppList.class);
        startActivity(i);
        result = true;
        break;
      default:
    }
    return result;
  }

  /**
   * Records the state for the menu. IS_RUNNING and SMART_LOCKED change the views and isLocked only
   * when the stored type is Child Lock, so for other types only the field changes; NOT_RUNNING
   * always shows the button, clears the status and unlocks.
   */
  private void setState(int state) {
    this.state = state;
    switch (state) {
      case NOT_RUNNING:
        enable_button.setVisibility(View.VISIBLE);
        status.setText("");
        isLocked = false;
        break;
      case IS_RUNNING:
        if ("Child Lock".equals(sharedSettings.getString("smartlock_type", "Lock Off"))) {
          enable_button.setVisibility(View.INVISIBLE);
          status.setText(R.string.approved_unlocked);
          status.setTextColor(getResources().getColor(R.color.red));
          isLocked = false;
        }
        break;
      case SMART_LOCKED:
        if ("Child Lock".equals(sharedSettings.getString("smartlock_type", "Lock Off"))) {
          enable_button.setVisibility(View.INVISIBLE);
          status.setText(R.string.approved_locked);
          status.setTextColor(getResources().getColor(R.color.black));
          isLocked = true;
        }
        break;
      default:
        break;
    }
  }
}
