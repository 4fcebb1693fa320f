/*
 * Shows every launchable app stored in the local app table as a checklist, where a row's checkbox
 * marks the app as approved, and keeps that table in step with what is installed. onResume opens
 * the database helper and binds a cursor over all apps to CheckBoxAdapter. It starts the
 * PopulateDb background task once, which writes each launcher activity's label, package, PNG icon
 * and activity name and reports progress to the title bar and a dialog. When the task ends it
 * prunes stale rows and requeries the list. The menu swaps the cursor between all apps and
 * approved apps, and a tap toggles one row's approval.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AppList extends ListActivity {
  private static final int MENU_APPROVED_APPS = 1;
  private static final int MENU_ALL_APPS = 2;
  private static final int MENU_SEARCH_APPS = 3;
  private Cursor cursor;
  private AutoCompleteTextView filterText;
  CheckBoxAdapter mAdapter;
  /**
   * Static so that CheckBoxAdapter, a static nested class, can run its filter queries through it;
   * a new helper replaces it in every onResume and onPause closes it.
   */
  public static SmartLockDbAdapter mDbHelper;
  /**
   * Set when PopulateDb starts and cleared in its onPostExecute, so a resume during a running scan
   * does not start a second one; being static, it holds across activity instances.
   */
  private static boolean threadSafe = false;
  ProgressDialog dialog;
  private ProgressBar progress_circular;
  private ProgressBar progress_horizontal;
  TextView rightTitle;
  TextView emptyList;
  TextView topText;
  TextView leftText;
  Activity activity;
  LayoutInflater inflater;
  final private static boolean DEBUG = false;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;

    // Both window features must be requested before setContentView; the custom title layout then
    // supplies the progress bars and right-hand title that stay visible while the scan runs.
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE | Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.app_list);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_1);
    TextView tv = (TextView) findViewById(android.R.id.title);
    tv.setText("Installed Apps");
    progress_circular = (ProgressBar) findViewById(R.id.progress_circular);
    progress_circular.setVisibility(View.VISIBLE);
    progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
    progress_horizontal.setVisibility(View.VISIBLE);
    rightTitle = (TextView) findViewById(R.id.right_title);
    rightTitle.setVisibility(View.VISIBLE);
    emptyList = (TextView) findViewById(android.R.id.empty);
  }

  @Override
  protected void onResume() {
    mDbHelper = new SmartLockDbAdapter(this);
    mDbHelper.open();
    cursor = mDbHelper.fetchAllApps();
    startManagingCursor(cursor);

    if (!threadSafe) {
      new PopulateDb().execute(this);
      threadSafe = true;
    }
    // One adapter feeds both the list and the search box; a drop-down height of 0 hides the
    // suggestions, so typing one character or more only filters the list through
    // runQueryOnBackgroundThread.
    mAdapter = new CheckBoxAdapter(this, cursor);
    setListAdapter(mAdapter);

    filterText = (AutoCompleteTextView) findViewById(R.id.search_box);
    filterText.setAdapter(mAdapter);
    filterText.setDropDownHeight(0);
    filterText.setThreshold(1);

    // Populate the database the first time the app is opened.
    dialog = new ProgressDialog(this);
    // The dialog is created on every resume so that onProgressUpdate and onPostExecute always have
    // one to update, but it is shown only while the table has no rows; it cannot be cancelled, so
    // the first scan finishes before the list is used.
    if (mDbHelper.isEmpty()) {
      dialog.setMessage(getResources().getText(R.string.app_list_first_run));
      dialog.setIndeterminate(false);
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setCancelable(false);
      dialog.show();
      emptyList.setText("");
    }

    // Search
    Intent intent = getIntent();
    // A search intent replaces the all-apps cursor with the filtered one, and changeCursor closes
    // the cursor it replaces.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      cursor = mDbHelper.fetchFilterApps(query);
      mAdapter.changeCursor(cursor);
    }
    super.onResume();
  }

  /**
   * Draws the drawable at its intrinsic size into a new bitmap, using ARGB_8888 (4 bytes per
   * pixel) when it has any transparency and RGB_565 (2 bytes) when it is opaque.
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
            : Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * PNG is lossless, so the quality value has no effect; bindView later decodes these bytes back
   * into the row icon.
   */
  private byte[] bitmap2Bytes(Bitmap bm) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
    return baos.toByteArray();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_ALL_APPS, 0, "Show All Apps").setIcon(R.drawable.ic_menu_sort_alphabetically);
    menu.add(0, MENU_APPROVED_APPS, 0, "Show Approved Apps").setIcon(R.drawable.ic_menu_mark);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case MENU_APPROVED_APPS:
        // Each option closes the current cursor, fetches a new one and registers it as managed
        // before handing it to the adapter, so the activity still deactivates and requeries it
        // across lifecycle changes.
        cursor.close();
        cursor = mDbHelper.fetchApprovedApps();
        startManagingCursor(cursor);
        mAdapter.changeCursor(cursor);
        result = true;
        break;
      case MENU_ALL_APPS:
        cursor.close();
        cursor = mDbHelper.fetchAllApps();
        startManagingCursor(cursor);
        mAdapter.changeCursor(cursor);
        result = true;
        break;
      case MENU_SEARCH_APPS:
        cursor.close();
        cursor = mDbHelper.fetchAllApps();
        startManagingCursor(cursor);
        mAdapter.changeCursor(cursor);
        result = true;
        break;
      default:
    }
    return result;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Retries the toggle once a second until it stops throwing SQLiteException, for example while
    // the background scan is writing. The loop runs on the UI thread and ends only after a
    // successful write.
    boolean error = true;
    while (error) {
      try {
        mDbHelper.toggleApprove(id);
        error = false;
      } catch (SQLiteException sql) {
        // Protection against exceptions.
        Log.e("SQLiteException", sql.toString());
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
      }
    }
    // The checkbox, the row's third child (index 2), is flipped at once for visible feedback; the
    // requery then reloads the stored approved values for every row.
    RelativeLayout view = (RelativeLayout) v;
    CheckBox check = (CheckBox) view.getChildAt(2);
    check.setChecked(!check.isChecked());
    mAdapter.getCursor().requery();
  }

  private static class CheckBoxAdapter extends CursorAdapter {
    LayoutInflater inflater;
    ViewHolder holder;

    public CheckBoxAdapter(Context context, Cursor c) {
      super(context, c);
    }

    @Override
    public String convertToString(Cursor cursor) {
      // Gives the search box the app_name of a chosen row; getColumnIndexOrThrow throws if the
      // cursor lacks that column.
      final int columnIndex = cursor.getColumnIndexOrThrow("app_name");
      return cursor.getString(columnIndex);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
      // A null constraint, as when the filter is cleared, returns the full list; otherwise
      // fetchFilterApps runs on the filter's worker thread.
      if (constraint == null) {
        return mDbHelper.fetchAllApps();
      }
      return mDbHelper.fetchFilterApps(constraint);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
      // Reuses the holder that newView stored in the row's tag, and decodes the icon from its
      // stored PNG blob on every bind.
      holder = (ViewHolder) v.getTag();

      holder.text.setText(c.getString(c.getColumnIndex("app_name")));
      holder.checkbox.setChecked(c.getInt(c.getColumnIndex("approved")) == 1);

      byte[] iconBytes = c.getBlob(c.getColumnIndex("icon"));
      holder.icon.setImageBitmap(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));

    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
      inflater = LayoutInflater.from(context);
      View v = inflater.inflate(R.layout.app_item, parent, false);

      holder = new ViewHolder();

      holder.text = ((TextView) v.findViewById(R.id.text1));
      holder.icon = ((ImageView) v.findViewById(R.id.icon));
      holder.checkbox = ((CheckBox) v.findViewById(R.id.checkboximage));

      // CursorAdapter calls bindView right after newView, so these values are set again there
      // together with the icon.
      holder.text.setText(c.getString(c.getColumnIndex("app_name")));
      holder.checkbox.setChecked(c.getInt(c.getColumnIndex("approved")) == 1);

      v.setTag(holder);

      return v;
    }

    static class ViewHolder {
      TextView text;
      ImageView icon;
      CheckBox checkbox;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Closing the helper and cursor here pairs with onResume reopening both; any exception is only
    // logged, so the pause still completes.
    try {
      mDbHelper.close();
      cursor.close();
    } catch (Exception e) {
      Log.v("GoldFishView onPause()", e.toString());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private class PopulateDb extends AsyncTask<Context, Integer, Long> {

    @Override
    protected Long doInBackground(Context... context) {
      PackageManager pm = getPackageManager();
      // The task opens its own helper with the passed context, so its writes do not depend on the
      // activity's helper, which onPause may close mid-scan.
      SmartLockDbAdapter mDbHelper = new SmartLockDbAdapter(context[0]);
      mDbHelper.open();
      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Only activities matching MAIN with the LAUNCHER category are stored, one row per launcher
      // activity.
      List<ResolveInfo> mApps = getPackageManager().queryIntentActivities(mainIntent, 0);

      final int count = mApps.size();
      for (int i = 0; i < count; i++) {
        ResolveInfo content = mApps.get(i);
        Drawable icon = null;
        try {
          // When the package cannot be found, the default activity icon is stored instead.
          icon = pm.getApplicationIcon(content.activityInfo.packageName);
        } catch (PackageManager.NameNotFoundException e1) {
          e1.printStackTrace();
          icon = pm.getDefaultActivityIcon();
        }

        // Retry until the database accepts the write.
        while (!mDbHelper.updateApp(
            (String) pm.getApplicationLabel(content.activityInfo.applicationInfo),
            content.activityInfo.packageName, bitmap2Bytes(drawableToBitmap(icon)),
            content.activityInfo.name)) {
          // The whole update, including the icon conversion, repeats once a second until updateApp
          // returns true.
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Reports the share of items finished before this one: with 40 apps, i = 10 gives
        // (10/40)·100 = 25, and the last item gives 97 (97.5 truncated).
        publishProgress((int) (((float) i / count) * 100));
      }
      mDbHelper.close();
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      // Runs on the UI thread and shows the same percentage as the title bar's secondary progress
      // and in the first-run dialog.
      progress_horizontal.setSecondaryProgress(progress[0]);
      dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Long result) {
      try {
        // Hides the title progress, dismisses the dialog and sets the empty-list text. It then
        // prunes rows through the activity's static helper, since the task's own helper is already
        // closed, and requeries so the pruned rows disappear. The finally block clears threadSafe
        // even if a view throws, so a later resume can scan again.
        progress_circular.setVisibility(View.GONE);
        progress_horizontal.setVisibility(View.GONE);
        rightTitle.setVisibility(View.GONE);
        setProgressBarIndeterminateVisibility(false);
        if (dialog != null) {
          dialog.dismiss();
        }
        if (emptyList != null) {
          emptyList.setText(getResources().getText(R.string.approved_empty_list));
          // Prune the database
          mDbHelper.removeOldApps();
          mAdapter.getCursor().requery();
        }
      } catch (Exception e) {
        // Ignored; the views may no longer be usable.
      } finally {
        threadSafe = false;
      }
    }
  }
}
