/*
 * Settings screen showing app version, device id, sync dates, photo storage volume and screen
 * metrics, with buttons to reset data sets, back up the database, delete old photos, send a log
 * and open a store listing. onCreate makes sure AppState.database exists, inflates the layout,
 * creates the MailSender and attaches the shared clickListener to each button; the send-log button
 * also gets a long-click listener. Each click except back ends in refreshInfo, which rereads every
 * shown value so resets and cleanups appear at once. Data work goes through
 * AppState.getDatabase(), file work through the AppUtils storage directories.
 */
package de.bravonor.baumobil;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import app.model.BaseActivity;
import app.data.BaumobilDao;
import state.AppState;
import mail.MailSender;

public class SystemInfo extends BaseActivity  {
    /**
     * Set to this in onCreate; the listeners and refreshInfo read it, so they rely on onCreate
     * having run first.
     */
    private Context context = null;

    /**
     * Null until onCreate builds it; sendErrorLog calls it without a null check.
     */
    private MailSender mailer = null;

    private String backupPath = null;

    private boolean enabled = false;


    /**
     * Attached in onCreate to the send-log button. Returning true consumes the long press, so the
     * regular click does not fire as well.
     */
    final View.OnLongClickListener resetLongClickListener = new  View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            AppUtils.vibrate2(v.getContext());
            if (id==R.id.btn_reset1) {
                AppState.getDatabase().clearData(8);
            }
            return true;
        }
    };


    final View.OnClickListener clickListener = new View.OnClickListener() {

        // Deletes photos older than 21 days from the current and the old photo folder
        private void deleteOldFiles() {
            try {
                if (AppUtils.checkStoragePermission(SystemInfo.this)) {
                    File folder = AppUtils.getPhotoStorageDir();
                    Calendar calendar = Calendar.getInstance();
                    // The window start is now minus 21 days; a run on day 30 of the year gives day
                    // 9, and anything last modified before that instant is deleted.
                    calendar.add(Calendar.DAY_OF_YEAR, - 21);
                    Date windowstart = calendar.getTime();
                    // If the folder is missing, listFiles returns null and the loop throws; the
                    // outer catch logs it and the old folder is then not processed.
                    for (File listFile : folder.listFiles()) {
                        // compareTo above zero means the window start is later than the file time,
                        // that is, the file is older than 21 days. Only top-level entries are
                        // checked.
                        if (windowstart.compareTo(new Date(listFile.lastModified())) > 0) {
                            try {
                                listFile.delete();
                            } catch (Exception ex) {
                                Log.e("bau-mobil", "Delete Records Fotodokumentation(Cleanup):" + ex.getMessage());
                            }
                        }
                    }
                    folder = AppUtils.getOldPhotoStorageDir();
                    for (File listFile : folder.listFiles()) {
                        if (windowstart.compareTo(new Date(listFile.lastModified())) > 0) {
                            try {
                                listFile.delete();
                            } catch (Exception ex) {
                                Log.e("bau-mobil", "Delete Old Records Fotodokumentation(Cleanup):" + ex.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", "cleanFotos: " + ex.getMessage());
            }
        }

        // Backs up with the flag true and Startactivity.activeInstance; a returned path longer
        // than five characters counts as success, the same test send-log uses. Without storage
        // permission nothing happens.
        private void createBackup() {
            try {
                if (AppUtils.checkStoragePermission(SystemInfo.this)) {
                    String Path = AppState.getDatabase().getDatabase().createBackup(true, Startactivity.activeInstance);
                    if (Path.length()>5) {
                        Toast.makeText(context, context.getString(R.string.progress_DatabaseBackup), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (IOException e) {

                Log.e("bau-mobil", "create Backup");
            }
        }


        @Override
        public void onClick(View v) {
            final int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            switch (id) {


                case R.id.btn_sendLog  : {
                    // Sends the database backup with the log; without a backup only the log is sent
                    if (AppUtils.checkStoragePermission(SystemInfo.this)) {
                        Log.i("bau-mobil", "Storage Permission Granted");
                        try {
                            // Here the backup is made with the flag false; a path of five
                            // characters or fewer counts as a failed backup and falls back to
                            // mailing the log alone.
                            String Path = AppState.getDatabase().getDatabase().createBackup(false, Startactivity.activeInstance);
                            Log.i("bau-mobil", "Backup Database to:" + Path);
                            if (Path.length() > 5) {
                                AppUtils.sendDatabaseLog(v.getContext(), false, backupPath);
                            } else {
                                Log.i("bau-mobil", "Send Log without Database");
                                sendErrorLog(null);
                            }
                        } catch (IOException e) {
                            Log.e("bau-mobil", "exception create Backup:" + e.getMessage());
                            Log.d("bau-mobil", "exception create Backup Stacktrace:" + e.getStackTrace());
                            // A failed backup still sends the log without an attachment.
                            sendErrorLog(null);
                        } catch (Exception ex) {
                            Log.e("bau-mobil", "send Error Log" + ex.getLocalizedMessage());
                        }
                    }
                    break;
                    }
                case R.id.btn_reset1 : {
                    // The reset codes are passed to the DAO as they stand.
                    AppState.getDatabase().resetData(1);
                    break;
                }

                case R.id.btn_reset2 : {
                    AppState.getDatabase().resetData(2);
                    break;
                }

                case R.id.btn_reset3 : {
                    AppState.getDatabase().resetData(3);
                    break;
                }
                case R.id.btn_reset4 : {
                    AppState.getDatabase().resetData(4);
                    // Besides its reset, this button clears the same data set as the long-click
                    // handler.
                    AppState.getDatabase().clearData(8);
                    break;
                }
                case R.id.btn_reset5 : {
                    AppState.getDatabase().resetData(5);
                    break;
                }
                case R.id.btn_backup  : {
                    // The reset runs first, so the backup reflects the data after it.
                    AppState.getDatabase().resetData(777);
                    createBackup();
                    break;
                }
             case R.id.btn_cleanfoto: {
                deleteOldFiles();
                 break;
                  }

                case R.id.MENU_BACK_BUTTON  : {
                    SystemInfo.this.finish();
                    // Returns instead of breaking because the activity is finishing and needs no
                    // refresh.
                    return;
                }
                case R.id.btn_quicksupport  : {
                    openQuickSupport();
                    break;
                }
            }
            // Also runs for any clicked id without a case.
            refreshInfo();
        }
    };

    /**
     * Dates 1 to 4 are formatted as they come; date 5 hides the planning row when null, and
     * nothing here sets that row visible again.
     */
    private void refreshInfo() {
        TextView tv = ((TextView) findViewById(R.id.Versionsnummer));
        tv.setText(AppUtils.getAppVersionName(context));

        Date lu = AppState.getDatabase().getSyncDate(1);
        tv = ((TextView)findViewById(R.id.update_stammdaten));
        tv.setText(AppUtils.formatMediumDate(lu));

        lu = AppState.getDatabase().getSyncDate(2);
        tv = ((TextView)findViewById(R.id.update_mitarbeiter));
        tv.setText(AppUtils.formatMediumDate(lu));

        lu = AppState.getDatabase().getSyncDate(3);
        tv = ((TextView)findViewById(R.id.update_geraete));
        tv.setText(AppUtils.formatMediumDate(lu));

        lu = AppState.getDatabase().getSyncDate(4);
        tv = ((TextView)findViewById(R.id.update_bauvorhaben));
        tv.setText(AppUtils.formatMediumDate(lu));

        TableRow Tableplanung = (TableRow) findViewById(R.id.tableRowPlanung);
        lu = AppState.getDatabase().getSyncDate(5);
        if (! (lu == null) ) {
            tv = ((TextView)findViewById(R.id.update_planung));
            tv.setText(AppUtils.formatMediumDate(lu));
        } else {
            Tableplanung.setVisibility(View.GONE);
        }

        File folder  = AppUtils.getPhotoStorageDir();
        File oldfolder = AppUtils.getOldPhotoStorageDir();
        tv = ((TextView)findViewById(R.id.label_FotoVolume));
        String text = "";
        // With both folders the label shows their combined size; with only the current folder an
        // empty archive path is used; with no current folder the label stays empty.
        if ((!(oldfolder == null))&!(folder == null))  {
            text = context.getResources().getString(R.string.label_FotoVolume);
            text = MessageFormat.format(text,formatFolderSizes(folder.getAbsolutePath(),oldfolder.getAbsolutePath()));
        } else if (!(folder==null)) {
            text = context.getResources().getString(R.string.label_FotoVolume);
            text = MessageFormat.format(text,formatFolderSizes(folder.getAbsolutePath(),""));
        }
        tv.setText(text);

        String screensize = "";
        // Masks screenLayout down to its size bits and names the bucket.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            screensize = "XLarge";
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screensize = "Large";
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            screensize = "Normal";
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            screensize = "Small";
        } else  {
            // An unrecognised bucket shows the raw masked value, for example "Unown 0" when the
            // size is undefined.
            screensize ="Unown "+String.valueOf(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        }
        TextView Screensize = ((TextView)findViewById(R.id.textScreen2));
        Screensize.setText(screensize);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int densityDpi = metrics.densityDpi;
        Screensize = ((TextView)findViewById(R.id.textScreen1));
        Screensize.setText(getResources().getString(R.string.label_Screen)+String.valueOf(densityDpi)+" dpi");

        // Only the exact densities 240, 160 and 120 get a name; 320 or 480 dpi show "UDPI".
        if (densityDpi==240) {
            screensize ="HDPI";
        } else if (densityDpi==160) {
            screensize ="MDPI";
        } else if (densityDpi==120) {
            screensize ="LDPI";
        } else {
            screensize ="UDPI";
        }
        Screensize = ((TextView)findViewById(R.id.textScreen3));
        Screensize.setText(screensize);


    }

    /**
     * Opens a store listing through a market: URI; if no app handles that scheme the
     * ActivityNotFoundException is logged and nothing opens.
     */
    private void openQuickSupport() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.teamviewer.quicksupport.market&hl=de")));
        } catch (ActivityNotFoundException e) {
            Log.e("bau-mobil","InstallTeamViewerFromPlayStore :"+e.getMessage());
        }
    }

    /**
     * Sums the archive folder, if it exists, and the current folder, then scales into binary
     * units. For 1536 bytes, log(1536)/log(1024) is about 1.06, so unit 1 picks 'K' and 1536/1024
     * gives "1.5 KB". String.format uses the default locale, so a German device shows "1,5 KB".
     */
    private static String formatFolderSizes(final String path,final String archivpath){
        File oldfolder;
        File folder = new File(path);
        long total = 0L;
        long oldtotal;
        oldfolder = new File(archivpath);
        if (oldfolder.exists()) {
            oldtotal = folderSize(oldfolder);
            total = total + oldtotal;
        }
        if (folder.exists())  {
            oldtotal = folderSize(folder);
            total = total + oldtotal;
        } else {
            // A missing current folder returns "0" with no unit, even when the archive exists.
            return("0");
        }
       if (total < 1024L) {
            return total + " B" ;
        } else {
            final double db_total = total;
            final int    unit = (int) (Math.log(db_total) / Math.log(1024));
            final String pre = "" + ("KMGTPE").charAt(unit - 1);
            return String.format("%.1f %sB", db_total / Math.pow(1024, unit), pre);
        }
    }



    /**
     * Adds file lengths recursively; a directory that does not exist yields 0. An exception inside
     * a nested call is caught there, so only that subdirectory counts as 0 and the parent keeps
     * summing.
     */
    public static long folderSize(File directory) {
        try {
            if (directory.exists()) {
                File[] files = directory.listFiles();
                long length = 0;
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        length += folderSize(files[i]);
                    } else {
                        length += files[i].length();
                    }
                }
                return length;
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", " could not Read FolderSize :" + ex.getMessage());
        }
        return 0L;
    }

    /**
     * The mail body is the log header plus the version name, or "0" when package info is not
     * found. Mail is sent only if the mailer reports itself available; every caller here passes
     * null, so nothing is attached. Afterwards the soft keyboard is hidden, and any failure doing
     * so is ignored.
     */
    private void sendErrorLog(final URI backupPath ) {
        String Text="";

        String errormessage = getString(R.string.error_Log_Header);
        try{
            String Version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
          Text = errormessage+Version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Text = errormessage+"0";
        }

        if (mailer.isAvailable()) {
            mailer.sendMail("logs@mail.example","Android Fehler Log",Text,backupPath, AppUtils.getAppVersionName(context));
        }
        try{
            // Any view's window token belongs to this activity's window; update_geraete serves
            // that purpose.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.update_geraete)).getWindowToken(), 0);
        } catch (Exception ignore) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i_data) {
        super.onActivityResult(requestCode, resultCode, i_data);
    }



    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The DAO must exist before refreshInfo and the listeners call AppState.getDatabase().
            if ( AppState.database == null ) {
                AppState.database = new BaumobilDao(this);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", "Systen Info getSQLData:"+ex.getLocalizedMessage());
        }
        context = this;
        setContentView(R.layout.baumobil_systeminfo);
        // All wiring shares one try, so a failed lookup leaves later listeners unattached;
        // refreshInfo still runs in its own try below.
        try {
            mailer = new MailSender(context);

            ((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(clickListener);

            ((Button)findViewById(R.id.btn_reset1)).setOnClickListener(clickListener);
            ((Button)findViewById(R.id.btn_reset2)).setOnClickListener(clickListener);
            ((Button)findViewById(R.id.btn_reset3)).setOnClickListener(clickListener);
            ((Button)findViewById(R.id.btn_reset4)).setOnClickListener(clickListener);
            ((Button)findViewById(R.id.btn_reset5)).setOnClickListener(clickListener);
            ((Button)findViewById(R.id.btn_cleanfoto)).setOnClickListener(clickListener);

           Button sendLog = ((Button)findViewById(R.id.btn_sendLog));
           sendLog.setOnClickListener(clickListener);
           ((Button)findViewById(R.id.btn_quicksupport)).setOnClickListener(clickListener);
           sendLog.setOnLongClickListener(resetLongClickListener);

            ((Button)findViewById(R.id.btn_backup)).setOnClickListener(clickListener);

            ((TextView) findViewById(R.id.HardwareID)).setText(AppUtils.getDeviceId(this));
    } catch (Exception ex) {
            Log.e("bau-mobil", "Systen Info init Buttons:"+ex.getLocalizedMessage());
    }
        try {
            final TableRow Tableupdate = (TableRow) findViewById(R.id.tableRow9);
            refreshInfo();
        } catch (Exception ex) {
            Log.e("bau-mobil", " init Systen Info:"+ex.getLocalizedMessage());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

}
