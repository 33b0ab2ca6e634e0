package app.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.model.ActivityHelper;
import app.model.TimeOfDay;

import app.model2.ArtikelDokument;
import app.model2.CostCenter;
import app.model2.EmployeeEntry;
import app.model2.Header;
import app.model2.Info;
import app.model2.LocationEntry;
import app.model2.Record;
import app.model2.SettingsEntry;
import app.model2.WorkDay;

import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BauApiClient {

	private final String logTag;
	private final String logPrefix;
	private String baseUrl;
	private String authToken;
	private String deviceId;
	private Context context;

	void loadPlanningRemarks() throws IOException {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		sb.append("?");

		if (AppState.planning.getPlanningDate() != null) {
			sb.append("$filter=");
			String filter = "Datum eq "
					+ HttpUtils.formatDateAtMidnight(AppState.planning.getPlanningDate())
					+ " and ID_PersonalNr_Erfasser eq "
					+ String.valueOf(AppState.planning.getRecorderId());
			sb.append(HttpUtils.urlEncode(filter));
			AppState.planning.getRemarks().clear();

			try {
				String endpoint = baseUrl + "/Planung_Bemerkung" + sb.toString();
				urlConnection = HttpUtils.openGet(endpoint, deviceId);

				try {
					JSONArray results = HttpUtils.readResultsArray(urlConnection);
					int count = results.length();

					for (int i = 0; i <= count - 1; i++) {
						JSONObject zeile = results.getJSONObject(i);
						CostCenter c = null;
						int kstID = zeile.getInt("ID_Kostenstelle");
						c = AppState.data().getCostCenter(kstID);

						// Try the other cost center lookups when the first one finds none
						if (c == null || (c != null && c.getId() <= 0)) {
							c = AppState.data().getPseudoDeviceCostCenter(kstID);

							if (c == null || (c != null && c.getId() <= 0))
								c = AppState.data().getPseudoEmployeeCostCenter(kstID);
						}

						if (c != null && c.getId() > 0) {

							SettingsEntry se;

							if (!AppState.planning.getRemarks().containsId(kstID)) {
								se = new SettingsEntry(kstID);
								AppState.planning.getRemarks().add(se);
							} else {
								se = (SettingsEntry)AppState.planning.getRemarks().getById(kstID);
							}
							se.note = zeile.getString("Bemerkung");
						} else {
							Log.i("bau-mobil", logPrefix + " unbekannte Kostenstelle :"
									+ String.valueOf(kstID));
						}

						while (zeile.keys().hasNext()) {
							zeile.remove(zeile.keys().next().toString());
						}
					}
				} catch (JSONException ex) {
					if ("No value for d".equals(ex.getMessage())) {
						throw new WCFioException(context.getString(R.string.error_Dataserver));
					} else {
						Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungGeraete :"
								+ ex.getMessage());
					}
				}

				HttpUtils.disconnectQuietly(urlConnection);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e("bau-mobil", logPrefix + "IOException getPlanungGeraete exception:"
						+ ex.getMessage());
				throw new IOException(ex.getMessage());
			}
		}
	}

	public ArrayList<ArtikelDokument> fetchArticleDocuments(
      int articleId) throws IOException, JSONException {

		ArrayList<ArtikelDokument> docs = new ArrayList<ArtikelDokument>();
		StringBuilder endpoint = new StringBuilder();

		if (AppState.app()
				.getServerVersion()
				.compareToIgnoreCase("1.9.800.77") >= 0) {
			endpoint.append("Artikel_Dokumente_View?$filter=ID_Artikel");
			endpoint.append(HttpUtils.urlEncode(" eq "));
			endpoint.append(articleId);
		} else {
			endpoint.append("tbl_Artikel(");
			endpoint.append(articleId);
			endpoint.append(")/tbl_Artikel_Dokumente?$select=ID,ID_Artikel,DokumentType,Mini_thumbnail,ImageOrientation,Datum_Aenderung");
		}

		try {
			HttpURLConnection urlConnection = HttpUtils.openGet(baseUrl + "/" + endpoint, deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					ArtikelDokument d = new ArtikelDokument();
					JSONObject zeile = results.getJSONObject(i);

					d.id = UUID.fromString(zeile.getString("ID"));
					d.articleId = zeile.getInt("ID_Artikel");
					d.changedAt = parseMsDate(zeile.getString("Datum_Aenderung"));

					if (!zeile.isNull("Mini_thumbnail")) {
						d.documentType = zeile.getString("DokumentType");
						d.thumbnail = Base64.decode(zeile.getString("Mini_thumbnail"), 0);

						if (!zeile.isNull("ImageOrientation"))
							d.orientation = zeile.getInt("ImageOrientation");
					}

					docs.add(d);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getArtikelDokuments:"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (WCFioException ex) {
			if (ex.statusCode != 404) {
				Log.e("bau-mobil", (logPrefix + "IOException getArtikelDokuments ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return docs;
	}

	void loadPlanningBasServices() throws IOException {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		sb.append("?");

		if (AppState.planning.getPlanningDate() != null) {
			sb.append("$filter=");
			String filter = "Datum eq "
					+ HttpUtils.formatDateAtMidnight(AppState.planning.getPlanningDate())
					+ " and ID_PersonalNr_Erfasser eq ";
			sb.append(HttpUtils.urlEncode(filter)
					+ String.valueOf(AppState.planning.getRecorderId()));
			AppState.planning.getServiceEntries().clear();

			try {
				String endpoint = baseUrl + "/Planung_Leistungserfassung_BAS"
						+ sb.toString();
				urlConnection = HttpUtils.openGet(endpoint, deviceId);

				try {
					JSONArray results = HttpUtils.readResultsArray(urlConnection);
					int count = results.length();

					for (int i = 0; i <= count - 1; i++) {
						LocationEntry entry;
						JSONObject zeile = results.getJSONObject(i);
						CostCenter c = null;
						int kstID = zeile.getInt("ID_Kostenstelle_Bauvorhaben");
						c = AppState.data().getCostCenter(kstID);

						// Try the other cost center lookups when the first one finds none
						if (c == null || (c != null && c.getId() <= 0)) {
							c = AppState.data().getPseudoDeviceCostCenter(kstID);

							if (c == null || (c != null && c.getId() <= 0))
								c = AppState.data().getPseudoEmployeeCostCenter(kstID);
						}

						if (c != null && c.getId() > 0) {
							int al = zeile.getInt("ID_Leistungsart");
							if (!AppState.planning.getServiceEntries().containsEntry(al, kstID)) {
								entry = new LocationEntry(
										Integer.valueOf(al), kstID);
								AppState.planning.getServiceEntries().add(entry);
							} else {
								entry = (LocationEntry)AppState.planning.getServiceEntries().getEntry(al, kstID);
							}
							entry.weight = zeile.getDouble("Std_Geraet");
							entry.parent = kstID;
						} else {
							Log.i("bau-mobil", logPrefix + " unbekannte Kostenstelle :"
									+ String.valueOf(kstID));
						}

						while (zeile.keys().hasNext()) {
							zeile.remove(zeile.keys().next().toString());
						}
					}
				} catch (JSONException ex) {
					if ("No value for d".equals(ex.getMessage())) {
						throw new WCFioException(context.getString(R.string.error_Dataserver));
					} else {
						Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungLeistungBAS :"
								+ ex.getMessage());
					}
				}

				HttpUtils.disconnectQuietly(urlConnection);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e("bau-mobil", logPrefix + "IOException getPlanungLeistungBAS exception:"
						+ ex.getMessage());
				throw new IOException(ex.getMessage());
			}
		}
	}

	public ArrayList<Record> fetchArticleGroups(Date date) throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		StringBuilder endpoint = new StringBuilder();
		HttpURLConnection urlConnection = null;
		ArrayList<Record> groups = new ArrayList<Record>();
		sb.append("?");

		if (date != null) {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Datum_A ge "
					+ HttpUtils.formatDate(date)));
		} else {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Aktiv eq true"));
		}

		if (AppState.app()
				.getServerVersion()
				.compareTo("1.8.104") >= 0) {
			endpoint.append(baseUrl);
			endpoint.append("/getArtikelGruppe");
			endpoint.append("?");
			endpoint.append(HttpUtils.languageQuery());

			if (date != null) {
				endpoint.append("&datum=");
				endpoint.append(HttpUtils.formatDate(date));
			}
		} else {
			endpoint.append(baseUrl);
			endpoint.append("/Artikel_Gruppen");
			endpoint.append(sb);
		}

		try {
			urlConnection = HttpUtils.openGet(endpoint.toString(), deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					Record g = new Record();
					JSONObject zeile = results.getJSONObject(i);

					g.id = zeile.getInt("ID_Artikel_Gruppe");
					g.name = zeile.getString("Bezeichnung");
					g.groupNumber = zeile.getInt("Gruppennr");
					g.active = zeile.getBoolean("Aktiv");
					groups.add(g);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getArtikelGruppen:"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (WCFioException ex) {
			if (ex.statusCode != 404) {
				Log.e("bau-mobil", (logPrefix + "IOException ArtikelGruppen ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return groups;
	}

	ArrayList<Date> fetchPlanningDates(Date begin, Date end,
      int id_EmployeeErfasser) throws IOException {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		ArrayList<Date> dateList = new ArrayList<Date>();
		sb.append("?");

		if (begin != null) {
			if (end != null) {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("(Datum_A ge "
						+ HttpUtils.formatDate(begin) + " or  Datum_A gt "
						+ HttpUtils.formatDate(begin)
						+ ")  and ID_PersonalNr_Erfasser eq "
						+ String.valueOf(id_EmployeeErfasser)));
			} else {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("Datum_A ge "
						+ HttpUtils.formatDate(begin)
						+ " and ID_PersonalNr_Erfasser eq " + String.valueOf(id_EmployeeErfasser)));
			}
		} else {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("ID_PersonalNr_Erfasser eq "
					+ String.valueOf(id_EmployeeErfasser)));
		}

		try {
			urlConnection = HttpUtils.openGet(baseUrl + "/Planung" + sb.toString(), deviceId);

			try {
				JSONArray results = HttpUtils.readResultsArray(urlConnection);
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					JSONObject zeile = results.getJSONObject(i);
					Date d = parseMsDate(zeile.getString("Datum").toString());
					Log.i("bau-mobil", logPrefix + " Planung: " + d);

					if (d != null && !dateList.contains(d))
						dateList.add(d);
				}
			} catch (JSONException ex) {
				if ("No value for d".equals(ex.getMessage())) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungList :"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("bau-mobil", logPrefix + "IOException getPlanungList exception:"
					+ ex.getMessage());
			throw new IOException(ex.getMessage());
		}

		return dateList;
	}

	public ArrayList<Header> fetchArticleSubgroups(
      Date date) throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		StringBuilder endpoint = new StringBuilder();
		ArrayList<Header> subgroups = new ArrayList<Header>();

		sb.append("?");

		if (date != null) {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Datum_A ge "
					+ HttpUtils.formatDate(date)));
		} else {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Aktiv eq true"));
		}

		if (AppState.app()
				.getServerVersion()
				.compareTo("1.8.104") >= 0) {
			endpoint.append(baseUrl);
			endpoint.append("/getArtikelUntergruppe");
			endpoint.append("?");
			endpoint.append(HttpUtils.languageQuery());

			if (date != null) {
				endpoint.append("&datum=");
				endpoint.append(HttpUtils.encodedDate(date));
			}
		} else {
			endpoint.append(baseUrl);
			endpoint.append("/Artikel_Untergruppen");
			endpoint.append(sb);
		}

		try {
			HttpURLConnection urlConnection = HttpUtils.openGet(endpoint.toString(), deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					Header sg = new Header();
					JSONObject zeile = results.getJSONObject(i);

					sg.id = zeile.getInt("ID_Artikel_Untergruppe");
					sg.name = zeile.getString("Bezeichnung");
					sg.groupId = zeile.getInt("ID_Artikel_Gruppe");
					sg.subgroupNumber = zeile.getInt("Untergruppennr");
					sg.active = zeile.getBoolean("Aktiv");
					subgroups.add(sg);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next().toString());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getartikelUntergruppen:"
							+ ex.getMessage());
				}
			}
		} catch (WCFioException ex) {
			if (ex.statusCode != 404) {
				Log.e("bau-mobil", (logPrefix + "IOException artikelUntergruppen ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return subgroups;
	}

	void loadPlanningEmployees() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("?");

		if (AppState.planning.getPlanningDate() != null) {
			sb.append("$filter=");
			String filter = "Datum eq "
					+ HttpUtils.formatDateAtMidnight(AppState.planning.getPlanningDate())
					+ " and ID_PersonalNr_Erfasser eq "
					+ AppState.planning.getRecorderId();
			sb.append(HttpUtils.urlEncode(filter));
			sb.append("&$orderby=ID_PersonalNr,Beginn");

			try {
				String endpoint = baseUrl + "/Planung_Mitarbeiter" + sb.toString();
				HttpURLConnection urlConnection = HttpUtils.openGet(endpoint, deviceId);
				HttpURLConnection urlConnection2 = null;

				try {
					urlConnection2 = urlConnection;
					JSONArray results = HttpUtils.readResultsArray(urlConnection);
					int count = results.length();
					Log.i("bau-mobil",
							" read Mitarbeiter Planung :"
									+ String.valueOf(count));

					for (int i = 0; i <= count - 1; i++) {
						JSONObject zeile = results.getJSONObject(i);
						CostCenter c = null;
						int kstID = zeile.getInt("ID_Kostenstelle");
						c = AppState.data().getCostCenter(kstID);

						// Try the other cost center lookups when the first one finds none
						if (c == null || (c != null && c.getId() <= 0)) {
							c = AppState.data().getPseudoDeviceCostCenter(kstID);

							if (c == null || (c != null && c.getId() <= 0))
								c = AppState.data().getPseudoEmployeeCostCenter(kstID);
						}

						if (c != null && c.getId() > 0) {
							ActivityHelper activity = new ActivityHelper(
                  AppState.app().getContext(), c,
									zeile.getString("ID_Schluessel_Stundenart"),
									zeile.getInt("ID_SW_Grund"));
							EmployeeEntry emp;
							int id_emp = zeile.getInt("ID_PersonalNr");
							if (!AppState.planning.getEmployees().containsId(id_emp)) {
								emp = new EmployeeEntry(id_emp, null);
								AppState.planning.getEmployees().add(emp);
							} else {
								emp = (EmployeeEntry)AppState.planning.getEmployees().getById(id_emp);
							}
							TimeOfDay startTime = parseTimeOfDay(zeile.getString("Beginn"));
							TimeOfDay endTime = parseTimeOfDay(zeile.getString("Ende"));
							double pause = zeile.getDouble("Pause");
							emp.workItems.add(new WorkDay(emp.workItems.size(),
									startTime, endTime, activity.getHoursTypeKey(), activity.getCostCenter(),
									activity.getReasonId(), pause, id_emp, -1));

							while (zeile.keys().hasNext()) {
								zeile.remove(zeile.keys().next().toString());
							}

							// An "le" entry replaces a preset that is not "le"; otherwise only an empty preset is filled
							if (activity.getHoursTypeKey().equalsIgnoreCase("le")
									&& !(AppState.planning.getPresetActivity().getHoursTypeKey() != null
											&& AppState.planning
													.getPresetActivity().getHoursTypeKey()
													.equalsIgnoreCase("le"))) {
								AppState.planning.setPresetActivity(activity);
								Log.i("bau-mobil", " set Voreinstellungen");
							} else if (AppState.planning.getPresetActivity()
									.getHoursTypeKey() == null) {
								Log.i("bau-mobil", " set Voreinstellungen 2");
								AppState.planning.setPresetActivity(activity);
							}
						} else {
							Log.i("bau-mobil", logPrefix + " unbekannte Kostenstelle :"
									+ String.valueOf(kstID));
						}
					}
				} catch (JSONException ex) {
					if ("No value for d".equals(ex.getMessage())) {
						throw new WCFioException(context.getString(R.string.error_Dataserver));
					} else {
						Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungMitarbeiter :"
								+ ex.getMessage());
					}
				}

				HttpUtils.disconnectQuietly(urlConnection2);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e("bau-mobil", logPrefix + "IOException getPlanungMitarbeiter exception:"
						+ ex.getMessage());
				throw new IOException(ex.getMessage());
			}
		}
	}

	boolean bookDeviceReport() throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("?");
			sb.append("ID=");
			sb.append(HttpUtils.urlEncode("'" + deviceId + "'"));

			HttpUtils.openGetWithHeaders(baseUrl + "/BookGeraetMeldungen" + sb.toString(),
					10, deviceId, true);
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("bau-mobil", logPrefix + "IOException BookGeraeteMeldung exception:"
					+ ex.getMessage());
			throw new IOException(ex.getMessage());
		}

		return true;
	}

	public ArrayList<Info> fetchConstructionSiteTypes(Date date)
      throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		StringBuilder endpoint = new StringBuilder();
		ArrayList<Info> constructionTypes = new ArrayList<Info>();

		if (AppState.app()
				.getServerVersion()
				.compareTo("1.8.104") >= 0) {
			endpoint.append(baseUrl);
			endpoint.append("/getBaustellenArten");
			endpoint.append("?");
			endpoint.append(HttpUtils.languageQuery());
			if (date != null) {
				endpoint.append("&datum=");
				endpoint.append(HttpUtils.encodedDate(date));
			}
		} else {
			sb.append("?");
			if (date != null) {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("ADatum_B ge "
						+ HttpUtils.formatDate(date)));
			} else {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("Aktiv eq true"));
			}

			endpoint.append(baseUrl);
			endpoint.append("/Baustellenarten");
			endpoint.append(sb);
		}

		try {
			HttpURLConnection urlConnection = HttpUtils.openGet(endpoint.toString(), deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					Info cst = new Info();
					JSONObject zeile = results.getJSONObject(i);

					cst.id = zeile.getInt("ID_Schluessel_Wert");
					cst.text = zeile.getString("Schluessel_Text");
					cst.active = zeile.getBoolean("Aktiv");
					constructionTypes.add(cst);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getBaustellenarten:"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (WCFioException ex) {
			if (ex.statusCode != 404) {
				Log.e("bau-mobil", (logPrefix + "IOException getBaustellenarten ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return constructionTypes;
	}

}
