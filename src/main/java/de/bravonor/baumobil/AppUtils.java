package de.bravonor.baumobil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import app.model.ContactProfileReader;
import app.model.ContainerListDialog;
import app.model.ResultCallback;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.Employee;
import app.model2.HourRecording;
import app.task.ErrorLogUploadTask;
import app.task.FotoDocumentSyncTask;
import app.task.OrderSendTask;
import app.task.PhotoUploadTask2;
import app.task.RegisterTransferItemsTask;
import state.AppState;

/**
 * Helpers that every screen uses: the screen router, dialogs and toasts, date formats, device and app information,
 * runtime permissions, NFC, and the start of the background uploads.
 */
public class AppUtils {

    /**
     * Gives "AppUtils," in front of every log message of this class.
     */
    private static final String LOG_PREFIX = AppUtils.class.getSimpleName() + ",";

    /** Request code of the runtime permission request of the start screen. */
    public static final int PERMISSION_REQUEST_CODE = 977;

    /**
     * The buttons of a dialog. Positive = OK / Yes, negative = Cancel / No, neutral = Abort.
     */
    public enum DialogButtons {
        OK, OKCANCEL, YESNO, YESNOABORT
    }

    /** The phone's telephony service, set by the start screen (network quality for uploads). */
    public static TelephonyManager telephonyManager = null;

    /** Position of the chosen article group in the article search and order screens, kept across screens. */
    public static int pendingSync = 0;
    /** Position of the chosen article subgroup in the article search and order screens, kept across screens. */
    public static int retryCount = 0;

    /**
     * Kept so that sendFotos doesn't start a second upload while one is unfinished. It is cleared
     * only by cancelFotoUpload.
     */
    private static PhotoUploadTask2 photoUploadTask = null;

    // ------------------------------------------------------------------------------------------------
    // Screens
    // ------------------------------------------------------------------------------------------------

    private static final String PKG = "de.bravonor.";

    /** Screen id → Activity class name. Ids whose screen is not in the app are missing here. */
    private static final Map<Integer, String> SCREENS = new HashMap<Integer, String>();

    static {
        // Several ids share one Activity (50/150, 310/1300, 610/630, 611/612, 651/652). For 310,
        // 612 and 630, buildScreenIntent tells them apart by extras.
        SCREENS.put(1, PKG + "baumobil.Startactivity");
        SCREENS.put(50, PKG + "anmeldung.AnmeldungInfo");
        SCREENS.put(150, PKG + "anmeldung.AnmeldungInfo");
        SCREENS.put(880, PKG + "anmeldung.AnmeldungVoreinstellungen");
        SCREENS.put(100, PKG + "stundenerfassung.ErfassungVoreinstellungen");
        SCREENS.put(101, PKG + "stundenerfassung.ErfassungMitarbeiter");
        SCREENS.put(102, PKG + "stundenerfassung.ErfassungMitarbeiterZeiten");
        SCREENS.put(104, PKG + "stundenerfassung.ErfassungFahrer");
        SCREENS.put(105, PKG + "stundenerfassung.ErfassungGeraete");
        SCREENS.put(120, PKG + "stundenerfassung.ErfassungZusatzInfo");
        SCREENS.put(121, PKG + "stundenerfassung.ErfassungZusammenfassung");
        SCREENS.put(200, PKG + "zulagenerfassung.ZulagenErfassungInfo");
        SCREENS.put(201, PKG + "zulagenerfassung.ErfassungZulagen");
        SCREENS.put(202, PKG + "zulagenerfassung.Zulagenauswahl");
        SCREENS.put(220, PKG + "zulagenerfassung.ZulagenVoreinstellungen");
        SCREENS.put(225, PKG + "zulagenerfassung.ZulagenErfassung_Zusammenfassung");
        SCREENS.put(300, PKG + "stundenInfo.StundenInfo");
        SCREENS.put(400, PKG + "geraetemenue.Geraete_Menu");
        SCREENS.put(460, PKG + "geraetemenue.geraetedetails.Menu_GeraetScannen");
        SCREENS.put(463, PKG + "geraetemenue.geraetedetails.GeraeteDetailsHost");
        SCREENS.put(464, PKG + "geraetemenue.GeraeteStandort");
        SCREENS.put(465, PKG + "geraetemenue.geraetedetails.GeraeteContainer");
        SCREENS.put(466, PKG + "geraetemenue.geraetedetails.GeraeteMerkmale");
        SCREENS.put(470, PKG + "geraetemenue.GeraeteStandort2");
        SCREENS.put(480, PKG + "geraetemenue.GeraeteTermine2");
        SCREENS.put(500, PKG + "leistungserfassung.LeistungsErfassungBASInfo");
        SCREENS.put(501, PKG + "leistungserfassung.ErfassungLeistungenBAS");
        SCREENS.put(502, PKG + "leistungserfassung.Leistungerfassung_edit_BAS");
        SCREENS.put(503, PKG + "leistungserfassung.LeistungenBAS_Zusammenfassung");
        SCREENS.put(504, PKG + "leistungserfassung.Leistungerfassung_edit_BAS_MIT");
        SCREENS.put(510, PKG + "leistungserfassung.LeistungsVerzeichnisInfo");
        SCREENS.put(550, PKG + "leistungserfassung.LeistungsErfassungLVInfo");
        SCREENS.put(560, PKG + "leistungserfassung.LeistungsErfassung_LV");
        SCREENS.put(561, PKG + "leistungserfassung.LeistungNachtragErfassung");
        SCREENS.put(563, PKG + "leistungserfassung.LeistungsErfassung_LV_Taetigkeit");
        SCREENS.put(565, PKG + "leistungserfassung.LeistungsErfassung_LV_Zusammenfassung");
        SCREENS.put(566, PKG + "leistungserfassung.LeistungsVerzeichnis");
        SCREENS.put(600, PKG + "materialerfassung.BestellungErfassen");
        SCREENS.put(601, PKG + "materialerfassung.BestellungPositionErfassung");
        SCREENS.put(602, PKG + "materialerfassung.BestellungWarenkorb");
        SCREENS.put(605, PKG + "materialerfassung.BestellungAbschluss");
        SCREENS.put(606, PKG + "materialerfassung.BestellungHistorie");
        SCREENS.put(610, PKG + "geraeteerfassung.Geraetezugang");
        SCREENS.put(611, PKG + "geraeteerfassung.GeraeteAbgang");
        SCREENS.put(612, PKG + "geraeteerfassung.GeraeteAbgang");
        SCREENS.put(613, PKG + "geraeteerfassung.GeraeteHistory");
        SCREENS.put(620, PKG + "geraeteerfassung.GeraeteErfassung_Werte");
        SCREENS.put(630, PKG + "geraeteerfassung.Geraetezugang");
        SCREENS.put(640, PKG + "geraeteerfassung.GeraeteVeraenderungInfo");
        SCREENS.put(641, PKG + "geraeteerfassung.GeraeteVeraenderungVoreinstellungen");
        SCREENS.put(642, PKG + "geraeteerfassung.GeraeteVeraenderungGeraete");
        SCREENS.put(643, PKG + "geraeteerfassung.GeraeteTransferAbgangGeraete");
        SCREENS.put(644, PKG + "geraeteerfassung.GeraeteVeraenderungUbersicht");
        SCREENS.put(645, PKG + "geraeteerfassung.GeraeteTransferZugangGeraete");
        SCREENS.put(650, PKG + "materialerfassung.MaterialErfassungInfo");
        SCREENS.put(651, PKG + "materialerfassung.MaterialErfassung"); SCREENS.put(652, PKG + "materialerfassung.MaterialErfassung");
        SCREENS.put(655, PKG + "materialerfassung.MaterialerfassungUbersicht");
        SCREENS.put(660, PKG + "geraeteerfassung.GeraeteTransferAbgang");
        SCREENS.put(661, PKG + "geraeteerfassung.GeraeteTransferZugang");
        SCREENS.put(662, PKG + "geraeteerfassung.GeraeteTransferHistorieTreeView");
        SCREENS.put(800, PKG + "nachunternehmererfassung.NachunternehmerInfo");
        SCREENS.put(801, PKG + "nachunternehmererfassung.NachunternehmerErfassung1");
        SCREENS.put(802, PKG + "nachunternehmererfassung.NachunternehmerErfassung2");
        SCREENS.put(803, PKG + "nachunternehmererfassung.NachunternehmerUbersicht");
        SCREENS.put(850, PKG + "werkstattauftrag.WerkstattAuftragErfassungInfo");
        SCREENS.put(851, PKG + "werkstattauftrag.WerkstattAuftragErfassung");
        SCREENS.put(854, PKG + "werkstattauftrag.Werkstattauftrag_Zusammenfassung");
        SCREENS.put(1200, PKG + "fotodokumentation.FotodokumentationInfo");
        SCREENS.put(1201, PKG + "fotodokumentation.FotodokumentationErfassung");
        SCREENS.put(1220, PKG + "fotodokumentation.FotoBrowserMakeChoice");
        SCREENS.put(1250, PKG + "fotodokumentation.ShowFoto");
        SCREENS.put(1260, PKG + "planung.AbwesendheitChoice");
        SCREENS.put(310, PKG + "report.WebReports");
        SCREENS.put(1300, PKG + "report.WebReports");
        SCREENS.put(1800, PKG + "report.WebReportViewer");
        SCREENS.put(2201, PKG + "settings.SettingsMain");
        SCREENS.put(2202, PKG + "baumobil.SystemInfo");
        SCREENS.put(70100, PKG + "report.TagesuebersichtReport");
        SCREENS.put(70101, PKG + "report.MitarbeiterAbwesenheitsReport");
        SCREENS.put(70102, PKG + "fotodokumentation.FotoDokumentationBrowser");
    }

    /**
     * The intent that opens a screen by its number (main-menu id or step of a job).
     * Screens whose order-based variant exists (100, 120) open that variant when the app records hours per order.
     * A screen number without a screen in the app (7000, 466) gives an intent without a
     * target: the caller can still add its extras, and starting it fails with an ActivityNotFoundException
     * (logged by the callers) instead of opening a wrong screen.
     *
     * @param ctx      a context
     * @param screenId the screen number
     * @param recId    the record id or position for the screen, passed as extra "ID"
     * @return the intent
     */
    public static Intent buildScreenIntent(Context ctx, int screenId, int recId) {
        // Null for an id without an entry.
        String className = SCREENS.get(screenId);
        // The settings switch overrides the map for 100 and 120, even though both ids have entries
        // of their own.
        if ((screenId == 100 || screenId == 120) && AppState.getSettings().isAuftragbezogen()) {
            className = PKG + "stundenerfassung.auftragbezogen."
                    + (screenId == 100 ? "ErfassungVoreinstellungen" : "ErfassungZusatzInfo");
        }
        Intent intent = new Intent();
        if (className != null) {
            intent.setClassName(ctx, className);
        } else {
            // The intent is still returned without a component, so the extras below are added as
            // usual.
            Log.w("bau-mobil", LOG_PREFIX + "no screen for id " + screenId);
        }
        switch (screenId) {
            case 310:
                // month overview: the reports screen with the personnel calendar (report 1) chosen
                intent.putExtra("REPORT", 1);
                break;
            case 612:
                // device report: the device-out list in report mode
                recId = -999;
                break;
            case 630:
                intent.putExtra("FREIMELDUNG", true);
                break;
            case 1800:
                intent.putExtra("URL", AppState.getSettings().getShopUrl());
                break;
            default:
                break;
        }
        // Put last, so the 612 value set above is the one that goes out.
        intent.putExtra("ID", recId);
        return intent;
    }

    /**
     * The intent that opens the entry screen of one device of the recording: performance devices (booked by time)
     * open ErfassungLeistungsGeraet, the others ErfassungTagesGeraet with the device's capture mode as extra "MODUS"
     * (1 = hours counter, 2 = km counter, 8/9 = telematics, else a day entry).
     *
     * @param ctx      a context
     * @param pos      the device's position in the recording's device list (extra "ID")
     * @param deviceId the device (cost centre id)
     * @return the intent
     */
    public static Intent buildDeviceIntent(Context ctx, int pos, int deviceId) {
        DeviceTimesheet device = null;
        if (AppState.recording != null) {
            // With no recording or an unknown id, device stays null: the day-entry screen then
            // opens with MODUS 0.
            device = (DeviceTimesheet) AppState.recording.getDevices().findById(deviceId);
        }
        Intent intent = new Intent();
        if (device != null && device.hourly) {
            intent.setClassName(ctx, PKG + "stundenerfassung.ErfassungLeistungsGeraet");
        } else {
            intent.setClassName(ctx, PKG + "stundenerfassung.ErfassungTagesGeraet");
            intent.putExtra("MODUS", device != null ? device.mode : 0);
        }
        intent.putExtra("ID", pos);
        return intent;
    }

    // ------------------------------------------------------------------------------------------------
    // Feedback, toasts and dialogs
    // ------------------------------------------------------------------------------------------------

    /**
     * Short vibration as click feedback, if switched on in the settings.
     */
    public static void vibrate2(Context context) {
        try {
            // The settings are read inside the try, so any failure only logs and skips the
            // vibration.
            if (context == null || !AppState.getSettings().isVibrating()) {
                return;
            }
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists from Android 8. Older devices use the millisecond call.
                // Both vibrate for 30 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(30);
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", LOG_PREFIX + "vibrate:" + e.getMessage());
        }
    }

    /**
     * Short toast with a text resource.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast in the middle of the screen on a coloured background.
     *
     * @param duration {@link Toast#LENGTH_SHORT}, {@link Toast#LENGTH_LONG}, or seconds (2 and more: a long toast)
     */
    public static void showToastWithGravity(Context context, int resId, int backgroundRes, int duration) {
        showStyledToast(context, context.getString(resId), backgroundRes, duration);
    }

    /**
     * Toast with a text in the middle of the screen on a coloured background.
     *
     * @param duration {@link Toast#LENGTH_SHORT}, {@link Toast#LENGTH_LONG}, seconds or milliseconds
     */
    public static void showToastText(Context context, String text, int backgroundRes, int duration) {
        showStyledToast(context, text, backgroundRes, duration);
    }

    /**
     * Long toast in the middle of the screen on a coloured background.
     */
    public static void showToastWithBackground(Context context, int resId, int backgroundRes) {
        showStyledToast(context, context.getString(resId), backgroundRes, Toast.LENGTH_LONG);
    }

    @SuppressWarnings("deprecation")
    private static void showStyledToast(Context context, String text, int backgroundRes, int duration) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundResource(backgroundRes);
        // The toast gets the application context, so it can outlive the calling screen.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // LENGTH_SHORT (0) and anything below stay short. LENGTH_LONG (1) and any count from 2 up,
        // seconds or milliseconds, become long: 3 or 3500 both give a long toast. Toast knows only
        // these two lengths.
        toast.setDuration(duration >= 2 || duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Dialog with a message resource and the given buttons.
     *
     * @param listener told the button pressed ({@link DialogInterface#BUTTON_POSITIVE} …); may be null
     */
    public static AlertDialog showResourceDialog(Context context, int messageRes, DialogButtons buttons,
                                                 DialogInterface.OnClickListener listener) {
        return showDialog(context, context.getString(messageRes), buttons, 0, listener);
    }

    /**
     * Dialog with a message and the given buttons.
     */
    public static AlertDialog showStyledDialog(Context context, String message, DialogButtons buttons,
                                               DialogInterface.OnClickListener listener) {
        return showDialog(context, message, buttons, 0, listener);
    }

    /**
     * Dialog with a warning sign (e.g. a pushed message).
     */
    public static AlertDialog showWarningDialog(Context context, String message, DialogButtons buttons,
                                                DialogInterface.OnClickListener listener) {
        return showDialog(context, message, buttons, R.drawable.waring, listener);
    }

    /**
     * Dialog with an icon.
     */
    public static AlertDialog showIconDialog(Context context, String message, DialogButtons buttons, int iconRes,
                                             DialogInterface.OnClickListener listener) {
        return showDialog(context, message, buttons, iconRes, listener);
    }

    /**
     * Dialog for an error the user can't fix: the message and OK.
     */
    public static AlertDialog showCriticalErrorDialog(Context context, String message) {
        return showDialog(context, message, DialogButtons.OK, android.R.drawable.ic_dialog_alert, null);
    }

    private static AlertDialog showDialog(Context context, String message, DialogButtons buttons, int iconRes,
                                          final DialogInterface.OnClickListener listener) {
        // Every button passes its BUTTON_POSITIVE, NEGATIVE or NEUTRAL value to the listener.
        // Without a listener the button only dismisses.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Back and touches outside don't close the dialog, so it ends only through a button.
        builder.setCancelable(false);
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        switch (buttons) {
            case OK:
                builder.setPositiveButton(R.string.btn_ok, onClick);
                break;
            case OKCANCEL:
                builder.setPositiveButton(R.string.btn_ok, onClick);
                builder.setNegativeButton(android.R.string.cancel, onClick);
                break;
            case YESNO:
                builder.setPositiveButton(R.string.btn_YES, onClick);
                builder.setNegativeButton(R.string.btn_NO, onClick);
                break;
            case YESNOABORT:
                builder.setPositiveButton(R.string.btn_YES, onClick);
                builder.setNegativeButton(R.string.btn_NO, onClick);
                // The neutral button is the abort choice and shows the platform's cancel text.
                builder.setNeutralButton(android.R.string.cancel, onClick);
                break;
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the containers (sub cost centres) booked to a cost centre.
     */
    public static void showContainerDialog(CostCenter costCenter, FragmentActivity activity) {
        ContainerListDialog.newInstance(activity, costCenter, 0, 0)
                .show(activity.getSupportFragmentManager(), "containerlist");
    }

    /**
     * Shows the children (e.g. the devices carried) of a cost centre.
     */
    public static void showChildren(CostCenter costCenter, FragmentActivity activity) {
        ContainerListDialog.newInstance(activity, costCenter, 1, 0)
                .show(activity.getSupportFragmentManager(), "childrenlist");
    }

    /**
     * Lets the user choose devices that are not yet in the recording; the callback receives the chosen
     * device ids as an {@code ArrayList<Integer>}.
     */
    public static void showAddDeviceDialog(Activity activity, HourRecording recording, final ResultCallback callback) {
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        final ArrayList<String> names = new ArrayList<String>();
        // Devices already in the recording are left out of the choice. Without a recording, all
        // devices are offered.
        ArrayList<Integer> used = recording != null ? recording.getDeviceIds() : new ArrayList<Integer>();
        // Only one of these two fixed column names reaches the ORDER BY, never user text.
        String order = AppState.getSettings().isSortGeraetByNumber() ? "ID_Kostenstelle" : "Bezeichnung";
        Cursor c = AppState.getDatabase().getDatabase().getReadableDatabase().rawQuery(
                "SELECT ID_Kostenstelle, Bezeichnung FROM Geraete ORDER BY " + order, null);
        try {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                if (!used.contains(id)) {
                    ids.add(id);
                    // Each row shows the id before the name, e.g. id 12 with name "Walze" gives
                    // "12 Walze".
                    names.add(id + " " + c.getString(1));
                }
            }
        } finally {
            c.close();
        }
        // Indexed like ids and names. The multi-choice listener updates it in place, and OK reads
        // it.
        final boolean[] checked = new boolean[ids.size()];
        new AlertDialog.Builder(activity)
                .setTitle(R.string.btn_Geraet_txt)
                .setMultiChoiceItems(names.toArray(new String[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Integer> chosen = new ArrayList<Integer>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                chosen.add(ids.get(i));
                            }
                        }
                        // Nothing is reported when no device was ticked or there is no callback.
                        if (callback != null && chosen.size() > 0) {
                            callback.onResult(chosen);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Thin wrapper for ContextCompat.getColorStateList.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    // ------------------------------------------------------------------------------------------------
    // Dates
    // ------------------------------------------------------------------------------------------------

    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd.MM.yyyy HH:mm:ss",
            "dd.MM.yyyy",
    };

    /**
     * Reads a date as stored in the database or sent by the server (ISO forms, with or without zone and
     * milliseconds, or "dd.MM.yyyy"), or a medium date as shown on screen.
     *
     * @return the date, or null for null, an empty or an unreadable text
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        // A trailing "Z" is rewritten as "+00:00" so the zone patterns read the text as UTC.
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+00:00";
        }
        // Longest patterns first. A pattern counts only if it uses up the whole text, so
        // "2024-03-12T08:15:30" is not taken as the bare date by "yyyy-MM-dd".
        for (String pattern : PARSE_PATTERNS) {
            // A new format on each try, because SimpleDateFormat is not thread-safe. Locale.ROOT
            // keeps parsing independent of the device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            // Strict parsing rejects e.g. "2024-02-30" instead of rolling it over to March.
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        try {
            // Last try: the device's medium date form in the default locale. This parse may accept
            // text that only begins with a date.
            return DateFormat.getDateInstance(DateFormat.MEDIUM).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        // Locale.ROOT keeps stored and sent texts free of the device language. The time zone is
        // the device's default.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /**
     * @return ISO date-time with milliseconds and zone, e.g. "2024-03-12T08:15:30.000+01:00" (record dates)
     */
    public static String formatTimestampWithZone(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", date);
    }

    /**
     * @return ISO date-time with milliseconds, local time, e.g. "2024-03-12T00:00:00.000" (business dates)
     */
    public static String formatIsoDateMillis(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS", date);
    }

    /**
     * @return e.g. "2024-03-12"
     */
    public static String formatIsoDate(Date date) {
        return format("yyyy-MM-dd", date);
    }

    /**
     * @return the moment in UTC, e.g. "2024-03-12T07:15:30Z"
     */
    public static String formatIsoDateUtc(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // The moment is moved to UTC and "Z" is a literal, e.g. 08:15:30 at +01:00 becomes
        // "07:15:30Z".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @return local date-time without zone, e.g. "2024-03-12T08:15:30" (last-update filters)
     */
    public static String formatIsoTimestamp(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss", date);
    }

    /**
     * @return local date-time, e.g. "2024-03-12 08:15:30" (function parameters of the data service)
     */
    public static String formatDateTime(Date date) {
        return format("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * @return e.g. "12.03.2024"
     */
    public static String formatGermanDate(Date date) {
        return format("dd.MM.yyyy", date);
    }

    /**
     * @return e.g. "12.03.2024" (shown and stored day values)
     */
    public static String formatDate(Date date) {
        return format("dd.MM.yyyy", date);
    }

    /**
     * @return the day in the device's medium form, e.g. "12.03.2024" or "Mar 12, 2024"
     */
    public static String formatMediumDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * @return the day in the device's long form, e.g. "12. März 2024"
     */
    public static String formatLongDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /**
     * @return a stored or shown date text in the device's short form, e.g. "12.03.24"; "" if it can't be read
     */
    public static String formatShortDate(String text) {
        Date date = parseDate(text);
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * @return e.g. "Di., 12.03.2024"
     */
    public static String formatDateWithWeekday(Date date) {
        if (date == null) {
            return "";
        }
        // The weekday is in the device language, while the day-month-year order stays fixed.
        return new SimpleDateFormat("EEE, dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    /**
     * @return an amount (hours) with two decimals, e.g. "7,50"
     */
    public static String formatDuration(double hours) {
        // Grouping and decimal signs follow the default locale: 1234.5 gives "1.234,50" in German
        // and "1,234.50" in English.
        return new DecimalFormat("#,##0.00").format(hours);
    }

    /**
     * @return the day at 0:00
     */
    public static Date truncateToDay(Date date) {
        // Uses the device's default time zone, so the day starts at local midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @return the number of whole days from the date to today (negative for a future date); 0 for null
     */
    public static int daysSince(Date date) {
        if (date == null) {
            return 0;
        }
        long diff = truncateToDay(new Date()).getTime() - truncateToDay(date).getTime();
        // Rounding absorbs days of 23 or 25 hours around daylight-saving changes: 23 h / 24 h =
        // 0.96 rounds to 1.
        return (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
    }

    // ------------------------------------------------------------------------------------------------
    // Device and app
    // ------------------------------------------------------------------------------------------------

    /**
     * @return the id this device is registered under: its ANDROID_ID, or an id built from the hardware when that
     * is shorter than 16 characters
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or shorter ANDROID_ID is replaced, so the result always has at least 16
        // characters.
        if (androidId == null || androidId.length() < 16) {
            androidId = buildFallbackDeviceId();
        }
        return androidId;
    }

    /**
     * @return a 16-digit id built from the device's build properties
     */
    public static String buildFallbackDeviceId() {
        // Each % binds before +, and the leading string turns every + into concatenation. The
        // result is "35" followed by six single digits, 8 characters in all, e.g. a BOARD of 7
        // characters adds "7".
        String id = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        long hash = new UUID(id.hashCode(), (Build.MANUFACTURER + Build.MODEL).hashCode()).getMostSignificantBits();
        // Math.abs drops the minus sign of a negative hash, so only digits are appended.
        String digits = id + String.valueOf(Math.abs(hash));
        // Longer results are cut to 16 characters. Shorter ones are padded with trailing zeros,
        // e.g. "35123456789" becomes "3512345678900000".
        return digits.length() > 16 ? digits.substring(0, 16) : String.format(Locale.ROOT, "%-16s", digits).replace(' ', '0');
    }

    /**
     * @return manufacturer and model, e.g. "samsung SM-T395"
     */
    public static String getDeviceName(Context context) {
        String model = Build.MODEL;
        // Avoids naming the maker twice when the model already starts with it, compared
        // case-insensitively.
        if (model.toLowerCase(Locale.ROOT).startsWith(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return Build.MANUFACTURER + " " + model;
    }

    /**
     * @return e.g. "BauMobil/2.4.1 (Android 14; samsung SM-T395)"
     */
    public static String buildUserAgent(Context context) {
        return "BauMobil/" + getAppVersionName(context) + " (Android " + Build.VERSION.RELEASE + "; "
                + getDeviceName(context) + ")";
    }

    /**
     * @return the package that installed the app (e.g. the Play Store), or null when it was side-loaded
     */
    @SuppressWarnings("deprecation")
    public static String getInstallerPackage(Context context) {
        try {
            // Any failure also gives null, the same as a side-loaded install.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the app's version name, or "0.0"
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }
    }

    /**
     * The locale of the app's resources, not necessarily the JVM default.
     */
    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 the configuration holds a locale list, and its first entry is the UI
            // locale.
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * The device owner as far as the phone knows him (profile of the contacts app), to suggest the user name.
     */
    public static Employee getEmployeeInfo(Context context) {
        Employee employee = new Employee();
        ContactProfileReader.ProfileData profile = ContactProfileReader.readProfile(context);
        List<String> names = profile.getNames();
        if (names.size() > 0) {
            // The text "null" is removed anywhere in the name before the split.
            String name = names.get(0).replace("null", "").trim();
            employee.userName = name;
            // The last blank splits the name: "Ann Marie Lee" gives first name "Ann Marie" and
            // name "Lee". A single word goes wholly into name.
            int blank = name.lastIndexOf(' ');
            if (blank > 0) {
                employee.firstName = name.substring(0, blank);
                employee.name = name.substring(blank + 1);
            } else {
                employee.name = name;
            }
        }
        return employee;
    }

    /**
     * @return 1 when connected by Wi-Fi, 2 when connected by the mobile network, 0 when offline
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than Wi-Fi, including mobile, Ethernet and VPN, counts as 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    // ------------------------------------------------------------------------------------------------
    // Permissions and device features
    // ------------------------------------------------------------------------------------------------

    private static String[] requiredPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // WRITE_EXTERNAL_STORAGE is asked only below Android 10. POST_NOTIFICATIONS exists only
        // from Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * @return the runtime permissions the app needs and doesn't have yet (may be empty)
     */
    public static String[] getMissingPermissions(Activity activity) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * @return true when all the permissions are granted (also for none)
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A call with no permissions gets an empty array, and the loop then returns true as well.
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer comes to the activity with request code {@link #PERMISSION_REQUEST_CODE}.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        // An empty list is not requested, so no answer with PERMISSION_REQUEST_CODE arrives.
        if (permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * @return true when the app may write the shared storage (always on Android 10 and later, where it writes
     * only its own folders)
     */
    public static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Below Android 10 only. From then on nothing is asked and no answer arrives.
     */
    public static void requestStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * @return true when Google Play services are installed and up to date (needed for the barcode scanner)
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * True when the hardware has NFC, even if it is switched off.
     */
    public static boolean hasNfcFeature(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * False without an adapter, so a device without NFC reads as disabled.
     */
    public static boolean isNfcEnabled(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Sends NFC tags held to the device to the activity (onNewIntent) while it is in the foreground.
     */
    public static void enableNfcDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return;
        }
        // SINGLE_TOP delivers the tag to onNewIntent of the running activity instead of starting a
        // new copy.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a PendingIntent must state its mutability. Foreground dispatch needs a
        // mutable one so the system can add the tag data.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        // With null filters and tech lists, every tag goes to this activity. Call this only while
        // the activity is in the foreground, and undo it with disableNfcDispatch before it leaves.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public static void disableNfcDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * @return true when the developer options of the device are switched on
     */
    public static boolean isDevelopmentSettingsEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * @return true when the app runs as an Android app on a Chromebook (no Play-services barcode scanner there)
     */
    public static boolean isChromeApp() {
        // Matches device names ending in "_cheets" or starting with "cheets_". A null name gives
        // false.
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    /**
     * @return true when the device shows the dark theme
     */
    public static boolean isNightMode(Activity activity) {
        // Only the night bits of uiMode are compared. An undefined night mode counts as not dark.
        int mode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Creates the notification channel of the push messages and the upload progress.
     */
    public static void createNotificationChannel2(Context context) {
        // Notification channels exist only from Android 8. Creating a channel with the same id
        // again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(
                        context.getString(R.string.default_notification_channel_id),
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Files and pictures
    // ------------------------------------------------------------------------------------------------

    private static File appFilesDir() {
        // A fixed path under the external storage root, in the package's own data folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/de.bravonor.baumobil/files");
    }

    /**
     * @return the folder the photos are taken into (created if needed)
     */
    public static File getPhotoStorageDir() {
        File folder = new File(appFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!folder.exists()) {
            // The folder is returned whether or not mkdirs succeeded.
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * @return the photo folder of older app versions (shared pictures folder)
     */
    public static File getOldPhotoStorageDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BauMobil");
    }

    /**
     * @return edge length in px of the photo thumbnails on this screen (96 dp); also kept in
     * {@link AppState#thumbnailSize} for the server queries
     */
    public static int loadThumbnailSize(Context context) {
        // 96 dp in px depends on the screen density, e.g. 288 px at density 3.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96,
                context.getResources().getDisplayMetrics());
        AppState.thumbnailSize = size;
        return size;
    }

    /**
     * @return the picture, or null for no or unreadable data
     */
    public static Bitmap decodeBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // decodeByteArray returns null for data it can't read.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * @return the path of the app's SQLite database file
     */
    public static String getDatabasePath(Context context) {
        return context.getDatabasePath("bau-mobil.db").getAbsolutePath();
    }

    /**
     * @return package names of the apps that can pick a picture (photo browser choice in the settings)
     */
    public static List<String> getPhotoGalleryApps(Application application) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The set drops apps that appear with several pick activities and keeps the order the
        // system reports.
        LinkedHashSet<String> packages = new LinkedHashSet<String>();
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(intent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return new ArrayList<String>(packages);
    }

    private static Intent pdfIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI only serves to find the apps that take a PDF. Its path and type are what the
        // match uses.
        intent.setDataAndType(Uri.parse("content://de.bravonor.baumobil/report.pdf"), "application/pdf");
        return intent;
    }

    /**
     * @return package names of the apps that can show a PDF
     */
    public static Collection<String> getPdfViewerNames(Context context) {
        LinkedHashSet<String> packages = new LinkedHashSet<String>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(pdfIntent(), 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    /**
     * @return the activity of an app that shows PDFs, or null when the app can't
     */
    public static ComponentName getPdfViewerComponent(Context context, String packageName) {
        // Null when the package can't open PDFs or isn't installed.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(pdfIntent(), 0)) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        return null;
    }

    /**
     * Deletes the downloaded report PDFs.
     */
    public static void deleteOldPdfFiles() {
        File[] files = appFilesDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only .pdf files directly in the folder, in any letter case. Folders such as Pictures
            // are left alone.
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                if (!file.delete()) {
                    Log.w("bau-mobil", LOG_PREFIX + "could not delete " + file.getName());
                }
            }
        }
    }

    /**
     * Lets the VM free memory before a memory-hungry step (pictures).
     */
    public static void freeMemory() {
        // Both calls are only requests to the VM, so there is no promise of freed memory.
        System.runFinalization();
        Runtime.getRuntime().gc();
    }

    // ------------------------------------------------------------------------------------------------
    // Background uploads
    // ------------------------------------------------------------------------------------------------

    /**
     * Starts the upload of the photos of the photo documentations that are on the server but whose photos are
     * not (status 1 = sent by the sync), unless an upload is running.
     */
    public static void sendFotos(Context context) {
        // A task that is pending or running blocks a new start. A finished or cancelled one
        // doesn't.
        if (photoUploadTask != null && photoUploadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        ArrayList<Integer> ids = AppState.getDatabase().getRecordIdsWithStatus(1, "Fotodokumentation");
        if (ids != null && ids.size() > 0) {
            // The application context keeps the task from holding on to a screen that may close.
            photoUploadTask = new PhotoUploadTask2(context.getApplicationContext());
            photoUploadTask.execute(ids.toArray(new Integer[0]));
        }
    }

    /**
     * Sends the new photo documentations, then their photos.
     */
    public static void sendFotoDokumentation(Context context) {
        new FotoDocumentSyncTask(context.getApplicationContext()).execute();
    }

    /**
     * Stops a running photo upload.
     */
    public static void cancelFotoUpload() {
        if (photoUploadTask != null) {
            photoUploadTask.cancel(true);
            photoUploadTask = null;
        }
    }

    /**
     * Sends the registrations (Anmeldung) of employees that are not on the server yet.
     */
    public static void sendEmployeeData(final Context context) {
        // The ids are read on the calling thread. The records themselves are loaded in the
        // background.
        final ArrayList<Integer> ids = AppState.getDatabase().getRecordIdsWithStatus(0, "Anmeldung");
        if (ids == null || ids.isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    app.sync.BauApiClient client = new app.sync.BauApiClient(AppState.getSettings().getServer(),
                            AppState.getSettings().getPortNumber(), getDeviceId(context), context,
                            AppState.getSettings().isUseWebServer());
                    for (Integer id : ids) {
                        app.model2.Registration registration = new app.model2.Registration();
                        // A registration that can't be loaded is skipped, and the rest are still
                        // sent.
                        if (new app.data.RegistrationReader(registration, id).load()) {
                            client.sendRegistration(registration);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends the loop, so the remaining ids are not sent in this run. It
                    // is only logged.
                    Log.e("bau-mobil", LOG_PREFIX + "sendEmployeeData:" + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sends the material orders that are not on the server yet.
     */
    public static void sendMitarbeiterStatus(Context context) {
        Integer[] ids = AppState.getDatabase().getPendingOrderIds();
        if (ids != null && ids.length > 0) {
            new OrderSendTask(context.getApplicationContext()).execute(ids);
        }
    }

    /**
     * Sends the device transfers that are not on the server yet.
     */
    public static void sendTransferDevices(Context context) {
        Integer[] ids = AppState.getDatabase().getPendingTransferIds();
        if (ids != null && ids.length > 0) {
            new RegisterTransferItemsTask(context.getApplicationContext(), null).execute(ids);
        }
    }

    /**
     * Sends the app's log to the support.
     */
    public static void sendErrorLog(Context context) {
        new ErrorLogUploadTask(context, false, null).execute(getDeviceId(context));
    }

    /**
     * Sends the database backup and the app's log to the support.
     *
     * @param killOnFinish end the app when the upload is done
     * @param backupPath   path of the backup, sent along as information
     */
    public static void sendDatabaseLog(Context context, boolean killOnFinish, String backupPath) {
        new ErrorLogUploadTask(context, killOnFinish, backupPath).execute(getDeviceId(context));
    }

    // ---- more members above this line ----
}
