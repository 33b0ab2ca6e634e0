/*
 * Lets the user pick a report kind from a spinner, fill in its parameters in a choice fragment,
 * and then either fetch the report from a report server as a PDF, open it as a web page, or jump
 * to another screen. Choice fragments hand each pick back through onResult, which stores it in the
 * shared reportParams bundle. The next button calls showReport, which turns that bundle into a
 * query string for the selected WebReportItem. Whether PDF or web-page report paths are offered
 * depends on whether any PDF viewer app is found. The selected item and its parameters are carried
 * across recreation through the saved instance state.
 */
package de.bravonor.report;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.task.CreateSignedReportTask;
import app.task.PhotoDownloadTask2;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.WheelDateChoiceFragment;
import de.bravonor.customclass.WheelRecordedDateChoiceFragment;
import de.bravonor.report.signpdf.PdfReportViewer;

import app.adapter.WebReportSpinnerAdapter;

import state.AppState;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.model.DateItem;
import app.model.DateItem2;
import app.model.FlaggedValue;
import app.model.ResultCallback;
import app.model.SwipeActivity;

import app.model2.AuftraggeberEntry;
import app.model2.Building;
import app.model2.Employee;

import choice.BauvorhabenChoiceFragment;
import app.report.choice.FieldReportChoiceFragment;
import app.report.choice.LeistungsmeldungChoiceFragment;
import app.report.choice.MitarbeiterMonthChoiceFragment;
import app.report.choice.ProjectWeekChoiceFragment;
import app.report.choice.StundenartenEntry;
import app.report.choice.TagesberichtChoiceFragment;

public class WebReports extends SwipeActivity implements ResultCallback {
	private static final String TAG = "WebReports";
	/**
	 * Report kinds, compared with WebReportItem.getOrder(); values 0 to 6 are also the indexes
	 * into the spinner string array that loadReportItems walks.
	 */
	private final int TYPE_DAILY = 0;
	private final int TYPE_PERSONNEL_CALENDAR = 1;
	private final int TYPE_CONSTRUCTION_DIARY = 2;
	private final int TYPE_SITE_CALENDAR = 3;
	private final int TYPE_PERFORMANCE = 4;
	private final int TYPE_BY_PROJECT = 5;
	private final int TYPE_INSPECTION = 6;
	/**
	 * Equals TYPE_CONSTRUCTION_DIARY (2) plus the 100 that loadReportItems adds when signing is
	 * on, so a signed diary item reaches the signed branch of showReport. The value is also the
	 * request code used when PdfReportViewer is started.
	 */
	private final int TYPE_WEEKLY_SERVER = 102;
	private Context appContext = null;
	private Spinner reportSpinner = null;
	private WebReportItem selectedReport = null;
	/**
	 * Device id, sent as the ID query parameter of every server report.
	 */
	private String reportId = null;
	private String reportServerUrl = null;
	private LinearLayout contentLayout = null;
	/**
	 * Parameters of the current report: filled with defaults in selectReportItem, updated by
	 * onResult, read by showReport, and handed to the choice fragment as its arguments.
	 */
	private Bundle reportParams = new Bundle();
	/**
	 * Last configuration returned by CreateSignedReportTask; it is kept so that onActivityResult
	 * can run a second download.
	 */
	private ActivitySavedConfiguration savedConfiguration = null;
	/**
	 * Shown before each download; dismissed by the download callbacks, by the error paths, and in
	 * onResume.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Receives the downloaded PDF File or an Exception from PhotoDownloadTask2 and opens the file
	 * in a viewer.
	 */
	final ResultCallback pdfDownloadCallback = new ResultCallback() {
		@Override
		public void onResult(Object result) {
			if (result != null && result instanceof File) {
				File filename = (File) result;

				Intent intent = new Intent();
				Uri path = null;
				if (Build.VERSION.SDK_INT >= 24) {
					path = FileProvider.getUriForFile(WebReports.this.appContext,
							getApplicationContext().getPackageName() + ".provider", filename);

				} else {
					path = Uri.fromFile(filename);
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// A name containing "sign" goes to the in-app PdfReportViewer, whose result comes
				// back in onActivityResult. The second download writes "PDFDokument.pdf", which
				// lacks "sign", so that file takes the external-viewer branch.
				if (filename.getName().contains("sign")) {
					Intent target = new Intent(WebReports.this.appContext, PdfReportViewer.class);
					Uri pdfUri = Uri.fromFile(filename);
					target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					target.setAction(Intent.ACTION_VIEW);
					target.setDataAndType(pdfUri, "application/pdf");
					target.putExtra("config", savedConfiguration);
					startActivityForResult(target, TYPE_WEEKLY_SERVER);
				} else {
					intent = new Intent(Intent.ACTION_VIEW);

					// Each known PDF viewer is granted read access to the Uri. When there is
					// exactly one viewer, the intent is pinned to it through its component so that
					// no chooser appears.
					for (String po : permittedApps) {
						getApplicationContext().grantUriPermission(po, path,
								Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (permittedApps.size() == 1) {
							intent.setComponent(AppUtils.getPdfViewerComponent(WebReports.this, po));
						}
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");

					try {
						if (permittedApps.size() > 0) {
							startActivity(intent);
						} else {
							startActivity(intent);
						}
					} catch (Exception e) {
						AppUtils.showToast(WebReports.this.appContext, R.string.Dialog_PDFViewer);
						Log.e("bau-mobil", TAG + " could not start pdf viewer:" + e.getMessage());
					}
				}

			} else if (result != null && result instanceof Exception) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Log.e("bau-mobil", TAG + " pdf download:" + ((Exception) result).getMessage());
				AppUtils.showToast(WebReports.this.appContext, R.string.label_KeineDaten);
			}

		}

	};

	/**
	 * Handles the ActivitySavedConfiguration produced by CreateSignedReportTask, and also the
	 * repeat call from onActivityResult.
	 */
	final ResultCallback configCallback = new ResultCallback() {

		@Override
		public void onResult(Object result) {
			if (result != null) {
				File externalDirectory = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Android/data/de.bravonor.baumobil/files");
				// mkdirs is run before the File is built, so that the download target folder
				// exists.
				if (!externalDirectory.exists()) {
					externalDirectory.mkdirs();
				}

				if (result instanceof ActivitySavedConfiguration) {

					savedConfiguration = (ActivitySavedConfiguration) result;
					// A download happens only when the configuration has a uuid that is set and
					// differs from the all-zero UUID; any other case closes the dialog and shows
					// the no-data toast.
					if (savedConfiguration.uuid != null
							&& !savedConfiguration.uuid.equals(UUID
									.fromString("00000000-0000-0000-0000-000000000000"))) {
						// Old PDFs are removed first, so that the folder holds only the new
						// download.
						deletePdfFiles();
						Log.d("bau-mobil", TAG + "call: " + savedConfiguration.text);
						String filename = selectedReport.getPdfPath();
						// currentId is set to 1 only by onActivityResult, after PdfReportViewer
						// has returned RESULT_OK; the repeat download then uses the fixed name.
						if (savedConfiguration.currentId == 1) {
							filename = "PDFDokument.pdf";
						}

						File kostenStellenFile = new File(externalDirectory, filename);
						// savedConfiguration.text takes the place where showReport passes the
						// report URL.
						new PhotoDownloadTask2(appContext, pdfDownloadCallback,
								savedConfiguration.text, kostenStellenFile)
								.execute();
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						AppUtils.showToast(appContext, R.string.label_KeineDaten);
					}
				}

			}
		}
	};

	/**
	 * Handles both bottom bar buttons, vibrating first: cancel closes the screen, next runs
	 * showReport.
	 */
	final View.OnClickListener navClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			Context context = v.getContext();
			AppUtils.vibrate2(context);
			switch (id) {
				case R.id.MENU_CANCEL_BUTTON: {
					WebReports.this.finish();
					break;
				}

				case R.id.MENU_NEXT_BUTTON: {
					showReport();
					break;
				}

			}
		}
	};
	/**
	 * Unregistered in onPause when set.
	 */
	private BroadcastReceiver receiver = null;

	private void initReportServer() {
		try {
			reportId = AppUtils.getDeviceId(this);

			if (AppState.getSettings().isUseWebServer()) {
				reportServerUrl = "http://" + AppState.getSettings().getServer() + ":"
						+ AppState.getSettings().getPort() + "/ReportServer"; 
			} else {
				reportServerUrl = "https://" + AppState.getSettings().getServer() + ":"
						+ AppState.getSettings().getPort() + "/ReportServer";
			}

		} catch (Exception ex) {
			Log.e("bau-mobil", TAG + "SetReportServer:" + ex.getMessage());
		}
	}

	/**
	 * Builds reportServerUrl + "/" + item path + "?ID=" + device id, then adds the parameters the
	 * selected order needs. Dates are sent as eight digits: year, month, day. A Bauvorhaben id of
	 * 0 or less stops the request with a toast before anything is sent. What happens next depends
	 * on the finished URL. A path containing "Report.aspx" is downloaded as a PDF, any other
	 * ".aspx" path opens in WebReportViewer, and a path without ".aspx" starts targetIntent.
	 */
	private void showReport() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(reportServerUrl);
			sb.append("/");
			sb.append(selectedReport.getPath());
			StringBuilder params = new StringBuilder();
			params.append("?");
			params.append("ID=");
			params.append(this.reportId);
			Date fromDate;
			Date toDate;
			SimpleDateFormat servDateFormat = new SimpleDateFormat("yyyyMMdd");
			// The signing flag is read from the params so that the item reflects the current
			// choice before the request is built.
			selectedReport.setSigned(reportParams.getBoolean("SIGNDOKUMENT", false));

			Intent targetIntent = null;
			switch (selectedReport.getOrder()) {
				case TYPE_PERFORMANCE: {
					params.append("&FROMDATE=");
					fromDate = new Date(reportParams.getLong("FROMDATE"));
					toDate = new Date(reportParams.getLong("TODATE"));
					params.append(servDateFormat.format(fromDate));
					params.append("&TODATE=");
					params.append(servDateFormat.format(toDate));
					int bvh = reportParams.getInt("BAUVORHABEN");
					params.append("&KOSTENSTELLE=");
					params.append(bvh);
					params.append("&KOLONNE=");
					// Kolonne and Bautagebuch number are read straight from the fragment, not from
					// reportParams.
					params.append(((LeistungsmeldungChoiceFragment) selectedReport.getFragment())
							.getKolonne());
					params.append("&BAUTAGEBUCHNR=");
					params.append(((LeistungsmeldungChoiceFragment) selectedReport.getFragment())
							.getBauTagebuchNr());
					params.append("&MITDETAILS=");
					params.append(reportParams.getBoolean("MITDETAILS"));
					params.append("&MITPAUSEN=");
					params.append(reportParams.getBoolean("MITPAUSEN"));
					params.append("&BEMERKUNG=");
					params.append(reportParams.getBoolean("BEMERKUNG"));
					params.append("&GESAMTSTD=");
					params.append(reportParams.getBoolean("GESAMTSTD"));
					params.append("&AUTONUM=");
					params.append(reportParams.getBoolean("AUTONUM"));
					if (bvh <= 0) {
						AppUtils.showToast(this, R.string.choice_Bauvorhaben_txt);
						return;
					}
					break;
				}

				// The MONTH value is the string that a DateItem pick stored under YEARMONTH; it is
				// empty until a month is chosen.
				case TYPE_SITE_CALENDAR: {
					params.append("&MONTH=");
					params.append(reportParams.getString("YEARMONTH"));
					int bauVorhaben = reportParams.getInt("BAUVORHABEN");
					if (bauVorhaben <= 0) {
						AppUtils.showToast(this, R.string.choice_Bauvorhaben_txt);
						return;
					}
					params.append("&BVH=");
					params.append(bauVorhaben);
					params.append("&ZULAGEN=");
					params.append(reportParams.getBoolean("ZULAGEN"));
					params.append("&ZUSATZINFO=");
					params.append(reportParams.getBoolean("ZUSATZINFO"));
					params.append("&GERAETE=");
					params.append(reportParams.getBoolean("GERAETE"));
					params.append("&FAHRZEUGE=");
					params.append(reportParams.getBoolean("FAHRZEUGE"));
					params.append("&MITARBEITERZEITEN=");
					params.append(reportParams.getBoolean("MITARBEITERZEITEN"));
					params.append("&STUNDENARTEN=");
					params.append(
							((StundenartenEntry) selectedReport.getFragment()).getStundenarten());
					break;
				}

				case TYPE_DAILY: {
					params.append("&FROMDATE=");
					fromDate = new Date(reportParams.getLong("FROMDATE"));
					toDate = new Date(reportParams.getLong("TODATE"));
					params.append(servDateFormat.format(fromDate));
					params.append("&TODATE=");
					params.append(servDateFormat.format(toDate));
					break;
				}

				case TYPE_CONSTRUCTION_DIARY: {
					params.append("&FROMDATE=");
					fromDate = new Date(reportParams.getLong("FROMDATE"));
					toDate = new Date(reportParams.getLong("TODATE"));
					params.append(servDateFormat.format(fromDate));
					params.append("&TODATE=");
					params.append(servDateFormat.format(toDate));
					int bvh = reportParams.getInt("BAUVORHABEN");
					params.append("&KOSTENSTELLE=");
					params.append(bvh);
					if (bvh <= 0) {
						AppUtils.showToast(this, R.string.choice_Bauvorhaben_txt);
						return;
					}
					// ERFASSER=ALL is added only when the ALL int is positive; AUFTRAGGEBER is
					// added only for a positive id.
					if (reportParams.getInt("ALL") > 0) {
						params.append("&ERFASSER=ALL");
					}

					int idCust = reportParams.getInt("AUFTRAGGEBER");
					if (idCust > 0) {
						params.append("&AUFTRAGGEBER=" + String.valueOf(idCust));
					}
					break;
				}

				case TYPE_PERSONNEL_CALENDAR: {
					params.append("&MONAT=");
					params.append(reportParams.getString("YEARMONTH"));
					params.append("&PERSONALNR=");
					int personal = reportParams.getInt("PERSONALNR");
					// With no employee chosen (PERSONALNR 0), the value is left empty, giving
					// "&PERSONALNR=&SORT=0" or "&SORT=1".
					if (personal > 0) {
						params.append(reportParams.getInt("PERSONALNR"));
					}
					if (AppState.getSettings().isSortMitarbeiterByNumber()) {
						params.append("&SORT=1");
					} else {
						params.append("&SORT=0");
					}

					break;
				}

				case TYPE_INSPECTION: {
					params.append("&FROMDATE=");
					fromDate = new Date(reportParams.getLong("FROMDATE"));
					toDate = new Date(reportParams.getLong("TODATE"));
					params.append(servDateFormat.format(fromDate));
					params.append("&TODATE=");
					params.append(servDateFormat.format(toDate));
					int bvh = reportParams.getInt("BAUVORHABEN");
					params.append("&KOSTENSTELLE=");
					params.append(bvh);
					params.append("&USESERVER=");
					params.append(reportParams.getBoolean("USESERVER"));

					if (bvh <= 0) {
						AppUtils.showToast(this, R.string.choice_Bauvorhaben_txt);
						return;
					}
					break;
				}

				// Its item path "TagesberichtBauvorhaben" contains no ".aspx", so after the switch
				// control falls to the branch that starts this screen intent with the chosen date.
				case TYPE_BY_PROJECT: {
					fromDate = new Date(reportParams.getLong("FROMDATE"));
					targetIntent = AppUtils.buildScreenIntent(this, 70100, 0);
					if (targetIntent != null) {
						targetIntent.putExtra("CHOICEDATE", fromDate.getTime());
					}
					break;
				}
				// The signed diary does not use the URL. CreateSignedReportTask produces a
				// configuration that configCallback downloads, so the method returns here with the
				// dialog still open.
				case TYPE_WEEKLY_SERVER: {
					fromDate = new Date(reportParams.getLong("FROMDATE"));
					toDate = new Date(reportParams.getLong("TODATE"));
					int bvh = reportParams.getInt("BAUVORHABEN");
					boolean batch = reportParams.getBoolean("ALL");
					if (bvh <= 0) {
						AppUtils.showToast(this, R.string.choice_Bauvorhaben_txt);
						return;
					}
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.Dialog_Reportloading));
					progressDialog.show();
					int idCust = reportParams.getInt("AUFTRAGGEBER");
					new CreateSignedReportTask(appContext, bvh, fromDate, toDate,
							idCust, batch,
							configCallback).execute();
					return;
				}
			}
			sb.append(params);
			File externalDirectory = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/de.bravonor.baumobil/files");
			if (!externalDirectory.exists()) {
				externalDirectory.mkdirs();
			}

			Log.d("bau-mobil", TAG + "," + sb.toString());
			// Only the "...Report.aspx" paths, which are offered when a PDF viewer exists, lead to
			// a file download; the dialog stays up until pdfDownloadCallback closes it.
			if (sb.toString().contains("Report.aspx") && externalDirectory.exists()) {
				deletePdfFiles();
				String filename = selectedReport.getPdfPath();

				File kostenStellenFile = new File(externalDirectory, filename);
				new PhotoDownloadTask2(appContext, pdfDownloadCallback, sb.toString(),
						kostenStellenFile)
						.execute();

				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.Dialog_Reportloading));
				progressDialog.show();

			} else if (sb.toString().contains(".aspx")) {
				Intent target = new Intent(appContext, WebReportViewer.class).putExtra("URL",
						sb.toString());
				target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(target);
			} else {
				if (targetIntent != null) {
					targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(targetIntent);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", TAG + " ShowReport:" + ex.getMessage());
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Makes reportItem the current report and puts its choice fragment into LinearLayoutMain. When
	 * existing is true, the item's saved extras become reportParams; otherwise a new bundle with
	 * per-type defaults is used. When existing is false and the same order is already selected,
	 * the method returns at once, so a repeated spinner event does not reset the user's entries.
	 */
	private void selectReportItem(final WebReportItem reportItem, boolean existing) {
		try {
			if (!existing && selectedReport != null && selectedReport.order == reportItem.order) {
				return;
			}

			selectedReport = reportItem;

			// Build Screen
			if (contentLayout != null) {
				int childViews = contentLayout.getChildCount();
				FragmentManager fragmentManager = WebReports.this.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// Erstellen eines neuen Fragments
				Fragment newFragment;
				int cText = reportItem.getOrder();
				if (fragmentManager.getFragments() != null) {
					// Every attached fragment is removed in the same transaction, so only the new
					// choice fragment is left.
					for (Object fobj : fragmentManager.getFragments().toArray()) {
						if (fobj != null) {
							transaction.remove((Fragment) fobj);
						}
					}
				}
				if (existing) {
					reportParams = reportItem.getExtras();
				} else {
					reportParams = new Bundle();
				}
				switch (cText) {
					case TYPE_DAILY: {
						newFragment = new TagesberichtChoiceFragment();
						break;
					}
					case TYPE_PERSONNEL_CALENDAR: {
						newFragment = new MitarbeiterMonthChoiceFragment();
						if (!existing) {
							reportParams.putString("YEARMONTH", "");
							reportParams.putInt("PERSONALNR", 0);
						}
						break;
					}
					case TYPE_CONSTRUCTION_DIARY: {
						newFragment = new BauvorhabenChoiceFragment();
						break;
					}
					// It shares the fragment with the plain diary; BAUVORHABEN gets no default, so
					// Bundle.getInt gives 0 until a Building arrives through onResult.
					case TYPE_WEEKLY_SERVER: {
						newFragment = new BauvorhabenChoiceFragment();
						break;
					}
					case TYPE_SITE_CALENDAR: {
						newFragment = new StundenartenEntry();
						if (!existing) {
							reportParams.putString("YEARMONTH", "");
							reportParams.putInt("BAUVORHABEN", 0);
							reportParams.putBoolean("ZULAGEN", true);
							reportParams.putBoolean("ZUSATZINFO", true);
							reportParams.putBoolean("GERAETE", true);
							reportParams.putBoolean("FAHRZEUGE", true);
							reportParams.putBoolean("MITARBEITERZEITEN", true);
							reportParams.putString("STUNDENARTEN", "");
						}
						break;
					}
					case TYPE_PERFORMANCE: {
						newFragment = new LeistungsmeldungChoiceFragment();
						if (!existing) {
							reportParams.putString("KOLONNE", "");
							reportParams.putString("BAUTAGEBUCHNR", "");
							reportParams.putBoolean("MITDETAILS", true);
							reportParams.putBoolean("MITPAUSEN", true);
							reportParams.putBoolean("BEMERKUNG", true);
							reportParams.putBoolean("GESAMTSTD", true);
							reportParams.putBoolean("AUTONUM", true);
							reportParams.putInt("BAUVORHABEN", 0);
						}
						break;
					}
					case TYPE_BY_PROJECT: {
						newFragment = new FieldReportChoiceFragment();
						break;
					}
					case TYPE_INSPECTION: {
						newFragment = new ProjectWeekChoiceFragment();
						if (!existing) {
							reportParams.putInt("BAUVORHABEN", 0);
							reportParams.putBoolean("USESERVER", true);
						}
						break;
					}

					default:
						newFragment = null;
						break;
				}

				// A new selection starts with both dates set to now and ID set to the order.
				if (!existing) {
					reportParams.putInt("ID", reportItem.getOrder());
					reportParams.putLong("FROMDATE", (new Date()).getTime());
					reportParams.putLong("TODATE", (new Date()).getTime());
				}

				newFragment.setArguments(reportParams);

				selectedReport.setFragment(newFragment);

				// An empty container gets an add with the tag "CHOICE"; otherwise the content is
				// replaced.
				if (childViews > 0) {
					transaction.replace(
							R.id.LinearLayoutMain, newFragment);
				} else {
					transaction.add(
							R.id.LinearLayoutMain, newFragment,
							"CHOICE");
				}

				// commitAllowingStateLoss lets this run even after the state has been saved, for
				// example from the restore path in onCreate.
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", TAG + ex.getMessage());
		}
	}

	/**
	 * Names of installed PDF viewers, filled by loadReportItems; pdfDownloadCallback grants them
	 * read access.
	 */
	private java.util.Collection<String> permittedApps = null;

	/**
	 * Builds one WebReportItem per spinner string, keyed by its index. When PDF viewers exist, the
	 * paths end in "Report.aspx" and are downloaded; without viewers, they are plain ".aspx" pages
	 * opened in WebReportViewer, and no TYPE_INSPECTION item is offered.
	 */
	private void loadReportItems() {

		permittedApps = AppUtils.getPdfViewerNames(this);
		ArrayList<WebReportItem> reportItems = new ArrayList<WebReportItem>();
		String[] spinnerItems = getResources().getStringArray(R.array.spinneritems_webreports);
		if (!permittedApps.isEmpty()) {
			for (int i = 0; i < spinnerItems.length; i++) {
				switch (i) {
					case TYPE_DAILY: {
						reportItems.add(new WebReportItem(spinnerItems[i], "TagesberichtReport.aspx",
								getResources().getString(R.string.item_Tagesreport_Detail), i, false));
						break;
					}
					case TYPE_PERSONNEL_CALENDAR: {

						reportItems.add(new WebReportItem(spinnerItems[i], "MitarbeiterkalendariumReport.aspx",
								getResources().getString(R.string.item_MitarbeiterKalendarium_Detail), i, false));
						break;
					}
					case TYPE_CONSTRUCTION_DIARY: {
						// Only when signing is enabled and compareServerVersion returns a positive
						// value does the diary get order 2 + 100 = 102, which sends it through the
						// signed-report branch.
						if (AppState.getSettings().isSignBautagebuch() == true && AppState.getSettings().compareServerVersion("1.8.630.76") > 0) {
							reportItems.add(new WebReportItem(spinnerItems[i], "BautagebuchReport.aspx",
									getResources().getString(R.string.item_Bautagebuch_Detail), i + 100, AppState.getSettings().isSignBautagebuch()));
						} else {
							reportItems.add(new WebReportItem(spinnerItems[i], "BautagebuchReport.aspx",
									getResources().getString(R.string.item_Bautagebuch_Detail), i, AppState.getSettings().isSignBautagebuch()));

						}
						break;
					}
					case TYPE_SITE_CALENDAR: {
						reportItems.add(new WebReportItem(spinnerItems[i], "BaustellenKalendariumReport.aspx",
								getResources().getString(R.string.item_BaustelleKalendarium_Detail), i, false));
						break;
					}
					case TYPE_PERFORMANCE: {
						reportItems.add(new WebReportItem(spinnerItems[i], "LeistungsmeldungReport.aspx",
								getResources().getString(R.string.item_LeistungsMeldung_Detail), i, false));
						break;
					}

					case TYPE_BY_PROJECT: {
						reportItems.add(new WebReportItem(spinnerItems[i], "TagesberichtBauvorhaben",
								getResources().getString(R.string.item_Bautagebuch_Detail), i, false));
						break;
					}
					case TYPE_INSPECTION: {
						// This item is added only when compareServerVersion returns a positive
						// value, so on other servers the list is one entry shorter.
						if (AppState.getSettings().compareServerVersion("1.8.630.76") > 0) {
							reportItems.add(new WebReportItem(spinnerItems[i], "WochenBerichtReport.aspx",
									getResources().getString(R.string.item_Wochenbericht_Detail), i, false));
						}
						break;
					}
				}
			}
		} else {
			for (int i = 0; i < spinnerItems.length; i++) {
				switch (i) {
					case TYPE_DAILY: {
						reportItems.add(
								new WebReportItem(spinnerItems[i], "Tagesbericht.aspx"
										, getResources()
												.getString(R.string.item_Tagesreport_Detail), i, false));
						break;
					}

					case TYPE_PERSONNEL_CALENDAR: {

						reportItems.add(
								new WebReportItem(spinnerItems[i], "Mitarbeiterkalendarium.aspx"
										, getResources()
												.getString(R.string.item_MitarbeiterKalendarium_Detail),
										i, false));
						break;
					}

					case TYPE_CONSTRUCTION_DIARY: {

						reportItems.add(
								new WebReportItem(spinnerItems[i], "Bautagebuch.aspx"
										, getResources()
												.getString(R.string.item_Bautagebuch_Detail), i,
										AppState.getSettings().isSignBautagebuch()));
						break;
					}

					case TYPE_SITE_CALENDAR: {

						reportItems.add(
								new WebReportItem(spinnerItems[i], "BaustellenKalendarium.aspx"
										, getResources()
												.getString(
														R.string.item_BaustelleKalendarium_Detail),
										i, false));
						break;
					}

					case TYPE_PERFORMANCE: {

						reportItems.add(
								new WebReportItem(spinnerItems[i], "Leistungsmeldung.aspx"
										, getResources()
												.getString(R.string.item_LeistungsMeldung_Detail),
										i, false));
						break;
					}
					case TYPE_BY_PROJECT: {
						reportItems.add(new WebReportItem(spinnerItems[i], "TagesberichtBauvorhaben"
								, getResources().getString(R.string.item_Bautagebuch_Detail), i,
								false));
						break;
					}
				}
			}
		}

		WebReportSpinnerAdapter reportSpinnerAdapter = new WebReportSpinnerAdapter(WebReports.this.appContext,
				R.layout.bau_mobil_spinner_item,
				reportItems);
		reportSpinnerAdapter.setTextColors(AppUtils.getColorStateList(appContext,
				R.color.dialog_textcolors));
		reportSpinner.setAdapter(reportSpinnerAdapter);
	}

	/**
	 * Deletes every file whose name ends in "pdf" in the external files folder that downloads are
	 * written to, and returns false in every case. When that folder cannot be listed, listFiles
	 * gives null and the resulting exception is caught and logged.
	 */
	public boolean deletePdfFiles() {

		try {

			File dir = Environment.getDataDirectory();
			dir = new File(dir.getPath() + "/de.bravonor.baumobil/files/Documents");
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + " can not delete File:" + e.getMessage());
		}

		try {
			FilenameFilter pdfFilter = new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return name.endsWith("pdf");
				}
			};
			File dir = new File(Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/de.bravonor.baumobil/files");
			File[] files = dir.listFiles(pdfFilter);
			for (File f : files) {
				f.delete();
			}
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + " can not delete File:" + e.getMessage());
		}
		return false;
	}

	/**
	 * Dates lent to the date pickers by getChoiceDate; these are separate from the FROMDATE and
	 * TODATE values in reportParams.
	 */
	private Date fromDate = null;
	private Date toDate = null;

	/**
	 * Returns the stored date for "FROMDATE" or "TODATE", creating it from the current time on the
	 * first request and returning the same object afterwards; any other key gives null.
	 */
	public Date getChoiceDate(String datePosition) {
		switch (datePosition) {
			case "FROMDATE": {
				if (fromDate == null) {
					fromDate = Calendar.getInstance().getTime();
				}
				return fromDate;
			}

			case "TODATE": {
				if (toDate == null) {
					toDate = Calendar.getInstance().getTime();
				}
				return toDate;
			}

		}
		return null;
	}

	@Override
	public void onResult(Object result) {
		if (result != null && result instanceof WheelDateChoiceFragment) {
			WheelDateChoiceFragment dateFragment = (WheelDateChoiceFragment) result;
			if (dateFragment != null && dateFragment.getTag() != null) {
				String dateType = dateFragment.getTag();
				// Tags ending in "1" update the same keys. When the picker has no date yet, the
				// stored value is pushed back into it instead.
				if (dateType.equalsIgnoreCase("FROMDATE") || dateType.equalsIgnoreCase("FROMDATE1")) {
					if (dateFragment.getSelectedDate() != null) {
						reportParams.putLong("FROMDATE", dateFragment.getSelectedDate().getTime());
					} else {
						dateFragment.setDate(
								new Date(reportParams.getLong("FROMDATE")));
					}
				}

				if (dateType.equalsIgnoreCase("TODATE") || dateType.equalsIgnoreCase("TODATE1")) {
					if (dateFragment.getSelectedDate() != null) {
						reportParams.putLong("TODATE", dateFragment.getSelectedDate().getTime());
					} else {
						dateFragment.setDate(
								new Date(reportParams.getLong("TODATE")));
					}
				}
			}
		}
		if (result != null && result instanceof WheelRecordedDateChoiceFragment) {
			WheelRecordedDateChoiceFragment dateFragment = (WheelRecordedDateChoiceFragment) result;
			if (dateFragment != null) {
				if (dateFragment.selectedDate != null) {
					reportParams.putLong("FROMDATE", dateFragment.selectedDate.getTime());
				}
			}
		}
		if (result != null && result instanceof Building) {
			Building auftrag = (Building) result;
			reportParams.putInt("BAUVORHABEN", auftrag.getId());
			// A Building sets both the site and its client id; a later AuftraggeberEntry pick
			// overwrites only the client.
			reportParams.putInt("AUFTRAGGEBER", auftrag.auftraggeberId);
		}
		if (result != null && result instanceof AuftraggeberEntry) {
			AuftraggeberEntry auftrag = (AuftraggeberEntry) result;
			reportParams.putInt("AUFTRAGGEBER", auftrag.id);
		}
		if (result != null && result instanceof DateItem) {
			DateItem value = (DateItem) result;
			reportParams.putString("YEARMONTH", value.toString());
		}
		if (result != null && result instanceof DateItem2) {
			DateItem2 value = (DateItem2) result;
			reportParams.putLong("FROMDATE", value.getFromDate().getTime());
			reportParams.putLong("TODATE", value.getToDate().getTime());
		}

		if (result != null && result instanceof FlaggedValue) {
			FlaggedValue value = (FlaggedValue) result;
			// The pick's value string is used as the key, so for example value "MITPAUSEN" with
			// flag false makes showReport send "&MITPAUSEN=false".
			reportParams.putBoolean(value.value, value.flag);
		}

		if (result != null && result instanceof StundenartenEntry) {
			StundenartenEntry value = (StundenartenEntry) result;
			reportParams.putString("STUNDENARTEN", value.getStundenarten());
		}
		if (result != null && result instanceof Employee) {
			Employee value = (Employee) result;
			reportParams.putInt("PERSONALNR", value.id);
		}

		if (result != null && result instanceof EditText) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TYPE_WEEKLY_SERVER) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (savedConfiguration != null) {
					savedConfiguration.currentId = 1;
					configCallback.onResult(savedConfiguration);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webreports_auswahl);
		appContext = this.getApplicationContext();

		try {

			if (savedInstanceState != null) {
				selectedReport = (WebReportItem) savedInstanceState.getParcelable("selectedReport");
			}
			TextView menuItem = findViewById(R.id.MENU_CANCEL_BUTTON);
			menuItem.setOnClickListener(navClickListener);
			menuItem = findViewById(R.id.MENU_NEXT_BUTTON);
			menuItem.setOnClickListener(navClickListener);

			contentLayout = findViewById(R.id.LinearLayoutMain);
			reportSpinner = findViewById(R.id.webreportspinner);
			loadReportItems();
			if (selectedReport != null) {
				// The adapter must already exist, which is why loadReportItems runs first.
				reportSpinner.setSelection(selectedReport.order);
				selectReportItem(selectedReport, true);
			}
			if (selectedReport == null && getIntent().hasExtra("REPORT")) {
				// opened as another menu entry (310 Monatsübersicht: the personnel calendar): that report is chosen
				reportSpinner.setSelection(getIntent().getIntExtra("REPORT", TYPE_DAILY));
			}

			reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int itemId,
						long arg3) {

					try {
						if (view != null && view.getTag() != null) {
							// The row view's tag is expected to hold its WebReportItem; rows
							// without a tag are ignored.
							WebReportItem selectedItem = (WebReportItem) view.getTag();
							selectReportItem(selectedItem, false);
						}
					} catch (Exception e) {
						Log.e("bau-mobil", TAG + e.getMessage());
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});

			initReportServer();
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + e.getMessage());
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception ex) {
				Log.d("bau-mobil", "unregisterReceiver (WebReports)");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			if (selectedReport.getFragment() instanceof StundenartenEntry) {
				outState.putString("STUNDENARTEN",
						((StundenartenEntry) selectedReport.getFragment())
								.getStundenarten());
			}
			if (selectedReport.getFragment() instanceof LeistungsmeldungChoiceFragment) {
				outState.putString("BAUTAGEBUCHNR",
						((LeistungsmeldungChoiceFragment) selectedReport.getFragment())
								.getBauTagebuchNr());
				outState.putString("KOLONNE",
						((LeistungsmeldungChoiceFragment) selectedReport.getFragment())
								.getKolonne());
			}
			outState.putParcelable("selectedReport", selectedReport);
			selectedReport.setExtras(reportParams);
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + e.getMessage());
		}
	}

}
