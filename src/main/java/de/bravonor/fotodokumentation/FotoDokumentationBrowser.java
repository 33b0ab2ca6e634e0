/*
 * Shows a paged, scrollable list of photo documentation entries filtered by cost center, date
 * range and area ids, and opens or downloads a photo when one is tapped. The filter values come
 * from the saved state bundle if there is one, otherwise from the launching intent, and
 * onSaveInstanceState writes them back under the same keys. A LivePagedListBuilder over
 * PhotoDocumentationSourceFactory feeds the adapter through a LiveData observer. At the same time
 * a PhotoDocumentCheckTask runs, and its callback dismisses the loading dialog and invalidates the
 * current data source when it reports changes, so the list is queried again.
 */
package de.bravonor.fotodokumentation;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.task.PhotoDocumentCheckTask;

import app.sync.PhotoDownloadTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.PhotoDocumentationAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.ProgressDialog2;
import app.model.ResultCallback;

import app.model2.PhotoRecord;
import app.model2.PhotoDocumentation;

import datasource.PhotoDocumentationSourceFactory;

import androidx.paging.PagedList;
import androidx.paging.LivePagedListBuilder;

public class FotoDokumentationBrowser extends AppCompatActivity {
    /**
     * The trailing comma separates the class name from the message text in each log line.
     */
    private static final String logTag = FotoDokumentationBrowser.class
            .getSimpleName()
            + ",";

    private RecyclerView recyclerView = null;
    private PhotoDocumentationAdapter adapter = null;
    private ProgressDialog2 loadingDialog = null;
    private PhotoDownloadTask photoDownloadTask = null;
    private Date fromDate;
    private Date toDate;
    private int costCenter;
    /**
     * The default of 4 is replaced in onCreate by the screenorientation integer resource.
     */
    private int screenOrientation = 4;
    /**
     * onCreate replaces this with the list from the saved bundle or the intent, and the same list
     * is handed to the factory and the check task.
     */
    private ArrayList<Integer> areaIds = new ArrayList<>();

    /**
     * Every tap vibrates first, but only the back button acts, going through closeBrowser so a
     * running fetch task is cancelled.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            final int id = view.getId();
            AppUtils.vibrate2(view.getContext());
            if (id == R.id.MENU_BACK_BUTTON) {
                closeBrowser();
            }
        }
    };

    LiveData<PagedList<PhotoDocumentation>> items;
    PhotoDocumentationSourceFactory dataSource;
    PhotoDocumentCheckTask fetchTask;

    /**
     * The adapter and each PhotoDownloadTask both get this listener, so taps and download results
     * are handled here.
     */
    ResultCallback photoSelectListener = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            // Results that are not a PhotoRecord are dropped. Only an Exception shows the error
            // toast, and null is ignored silently.
            if (result == null || !(result instanceof PhotoRecord)) {
                if (result != null && result instanceof Exception) {
                    AppUtils.showToast(de.bravonor.fotodokumentation.FotoDokumentationBrowser.this, R.string.Dialog_DownloadFoto_Error);
                }

                return;
            }

            PhotoRecord photo = (PhotoRecord)result;
            // The plate field is used as a local file path, and whether that file exists decides
            // between downloading and opening.
            File f = new File(photo.plate);
            if (!f.exists()) {
                // A new task is created for each missing file, with photo.quality as its argument,
                // and given this same listener so its result comes back here.
                photoDownloadTask = new PhotoDownloadTask(de.bravonor.fotodokumentation.FotoDokumentationBrowser.this, photoSelectListener, photo);
                photoDownloadTask.execute(photo.quality);
            } else {

                new PhotoDocumentation(photo.sessionId);
                // The list scrolls to the photo's sortIndex before the detail screen opens.
                recyclerView.scrollToPosition(photo.sortIndex);

                // The screen intent is built from code 1250 and the photo's vehicleId, and the
                // quality value goes along as the SERVERID extra.
                Intent intent = AppUtils.buildScreenIntent(FotoDokumentationBrowser.this, 1250, photo.vehicleId);
                intent.putExtra("SERVERID", photo.quality);

                startActivity(intent);
                overridePendingTransition(R.anim.grow_fade_in_center, R.anim.shrink_fade_out_center);
            }

        }

    };

    /**
     * Receives the check task's result, which is cast to a List. The dialog is dismissed whatever
     * arrives. Any exception, including a bad cast or a null items value before the first page, is
     * only logged.
     */
    public ResultCallback fotoDokuListener = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            try {

                // Dismissing first means an empty or failed check still removes the loading
                // dialog.
                dismissDialog();
                if (result != null && ((List) result).size() > 0) {
                    if (((List) result).size() > 0) {
                        Log.d("bau-mobil", logTag + " Data List changed");
                        AppUtils.showToast(de.bravonor.fotodokumentation.FotoDokumentationBrowser.this, R.string.Dialog_FotoDokuUpdate);


                        // refresh List
                        items.getValue().getDataSource().invalidate();
                    }
                }
            } catch (Exception e) {
                Log.e("bau-mobil", logTag + "OnFotoDokuChanged: " + e.getMessage());
            }
        }
    };

    /**
     * Expects a Boolean, and true invalidates the source and shows the update toast. Like
     * fotoDokuListener, it logs any exception.
     */
    private ResultCallback absenceListener = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            try {

                dismissDialog();

                if (result != null && (Boolean) result) {
                    Log.d("bau-mobil", logTag + " Data List changed");
                    // Invalidating makes LivePagedListBuilder ask the factory for a fresh source
                    // with the same filters, and the observer then receives a new PagedList.
                    items.getValue().getDataSource().invalidate();
                    AppUtils.showToast(de.bravonor.fotodokumentation.FotoDokumentationBrowser.this, R.string.Dialog_FotoDokuUpdate);
                }
            } catch (Exception e) {
                Log.e("bau-mobil", logTag + " abwesenheit UpdateOnValueChanged:" + e.getMessage());
            }
        }
    };

    /**
     * Does nothing when no dialog was created or it is already hidden.
     */
    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Cancels the fetch task with interruption only while it is RUNNING. Exceptions from that
     * check are swallowed so finish and the slide animation always run.
     */
    public void closeBrowser() {
        try {
            if (fetchTask != null && fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
                fetchTask.cancel(true);

            }

        } catch (Exception e) {
        }
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        closeBrowser();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the thumbnail size is reloaded here, and the list and adapter are kept as they are.
        super.onConfigurationChanged(newConfig);

        AppUtils.loadThumbnailSize(de.bravonor.fotodokumentation.FotoDokumentationBrowser.this);
        Log.d("bau-mobil", logTag + " onConfigurationChanged:" + String.valueOf(newConfig.orientation));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenOrientation = getResources().getInteger(R.integer.screenorientation);

        // Restored state wins over intent extras. A missing date defaults to the current time, and
        // a missing cost center defaults to 0.
        if (savedInstanceState != null) {
            fromDate = new Date(savedInstanceState.getLong("FROMDATE", new Date().getTime()));
            toDate = new Date(savedInstanceState.getLong("TODATE", new Date().getTime()));
            costCenter = savedInstanceState.getInt("KOSTENSTELLE", 0);
            areaIds = savedInstanceState.getIntegerArrayList("BEREICH");
        } else {
            fromDate = new Date(getIntent().getLongExtra("FROMDATE", new Date().getTime()));
            toDate = new Date(getIntent().getLongExtra("TODATE", new Date().getTime()));
            costCenter = getIntent().getIntExtra("KOSTENSTELLE", 0);
            areaIds = getIntent().getIntegerArrayListExtra("BEREICH");
        }

        AppUtils.loadThumbnailSize(de.bravonor.fotodokumentation.FotoDokumentationBrowser.this);
        setContentView(R.layout.fotodokumentation_uebersicht);

        recyclerView = (RecyclerView)findViewById(R.id.Fotodoku_recycler_view);
        adapter = new PhotoDocumentationAdapter(photoSelectListener);

        // Pages are loaded ten items at a time.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(10)
                .build();
        dataSource = new PhotoDocumentationSourceFactory(costCenter, fromDate, toDate, areaIds);

        items = (new LivePagedListBuilder<>(dataSource,config)).build();
        // A new PagedList arrives after each invalidate. The loading dialog opens only for an
        // empty list while fetchTask is null.
        items.observe(this, new Observer<PagedList<PhotoDocumentation>>() {
            @Override
            public void onChanged(PagedList<PhotoDocumentation> cats) {
                if (cats.size() == 0 && fetchTask == null)
                {
                    loadingDialog = new ProgressDialog2(FotoDokumentationBrowser.this);
                    loadingDialog.show();
                }
                adapter.submitList(cats);
                // notifyDataSetChanged after submitList forces every visible row to rebind.
                adapter.notifyDataSetChanged();
            }


        });

        // The check task gets the application context rather than the activity. The cost center is
        // passed as an execute parameter only when it is positive, otherwise execute gets no
        // parameters.
        fetchTask = new PhotoDocumentCheckTask(getApplicationContext(), fromDate, toDate, fotoDokuListener, areaIds);
        if (costCenter > 0) {
            fetchTask.execute(costCenter);
        } else {
            fetchTask.execute();
        }



        // The ID extra is read from the launching intent's extras.
        Bundle b = getIntent().getExtras();

        int person_id = b.getInt("ID");



        final ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));
        actionbar.setDisplayShowTitleEnabled(false);
        // enable the custom title view
        actionbar.setDisplayOptions(actionbar.getDisplayOptions() | 0x10);

        // A custom title view with the camera icon on the left. The 12dp icon padding is converted
        // to pixels for this display.
        TextView tv = new TextView(actionbar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_company, 0, 0, 0);
        tv.setText(R.string.main_Fotodokumentation_title);
        tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, actionbar.getThemedContext().getResources().getDisplayMetrics()));

        // The title keeps its content size and is centered vertically on the left.
        final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv.setLayoutParams(layout);
        actionbar.setCustomView(tv);
        actionbar.setDisplayShowCustomEnabled(true);

        ((TextView)findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(clickListener);
        TextView cancelButton = (TextView)findViewById(R.id.MENU_CANCEL_BUTTON);

        TextView absenceTitle = (TextView)findViewById(R.id.Title_Abwesenheiten);


        // A default LinearLayoutManager stacks the entries vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key still goes to super, and the framework then calls onBackPressed, which runs
        // closeBrowser.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Stores the same keys onCreate reads, so a recreated activity keeps its filters rather
        // than going back to the intent extras.
        outState.putLong("FROMDATE", fromDate.getTime());
        outState.putLong("TODATE", toDate.getTime());
        outState.putInt("KOSTENSTELLE", costCenter);
        outState.putIntegerArrayList("BEREICH", areaIds);
        super.onSaveInstanceState(outState);
    }

}
