/*
 * Runs the app's main menu screen and its first-start setup. onCreate prepares the shared
 * database, a telephony network listener, a connectivity receiver and the grid of menu buttons.
 * onAttachedToWindow then either calls initApp or first shows a permission dialog. initApp
 * branches on the stored settings. With no server configured it offers a backup restore (dialog
 * 111) or the setup wizard (dialog 3); otherwise it builds the menu and may show the success popup
 * (dialog 4), whose button starts a sync. The wizard checks the server over SSL and then plain,
 * registers the device, and writes the results into the shared AppState settings, while lifecycle
 * callbacks start and stop the listeners.
 */
package de.bravonor.baumobil;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import app.adapter.MenuButtonAdapter;
import app.data.BaumobilDao;
import app.model2.ContainerSummary;
import app.model2.Employee;
import mail.MailSender;
import app.model.ConnectivityReceiver;
import app.model.DataItem;
import app.model.InputTextWatcher;
import app.model.LayoutHelper;
import app.model.MenuItem3;
import app.model.MenuItemList;
import app.model.NetworkStateListener;
import app.sync.DataSyncManager;
import app.sync.ServerConfig;
import app.task.EndDeviceTask;
import app.task.ServerVersionTask;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import state.AppState;

/**
 * 
 * Die Startactivity der AnwendungsHauptMenu
 * 
 */
public class Startactivity extends FragmentActivity implements
		DialogInterface.OnCancelListener {
	/**
	 * Simple class name plus a comma, put in front of log messages so entries can be traced back
	 * to this activity.
	 */
	private static final String logPrefix = Startactivity.class
			.getSimpleName() + ",";
	/**
	 * Static handle set to this activity at the end of onAttachedToWindow, outside its try block,
	 * so it is assigned even when a step of the initialisation threw.
	 */
	public static Activity activeInstance = null;
	/**
	 * Assigned in onCreate right after setContentView and null before that. The dialogs,
	 * checkPlayServices and initApp's network check all read it, so they must run after onCreate.
	 */
	public Context hostContext = null;
	private Object remoteConfig = null;

	/** Hintergrund Synchronisationsprozess */
	DataSyncManager syncTask = null;

	/** Adapter für DesktopIcons auf Hauptmenü. */
	MenuButtonAdapter menuAdapter = null;

	/**
	 * Found in onCreate. It gets 3 columns in landscape and 2 after a rotation to portrait, and
	 * initMenuButtons fills it through its adapter.
	 */
	GridView mainButtonsGrid;

	/**
	 * BroadcaseReciver für Systemweite Notifications welche auf dem Gerät
	 * angezeigt werden sollen
	 */
	BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		// Handles "c2m_notification" broadcasts that carry a UUID, a TYPE and an optional
		// BODYMESSAGE. TYPE selects the target screen. If a message is present it asks for
		// confirmation first; otherwise it opens the screen directly. For example, the broadcast
		// sent from onCreate has TYPE BESTELLUNG and no BODYMESSAGE, so the order screen opens at
		// once with BESTELLUUID set.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final String MY_ACTION = "c2m_notification";
				String action = intent.getAction();
				// getExtras() returns null for an intent without extras, which makes this line
				// throw; the catch at the end logs it and nothing is shown.
				String messageString = intent.getExtras().getString(
						"BODYMESSAGE");
				String objectType = "";
				// A missing UUID becomes "" rather than null, so the putExtra calls below always
				// get a string.
				String uuid = intent.getExtras().getString("UUID", "");
				if (action.equals(MY_ACTION)) {
					objectType = intent.getExtras().getString("TYPE", "")
							.toUpperCase();
					Intent launchIntent = null;
					String message = messageString;
					// Only RESET and BESTELLUNG assign launchIntent; any other TYPE leaves it
					// null.
					switch (objectType) {
						case "RESET":
							// The RESET target screen receives the UUID as RESETUUID.
							launchIntent = AppUtils.buildScreenIntent(context, 101, 0);
							launchIntent.putExtra("RESETUUID", uuid);
							break;

						case "BESTELLUNG":
							launchIntent = AppUtils.buildScreenIntent(
									Startactivity.this, 606, 0);
							launchIntent.putExtra("BESTELLUUID", uuid);
							break;
					}

					if (message != null) {
						// A final copy is needed so the anonymous click listener below can capture
						// the intent.
						final Intent finalLaunchIntent = launchIntent;
						AppUtils.showWarningDialog(Startactivity.this, message,
								AppUtils.DialogButtons.OKCANCEL, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the positive button navigates; cancel just closes
										// the dialog. CLEAR_TOP is added only on this confirmed
										// path, not on the direct start below.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											// BUTTON_POSITIVE => JA
											finalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(finalLaunchIntent);
										}
									}

								});
					} else {
						startActivity(launchIntent);
					}
				}
			} catch (Exception EX) {
				// Every failure in the handler, including a missing action or extras, ends here as
				// a log line and nothing more.
				Log.e("bau-mobil", logPrefix + EX.getMessage());
			}
		}
	};

	/**
	 * Wenn Appstate noch nicht geladen ist wird dies hier nachgeholt
	 */
	private void initApp() {
		// Does nothing until the settings report ready. onAttachedToWindow, the permission
		// dialog's button and a granted permission result all call it, so it can run more than
		// once per start.
		if (AppState.getSettings().isReady()) {
			// lastSync is the date stored in sync-date slot 1. If it ends up null below, the
			// success popup (dialog 4) is shown.
			Date lastSync = AppState.getDatabase().getSyncDate(1);
			fetchFirebaseToken();
			Locale currlang = AppUtils.getLocale(this);
			// Compares the device language with the language saved in the settings.
			if (!currlang.getLanguage().equals(AppState.getSettings().getLocale())) {
				// The last sync date is discarded only when a language was stored before and the
				// server version is at least 1.8.104. Example: stored "de", device "en", server
				// "1.8.110" gives lastSync null, so dialog 4 appears and its button triggers a
				// sync. On a first run the stored locale is empty and the language is just
				// recorded.
				if((!AppState.getSettings().getLocale().isEmpty()) &&  (AppState.getSettings().compareServerVersion("1.8.104") >= 0)) {
					lastSync=null;
				}
				// Saving the device language here means the next start matches and skips this
				// block.
				AppState.getSettings().setLocale(AppUtils.getLocale(this).getLanguage());

			}
			// An empty server string means no server is configured yet. A readable backup leads to
			// the restore question (111); otherwise the setup wizard (3) opens.
			if (AppState.getSettings().getServer().length() == 0) {
				if (AppState.getDatabase().getDatabase().isBackupReadable(this)) {
					showDialog(111);
				} else {
					showDialog(3);
				}
			} else {
				// Skips the success popup only when an earlier sync failed, the initial sync is
				// not done and a last sync date exists. Every other case shows dialog 4 and also
				// builds the menu behind it.
				if ((AppState.getSettings().getFailedSyncCount() > 0 && !AppState.getSettings().isInitialSyncDone()) && lastSync != null) {
					initMenuButtons();
				} else {
					showDialog(4);
					initMenuButtons();
				}
			}
			// Counted on every ready start, in addition to the increment in syncData.
			AppState.getSettings().incrementSyncCounter();

			// Photos are sent only when the network state is 1 and the phone listener reports a
			// fast network. The listener is null if telephony setup failed in onCreate, and then
			// nothing is sent.
			if (AppUtils.getNetworkState(hostContext) == 1 && (phoneStateListener != null && phoneStateListener.isFastNetwork())) {
				AppUtils.sendFotos(hostContext);
			}

		}

	}

	/**
	 * Erzeugt den Button Adapter für das Hauptmenü
	 */
	private void initMenuButtons() {
		// Rebuilds the menu grid from the button ids returned by getButtonIdsWithoutPermission,
		// with menuButtonListener handling taps. It is called from initApp and checkForm, and from
		// other code through AppState.menuRefresh, which runOnUiThread routes to the UI thread. A
		// failure is reported to Sentry and the grid keeps its previous adapter.
		try {
			MenuItemList menuItems = new MenuItemList(
					AppState.getSettings().getButtonIdsWithoutPermission(), this);
			menuAdapter = new MenuButtonAdapter(this.getBaseContext(),
					R.layout.main_button_layout, menuItems, menuButtonListener);
			mainButtonsGrid.setAdapter(menuAdapter);
		} catch (Exception EX) {
			Log.e("bau-mobil", logPrefix + " InitMenuButtons:");
			Sentry.captureException(EX);
		}
	}

	/**
	 * Startet die App im PlayStore oder GoogleMarket
	 */
	private void openPlayStore() {
		// Opens the app's store page through the market: scheme. If no installed activity handles
		// it, the error text is written to sync-date slot 777, which checkPlayServices reads, and
		// Google Play Services is asked to make itself available.
		try {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=de.bravonor.baumobil&hl=de"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppState.getDatabase().updateSyncDate(new Date(2001, 1, 1), e.getMessage(), 777);
			com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
			googleApi.makeGooglePlayServicesAvailable(this);
		}
	}

	/**
	 * Hebt die Registrierung des PhoneStateListeners auf
	 */
	private void stopPhoneListener() {
		// LISTEN_NONE removes every registration of the listener. onPause calls this and onResume
		// re-registers through startPhoneListener. The null checks cover a failed telephony setup
		// in onCreate.
		try {
			if (AppUtils.telephonyManager != null && phoneStateListener != null)
				AppUtils.telephonyManager.listen(this.phoneStateListener,
						PhoneStateListener.LISTEN_NONE);
		} catch (Exception EX2) {
			Log.e("bau-mobil", " could not set No Phonelistner");
		}
	}

	/**
	 * Zeigt den Wizzard zur Installation der Google PlayServices
	 */
	private void showWizardStep3() {

		// Full-screen translucent dialog for installing Google Play Services. Its cancel button
		// writes sync-date slot 777, so checkPlayServices will not show the wizard again. Its OK
		// button opens the store but leaves the dialog open.
		final Dialog dialog = new Dialog(this, R.style.BaumobilTranslucent);

		LayoutInflater vi = (LayoutInflater) hostContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout mainLinearLayout = new LinearLayout(this);
		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(mainLinearLayout);
		mainLinearLayout.setBackgroundResource(R.drawable.transparent40);
		View v = vi.inflate(R.layout.bau_mobil_startwizard3, null);
		mainLinearLayout.addView(v);
		dialog.setContentView(mainLinearLayout);

		// This assignment replaces the wizardButton field that the first-start wizard also uses;
		// checkServerConnection and confirmConnection act on whatever button the field holds at
		// that time.
		wizardButton = (Button) v.findViewById(R.id.btn_wizzard_abbruch);
		wizardButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				dialog.dismiss();
				AppState.getDatabase().updateSyncDate(new Date(2000, 1, 1),
						"ABRUCH", 777);
			}

		});

		Button btn_wizzard_ok = (Button) v.findViewById(R.id.btn_wizzard_ok);
		btn_wizzard_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlayStore();

			}
		});

		dialog.show();
	}

	/**
	 * Entfernt die offenen Benachrichtigungen
	 */
	private void removeNotifications() {
		// Only cancels the photo upload through AppUtils. The catch keeps onDestroy running if
		// that throws.
		try {
			AppUtils.cancelFotoUpload();
		} catch (Exception EX) {
			Log.e("bau-mobil", logPrefix + " RemoveNotfications:" + EX.getMessage());
		}

	}

	/**
	 * Setup and configure Sentry client
	 */
    private void configureSentryInit() {
        // Starts Sentry with configureSentry as the options callback. onAttachedToWindow calls
        // this after initApp or the permission dialog, and an init failure is passed to
        // Sentry.captureException.
        try {
			SentryAndroid.init(this, this::configureSentry);
        } catch (Exception e) {
			Sentry.captureException(e);
        }
    }

	/**
	 * Registers for service-state, data-connection and signal-strength changes. The listener's
	 * isFastNetwork answer is read by initApp and checkPlayServices. onCreate and onResume call
	 * this, and onPause undoes it.
	 */
	private void startPhoneListener() {
		try {
			if (AppUtils.telephonyManager != null && phoneStateListener != null)
				AppUtils.telephonyManager.listen(this.phoneStateListener,
						PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception EX2) {
			Log.e("bau-mobil", " could not set Phonelistner");
		}
	}

	/**
	 * Explains the needed permissions in a dialog. Its button requests the permissions and calls
	 * initApp right away, without waiting for the system prompt's answer.
	 * onRequestPermissionsResult then calls initApp again for request code 977 when the first
	 * permission is granted.
	 */
	private void showPermissionWizard(final Activity activity,
			final String[] permissions) {

		final Dialog dialog = new Dialog(this, R.style.BaumobilTranslucent);

		LayoutInflater vi = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		LinearLayout mainLinearLayout = new LinearLayout(this);
		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setGravity(Gravity.CENTER);
		LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(mainLinearLayout);
		LayoutHelper.LayoutSize.WidthWrap_HeightFill.apply(mainLinearLayout);
		mainLinearLayout.setBackgroundResource(R.drawable.transparent40);
		View v = vi.inflate(R.layout.bau_mobil_startwizard4, null);
		mainLinearLayout.addView(v);
		dialog.setContentView(mainLinearLayout);

		Button btn_wizzard_ok = (Button) v.findViewById(R.id.btn_wizzard_ok);
		btn_wizzard_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.requestPermissions(activity, permissions);
				initApp();
				dialog.dismiss();
			}
		});

		// Touching outside does not close this dialog, so the button is the only way forward.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Fordert die aktuellen Stammdaten vom Server an
	 */
	private void syncData(boolean showDDgont) {
		Calendar PastYear = Calendar.getInstance();
		PastYear.add(Calendar.MONTH, -12);

		String deviceId = AppUtils.getDeviceId(Startactivity.this);

		/* Aktualisiere die Stammdaten vom Server */
		AppState.companyData = null; // Reset der Firmendaten
		// Cached company, weather and settings objects are dropped before the sync starts; every
		// AppState.getSettings() call below runs after this reset.
		AppState.weatherData = null; // Reset der Wetterdaten
		AppState.settings = null; // Reset der Einstellungen

		/* Initialisiere den Server URI */
		ServerConfig.configure(AppState.getSettings().getServer(),
				AppState.getSettings().getPort(), deviceId,
				hostContext, AppState.getSettings().isUseWebServer());

		// Errors while creating or starting the sync are only logged, and the backup notification
		// below still runs.
		try {
			try {
				// syncStatus keeps the value returned by the counter increment.
				syncStatus = AppState.getSettings().incrementSyncCounter();
				// Each call creates a new DataSyncManager and replaces the previous reference.
				// checkForm, reached through onSyncFinished, sets it back to null.
				syncTask = new DataSyncManager(Startactivity.this, AppState
						.getSettings().getServer(), AppState
						.getSettings().getPort(), deviceId, AppState
						.getSettings().isUseWebServer());

				syncTask.startSync(showDDgont);

			} catch (Exception EX) {
				Log.e("bau-mobil", logPrefix + "," + EX.getMessage());

			}
		} finally {

		}

		try {
			// BackupManager.dataChanged tells the Android backup service that app data changed, so
			// a backup pass gets scheduled.
			BackupManager bm = new BackupManager(this);
            bm.dataChanged();
		} catch (Exception EX) {
			Log.e("bau-mobil", logPrefix + " Ex:" + EX.getMessage());

		}
	}

	/**
	 * Frägt nach ob sich die App beendet werden soll
	 */
	private void confirmExit() {
		// Yes closes the database and finishes the activity, and No only closes the dialog. The
		// exit menu entry and the back key in onKeyUp both land here.
		AppUtils.showResourceDialog(this, R.string.DialogApplicationEnd,
				AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (which == DialogInterface.BUTTON_POSITIVE) {
							// BUTTON_POSITIVE => JA
							AppState.getDatabase().closeDb();
							finish();

						}
					}

				});
	}

	/**
	 * Fetch the Token used by Firebase Cloud Messaging
	 */
	private void fetchFirebaseToken() {
		// The token arrives asynchronously in the callback below, after this method has returned.
		// confirmConnection later reads it through getFirebaseId for the device registration.
		FirebaseMessaging.getInstance()
				.getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {

				@Override
				public void onComplete(Task<String> task) {
					if (task.isSuccessful()) {
						try {
							String token = task.getResult();
							AppState.getSettings().setFirebaseId(token);
							// On success the token is always put into the settings, but it is
							// saved here only when the settings report locked.
							if (AppState.getSettings().isLocked()) {
								AppState.getSettings().saveSettings();

								Log.i("bau-mobil", "new Token:" + token);
							}
						} catch (Exception e) {
							Log.e("bau-mobil", logPrefix + "getFirebaseID:" + e.getMessage());
						}
					}
				}
		});
	}

	/**
	 * Intercepts the Event raised by Sentry before sending
	 *
	 * @param event The SentryEvent to be sent
	 * @param hint  Object with aditional Info
	 * @return the event to send, or null if it is dropped
	 */
	private SentryEvent beforeSendEvent(SentryEvent event, Object hint) {
		// Returning null tells Sentry to drop the event.
		String environment = event.getEnvironment();

		// Events werden nur ausserhalb der TEST-Umgebung gesendet
		if (environment != null && !environment.equals("TEST")) {
			try {
				// Adds the company from the settings as the "Firma" extra. If that fails, the
				// failure itself is reported and the event is still sent.
				if (AppState.getSettings() != null && AppState.getSettings().getCompany() != null)
					event.setExtra("Firma", AppState.getSettings().getCompany());
			} catch (Exception exception) {
				Sentry.captureMessage("Fail to set Firma");
				Sentry.captureException(exception);
			}

			if (event.getLevel().name() != "INFO") {

				// Extract log info
				MailSender mailSender = new MailSender(getApplicationContext());
				String logCat = mailSender.getLogCat();
				// Log output of 5 characters or fewer is not attached.
				if (logCat.length() > 5)
					event.setExtra("LogCat", logCat);
			}
			return event;
		} else
			return null;
	}

	/**
	 * Setup the configuration of the Logger Tool
	 */
	private void configureSentry(SentryAndroidOptions options) {
		options.setDsn("YOUR_SENTRY_DSN");
		// Every event passes through beforeSendEvent, which can add extras or drop it.
		options.setBeforeSend((event, hint) -> {
			return beforeSendEvent(event, hint);
		});
	}

	/**
	 * Baut das Hauptmenü auf, prüft die Google PlayServices und holt den Firebase Token
	 */
	public void checkForm(boolean wizzard) {
		// Rebuilds the menu if the settings are ready, then checks Google Play Services and
		// fetches the messaging token. The finally block clears syncTask even when those checks
		// throw.
		try {
			if (AppState.getSettings().isReady()) {
				initMenuButtons();
			}
			try {
				checkPlayServices();
				fetchFirebaseToken();
			} catch (Exception EX2) {
				Log.e("bau-mobil", logPrefix + " CheckForm:" + EX2.getMessage());
			} finally {
				syncTask = null;
			}
		} catch (Exception EX) {
			Log.e("bau-mobil", logPrefix + " CheckForm:" + EX.getMessage());
		}
	}

	/**
	 * Wird vom DataSyncManager am Ende der Synchronisation aufgerufen: baut das Hauptmenü neu auf
	 * (ein gesperrtes Gerät wurde bereits in den Einstellungen gespeichert) und gibt den Sync frei.
	 */
	public void onSyncFinished(boolean deviceLocked) {
		// Rebuilding the menu and clearing syncTask both happen in checkForm(false).
		checkForm(false);
	}

	@Override
	public boolean isFinishing() {
		return super.isFinishing();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent responseData) {
		super.onActivityResult(requestCode, resultCode, responseData);
	}

	@Override
	public void onAttachedToWindow() {
		// Initialisation starts here, once the window exists, and not in onCreate. With all
		// permissions present initApp runs directly; otherwise the permission dialog comes first.
		// Sentry, the notification channel and the developer-options check follow in either case.
		try {
			super.onAttachedToWindow();
			String[] missingPermissions = AppUtils.getMissingPermissions(this);
			if (AppUtils.hasPermissions(this, missingPermissions)) {
				initApp();
			} else {
				showPermissionWizard(this, missingPermissions);
			}
			Log.i("bau-mobil", logPrefix + " Init Sentry");
            configureSentryInit();

			AppUtils.createNotificationChannel2(this);

			// An enabled developer-options setting is only logged and reported to Sentry as a
			// warning; the app keeps running.
			if (AppUtils.isDevelopmentSettingsEnabled(this)) {
				Log.i("bau-mobil", logPrefix + "Found Developer Options Enabled");
				Sentry.captureMessage("Found Developer Options Enabled", SentryLevel.WARNING);
			}

		} catch (Exception EX) {
			Log.e("bau-mobil", logPrefix + "OnAttachToWindow:" + EX.getMessage());
		}

		// Set after the try block, so it holds this instance even when an earlier step threw.
		activeInstance = this;
	}

	@Override
	public void onBackPressed() {
		// Shows the same yes/no end dialog as confirmExit: yes closes the database and finishes,
		// no only closes the dialog.
		AppUtils.showResourceDialog(this, R.string.DialogApplicationEnd,
				AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (which == DialogInterface.BUTTON_POSITIVE) {
							// BUTTON_POSITIVE => JA
							AppState.getDatabase().closeDb();
							finish();

						}
					}

				});

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only logs; dialog cancels need no further handling here.
		Log.d("bau-mobil", logPrefix + " onCancel");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape gives 3 grid columns and portrait gives 2. Any other orientation value leaves
		// both screenOrientation and the column count unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenOrientation = 0; // Landscape
			mainButtonsGrid.setNumColumns(3);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenOrientation = 1; // Portrait
			mainButtonsGrid.setNumColumns(2);
		}

		// When a hardware keyboard is exposed, the soft keyboard is force-toggled.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			InputMethodManager mgr = ((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order of steps matters. The database is created before anything reads
		// AppState.getDatabase(). setContentView runs before any findViewById. hostContext is set
		// before dialogs can be built.
		super.onCreate(savedInstanceState);

		// Nachtmodus per Default deaktivieren
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		// Holt sich die  aktuelle Orientation aus den Ressourcen
		screenOrientation = getResources().getInteger(
				R.integer.screenorientation);

		// One BaumobilDao is shared through AppState; an existing one is reused when the activity
		// is recreated.
		if (AppState.database == null)
			AppState.database = new BaumobilDao(this);
		// Lets other code rebuild the menu on the UI thread. onDestroy clears it, so it no longer
		// refers to this instance after destruction.
		AppState.menuRefresh = () -> runOnUiThread(this::initMenuButtons);

		// Setzt die aktuelle Orientation
		if (screenOrientation == 1) {
			// A resource value of 1 locks the screen to portrait; any other value follows the
			// sensor.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		try {
			// Verbinde alle Telefonie Funktionen mit der App
			AppUtils.telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Starte die Netzwerküberwachung
			this.phoneStateListener = new NetworkStateListener();

			// If anything in this block throws, the phone listener may stay null, which every
			// later use checks.
			startPhoneListener();

		} catch (Exception EX2) {
			Log.e("bau-mobil", logPrefix + " could not init the TelephonyManager:"
					+ EX2.getMessage());
		}

		/* Zeige das Hauptmenü */

		setContentView(R.layout.bau_mobil_main);
		hostContext = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new ConnectivityReceiver();
		// Paired with the unregister call in onDestroy.
		registerReceiver(connectivityReceiver, filter);

		mainButtonsGrid = (GridView) findViewById(R.id.mainbuttons_grid_view);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen size is stored in AppState for use outside this activity.
		AppState.screenHeight = displayMetrics.heightPixels;
		AppState.screenWidth = displayMetrics.widthPixels;

		// A display wider than it is tall switches the grid to 3 columns; otherwise the layout's
		// own column count stays.
		if (AppState.screenWidth > AppState.screenHeight)
			this.landscape = true;

		if (this.landscape) {
			mainButtonsGrid.setNumColumns(3);
		}
		/*
		 * Verbinde die Buttons mit den entsprechenden Funktionen
		 */
		ImageView oSImg = (ImageView) findViewById(R.id.baumobil_main_logo);
		// The logo and the three text buttons share menuClickListener, which switches on the view
		// id.
		oSImg.setOnClickListener(menuClickListener);

		TextView EXIT = (TextView) findViewById(R.id.MENU_EXIT_BUTTON);
		EXIT.setOnClickListener(menuClickListener);

		TextView SYNC = (TextView) findViewById(R.id.MENU_SYNC_BUTTON);
		SYNC.setOnClickListener(menuClickListener);

		TextView SETS = (TextView) findViewById(R.id.MENU_SETTINGS_BUTTON);
		SETS.setOnClickListener(menuClickListener);

		// Prüft ob die Activity durch eine Notification aktiviert wurde
		if (getIntent().hasExtra("BESTELLUUID")) {
			try {
				// From API 33 a receiver registered at runtime needs an export flag.
				// RECEIVER_NOT_EXPORTED accepts only broadcasts sent from within the app.
				if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(notificationReceiver,
						new IntentFilter("c2m_notification"), Context.RECEIVER_NOT_EXPORTED);
				else registerReceiver(notificationReceiver, new IntentFilter("c2m_notification"));
				Intent notificationIntent = new Intent("c2m_notification");
				// setPackage limits delivery of the broadcast to this app's own receivers.
				notificationIntent.setPackage(getPackageName());
				notificationIntent.putExtra("UUID", (String) getIntent().getExtras().getString("BESTELLUUID"));
				notificationIntent.putExtra("ACTION", "SHOW");
				notificationIntent.putExtra("TYPE", "BESTELLUNG");
				sendBroadcast(notificationIntent);
			} catch (Exception EX) {
				Log.e("bau-mobil", logPrefix + " BESTELLUUID prüfung :" + EX.getMessage());
			}
		}

		Date lsyncdate = AppState.getDatabase().getSyncDate(888);
		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.DAY_OF_YEAR, -3);

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Called by the Activity showDialog mechanism, which creates each id's dialog once and
		// reuses it on later showDialog calls. It returns null for unknown ids and when building a
		// dialog throws.
		Dialog dialog;

		switch (id) {
		case 3: // Wizzard der beim ersten Start geöffnet wird
			try {
				final Dialog logindialog = new Dialog(this, R.style.BaumobilTranslucent);

				LayoutInflater vinflater = (LayoutInflater) hostContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout logindialogmainLinearLayout = new LinearLayout(
						this);
				logindialogmainLinearLayout.setOrientation(LinearLayout.VERTICAL);
				logindialogmainLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(logindialogmainLinearLayout);
				logindialogmainLinearLayout
						.setBackgroundResource(R.drawable.transparent40);
				View loginpopup = vinflater.inflate(R.layout.bau_mobil_startwizard, null);
				logindialogmainLinearLayout.addView(loginpopup);
				logindialog.setContentView(logindialogmainLinearLayout);

				// The views stored in fields here are what checkServerConnection and
				// confirmConnection later read and change, so those two must only run after dialog
				// 3 has been created.
				this.serverLabel = (TextView) loginpopup.findViewById(R.id.label_Server);
				this.portLabel = (TextView) loginpopup.findViewById(R.id.label_Port);
				this.welcomeText = (TextView) loginpopup.findViewById(R.id.Wizzard_welcome_text);
				this.serverAddressField = (EditText) loginpopup.findViewById(R.id.edit_ServerAdress);
				AppState.getSettings().isReady();
				// The server and port fields start with the values already in the settings.
				this.serverAddressField.setText(AppState.getSettings().getServer());

				this.serverAddressField.clearComposingText();
				this.serverAddressField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				this.serverAddressField.addTextChangedListener(new InputTextWatcher(R.id.edit_ServerAdress));
				this.serverAddressField.setOnEditorActionListener(editorActionListener);

				this.portField = (EditText) loginpopup.findViewById(R.id.edit_Port);
				this.portField.setText(AppState.getSettings().getPort());
				this.portField.addTextChangedListener(new InputTextWatcher(R.id.edit_Port));
				this.portField.clearComposingText();
				this.portField.setOnEditorActionListener(editorActionListener);
				this.portField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				this.serverAddressField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				this.wizardTitle = (TextView) loginpopup.findViewById(R.id.wizzard_textView);
				this.wizardSwitcher = (ViewSwitcher) loginpopup.findViewById(R.id.wizzardSwitcher);
				this.wizardTextSwitcher = (ViewSwitcher) loginpopup.findViewById(R.id.wizzardTextSwitcher);

				this.userNameField = (EditText) loginpopup.findViewById(R.id.edit_UserName);
				this.userNameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				this.userNameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
				this.userNameField.setOnEditorActionListener(editorActionListener);
				// The user name field is filled from the employee info only when that name is
				// non-empty.
				Employee employeeInfo = AppUtils.getEmployeeInfo(hostContext);
				if (employeeInfo.userName != null
						&& employeeInfo.userName.length() > 0) {
					this.userNameField.setText(employeeInfo.userName);
				}
				this.emailField = (EditText) loginpopup.findViewById(R.id.edit_EmailAdress);
				this.emailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				this.emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
				this.emailField.setOnEditorActionListener(editorActionListener);

				this.connectionIcon = (ImageView) loginpopup.findViewById(R.id.wizzard_connection);
				// Stays hidden until checkServerConnection succeeds.
				this.connectionIcon.setVisibility(View.INVISIBLE);

				// This button has two roles. While the server field is visible it runs the
				// connection check. After confirmConnection has hidden the server fields and
				// changed its label, the same button closes the wizard and starts a sync.
				wizardButton = (Button) loginpopup.findViewById(R.id.btn_wizzard_test);
				wizardButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						if (serverAddressField.getVisibility() == View.VISIBLE) {
							checkServerConnection();

						} else {
							logindialog.dismiss();
							syncData(true);
						}
					}

				});

				Button btn_wizzard_close = (Button) loginpopup.findViewById(R.id.btn_wizzard_finished);
				btn_wizzard_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The name must be longer than 4 characters; "abcd" is refused with a 6000
						// ms toast, while "abcde" goes on to device registration.
						if (userNameField.getText().length() > 4) {
							confirmConnection();
						} else {
							String errorMess = hostContext.getString(R.string.label_name_hint);
							AppUtils.showToastText(hostContext, errorMess, R.drawable.toastbackground, 6000);
						}

					}
				});

				dialog = logindialog;
				return dialog;

			} catch (Exception EX2) {
				Log.e("bau-mobil", logPrefix + " Create Dialog:"
						+ String.valueOf(id));
			}
			break;

		case 4: // Popup mit Grüner Checkbox nach erfolgter Anmeldung

			try {
				final Dialog checkpopup = new Dialog(this, R.style.BaumobilTranslucent);

				LayoutInflater vinflater = (LayoutInflater) hostContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout mainLinearLayout = new LinearLayout(this);
				mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
				mainLinearLayout.setGravity(Gravity.CENTER);
				LayoutHelper.LayoutSize.WidthFill_HeightFill
						.apply(mainLinearLayout);
				LayoutHelper.LayoutSize.WidthWrap_HeightFill
						.apply(mainLinearLayout);
				mainLinearLayout.setBackgroundResource(R.drawable.transparent40);
				View loginpopup = vinflater.inflate(R.layout.bau_mobil_startwizard2, null);
				mainLinearLayout.addView(loginpopup);
				checkpopup.setContentView(mainLinearLayout);

				// These assignments replace the welcomeText and wizardSwitcher fields that dialog
				// 3 also sets.
				this.welcomeText = (TextView) loginpopup.findViewById(R.id.Wizzard_welcome_text);
				this.wizardSwitcher = (ViewSwitcher) loginpopup.findViewById(R.id.wizzardSwitcher);

				Button btn_wizzard_close = (Button) loginpopup.findViewById(R.id.btn_wizzard_finished);
				btn_wizzard_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closing the popup starts a sync with showDDgont true.
						checkpopup.dismiss();

						syncData(true);

					}
				});

				// Touching outside closes the popup without starting a sync.
				checkpopup.setCanceledOnTouchOutside(true);
				dialog = checkpopup;
				return dialog;
			} catch (Exception EX7) {
				Log.e("bau-mobil", logPrefix + " Create Dialog:"
						+ String.valueOf(id));

			}
			break;

		case 111:
			try {
				// Backup restore question. Yes marks a restore as pending and finishes the
				// activity when restoreBackup returns true; a failed restore only closes the
				// dialog and logs. No opens the setup wizard (dialog 3).
				final Dialog backupDetected = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar);
				LayoutInflater vinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout mainLinearLayout = new LinearLayout(this);
				mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
				mainLinearLayout.setGravity(Gravity.CENTER);
				LayoutHelper.LayoutSize.WidthWrap_HeightFill
						.apply(mainLinearLayout);
				mainLinearLayout.setBackgroundResource(R.drawable.transparent40);
				View backupWiz = vinflater.inflate(R.layout.bau_mobil_updatewizard1, null);
				mainLinearLayout.addView(backupWiz);
				backupDetected.setContentView(mainLinearLayout);

				TextView textView = (TextView) backupWiz.findViewById(R.id.wizzard_textView1);
				textView.setText(R.string.Dialog_Backupdetected);

				Button btn_Yes = (Button) backupWiz.findViewById(R.id.btn_Yes);
				btn_Yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						backupDetected.dismiss();
						try {
							AppState.getSettings().setRestorePending(true);
							if (AppState.getDatabase().getDatabase().restoreBackup()) {
								finish();
							}
						} catch (Exception EX2) {
							Log.e("bau-mobil", logPrefix
									+ " Restore Database :"
									+ EX2.getLocalizedMessage());
						}
					}
				});

				Button btn_No = (Button) backupWiz.findViewById(R.id.btn_No);
				btn_No.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						backupDetected.dismiss();
						showDialog(3);
					}
				});

				backupDetected.setCanceledOnTouchOutside(true);
				dialog = backupDetected;
				return dialog;
			} catch (Exception EX) {
				Log.e("bau-mobil", logPrefix + " Create Dialog:" + id);
			}
			break;
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Cleared first so no outside caller can reach a destroyed activity through the hook.
		AppState.menuRefresh = null;
		if (connectivityReceiver != null) {
			try {
				// An exception from unregistering is only logged; the field is reset either way.
				this.unregisterReceiver(connectivityReceiver);
			} catch (Exception ex) {
				Log.d("bau-mobil", "unregisterReceiver connectionreciever (Startactivity)");
			}
			connectivityReceiver = null;
		}

		this.removeNotifications();

		// appActive is also set false in onPause and set back to true in onResume.
		AppState.appActive = false;
		super.onDestroy();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {

		// The menu key is consumed by returning true, so it does nothing. The back key opens the
		// exit question but returns false, leaving the event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();

			return false;
		}

		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		// The phone listener and the notification receiver are both released here and registered
		// again in onResume.
		stopPhoneListener();
		if (notificationReceiver != null) {
			try {
				// Unregistering a receiver that is not registered throws; the catch only logs it.
				this.unregisterReceiver(notificationReceiver);
			} catch (Exception EX) {
				Log.d("bau-mobil", "unregisterReceiver c2m_notification (Startactivity)");
			}
		}
		AppState.appActive = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {

		// Only request code 977 is handled here, and only grantResults[0] is checked. An empty
		// array, which a cancelled request produces, counts as not granted and is only logged. Any
		// other code goes to the superclass.
		switch (requestCode) {
			case 977: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i("bau-mobil",
							logPrefix + " All permission granted - initialize bau-mobil");
					initApp();
				} else {
					String msg = "Permission not granted: results len = "
							+ grantResults.length + " Result code = "
							+ (grantResults.length > 0 ? grantResults[0]
							: "(empty)");
					Log.e("bau-mobil", msg);
					DialogInterface.OnClickListener onClick =
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Startactivity.this.finish();
								}
							};

				}
			}
			break;

			default: {
				Log.d("bau-mobil", logPrefix + " Got unexpected permission result: "
						+ requestCode);
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		// Re-registers the phone listener and the notification receiver on each resume, with the
		// API 33 export flag where needed. Registration failures are ignored.
		startPhoneListener();

		try {
			if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(notificationReceiver,
					new IntentFilter("c2m_notification"), Context.RECEIVER_NOT_EXPORTED);
			else registerReceiver(notificationReceiver, new IntentFilter("c2m_notification"));
		} catch (Exception EX) {

		}

		AppState.appActive = true;
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Network Change Broadcastreciever
	 */
	private ConnectivityReceiver connectivityReceiver = null;

	private ViewSwitcher wizardSwitcher = null;

	private ViewSwitcher wizardTextSwitcher = null;

	private boolean landscape = false;

	private EditText serverAddressField = null;
	private EditText portField = null;
	private EditText emailField = null;

	private Button wizardButton = null;

	private TextView serverLabel = null;
	private TextView portLabel = null;
	private TextView welcomeText = null;

	/**
	 * Shared by checkServerConnection and confirmConnection. Each sets it true on success; only
	 * their exception handlers set it back to false.
	 */
	private boolean connectionConfirmed;

	private TextView userNameField = null;

	/**
	 * Re-entry guard for checkServerConnection; its finally block resets it.
	 */
	private boolean connectionCheckRunning = false;

	/**
	 * Holds the counter value returned when syncData last ran.
	 */
	private int syncStatus = 0;

	/**
	 * NOTE: Prüft vor dem Start einer Synchronisation ob Google Play Fuuntion
	 * aktualisiert oder Installiert werden müssen
	 */
	private boolean checkPlayServices() {
		// Runs only on devices with scan codes that are not the Chrome app, and only while
		// sync-date slot 777 is empty. Each branch below writes that slot, so later calls skip the
		// whole check and return false. It returns true only when the check ran and Play Services
		// was available.
		boolean result = false;

		// Prüfe ob das Gerät Fotoscannung unterstützen kann und noch nie
		// ausgeführt wurde
		if (AppState.getDatabase().hasGeraeteScanCodes() && !AppUtils.isChromeApp()) {

			Date syncdate = AppState.getDatabase().getSyncDate(777);
			if (syncdate == null) {

				com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
				if (googleApi != null) {
					// 0 is ConnectionResult.SUCCESS, meaning Play Services is available.
					Integer checkCode = googleApi.isGooglePlayServicesAvailable(hostContext);

					if (checkCode == 0) {
						// Google Play services verfügbar
						AppState.getDatabase().updateSyncDate(new Date(),
								googleApi.getErrorString(checkCode), 777);
						result = true;

					} else if (googleApi.isUserResolvableError(checkCode) && phoneStateListener != null
							&& phoneStateListener.isFastNetwork()) {
						try {
							AppState.getDatabase().updateSyncDate(new Date(),
									googleApi.getErrorString(checkCode), 777);
							showWizardStep3();
						} catch (Exception EX) {

						}
					} else {
						AppState.getDatabase().updateSyncDate(new Date(),
								googleApi.getErrorString(checkCode), 777);
						Log.e("bau-mobil", "Fehler beim installieren von den PlayServices");
						googleApi.makeGooglePlayServicesAvailable(this);
					}
				}
			}
		}
		return result;
	}

	protected void checkServerConnection() {
		// Tests the entered server and port. It tries an SSL request first and a plain one only if
		// the SSL request did not confirm the connection, waiting for each result with get(). A
		// port below 80 skips both requests. A non-numeric port makes parseInt throw, which ends
		// in the error toast below. On success the settings are saved and the wizard moves to its
		// next page.
		if (!connectionCheckRunning) {
			int port = 0;

			try {
				connectionCheckRunning = true;
				String sPort = portField.getText().toString();
				port = Integer.parseInt(sPort);
				if (port >= 80) {
					// Prüfe via verschlüsselt
					boolean ssl = true;
					ServerVersionTask taskssl = new ServerVersionTask(this,
							serverAddressField.getText().toString(), String
							.valueOf(port), ssl);

					String feedback;
					try {
						feedback = (String) taskssl.execute(taskssl.getParams())
								.get();
						// Any answer longer than 3 characters counts as reachable. The version is
						// the part before the first "/": "1.8.110/x" gives "1.8.110", and an
						// answer without "/" is used whole.
						if (feedback != null && feedback.length() > 3) {
							// Alle Configuration Werte neu setzen
							AppState.getSettings().setPort(
									String.valueOf(port));
							AppState.getSettings().setServer(
									serverAddressField.getText()
											.toString());
							AppState.getSettings()
									.setUseWebServer(ssl);
							// Prüfe zusätzlich die Serverversion
							String[] split = feedback.split("/");
							String serverVersion = split != null
									&& split.length > 1 ? split[0] : feedback;
							AppState.getSettings().setServerVersion(
									serverVersion);
							AppState.getSettings().saveSettings();
							connectionConfirmed = true;
						}
					} catch (Exception EX2) {
						Log.i("bau-mobil", logPrefix
								+ EX2.getLocalizedMessage());
					}
					wizardButton.clearFocus();
					// The plain request only runs while connectionConfirmed is still false.
					if (!connectionConfirmed) {
						// Prüfe via unverschlüsselt
						ssl = false;
						ServerVersionTask taskNoSSL = new ServerVersionTask(
								this,
								serverAddressField.getText().toString(), String
								.valueOf(port), ssl);
						feedback = (String) taskNoSSL.execute(
								taskNoSSL.getParams()).get();
						if (feedback != null && feedback.length() > 3) {
							String[] split = feedback.split("/");
							String serverVersion = split != null
									&& split.length > 1 ? split[0] : feedback;
							AppState.getSettings().setPort(
									String.valueOf(port));
							AppState.getSettings().setServer(
									serverAddressField.getText()
											.toString());
							AppState.getSettings()
									.setUseWebServer(ssl);
							AppState.getSettings().setServerVersion(
									serverVersion);
							AppState.getSettings().saveSettings();
							connectionConfirmed = true;
						} else {
							// With no usable answer, the plain task's own error text is shown
							// below the generic network error.
							String Error = taskNoSSL.getError().getMessage();
							Error = getString(R.string.error_Dataserver_network_error)
									+ "\n" + Error;
							AppUtils.showToastText(this, Error,
									R.drawable.toastbackground, 6000);
						}
					}

				}
			} catch (Exception EX) {
				Log.e("bau-mobil", logPrefix + "Check Connection :" + EX.getLocalizedMessage());
				String Error = getString(R.string.error_Dataserver_network_error)
						+ "\n" + EX.getLocalizedMessage();
				AppUtils.showToastText(this, Error, R.drawable.toastbackground, 6);
				connectionConfirmed = false;
			} finally {
				// Reset in finally so a failed check does not block the next attempt.
				connectionCheckRunning = false;
			}
			// On success the connection icon appears and both switchers move one page on.
			if (connectionConfirmed) {
				try {
					this.connectionIcon.setVisibility(View.VISIBLE);
					this.wizardTextSwitcher.showNext();
					this.wizardSwitcher.showNext();
				} catch (Exception EX) {
					Log.e("bau-mobil", logPrefix + "Check Connection wizzard :"
							+ EX.getMessage());
				}
			}
		}
	}

	protected void confirmConnection() {

		// An ANDROID_ID shorter than 16 characters is replaced by AppUtils' fallback id.
		String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId.length() < 16) {
			androidId = AppUtils.buildFallbackDeviceId();
		}
		String deviceId = AppUtils.getDeviceId(hostContext);
		int port = 0;
		try {
			port = Integer.parseInt(AppState.getSettings().getPort());
			// Registration only runs for a port above 80. With port 443 it proceeds; with port 80
			// it is skipped, and connectionConfirmed keeps its earlier value.
			if (port > 80) {
				EndDeviceTask taskEndDevice = new EndDeviceTask(this, deviceId,
						emailField.getText().toString(), this.userNameField
								.getText().toString(), AppState.getSettings()
								.getFirebaseId());

				ContainerSummary summary = ((ContainerSummary) taskEndDevice
						.execute(taskEndDevice.getArgs()).get());
				// Success requires a returned summary whose deviceId matches this device's id.
				if (summary != null && summary.deviceId.equals(deviceId)) {
					connectionConfirmed = true;
				}
			}

		} catch (Exception EX) {
			Log.e("bau-mobil", logPrefix + "Confirm Connection :" + EX.getLocalizedMessage());
			AppUtils.showToast(hostContext, R.string.error_Dataserver_Title);
			connectionConfirmed = false;
		}
		// On success the server and port inputs are hidden and the button gets its close label.
		// That visibility change is what makes the next button press close the wizard and sync.
		// The user name and email are then saved to the settings.
		if (connectionConfirmed) {
			this.wizardButton.setText(R.string.btn_wizzard_close);
			this.connectionIcon.setVisibility(View.GONE);
			this.serverLabel.setVisibility(View.GONE);
			this.portLabel.setVisibility(View.GONE);
			this.serverAddressField.setVisibility(View.GONE);
			this.portField.setVisibility(View.GONE);
			this.wizardTitle.setText(R.string.Dialog_Wizard4);
			this.welcomeText.setText(R.string.Dialog_Wizard_glueckwunsch);
			// Both switchers go back to their previous page for the congratulation view.
			this.wizardTextSwitcher.showPrevious();
			this.wizardSwitcher.showPrevious();

			// Speicher Benutzernamen und Email Adresse
			AppState.getSettings().setUserInfo1(emailField.getText().toString());
			AppState.getSettings().setUserInfo2(
					userNameField.getText().toString());
			AppState.getSettings().saveSettings();
		}
	}

	private TextView wizardTitle = null;

	private int screenOrientation = 4;

	public void refreshMenu() {

		// Only redraws the current adapter's items. A new set of buttons needs initMenuButtons,
		// which replaces the adapter.
		try {
			if (menuAdapter != null)
				this.menuAdapter.notifyDataSetChanged();
		} catch (Exception EX) {
			Log.e("baumobil", "RefreshMenu: " + EX.getMessage());
		}

	}

	private DataItem[] menuItems = null;

	private ImageView connectionIcon = null;

	private NetworkStateListener phoneStateListener = null;

	/**
	 * Onclick listener für alle Menüpunkt Buttons
	 */

	final View.OnClickListener menuButtonListener = new View.OnClickListener() {

		// The view must be registered for a context menu before openContextMenu can show one.
		private void showContextMenu(View v) {

			registerForContextMenu(v);
			openContextMenu(v);
		}

		// Each grid tile's tag is read as a MenuItem3. Enabled items open the screen for their
		// item id with CLEAR_TOP and a slide animation. Among disabled items only id 400 reacts,
		// by opening a context menu; the rest ignore the tap. A wrong tag type throws and is only
		// logged.
		public void onClick(View arg0) {
			Intent intent = null;
			try {
				AppUtils.vibrate2(hostContext);
				MenuItem3 data = (MenuItem3) arg0.getTag();
				if (data.getEnabled()) {
					intent = AppUtils.buildScreenIntent(arg0.getContext(), data.getItemId(), 0);
					if (intent != null) {

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
					}
				} else {
					// Deaktivierte Menüpunkte mit Id 400 öffnen ein Kontextmenü
					if (data.getItemId() == 400) {
						this.showContextMenu(arg0);
					}
				}
			} catch (Exception EX2) {
				Log.e("bau-mobil", logPrefix + "Main Menu Click:"
						+ EX2.getLocalizedMessage());

			}

		}
	};

	/**
	 * Schliesst die Softkeyboard wenn der Return Button gedrückt wird
	 */
	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		// NEXT on the server field returns false, so the default focus move to the port field
		// happens. NEXT on the port field hides the keyboard and runs the connection check. DONE
		// hides the keyboard, clears focus and falls through to return true.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
			case EditorInfo.IME_ACTION_NEXT:
				if (v.getId() == R.id.edit_ServerAdress) {
					return false;
				} else if (v.getId() == R.id.edit_Port) {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						checkServerConnection();
					} catch (Exception EX) {
					}
					return true;
				}

				return true;

			case EditorInfo.IME_ACTION_DONE:
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
				} catch (Exception EX) {

				}
			default:
				break;
			}

			return true;
		}
	};

	/**
	 * Onclick listener für das Optionsmenü
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {

		// Dispatches on the id of the tapped view after a short vibration. The logo opens screen
		// 2202 with request code 300, and the result only reaches the superclass. The sync entry
		// resets the sync state and runs syncData(false). The settings entry opens screen 2201,
		// and the exit entry asks before closing.
		public void onClick(final View v) {
			int button = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (button) {

			case R.id.baumobil_main_logo:
				Intent launchIntent = (Intent) AppUtils.buildScreenIntent(hostContext, 2202, 0);
				if (launchIntent != null) {

					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(launchIntent, 300);
					overridePendingTransition(R.anim.grow_fade_in_center,
							R.anim.fade_out);
				}
				break;

			case R.id.MENU_EXIT_BUTTON:
				confirmExit();
				/* Anwendung beenden - Frage vor Ausführung */
				break;

			case R.id.MENU_SYNC_BUTTON:
				AppState.getSettings().resetSyncState();
				syncData(false);
				break;



			case R.id.MENU_SETTINGS_BUTTON:
				Intent settingsIntent = (Intent) AppUtils.buildScreenIntent(hostContext, 2201, 0);
				if (settingsIntent != null) {

					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(settingsIntent);
					overridePendingTransition(R.anim.grow_fade_in_center,
							R.anim.fade_out);
				}

				break;

			}

		}

	};
}
