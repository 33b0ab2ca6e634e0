/*
 * Turns locally recorded model objects into JSON request bodies for the server's entity sets. Each
 * body carries a __metadata pair with a uri and a type, in the verbose OData style. Builders come
 * in two shapes: JSONStringer methods write one flat entity, and JSONObject methods nest child
 * rows under tbl_ keys so a parent and its children travel in one body. Many builders read the
 * current employee id or the server version from AppState settings, and several keys are added
 * only when a version check passes. Dates go through formatDateTime or formatDate. Break sums pass
 * from buildPauseArray to the hour builders through the static pauseTotal field, so the sum must
 * be read right after the array is built.
 */
package app.sync;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import app.model.TimeOfDay;
import app.model2.Activity2;
import app.model2.Assignment;
import app.model2.AnmeldungMitarbeiter;
import app.model2.BreakPeriod;
import app.model2.ContractorWorker;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.Entity;
import app.model2.EmployeeEntry;
import app.model2.Formula;
import app.model2.GeraeteMeldung;
import app.model2.HourRecording;
import app.model2.LocationEntry;
import app.model2.MaterialRecord;
import app.model2.NachunternehmerErfassung;
import app.model2.Order;
import app.model2.OrderRecord;
import app.model2.ItemDetail;
import app.model2.PhotoDocumentation;
import app.model2.PhotoRecord;
import app.model2.Position;
import app.model2.Project;
import app.model2.ProjectPosition;
import app.model2.Registration;
import app.model2.PlanningRemark;
import app.model2.ServiceItem;
import app.model2.ShiftSegment;
import app.model2.TimeEntry;
import app.model2.TimesheetRecord;
import app.model2.Voucher;
import app.model2.PlanningEntry;
import app.model2.WorkSession;
import app.model2.Werkstattauftrag;
import app.model2.EntryItem;
import app.model2.Zulagenerfassung;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.wcfclient.WCFioException;

import state.AppState;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holds only static builders and needs no instance. Its one piece of mutable state, pauseTotal, is
 * shared by every caller, so a break sum computed for one worker is overwritten by the next
 * buildPauseArray call.
 */
public class JsonPayloadBuilder 
{
	// Sum of the breaks collected by the last call of buildPauseArray
	private static double pauseTotal = 0.0;
	/**
	 * Log prefix made of the simple class name plus a comma. It is put in front of the exception
	 * messages logged by the catch blocks that swallow errors while child arrays are built.
	 */
	private static final String logTag = JsonPayloadBuilder.class.getSimpleName() + ",";

	/**
	 * Builds one Leistungserfassung_LV object per service item of the session, in iteration order;
	 * an empty items list gives an empty array. It passes null as uuid, so objects produced
	 * through this path never get ID_MainGuid.
	 */
	static JSONArray buildLeistungserfassungLvArray(WorkSession workSession, String baseUrl, Date date, Integer employeeId) throws JSONException {
		JSONArray array = new JSONArray();
		Iterator<ServiceItem> iterator = workSession.items.iterator();
		while (iterator.hasNext()) {
			ServiceItem serviceItem = iterator.next();
			// Each item may trigger database lookups for its cost items inside
			// buildLeistungserfassungLvObject, so the cost of this loop grows with the number of
			// items.
			array.put(JsonPayloadBuilder.buildLeistungserfassungLvObject(serviceItem, baseUrl, date, employeeId, null));
		}
		return array;
	}

	/**
	 * Writes an LV position as a flat entity. Both unit prices, the construction phase key, the
	 * planned man-hours and the two flags are fixed strings here rather than values from the
	 * voucher. The change date comes from voucher.date, and editorId fills
	 * ID_PersonalNr_Aenderung.
	 */
	protected static JSONStringer buildLvPositionStringer(Voucher voucher, String baseUrl, Date date, Integer editorId) throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/LVPositionen").key("type").value("bauMobilModel.LVPositionen");
		stringer.endObject().key("PosNr_Gesamt").value(voucher.code).key("Positionsnummer").value(voucher.number).key("ID_Kostenstelle_Bauvorhaben").value(voucher.projectId).key("ID_Schluessel_Art").value(voucher.type).key("ID_Parent").value(voucher.groupId).key("LV_Menge").value(voucher.netAmount).key("VA_Menge").value(voucher.grossAmount).key("Einzelpreis1").value("0.0000").key("Einzelpreis2").value("0.0000").key("ID_Schluessel_Bauphase").value("999").key("Bezeichnung").value(voucher.title).key("Text").value(voucher.description).key("ID_Schluessel_LV_Einheit").value(voucher.customerId).key("ID_Schluessel_VA_Einheit").value(voucher.supplierId).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(voucher.date)).key("Kalk_MA_Stunden").value("0").key("Uebertragen").value("true").key("PocketPC_Erfassung").value("false").key("ID_Schluessel_Erfassungsart").value(4L).key("ID_PersonalNr_Aenderung").value(editorId);
		// ID_LV is sent only when the voucher has a positive itemCount and compareServerVersion
		// against 1.4.2 returns zero or more. With itemCount 0 the key is left out entirely rather
		// than written as 0.
		if (voucher.itemCount > 0 && AppState.getSettings().compareServerVersion("1.4.2") >= 0) {
			stringer.key("ID_LV").value(voucher.itemCount);
		}
		// endObject comes only after the optional key, because once the object is closed no
		// further keys can be written to this stringer.
		stringer.endObject();
		return stringer;
	}

	/**
	 * Writes a delivery note header without its entries. The pending content decides where the
	 * material comes from: a kind equal to LIE, ignoring case, means its id is a supplier; any
	 * other kind means a cost center. The unused side stays null.
	 */
	static JSONStringer buildMaterialDeliveryStringer(MaterialRecord materialRecord, String baseUrl) throws JSONException {
		Integer costCenterId;
		Integer supplierId;
		if (materialRecord.getPendingContent().kind.equalsIgnoreCase("LIE")) {
			supplierId = materialRecord.getPendingContent().getId();
			costCenterId = null;
		} else {
			supplierId = null;
			costCenterId = materialRecord.getPendingContent().getId();
		}
		// JSONStringer writes the null side as an explicit JSON null, so both
		// ID_Kostenstelle_Abgang and ID_Lieferant_Abgang are always present. ID_Transaktion joins
		// MA and the status with no separator, so status 7 becomes MA7.
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Materialerfassung_Lieferschein").key("type").value("bauMobilModel.Materialerfassung_Lieferschein").endObject().key("LieferscheinNr").value(materialRecord.getText()).key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId()).key("Datum").value(JsonPayloadBuilder.formatDateTime(materialRecord.getDate())).key("ID_Kostenstelle_Zugang").value(materialRecord.getContent().getId()).key("ID_Schluessel_Kostenstellen_Art_Zugang").value(materialRecord.getContent().kind).key("ID_Kostenstelle_Abgang").value(costCenterId).key("ID_Lieferant_Abgang").value(supplierId).key("Verrechnung").value(materialRecord.getLabel()).key("ID_Transaktion").value("MA" + String.valueOf(materialRecord.getStatus())).key("ID_Schluessel_Erfassungsart").value(4L).endObject();
	}

	/**
	 * Object form of the delivery note that also nests every entry of the record under
	 * tbl_Materialerfassung. The supplier or cost center split follows the same LIE rule as the
	 * stringer form.
	 */
	static JSONObject buildMaterialDeliveryObject(MaterialRecord materialRecord, String baseUrl) throws JSONException {
		Integer supplierId;
		Integer costCenterId;
		if (materialRecord.getPendingContent().kind.equalsIgnoreCase("LIE")) {
			supplierId = materialRecord.getPendingContent().getId();
			costCenterId = null;
		} else {
			costCenterId = materialRecord.getPendingContent().getId();
			supplierId = null;
		}
		JSONArray array = new JSONArray();
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Materialerfassung_Lieferschein");
		metadata.put("type", "bauMobilModel.Materialerfassung_Lieferschein");
		// Entries are built in list order and all get the note's date as their capture date. They
		// carry no ID_Lieferschein, because nesting under the note ties them to it;
		// buildMaterialEntryStringer needs that id passed in instead.
		Iterator<EntryItem> iterator = materialRecord.getEntries().iterator();
		while (iterator.hasNext()) {
			array.put(JsonPayloadBuilder.buildMaterialEntryObject(iterator.next(), materialRecord.getDate(), baseUrl));
		}
		// Unlike JSONStringer, JSONObject.put with a null value removes the key. So only one of
		// ID_Kostenstelle_Abgang and ID_Lieferant_Abgang appears here, and a null text or label
		// drops that key as well.
		return new JSONObject().put("__metadata", metadata).put("LieferscheinNr", materialRecord.getText()).put("ID_PersonalNr_Erfasser", AppState.getSettings().getEmployeeId()).put("Datum", JsonPayloadBuilder.formatDateTime(materialRecord.getDate())).put("ID_Kostenstelle_Zugang", materialRecord.getContent().getId()).put("ID_Schluessel_Kostenstellen_Art_Zugang", materialRecord.getContent().kind).put("ID_Kostenstelle_Abgang", costCenterId).put("ID_Lieferant_Abgang", supplierId).put("Verrechnung", materialRecord.getLabel()).put("ID_Transaktion", "MA" + String.valueOf(materialRecord.getStatus())).put("ID_Schluessel_Erfassungsart", 4).put("tbl_Materialerfassung", array);
	}

	/**
	 * Flat form of a single material entry for a delivery note that already has an id, which
	 * deliveryNoteId supplies. Datum_Erfassung is the date passed in, while Datum_Aenderung comes
	 * from the entry's own stamp; a null stamp is written as JSON null.
	 */
	static JSONStringer buildMaterialEntryStringer(EntryItem entryItem, Date date, String baseUrl, int deliveryNoteId) throws JSONException {
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Materialerfassung").key("type").value("bauMobilModel.Materialerfassung").endObject().key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId()).key("ID_Artikel").value(entryItem.getItemId()).key("Menge").value(entryItem.getWeight()).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(date)).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(entryItem.getStamp())).key("ID_Lieferschein").value(deliveryNoteId).key("ID_Schluessel_Erfassungsart").value(4L).endObject();
	}

	/**
	 * Nested counterpart used by buildMaterialDeliveryObject, with the same fields minus
	 * ID_Lieferschein. A null stamp makes formatDateTime return null, and put then leaves
	 * Datum_Aenderung out.
	 */
	static JSONObject buildMaterialEntryObject(EntryItem entryItem, Date date, String baseUrl) throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Materialerfassung");
		metadata.put("type", "bauMobilModel.Materialerfassung");
		return new JSONObject().put("__metadata", metadata).put("ID_PersonalNr_Erfasser", AppState.getSettings().getEmployeeId()).put("ID_Artikel", entryItem.getItemId()).put("Menge", entryItem.getWeight()).put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(date)).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(entryItem.getStamp())).put("ID_Schluessel_Erfassungsart", 4);
	}

	/**
	 * Builds one single-value row of a quantity determination from a formula. coefficients must
	 * hold at least six elements, since indices 0 to 5 are read unconditionally; fewer throws
	 * ArrayIndexOutOfBoundsException. getSource must be non-null. FN_REB joins code and title with
	 * a spaced dash, so code 12 and title Area give 12 - Area. Kennzeichen is always five spaces,
	 * and ID_Transaktion is ME: plus formula.position.
	 */
	static JSONObject buildQuantityValueObject(Formula formula, Date date, Integer editorId) throws JSONException {
		JSONObject metadata = new JSONObject().put("uri", "/MengenermittlungEinzelwerte").put("type", "bauMobilModel.MengenermittlungEinzelwerte");
		return new JSONObject().put("__metadata", metadata).put("ID_Mengenermittlung", formula.scale).put("Zeilennummer", formula.version).put("Kennzeichen", "     ").put("Erlaeuterung", formula.expression).put("Faktor", formula.factor).put("ID_Formel", formula.sourceId).put("FN_REB", formula.getSource().code + " - " + formula.getSource().title).put("Berechnung", formula.resolved).put("ErgebnisFormel", formula.result).put("ErgebnisFaktor", formula.getResult()).put("Wert1", formula.coefficients[0]).put("Wert2", formula.coefficients[1]).put("Wert3", formula.coefficients[2]).put("Wert4", formula.coefficients[3]).put("Wert5", formula.coefficients[4]).put("Wert6", formula.coefficients[5]).put("ID_PersonalNr_Aenderung", editorId).put("ID_Schluessel_Erfassungsart", 4).put("ID_Transaktion", "ME:" + String.valueOf(formula.position)).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(formula.evaluatedAt));
	}

	/**
	 * Maps each formula to its row in list order. Its only caller reaches it with a non-empty
	 * list; an empty list would simply give an empty array.
	 */
	private static JSONArray buildQuantityValueArray(ArrayList<Formula> formulas, String baseUrl, Date date, Integer editorId) throws JSONException {
		JSONArray array = new JSONArray();
		for (Formula formula : formulas) {
			array.put(JsonPayloadBuilder.buildQuantityValueObject(formula, date, editorId));
		}
		return array;
	}

	/**
	 * Flat header of a quantity determination for a position number on a cost center. It carries
	 * no child rows, unlike the nested form built in buildMengenermittlungArray.
	 */
	static JSONStringer buildMengenermittlungStringer(Integer costCenterId, String positionNumber, String baseUrl, Date date, Integer employeeId) throws JSONException {
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Mengenermittlung").key("type").value("bauMobilModel.Mengenermittlung").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("PosNr").value(positionNumber).key("ID_Kostenstelle_Bauvorhaben").value(costCenterId).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_Schluessel_Erfassungsart").value(4L).endObject();
	}

	/**
	 * Wraps a quantity determination header and its single values in a one-element array for the
	 * tbl_Mengenermittlung key. Cost items are looked up by the service item's groupId. If there
	 * are none, or the lookup or a build step throws, the error is only logged and the array still
	 * holds one empty object. So the caller never sees an exception from this step.
	 */
	private static JSONArray buildMengenermittlungArray(ServiceItem serviceItem, String baseUrl, Date date, int employeeId) throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", "/Mengenermittlung");
		metadata.put("type", "bauMobilModel.Mengenermittlung");
		JSONObject result = new JSONObject();
		try {
			ArrayList<Formula> costItems = AppState.getDatabase().getCostItems(serviceItem.groupId);
			if (costItems.size() > 0) {
				JSONArray array = JsonPayloadBuilder.buildQuantityValueArray(costItems, baseUrl, date, employeeId);
				// result is only replaced once the whole chain has succeeded. A failure in the
				// value rows or in any put leaves it as the empty object created above.
				result = new JSONObject().put("__metadata", metadata).put("Datum", JsonPayloadBuilder.formatDateTime(date)).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(serviceItem.createdDate)).put("PosNr", serviceItem.name).put("ID_Kostenstelle_Bauvorhaben", serviceItem.catalogId).put("ID_PersonalNr_Erfasser", employeeId).put("ID_Schluessel_Erfassungsart", 4).put("tbl_MengenermittlungEinzelwerte", array);
			}
		}
		catch (Exception exception) {
			// The exception is only logged, and the method goes on to return, so a failed quantity
			// determination does not stop the enclosing performance row from being sent.
			Log.e("bau-mobil", logTag + exception.getMessage());
		}
		return new JSONArray().put(result);
	}

	/**
	 * Builds an employee hour row with its breaks nested under
	 * Stundenerfassung_Mitarbeiter_Pausen. The worker's owner must be an EmployeeEntry, or the
	 * cast throws ClassCastException. begin and end limit which breaks are included; see
	 * buildPauseArray.
	 */
	static JSONObject buildStundenerfassungMitarbeiterObject(PlanningEntry worker, String baseUrl, Date begin, Date end, double totalHours, double pause, Date day, Integer employeeId, Date originalDate, Integer orderId, UUID uuid) throws JSONException {
		EmployeeEntry employeeEntry = (EmployeeEntry)worker.getOwner();
		JSONArray pauses = JsonPayloadBuilder.buildPauseArray(worker, baseUrl, day, begin, end);
		// pauseTotal is valid only right after buildPauseArray returns, so it is read on the next
		// line. When the worker has any breaks at all, Pause is their in-range sum, even if none
		// fell inside begin..end and the sum is 0. Only a worker with no breaks uses the pause
		// argument. Example: in-range breaks of 0.5 and 0.25 hours give 0.75, whatever pause was
		// passed.
		double pauseHours = worker.breaks.size() > 0 ? pauseTotal : pause;
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Mitarbeiter");
		metadata.put("type", "bauMobilModel.Stundenerfassung_Mitarbeiter");
		// ID_Transaktion is M: plus the worker's groupId. Abteilung is always -1, and
		// Datum_UrsprungsErfassung keeps originalDate apart from Datum. A null orderId makes put
		// drop ID_Auftrag.
		return new JSONObject().put("__metadata", metadata).put("Datum", JsonPayloadBuilder.formatDateTime(day)).put("ID_PersonalNr", employeeEntry.employeeId).put("ID_Kostenstelle", worker.category.getId()).put("ID_Schluessel_Stundenart", worker.type).put("Beginn", JsonPayloadBuilder.formatDateTime(begin)).put("Ende", JsonPayloadBuilder.formatDateTime(end)).put("Pause", pauseHours).put("ID_SW_Grund", worker.code).put("Gesamtstunden", totalHours).put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(employeeEntry.lastChange)).put("ID_PersonalNr_Erfasser", employeeId).put("ID_Schluessel_Erfassungsart", 4).put("ID_Transaktion", "M:" + String.valueOf(worker.groupId)).put("Abteilung", -1).put("Datum_UrsprungsErfassung", JsonPayloadBuilder.formatDateTime(originalDate)).put("Stundenerfassung_Mitarbeiter_Pausen", pauses).put("ID_Auftrag", orderId);
	}

	/**
	 * Stringer twin of the object form, with the same pause handling and fields. The pause array
	 * is embedded as a JSON array value, and the stringer can also add ID_ErfassungGuid.
	 */
	static JSONStringer buildStundenerfassungMitarbeiterStringer(PlanningEntry worker, String baseUrl, Date begin, Date end, double totalHours, double pause, Date day, Integer employeeId, Date originalDate, Integer orderId, UUID uuid) throws JSONException {
		EmployeeEntry employeeEntry = (EmployeeEntry)worker.getOwner();
		JSONArray pauses = JsonPayloadBuilder.buildPauseArray(worker, baseUrl, day, begin, end);
		double pauseHours = worker.breaks.size() > 0 ? pauseTotal : pause;
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Mitarbeiter").key("type").value("bauMobilModel.Stundenerfassung_Mitarbeiter").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(day)).key("ID_PersonalNr").value(employeeEntry.employeeId).key("ID_Kostenstelle").value(worker.category.getId()).key("ID_Schluessel_Stundenart").value(worker.type).key("Beginn").value(JsonPayloadBuilder.formatDateTime(begin)).key("Ende").value(JsonPayloadBuilder.formatDateTime(end)).key("Pause").value(pauseHours).key("ID_SW_Grund").value(worker.code).key("Gesamtstunden").value(totalHours).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(employeeEntry.lastChange)).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("M:" + String.valueOf(worker.groupId)).key("Abteilung").value(-1L).key("Datum_UrsprungsErfassung").value(JsonPayloadBuilder.formatDateTime(originalDate)).key("Stundenerfassung_Mitarbeiter_Pausen").value(pauses).key("ID_Auftrag").value(orderId);
		// The capture GUID is added only when the check against 1.7.405 returns zero or more and a
		// uuid was given; otherwise the key is absent, not null.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid.toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Flat subcontractor report without its worker rows. When contractorId is positive, the
	 * contractor name is replaced by the toString of the database record before writing, which
	 * also changes the passed object.
	 */
	static JSONStringer buildNachunternehmerErfassungStringer(NachunternehmerErfassung nachunternehmerErfassung, String baseUrl) throws JSONException {
		if (nachunternehmerErfassung.contractorId > 0) {
			nachunternehmerErfassung.contractorName = AppState.getDatabase().getAuftraggeber(nachunternehmerErfassung.contractorId).toString();
		}
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/NachunternehmerErfassung").key("type").value("bauMobilModel.NachunternehmerErfassung").endObject().key("ID_Kostenstelle_Bauvorhaben").value(nachunternehmerErfassung.costCenterId).key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId()).key("Datum").value(JsonPayloadBuilder.formatDateTime(nachunternehmerErfassung.date)).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(nachunternehmerErfassung.changedDate)).key("ID_Kontakt_Nachunternehmer").value(nachunternehmerErfassung.contractorId).key("Nachunternehmer").value(nachunternehmerErfassung.contractorName).key("Taetigkeiten").value(nachunternehmerErfassung.activities).key("Notizen").value(nachunternehmerErfassung.notes).key("BaufortschrittOK").value(nachunternehmerErfassung.progressOk).key("Verstaerkung").value(nachunternehmerErfassung.reinforcement).key("Schlechtwetter").value(nachunternehmerErfassung.badWeather).key("Bauunterbrechung").value(nachunternehmerErfassung.interruption).key("Gesamtstunden").value(nachunternehmerErfassung.totalHours).key("ID_Schluessel_Erfassungsart").value(4L).endObject();
	}

	/**
	 * Object form of the subcontractor report, with the worker rows nested under
	 * tbl_NachunternehmerErfassungMitarbeiter. It does the same name replacement as the stringer
	 * form before any key is written.
	 */
	static JSONObject buildNachunternehmerErfassungObject(NachunternehmerErfassung nachunternehmerErfassung, String baseUrl) throws JSONException {
		if (nachunternehmerErfassung.contractorId > 0) {
			nachunternehmerErfassung.contractorName = AppState.getDatabase().getAuftraggeber(nachunternehmerErfassung.contractorId).toString();
		}
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/NachunternehmerErfassung");
		metadata.put("type", "bauMobilModel.NachunternehmerErfassung");
		JSONArray array = new JSONArray();
		// Workers are visited in collection order, and each element is cast to ContractorWorker,
		// so any other element type throws ClassCastException.
		Iterator iterator = nachunternehmerErfassung.workers.iterator();
		while (iterator.hasNext()) {
			ContractorWorker contractorWorker = (ContractorWorker)iterator.next();
			// Keeps workers whose total hours are zero or more. The negated comparison also skips
			// NaN, because NaN >= 0.0 is false. So totals of 0.0 and 3.5 are sent, and -1.0 and
			// NaN are not.
			if (!(contractorWorker.getTotalHours() >= 0.0)) continue;
			array.put(JsonPayloadBuilder.buildNachunternehmerMitarbeiterObject(contractorWorker, baseUrl));
		}
		return new JSONObject().put("__metadata", metadata).put("ID_Kostenstelle_Bauvorhaben", nachunternehmerErfassung.costCenterId).put("ID_PersonalNr_Erfasser", AppState.getSettings().getEmployeeId()).put("Datum", JsonPayloadBuilder.formatDateTime(nachunternehmerErfassung.date)).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(nachunternehmerErfassung.changedDate)).put("ID_Kontakt_Nachunternehmer", nachunternehmerErfassung.contractorId).put("Nachunternehmer", nachunternehmerErfassung.contractorName).put("Taetigkeiten", nachunternehmerErfassung.activities).put("Notizen", nachunternehmerErfassung.notes).put("BaufortschrittOK", nachunternehmerErfassung.progressOk).put("Verstaerkung", nachunternehmerErfassung.reinforcement).put("Schlechtwetter", nachunternehmerErfassung.badWeather).put("Bauunterbrechung", nachunternehmerErfassung.interruption).put("Gesamtstunden", nachunternehmerErfassung.totalHours).put("ID_Schluessel_Erfassungsart", 4).put("tbl_NachunternehmerErfassungMitarbeiter", array);
	}

	/**
	 * Flat worker row for a report that already exists, linked through recordId. The nested form
	 * in buildNachunternehmerMitarbeiterObject leaves this link out because the parent carries it.
	 */
	static JSONStringer buildNachunternehmerMitarbeiterStringer(ContractorWorker contractorWorker, String baseUrl, int recordId) throws JSONException {
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/NachunternehmerErfassungMitarbeiter").key("type").value("bauMobilModel.NachunternehmerErfassungMitarbeiter").endObject().key("AnzahlMitarbeiter").value(contractorWorker.getWorkerCount()).key("AnzahlStunden").value(contractorWorker.getHours()).key("GesamtStunden").value(contractorWorker.getTotalHours()).key("ID_NachunternehmerErfassung").value(recordId).endObject();
	}

	/**
	 * Nested worker row: worker count, hours per worker and total hours, with no parent id, since
	 * the enclosing report supplies it.
	 */
	static JSONObject buildNachunternehmerMitarbeiterObject(ContractorWorker contractorWorker, String baseUrl) throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/NachunternehmerErfassungMitarbeiter");
		metadata.put("type", "bauMobilModel.NachunternehmerErfassungMitarbeiter");
		return new JSONObject().put("__metadata", metadata).put("AnzahlMitarbeiter", contractorWorker.getWorkerCount()).put("AnzahlStunden", contractorWorker.getHours()).put("GesamtStunden", contractorWorker.getTotalHours());
	}

	// Collects the breaks lying within begin..end and sums them up in pauseTotal
	private static JSONArray buildPauseArray(PlanningEntry workDay, String baseUrl, Date day, Date begin, Date end) throws JSONException {
		JSONArray array = new JSONArray();
		// Reset first, so the sum never carries over from an earlier worker. Callers must read
		// pauseTotal before the next call resets it again.
		pauseTotal = 0.0;
		for (BreakPeriod breakPeriod : workDay.breaks) {
			// A break is kept only when it lies wholly inside begin..end, with both endpoints
			// included. For a span of 07:00 to 16:00, a break from 12:00 to 12:30 is kept, while
			// one from 06:30 to 07:15 is skipped because it begins before 07:00. Break times are
			// anchored to day through getBeginTime and getEndTime.
			if (breakPeriod.getBeginTime(day).compareTo(begin) < 0 || breakPeriod.getEndTime(day).compareTo(end) > 0) continue;
			// Rows are added in the order of workDay.breaks, and only for breaks that passed the
			// range test.
			JSONObject pauseObject = JsonPayloadBuilder.buildPauseObject(breakPeriod, baseUrl, day);
			array.put(pauseObject);
			// The rounded duration feeds both the row's Gesamt and the sum, so the header's Pause
			// equals the sum of its nested Gesamt values.
			pauseTotal+=breakPeriod.getRoundedDuration();
		}
		return array;
	}

	/**
	 * One break row: Beginn and Ende are the break's times on the given day, and Gesamt is its
	 * rounded duration. It carries no parent id, since its only caller nests it under the hour
	 * row.
	 */
	private static JSONObject buildPauseObject(BreakPeriod breakPeriod, String baseUrl, Date day) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject metadata = new JSONObject();
		JSONObject linkMetadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Mitarbeiter_Pausen");
		linkMetadata.put("uri", baseUrl + "/Stundenerfassung_Mitarbeiter/Stundenerfassung_Mitarbeiter_Pausen");
		result.put("__metadata", metadata);
		result.put("Beginn", JsonPayloadBuilder.formatDateTime(breakPeriod.getBeginTime(day)));
		result.put("Ende", JsonPayloadBuilder.formatDateTime(breakPeriod.getEndTime(day)));
		result.put("Gesamt", breakPeriod.getRoundedDuration());
		return result;
	}

	/**
	 * Formats local date and time as yyyy-MM-ddTHH:mm:ss, with no zone or fraction, in the
	 * device's default time zone. A time of 19:30:05 keeps its time part as 19:30:05. A null date
	 * yields null, which JSONObject.put treats as removing the key and JSONStringer writes as JSON
	 * null.
	 */
	public static String formatDateTime(Date date) {
		if (date != null) {
			// A new formatter is created per call because SimpleDateFormat holds mutable state, so
			// no instance is shared between threads.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return simpleDateFormat.format(date);
		}
		return null;
	}

	/**
	 * Same as formatDateTime, but the time part is quoted literal text. Every date therefore comes
	 * out at 00:00:00 of its local calendar day, so 23:59 still formats as that day's midnight.
	 */
	public static String formatDate(Date date) {
		if (date != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00");
			return simpleDateFormat.format(date);
		}
		return null;
	}

	/**
	 * Encodes a bitmap as the image of a cost center document addressed by its GUID. A uuid u
	 * gives the uri suffix (guid'u').
	 */
	static JSONStringer buildDocumentImageStringer(Bitmap bitmap, String description, UUID uuid, String baseUrl) throws JSONException {
		String key = "(guid'" + uuid + "')";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The bitmap is compressed to PNG, where the quality value 100 has no effect because PNG
		// is lossless. The whole image is held in memory as bytes and then again as text.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		byte[] bytes = outputStream.toByteArray();
		// Flag 0 is Base64.DEFAULT, which wraps the encoded text with line breaks.
		String encodedImage = Base64.encodeToString(bytes, 0);
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Kostenstelle_Dokumente" + key).key("type").value("bauMobilModel.Kostenstelle_Dokumente").endObject().key("Bild").value(encodedImage).key("Beschreibung").value(description).endObject();
	}

	/**
	 * Flat hour sheet header. The same employeeId fills both the capturing and the changing
	 * employee, and the change date is the build time rather than a stored value.
	 */
	static JSONStringer buildStundenerfassungStringer(HourRecording hourRecording, String baseUrl, Date date, Integer employeeId) throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung").key("type").value("bauMobilModel.Stundenerfassung").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_PersonalNr_Aenderung").value(employeeId).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(new Date()));
		// ID_Guid is added only when the check against 1.7.405 passes and the record has a GUID.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && hourRecording.getRecordUuid()!= null) {
			stringer.key("ID_Guid").value(hourRecording.getRecordUuid().toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Builds the full hour sheet with all its child tables. A GUID on activity2 wins and is
	 * written back into hourRecording first, so later getRecordUuid calls see the same value;
	 * otherwise the record's own GUID is used. That GUID must be non-null, because toString is
	 * called on it unguarded.
	 */
	static JSONObject buildStundenerfassungObject(HourRecording hourRecording, Activity2 activity2, String baseUrl) throws WCFioException, JSONException {
        UUID uuid;
        if (activity2 != null && (uuid = activity2.uuid) != null) {
            hourRecording.setRecordUuid(uuid);
        } else {
            uuid = hourRecording.getRecordUuid();
        }
        // The builder is created after the GUID has been written back, so it receives the record
        // in its final GUID state.
        TimesheetPayloadBuilder timesheetBuilder = new TimesheetPayloadBuilder(baseUrl, hourRecording, activity2);
        // Each child table comes from its own builder call in turn. An exception from any of them
        // propagates, and no partial sheet is returned.
        JSONArray machineHoursArray = timesheetBuilder.buildMachineHours();
        JSONArray employeeHoursArray = timesheetBuilder.buildEmployeeHours();
        JSONArray driverHoursArray = timesheetBuilder.buildDriverHours();
        JSONArray infoArray = timesheetBuilder.buildExtraInfo();
        JSONArray weatherArray = timesheetBuilder.buildWeatherInfo();
        JSONArray auftraegeArray = timesheetBuilder.buildTimesheetHeader();
        new JSONArray();
        JSONObject metadata = new JSONObject();
        JSONObject linkMetadata = new JSONObject();
        metadata.put("uri", baseUrl + "/Stundenerfassung");
        linkMetadata.put("uri", baseUrl + "/Stundenerfassung/Stundenerfassung_Mitarbeiter");
        // Datum uses the record's midnight date while Datum_Aenderung is the build time.
        // ID_PersonalNr_Erfasser and ID_PersonalNr_Aenderung both take getEmployeeCountValue.
        return new JSONObject().put("__metadata", metadata).put("ID_Guid", uuid.toString()).put("Datum", JsonPayloadBuilder.formatDateTime(hourRecording.getRecordDateMidnight())).put("ID_PersonalNr_Erfasser", hourRecording.getEmployeeCountValue()).put("ID_PersonalNr_Aenderung", hourRecording.getEmployeeCountValue()).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(new Date())).put("tbl_Stundenerfassung_Mitarbeiter", machineHoursArray).put("tbl_Stundenerfassung_Geraet", employeeHoursArray).put("tbl_Stundenerfassung_Fahrer", driverHoursArray).put("tbl_Stundenerfassung_Auftraege", auftraegeArray).put("tbl_Stundenerfassung_Info", infoArray).put("tbl_Stundenerfassung_Wetter", weatherArray);
	}

    /**
     * Flat workshop order. Datum is the start date of the timesheet record found by entryId, so
     * that record must exist; a null result throws NullPointerException at getStartDate.
     */
    static JSONStringer buildWerkstattauftragStringer(Werkstattauftrag werkstattauftrag, String baseUrl) throws JSONException
    {
        TimesheetRecord timesheet = AppState.getDatabase().findTimesheetRecord(werkstattauftrag.entryId);
        CostCenter costCenter = AppState.getDatabase().getCostCenter(werkstattauftrag.costCenterId);
        // The cost center kind comes from a plain lookup. If that finds nothing or an id of zero
        // or less, a second lookup restricted to kind GE is used. costCenter must be non-null
        // after this, since its kind is read below.
        if (costCenter == null || costCenter.getId() <= 0) {
            costCenter = AppState.getDatabase().getCostCenter(werkstattauftrag.costCenterId, "GE");
        }
        // A null info is replaced by an empty string on the passed object itself, so Information
        // is always sent as text and never as null.
        if (werkstattauftrag.info == null) {
            werkstattauftrag.info = "";
        }
        return new JSONStringer().object()
                .key("__metadata").object().key("uri").value(baseUrl + "/Werkstattauftrag").key("type").value("bauMobilModel.Werkstattauftrag")
                .endObject()
                .key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId())
                .key("Datum").value(formatDateTime(timesheet.getStartDate()))
                .key("Datum_Aenderung").value(formatDateTime(werkstattauftrag.recordDate))
                .key("ID_Kostenstelle").value(werkstattauftrag.costCenterId)
                .key("ID_Schluessel_Kostenstellen_Art").value(costCenter.kind)
                .key("Zaehlerstand").value(werkstattauftrag.meterValue)
                .key("EinheitZaehler").value(werkstattauftrag.unitType)
                .key("ErfassteStunden").value(werkstattauftrag.hours)
                .key("WerkstattAuftragsnummer").value(werkstattauftrag.orderNumber)
                .key("Information").value(werkstattauftrag.info)
                .key("IstSchadensfall").value(werkstattauftrag.damage)
                .key("IstGarantiefall").value(werkstattauftrag.warranty)
                .key("ID_Schluessel_Erfassungsart").value(4L)
                .endObject();
    }

	/**
	 * Weather row for one cost center on a day. MinTemp, MaxTemp and the weather key come from the
	 * entry's defaultLength, maxLength and position. ID_Transaktion is W: plus groupId, so groupId
	 * 42 gives W:42.
	 */
	static JSONStringer buildStundenerfassungWetterStringer(PlanningRemark settingsEntry, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Wetter").key("type").value("bauMobilModel.Stundenerfassung_Wetter").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_Kostenstelle").value(settingsEntry.activityId).key("ID_PersonalNr_Erfasser").value(employeeId).key("MinTemp").value(settingsEntry.defaultLength).key("MaxTemp").value(settingsEntry.maxLength).key("ID_Schluessel_Wetterinfo").value(settingsEntry.position).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(settingsEntry.date)).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("W:" + String.valueOf(settingsEntry.groupId)).key("ID_Auftrag").value(orderId);
		// Adds the capture GUID only when the check against 1.7.405 passes and a uuid was given.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid.toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Object twin of the weather stringer, with the same keys and the same guarded GUID. It
	 * returns a JSONObject that a caller can place inside a parent array. A null orderId makes put
	 * drop ID_Auftrag.
	 */
	static JSONObject buildStundenerfassungWetterObject(PlanningRemark settingsEntry, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Wetter");
		metadata.put("type", "bauMobilModel.Stundenerfassung_Wetter");
		JSONObject result = new JSONObject().put("__metadata", metadata).put("Datum", JsonPayloadBuilder.formatDateTime(date)).put("ID_Kostenstelle", settingsEntry.activityId).put("ID_PersonalNr_Erfasser", employeeId).put("MinTemp", settingsEntry.defaultLength).put("MaxTemp", settingsEntry.maxLength).put("ID_Schluessel_Wetterinfo", settingsEntry.position).put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(settingsEntry.date)).put("ID_Schluessel_Erfassungsart", 4).put("ID_Transaktion", "W:" + String.valueOf(settingsEntry.groupId)).put("ID_Auftrag", orderId);
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			result.put("ID_ErfassungGuid", uuid.toString());
		}
		return result;
	}

	/**
	 * Demolition quantity row whose quantity comes from the entry's rate. ID_Transaktion is A:
	 * plus groupId.
	 */
	static JSONStringer buildAbbruchmengeStringer(PlanningRemark settingsEntry, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Abbruchmenge").key("type").value("bauMobilModel.Stundenerfassung_Abbruchmenge").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_Kostenstelle").value(settingsEntry.activityId).key("ID_PersonalNr_Erfasser").value(employeeId).key("Abbruchmenge").value(settingsEntry.rate).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(settingsEntry.date)).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("A:" + String.valueOf(settingsEntry.groupId)).key("ID_Auftrag").value(orderId);
		// The GUID is added whenever the check against 1.7.405 passes, with no null test, so
		// callers must pass a uuid in that case.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0) {
			stringer.key("ID_ErfassungGuid").value(uuid.toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Allowance row for zulagenerfassung.employeeId on projectId. ID_Transaktion is Z: plus rowId.
	 */
	static JSONStringer buildZulagenerfassungStringer(Zulagenerfassung zulagenerfassung, String baseUrl, Date date, Integer employeeId, UUID uuid) throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/ZulagenErfassung").key("type").value("bauMobilModel.Zulagenerfassung").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_PersonalNr_Mitarbeiter").value(zulagenerfassung.employeeId).key("ID_Kostenstelle_Bauvorhaben").value(zulagenerfassung.projectId).key("ID_Zulagen").value(zulagenerfassung.id).key("Menge").value(zulagenerfassung.quantity).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(zulagenerfassung.recordDate)).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("Z:" + String.valueOf(zulagenerfassung.rowId));
		// Two independent version gates follow. The GUID needs 1.7.405 and a uuid. Kommentar needs
		// 1.8.500 and is written even when the comment is null, which the stringer turns into JSON
		// null.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid.toString());
		}
		if (AppState.getSettings().compareServerVersion("1.8.500") >= 0) {
			stringer.key("Kommentar").value(zulagenerfassung.comment);
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Lists the registered employees as rows that hold only ID_Mitarbeiter. All rows share one
	 * metadata object, which org.json writes out again inside each row. An exception while
	 * iterating is logged and the rows built so far are returned, so a failure gives a short or
	 * empty array instead of stopping the registration.
	 */
	private static JSONArray buildAnmeldungMitarbeiterArray(Registration registration, String baseUrl) throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", "/Anmeldung_Mitarbeiter");
		metadata.put("type", "bauMobilModel.Anmeldung_Mitarbeiter");
		JSONArray array = new JSONArray();
		try {
			Iterator iterator = registration.employees.iterator();
			while (iterator.hasNext()) {
				// Each element is cast to AnmeldungMitarbeiter. A wrong type ends up in the catch
				// below, and the rows already added are kept.
				AnmeldungMitarbeiter anmeldungMitarbeiter = (AnmeldungMitarbeiter)iterator.next();
				JSONObject entry = new JSONObject();
				entry = new JSONObject().put("__metadata", metadata).put("ID_Mitarbeiter", anmeldungMitarbeiter.mitarbeiterId);
				array.put(entry);
			}
		}
		catch (Exception exception) {
			Log.e("bau-mobil", logTag + exception.getMessage());
		}
		return array;
	}

	/**
	 * Free-text info row. ID_Transaktion is Z: plus groupId, and the optional GUID goes under
	 * ID_Guid rather than ID_ErfassungGuid.
	 */
	static JSONStringer buildStundenerfassungInfoStringer(PlanningRemark settingsEntry, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Info").key("type").value("bauMobilModel.Stundenerfassung_Info").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_Kostenstelle").value(settingsEntry.activityId).key("ID_PersonalNr_Erfasser").value(employeeId).key("Info").value(settingsEntry.text).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(settingsEntry.date)).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("Z:" + String.valueOf(settingsEntry.groupId)).key("ID_Auftrag").value(orderId);
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_Guid").value(uuid.toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Registration or sign-off for a cost center, with its employees embedded under
	 * tbl_Anmeldung_Mitarbeiter. The employee array is built first because the stringer needs the
	 * finished value when the key is written. The registering employee fills both Erfasser and
	 * Aenderung, and Abmeldung carries the signOff flag.
	 */
	static JSONStringer buildAnmeldungStringer(Registration registration, String baseUrl) throws JSONException {
		JSONArray workers = JsonPayloadBuilder.buildAnmeldungMitarbeiterArray(registration, baseUrl);
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Anmeldung").key("type").value("bauMobilModel.Anmeldung").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(registration.date)).key("ID_Kostenstelle_Bauvorhaben").value(registration.costCenterId).key("ID_PersonalNr_Erfasser").value(registration.employeeId).key("ID_PersonalNr_Aenderung").value(registration.employeeId).key("Notizen").value(registration.info).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(registration.recordDate)).key("Latitude").value(registration.latitude).key("Longitude").value(registration.longitude).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_StundenArt").value(registration.hoursType).key("Abmeldung").value(registration.signOff).key("tbl_Anmeldung_Mitarbeiter").value(workers).endObject();
	}

	/**
	 * Object twin of the info stringer, with the same keys and the same guarded ID_Guid; a null
	 * text or orderId makes put drop that key.
	 */
	static JSONObject buildStundenerfassungInfoObject(PlanningRemark settingsEntry, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Info");
		metadata.put("type", "bauMobilModel.Stundenerfassung_Info");
		JSONObject result = new JSONObject().put("__metadata", metadata).put("Datum", JsonPayloadBuilder.formatDateTime(date)).put("ID_Kostenstelle", settingsEntry.activityId).put("ID_PersonalNr_Erfasser", employeeId).put("Info", settingsEntry.text).put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(settingsEntry.date)).put("ID_Schluessel_Erfassungsart", 4).put("ID_Transaktion", "Z:" + String.valueOf(settingsEntry.groupId)).put("ID_Auftrag", orderId);
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			result.put("ID_Guid", uuid.toString());
		}
		return result;
	}

	/**
	 * Order row for an activity on the hour sheet's day. The start is that day with hour and
	 * minute set to the activity's start time; a null start leaves it at the day's midnight.
	 * Seconds and milliseconds keep whatever getRecordDateMidnight carries.
	 */
	static JSONStringer buildAuftragStringer(Activity2 activity2, HourRecording hourRecording, String baseUrl) throws JSONException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(hourRecording.getRecordDateMidnight());

		Date startDate;
		TimeOfDay startTime = activity2.start;
		if (startTime != null) {
			calendar.set(Calendar.HOUR_OF_DAY, startTime.getHour());
			calendar.set(Calendar.MINUTE, activity2.start.getMinute());
			startDate = calendar.getTime();
		} else {
			startDate = calendar.getTime();
		}

		// The end is stored as a duration added to the start of the day
		Date endDate;
		// The calendar was moved to the start time above, so it is reset to midnight before the
		// end is added; without this the end would be start plus end. Adding counts elapsed time,
		// so an end of 17:45 gives midnight plus 17 h 45 min, and an end hour of 24 or more runs
		// into the next day. A null end gives midnight.
		calendar.setTime(hourRecording.getRecordDateMidnight());
		TimeOfDay endTime = activity2.end;
		if (endTime != null) {
			calendar.add(Calendar.HOUR, endTime.getHour());
			calendar.add(Calendar.MINUTE, activity2.end.getMinute());
			endDate = calendar.getTime();
		} else {
			endDate = calendar.getTime();
		}

		return new JSONStringer().object()
				.key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Auftraege")
				.key("type").value("bauMobilModel.Stundenerfassung_Auftraege")
				.endObject()
				.key("Datum").value(JsonPayloadBuilder.formatDateTime(hourRecording.getRecordDateMidnight()))
				.key("Beginn").value(JsonPayloadBuilder.formatDateTime(startDate))
				.key("Ende").value(JsonPayloadBuilder.formatDateTime(endDate))
				.key("ID_Kostenstelle").value(activity2.costCenterId)
				.key("ID_SWGrund").value(activity2.orderIndex)
				.key("ID_StundenArt").value(activity2.workTypeId)
				.key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(activity2.date))
				.key("ID_PersonalNr_Erfasser").value(hourRecording.getEmployeeCountValue())
				.key("ID_ErfassungGuid").value(hourRecording.getRecordUuid())
				.endObject();
	}


	/**
	 * Object twin of buildAuftragStringer, with the same derivation of start and end. The GUID is
	 * stored as the UUID object, which org.json writes through toString when the body is
	 * serialized; a null GUID makes put drop the key.
	 */
	static JSONObject buildAuftragObject(Activity2 activity2, HourRecording hourRecording, String baseUrl) throws JSONException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(hourRecording.getRecordDateMidnight());

		Date startDate;
		TimeOfDay startTime = activity2.start;
		if (startTime != null) {
			calendar.set(Calendar.HOUR_OF_DAY, startTime.getHour());
			// set replaces the hour and minute of the midnight date, so the start is wall-clock
			// time on that day rather than an offset.
			calendar.set(Calendar.MINUTE, activity2.start.getMinute());
			startDate = calendar.getTime();
		} else {
			startDate = calendar.getTime();
		}

		// The end is stored as a duration added to the start of the day
		Date endDate;
		// Reset is required here too, since the start step above moved the calendar.
		calendar.setTime(hourRecording.getRecordDateMidnight());
		TimeOfDay endTime = activity2.end;
		if (endTime != null) {
			// add counts hours and minutes from midnight, so a value past the day's end moves the
			// result into the following day.
			calendar.add(Calendar.HOUR, endTime.getHour());
			calendar.add(Calendar.MINUTE, activity2.end.getMinute());
			endDate = calendar.getTime();
		} else {
			endDate = calendar.getTime();
		}

		// Build JSON object
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Auftraege");
		metadata.put("type", "bauMobilModel.Stundenerfassung_Auftraege");

		JSONObject result = new JSONObject()
				.put("__metadata", metadata)
				.put("Datum", JsonPayloadBuilder.formatDateTime(hourRecording.getRecordDateMidnight()))
				.put("Beginn", JsonPayloadBuilder.formatDateTime(startDate))
				.put("Ende", JsonPayloadBuilder.formatDateTime(endDate))
				.put("ID_Kostenstelle", activity2.costCenterId)
				.put("ID_SWGrund", activity2.orderIndex)
				.put("ID_StundenArt", activity2.workTypeId)
				.put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(activity2.date))
				.put("ID_PersonalNr_Erfasser", hourRecording.getEmployeeCountValue())
				.put("ID_ErfassungGuid", hourRecording.getRecordUuid());
		return result;
	}

	/**
	 * Order position row. Preis is sent as a US-formatted string with exactly two decimals and
	 * grouping separators, so 12.5 becomes 12.50 and 1234.5 becomes 1,234.50. Menge and
	 * MengeGeliefert take the item's startValue and endValue as numbers.
	 */
	static JSONObject buildBestellungPositionObject(ItemDetail pendingUpload, String baseUrl, Integer editorId) throws JSONException {
		// The number instance for Locale.US is a DecimalFormat, which the cast relies on. Fixing
		// the locale keeps the decimal point a dot, whatever the device language.
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.setMaximumFractionDigits(2);
		// Setting both bounds to 2 pads and rounds to two places: 3 becomes 3.00, and 2.345 is
		// rounded to two decimals.
		decimalFormat.setMinimumFractionDigits(2);
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Bestellung_Positionen");
		metadata.put("type", "bauMobilModel.Bestellung_Positionen");
		return new JSONObject().put("__metadata", metadata).put("ID_Guid", pendingUpload.localId).put("ID_BestellungGuid", pendingUpload.remoteId).put("ID_Artikel", pendingUpload.typeId).put("Menge", pendingUpload.startValue).put("MengeGeliefert", pendingUpload.endValue).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(pendingUpload.createdAt)).put("ID_PersonalNr_Aenderung", editorId).put("Bemerkung", pendingUpload.title).put("Preis", decimalFormat.format(pendingUpload.value));
	}

	/**
	 * Order header with its positions nested under tbl_Bestellung_Positionen, built by
	 * OrderPositions. Datum is the record's day start, DatumLieferung is the due date forced to
	 * midnight by formatDate, and both employee ids come from the current settings.
	 */
	static JSONObject buildBestellungObject(OrderRecord orderRecord, String baseUrl) throws WCFioException, JSONException {
		OrderPositions orderPositions = new OrderPositions(baseUrl, orderRecord);
		orderPositions.buildOrderPositions();
		JSONObject metadata = new JSONObject();
		new JSONObject();
		metadata.put("uri", baseUrl + "/Bestellung");
		// The positions array placed in the body is the result of this call. orderRecord.orderId
		// must be non-null, because toString is called on it below.
		JSONArray positions = orderPositions.buildOrderPositions();
		return new JSONObject().put("__metadata", metadata).put("ID_Guid", orderRecord.orderId.toString()).put("Datum", JsonPayloadBuilder.formatDateTime(orderRecord.getDayStart())).put("ID_PersonalNr_Erfasser", AppState.getSettings().getEmployeeId()).put("ID_PersonalNr_Aenderung", AppState.getSettings().getEmployeeId()).put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(new Date())).put("BestellInfo", orderRecord.note).put("BestellStatus", orderRecord.count).put("ID_Schluessel_Erfassungsart", 4).put("ID_Kostenstelle_Bauvorhaben", orderRecord.priority).put("DatumLieferung", JsonPayloadBuilder.formatDate(orderRecord.dueDate)).put("tbl_Bestellung_Positionen", positions);
	}

	/**
	 * Error log entry in a model namespace of its own. With a positive id, the uri addresses that
	 * entry, so id 17 gives /Device_ErrorLog(17); otherwise it targets the collection. ReportDate
	 * is the build time, formatted by AppUtils.formatTimestampWithZone rather than formatDateTime.
	 */
	public static JSONStringer buildErrorLogStringer(String errorLog, String baseUrl, int id, String deviceId, String email) throws JSONException {
		String key = "";
		if (id > 0) {
			key = "(" + String.valueOf(id) + ")";
		}
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Device_ErrorLog" + key).key("type").value("bravoNorModel.Device_ErrorLog").endObject().key("ErrorLog").value(errorLog).key("DeviceID").value(deviceId).key("Email").value(email).key("ReportDate").value(AppUtils.formatTimestampWithZone(new Date())).endObject();
	}

	/**
	 * Driver row. The driver id is filled from assignment.costCenterId, the vehicle from
	 * assignment.orderId, and the project from the assignment's costCenter, which must be
	 * non-null. Fahrtkilometer is always 0, and ID_Transaktion is F: plus the assignment id.
	 */
	static JSONStringer buildFahrerStringer(Assignment assignment, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Fahrer").key("type").value("bauMobilModel.Stundenerfassung_Fahrer").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_PersonalNr_Fahrer").value(assignment.costCenterId).key("ID_Kostenstelle_Bauvorhaben").value(assignment.costCenter.getId()).key("ID_Kostenstelle_Fahrzeug").value(assignment.orderId).key("Fahrtzeit").value(assignment.ratio).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(assignment.date)).key("ID_PersonalNr_Erfasser").value(employeeId).key("Fahrtkilometer").value(0L).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("F:" + String.valueOf(assignment.id)).key("ID_Auftrag").value(orderId);
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid.toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Object twin that also chooses the capture type: 4 normally, and 50 when
	 * assignment.positionId is positive. The stringer form always sends 4.
	 */
	static JSONObject buildFahrerObject(Assignment assignment, String baseUrl, Date date, Integer employeeId, Integer orderId, UUID uuid)
			throws JSONException {
		Integer captureType = 4;
		if (assignment.positionId > 0) {
			captureType = 50;
		}
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Fahrer");
		metadata.put("type", "bauMobilModel.Stundenerfassung_Fahrer");
		JSONObject result = new JSONObject().put("__metadata", metadata).put("Datum", JsonPayloadBuilder.formatDateTime(date)).put("ID_PersonalNr_Fahrer", assignment.costCenterId).put("ID_Kostenstelle_Bauvorhaben", assignment.costCenter.getId()).put("ID_Kostenstelle_Fahrzeug", assignment.orderId).put("Fahrtzeit", assignment.ratio).put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(assignment.date)).put("ID_PersonalNr_Erfasser", employeeId).put("Fahrtkilometer", 0).put("ID_Schluessel_Erfassungsart", captureType).put("ID_Transaktion", "F:" + String.valueOf(assignment.id)).put("ID_Auftrag", orderId);
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			result.put("ID_ErfassungGuid", uuid.toString());
		}
		return result;
	}

	/**
	 * Photo documentation header. A positive documentId is appended as the entity key, so 5 gives
	 * /Fotodokumentation(5). documentId must be non-null, since intValue is called on it. Both
	 * review flags start as false.
	 */
	static JSONStringer buildFotodokumentationStringer(PhotoDocumentation photoDocumentation, String baseUrl) throws JSONException {
		String key = "";
		if (photoDocumentation.documentId.intValue() > 0) {
			key = "(" + photoDocumentation.documentId + ")";
		}
		return new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Fotodokumentation" + key).key("type").value("bauMobilModel.Fotodokumentation").endObject().key("ID_Kostenstelle").value(photoDocumentation.checkedCount).key("ID_Bereich").value(photoDocumentation.errorCount).key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId()).key("ErfassungDatum").value(JsonPayloadBuilder.formatDateTime(photoDocumentation.date)).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(photoDocumentation.updated)).key("Beschreibung").value(photoDocumentation.note).key("ID_Schluessel_Erfassungsart").value(4L).key("Geprueft_Buchhaltung").value(false).key("Geprueft_Bauleiter").value(false).endObject();
	}

	/**
	 * Photo metadata linked to documentId. A positive photoRecord.quality is appended as the uri
	 * key in parentheses.
	 */
	public static JSONStringer buildFotoStringer(PhotoRecord photoRecord, int documentId, String baseUrl, boolean idOnly) throws JSONException {
		JSONStringer stringer = null;
		String idPart = "";
		String key = "";
		if (photoRecord.quality > 0) {
			idPart = "(" + String.valueOf(photoRecord.quality) + ")";
			key = idPart;
		}
		stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Fotos" + key).key("type").value("bauMobilModel.Fotos").endObject();
		// With idOnly set, the file, size, position and orientation fields are skipped, so the
		// body holds just __metadata and FotoDokumentID.
		if (!idOnly) {
			stringer.key("FileSize").value(photoRecord.rows);
			stringer.key("FileName").value(photoRecord.description);
			stringer.key("DateTaken").value(JsonPayloadBuilder.formatDateTime(photoRecord.startDate));
			stringer.key("DateAdded").value(JsonPayloadBuilder.formatDateTime(photoRecord.endDate));
			stringer.key("FotoWidth").value(photoRecord.pageNumber);
			stringer.key("FotoHight").value(photoRecord.orderIndex);
			stringer.key("Latitude").value(photoRecord.latitude);
			stringer.key("Longitude").value(photoRecord.longitude);
			stringer.key("Orientation").value(photoRecord.status);
			stringer.key("ContentType").value(photoRecord.caption);
		}
		// FotoDokumentID is written in both modes and closes the object, so it is always the last
		// key.
		stringer.key("FotoDokumentID").value(documentId).endObject();
		return stringer;
	}

	/**
	 * Qualification of a vehicle or device, always addressed by the entity's id, so id 9 gives the
	 * key (9). Aktiv is always true, and the change date is the current time. Validity and
	 * reminder dates, Wert_Text and DokumentName are added only when set, so an unset value is
	 * absent rather than null.
	 */
	public static JSONStringer buildQualifikationStringer(Entity entity, String baseUrl) throws JSONException {
		String key = "(" + String.valueOf(entity.id) + ")";
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/tbl_FahrzeugGeraet_Qualifikation" + key).key("type").value("bauMobilModel.tbl_FahrzeugGeraet_Qualifikation").endObject().key("ID_Qualifikation").value(entity.kind).key("Datum_Aenderung").value(AppUtils.formatTimestampWithZone(Calendar.getInstance().getTime())).key("Zusatzeingabe").value(entity.label).key("Erinnerung").value(entity.active).key("Aktiv").value(true).key("Wert_Zahl").value(entity.amount);
		if (entity.createdAt != null) {
			stringer.key("Gueltig_Von").value(AppUtils.formatTimestampWithZone(entity.createdAt));
		}
		if (entity.updatedAt != null) {
			stringer.key("Gueltig_Bis").value(AppUtils.formatTimestampWithZone(entity.updatedAt));
		}
		if (entity.closedAt != null) {
			stringer.key("Datum_Erinnerung").value(AppUtils.formatTimestampWithZone(entity.closedAt));
		}
		if (entity.label != null) {
			stringer.key("Zusatzeingabe").value(entity.label);
		}
		if (entity.code != null) {
			stringer.key("Wert_Text").value(entity.code);
		}
		if (entity.note != null) {
			stringer.key("DokumentName").value(entity.note);
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Device hour row; the owner of timeEntry must be a DeviceTimesheet. The capture mode comes
	 * from the sheet: hourly gives 0. Otherwise modes 1, 2, 8 and 9 map to 20, 30, 40 and 50, and
	 * any other mode keeps the default 10. So a non-hourly sheet in mode 8 sends 40, and one in
	 * mode 3 sends 10.
	 */
	static JSONStringer buildGeraetStringer(TimeEntry timeEntry, String baseUrl, Date begin, Date end, double totalHours, double standstill, Date day, Integer employeeId, Date originalDate, Integer orderId, UUID uuid)
			throws JSONException {
		DeviceTimesheet deviceTimesheet = (DeviceTimesheet)timeEntry.getOwner();
		int captureMode = 10;
		if (deviceTimesheet.hourly) {
			captureMode = 0;
		} else {
			switch (deviceTimesheet.mode) {
				case 1: {
					captureMode = 20;
					break;
				}
				case 2: {
					captureMode = 30;
					break;
				}
				case 8: {
					captureMode = 40;
					break;
				}
				// As the last case it needs no break. A case added below it would need one here,
				// or mode 9 would fall into it.
				case 9: {
					captureMode = 50;
				}
			}
		}
		// ID_Transaktion is G: plus extraKey, sg_VerrechnungssatzZusatz is always the string 0,
		// and TagesgeraetStillstand carries timeEntry.manual. Start and end counter readings come
		// from minHours and endHour.
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Stundenerfassung_Geraete").key("type").value("bauMobilModel.Stundenerfassung_Geraet").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(day)).key("ID_Kostenstelle_Geraet").value(deviceTimesheet.deviceId).key("ID_Kostenstelle_Bauvorhaben").value(timeEntry.worker.getId()).key("ID_Schluessel_Stundenart").value(timeEntry.tradeName).key("Beginn").value(JsonPayloadBuilder.formatDateTime(begin)).key("Ende").value(JsonPayloadBuilder.formatDateTime(end)).key("Stillstand").value(standstill).key("sg_ErfassungsModus").value(captureMode).key("sg_Anfangsstand").value(timeEntry.minHours).key("sg_EndStand").value(timeEntry.endHour).key("Gesamtstunden").value(totalHours).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(deviceTimesheet.lastChanged)).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("G:" + String.valueOf(timeEntry.extraKey)).key("sg_VerrechnungssatzZusatz").value("0").key("Datum_UrsprungsErfassung").value(JsonPayloadBuilder.formatDateTime(originalDate)).key("TagesgeraetStillstand").value(timeEntry.manual).key("ID_Auftrag").value(orderId);
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid.toString());
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Object twin that uses the same capture-mode mapping and can also point to another
	 * transaction. A positive referenceTransactionId switches the capture type from 4 to 50 and
	 * adds Referenz_ID_Transaktion; null or zero leaves both at their plain values.
	 */
	static JSONObject buildGeraetObject(TimeEntry timeEntry, String baseUrl, Date begin, Date end, double totalHours, double standstill, Date day, Integer employeeId, Date originalDate, Integer orderId, UUID uuid, Integer referenceTransactionId)
			throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put("uri", baseUrl + "/Stundenerfassung_Geraete");
		metadata.put("type", "bauMobilModel.Stundenerfassung_Geraet");
		DeviceTimesheet deviceTimesheet = (DeviceTimesheet)timeEntry.getOwner();
		int captureMode = 10;
		if (deviceTimesheet.hourly) {
			captureMode = 0;
		} else {
			switch (deviceTimesheet.mode) {
				case 1: {
					captureMode = 20;
					break;
				}
				case 2: {
					captureMode = 30;
					break;
				}
				case 8: {
					captureMode = 40;
					break;
				}
				case 9: {
					captureMode = 50;
				}
			}
		}
		Integer captureType = 4;
		if (referenceTransactionId != null && referenceTransactionId > 0) {
			captureType = 50;
		}
		JSONObject result = new JSONObject().put("__metadata", metadata).put("Datum", JsonPayloadBuilder.formatDateTime(day)).put("ID_Kostenstelle_Geraet", deviceTimesheet.deviceId).put("ID_Kostenstelle_Bauvorhaben", timeEntry.worker.getId()).put("ID_Schluessel_Stundenart", timeEntry.tradeName).put("Beginn", JsonPayloadBuilder.formatDateTime(begin)).put("Ende", JsonPayloadBuilder.formatDateTime(end)).put("Stillstand", standstill).put("sg_ErfassungsModus", captureMode).put("sg_Anfangsstand", timeEntry.minHours).put("sg_EndStand", timeEntry.endHour).put("Gesamtstunden", totalHours).put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(deviceTimesheet.lastChanged)).put("ID_PersonalNr_Erfasser", employeeId).put("ID_Schluessel_Erfassungsart", captureType).put("ID_Transaktion", "G:" + String.valueOf(timeEntry.extraKey)).put("sg_VerrechnungssatzZusatz", "0").put("Datum_UrsprungsErfassung", JsonPayloadBuilder.formatDateTime(originalDate)).put("TagesgeraetStillstand", timeEntry.manual).put("ID_Auftrag", orderId);
		if (referenceTransactionId != null && referenceTransactionId > 0) {
			result.put("Referenz_ID_Transaktion", referenceTransactionId);
		}
		// The GUID rule matches the stringer form: version 1.7.405 or later, and a uuid present.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid!= null) {
			result.put("ID_ErfassungGuid", uuid.toString());
		}
		return result;
	}

	/**
	 * Device booking message. A positive id addresses the existing entry as (id). When the check
	 * against 1.5.1 passes, the body adds Information; below it, the fields are otherwise
	 * identical. EinAusBuchen carries isAbgangMeldung, and Freimeldung the date from
	 * getFreimeldungsDatum.
	 */
	static JSONStringer buildGeraeteMeldungStringer(GeraeteMeldung geraeteMeldung, String baseUrl) throws JSONException {
		String key = "";
		if (geraeteMeldung.getId() > 0) {
			key = "(" + String.valueOf(geraeteMeldung.getId()) + ")";
		}
		JSONStringer stringer = null;
		if (AppState.getSettings().compareServerVersion("1.5.1") >= 0) {
			stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/GeraeteMeldungen" + key).key("type").value("bauMobilModel.GeraeteMeldungen").endObject().key("StartDatum").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.startDate)).key("EndDatum").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.endDate)).key("ID_Kostenstelle_Geraet").value(geraeteMeldung.getGeraetId()).key("ID_Kostenstelle_Bauvorhaben").value(geraeteMeldung.getBauvorhabenId()).key("BleibtaufBaustelle").value(geraeteMeldung.staysOnSite).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.recordDate)).key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId()).key("ID_Schluessel_Erfassungsart").value(4L).key("EinAusBuchen").value(geraeteMeldung.isAbgangMeldung()).key("ZaehlerStart").value(geraeteMeldung.beginValue).key("ZaehlerEnd").value(geraeteMeldung.endValue).key("BuchungsArt").value(geraeteMeldung.type).key("Information").value(geraeteMeldung.information).key("Freimeldung").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.getFreimeldungsDatum())).endObject();
		} else {
			stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/GeraeteMeldungen" + key).key("type").value("bauMobilModel.GeraeteMeldungen").endObject().key("StartDatum").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.startDate)).key("EndDatum").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.endDate)).key("ID_Kostenstelle_Geraet").value(geraeteMeldung.getGeraetId()).key("ID_Kostenstelle_Bauvorhaben").value(geraeteMeldung.getBauvorhabenId()).key("BleibtaufBaustelle").value(geraeteMeldung.staysOnSite).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.recordDate)).key("ID_PersonalNr_Erfasser").value(AppState.getSettings().getEmployeeId()).key("ID_Schluessel_Erfassungsart").value(4L).key("EinAusBuchen").value(geraeteMeldung.isAbgangMeldung()).key("ZaehlerStart").value(geraeteMeldung.beginValue).key("ZaehlerEnd").value(geraeteMeldung.endValue).key("BuchungsArt").value(geraeteMeldung.type).key("Freimeldung").value(JsonPayloadBuilder.formatDateTime(geraeteMeldung.getFreimeldungsDatum())).endObject();
		}
		return stringer;
	}

	/**
	 * Device transfer with its positions embedded under tbl_Geraete_Transfer_Position. The
	 * receiving cost center comes from order.getBlock(); a missing block or an id of zero or less
	 * leaves ID_Kostenstelle_Zugang out. ID_NextTransfer is always present.
	 */
	static JSONStringer buildGeraeteTransferStringer(Order order, String baseUrl, Integer employeeId) throws JSONException {
		JSONArray positions = JsonPayloadBuilder.buildGeraeteTransferPositionArray(order, baseUrl);
		int targetCostCenterId = 0;
		if (order.getBlock() != null) {
			targetCostCenterId = order.getBlock().getId();
		}
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Geraete_Transfer").key("type").value("bauMobilModel.Geraete_Transfer").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(order.getDate())).key("ID_Kostenstelle_Abgang").value(order.getCostCenter().getId()).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(order.time)).key("ID_PersonalNr_Aenderung").value(employeeId).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_PersonalNr_Erfasser_Annahme").value(order.getDeviceOrderId()).key("Infotext").value(order.getText()).key("ID_GeraeteTransfer").value(order.getGuid()).key("ID_Schluessel_Erfassungsart").value(4L).key("BelegStatus").value(order.getStateCode()).key("tbl_Geraete_Transfer_Position").value(positions);
		if (targetCostCenterId > 0) {
			stringer.key("ID_Kostenstelle_Zugang").value(targetCostCenterId);
		}
		if (order.getLinkedGuid() != null) {
			stringer.key("ID_NextTransfer").value(String.valueOf(order.getLinkedGuid()));
		} else {
			// JSONStringer writes null as the JSON literal, so the key is still sent, with no
			// value.
			stringer.key("ID_NextTransfer").value(null);
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Positions are built in list order. Each item must be a Position, or the cast throws
	 * ClassCastException.
	 */
	static JSONArray buildGeraeteTransferPositionArray(Order order, String baseUrl) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object item : order.getItems()) {
			JSONObject positionObject = JsonPayloadBuilder.buildGeraeteTransferPositionObject((Position)item, baseUrl);
			array.put(positionObject);
		}
		return array;
	}

	/**
	 * Position row within a transfer. In MessageFormat a doubled apostrophe stands for one literal
	 * apostrophe, so a guid g gives the text (guid'g'). ID_Guid uses String.valueOf, which turns a
	 * null guid into the text null.
	 */
	static JSONObject buildGeraeteTransferPositionObject(Position position, String baseUrl) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject metadata = new JSONObject();
		JSONObject linkMetadata = new JSONObject();
		String key = MessageFormat.format("(guid''{0}'')", String.valueOf(position.guid));
		metadata.put("uri", baseUrl + "/Geraete_Transfer_Position");
		linkMetadata.put("uri", baseUrl + "/Geraete_Transfer/Geraete_Transfer_Position" + key);
		result.put("__metadata", metadata);
		result.put("ID_Kostenstelle", position.getCostCenter().getId());
		result.put("geliefert", position.getDelivered());
		result.put("ID_Guid", String.valueOf(position.guid));
		return result;
	}

	/**
	 * Device change with its positions embedded under tbl_GeraeteVeraenderung_Position. The
	 * issuing cost center comes from project.getUnit(), which must be non-null. The receiving one
	 * is the project's cost center, or 0 when there is none, and it is always sent. ID_Transaktion
	 * is G: plus the project id, and both status flags start false.
	 */
	static JSONStringer buildGeraeteVeraenderungStringer(Project project, String baseUrl, Integer employeeId) throws JSONException {
		JSONArray positionsArray = buildGeraeteVeraenderungPositionArray(project, baseUrl);
		int targetCostCenterId = project.getCostCenter() != null ? project.getCostCenter().getId() : 0;

		JSONStringer stringer = new JSONStringer().object()
				.key("__metadata").object()
				.key("uri").value(baseUrl + "/GeraeteVeraenderung")
				.key("type").value("bauMobilModel.GeraeteVeraenderung")
				.endObject()
				.key("Datum").value(JsonPayloadBuilder.formatDateTime(project.getDate()))
				.key("ID_Kostenstelle_Abgang").value(project.getUnit().getId())
				.key("ID_Kostenstelle_Zugang").value(targetCostCenterId)
				.key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(project.time))
				.key("ID_PersonalNr_Erfasser").value(employeeId)
				.key("ID_Schluessel_Erfassungsart").value(4L)
				.key("ID_Transaktion").value("G:" + String.valueOf(project.getId()))
				.key("Druckstatus").value(false)
				.key("IstErledigt").value(false)
				.key("ID_PersonalNr_Aenderung").value(employeeId)
				.key("Infotext").value(project.getName())
				.key("tbl_GeraeteVeraenderung_Position").value(positionsArray)
				.endObject();

		return stringer;
	}

	/**
	 * Each position row carries only the device cost center taken from its detail; the parent
	 * change supplies the rest.
	 */
	static JSONObject buildGeraeteVeraenderungPositionObject(ProjectPosition projectPosition, String baseUrl) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject metadata = new JSONObject();
		JSONObject linkMetadata = new JSONObject();
		metadata.put("uri", baseUrl + "/GeraeteVeraenderungPos");
		linkMetadata.put("uri", baseUrl + "/GeraeteVeraenderung/GeraeteVeraenderungPos");
		result.put("__metadata", metadata);
		result.put("ID_Kostenstelle_Geraet", projectPosition.getDetail().getId());
		return result;
	}

	/**
	 * Rows follow the order of getPositions. Each item must be a ProjectPosition, or the cast
	 * throws ClassCastException.
	 */
	static JSONArray buildGeraeteVeraenderungPositionArray(Project project, String baseUrl) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object item : project.getPositions()) {
			JSONObject positionObject = JsonPayloadBuilder.buildGeraeteVeraenderungPositionObject((ProjectPosition)item, baseUrl);
			array.put(positionObject);
		}
		return array;
	}

	/**
	 * Performance row. ID_Leistungsart, the cost center and Std_Pers come from the location
	 * entry's code, kind and weight, and ID_Transaktion is L: plus its id.
	 */
	static JSONStringer buildLeistungserfassungStringer(LocationEntry locationEntry, String baseUrl, Date date, Integer employeeId, UUID uuid) throws JSONException {
		JSONStringer stringer = new JSONStringer()
				.object()
				.key("__metadata").object()
				.key("uri").value(baseUrl + "/Leistungserfassung")
				.key("type").value("bauMobilModel.Leistungserfassung")
				.endObject()
				.key("Datum").value(JsonPayloadBuilder.formatDateTime(date))
				.key("ID_Leistungsart").value(locationEntry.code)
				.key("ID_Kostenstelle_Bauvorhaben").value(locationEntry.kind)
				.key("Std_Pers").value(locationEntry.weight)
				.key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(locationEntry.lastUsed))
				.key("ID_PersonalNr_Erfasser").value(employeeId)
				.key("ID_Schluessel_Erfassungsart").value(4L)
				.key("ID_Transaktion").value("L:" + String.valueOf(locationEntry.id));

		// The UUID object is passed to the stringer as it is. JSONStringer writes any such object
		// as its toString text, so the value matches the uuid.toString() calls elsewhere.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid);
		}

		stringer.endObject();
		return stringer;
	}


	/**
	 * Per-employee performance row. workerId names the employee the hours belong to, and
	 * employeeId the one who captured them. Both dates come from the segment's stamp, and
	 * ID_Transaktion is LM: plus its id.
	 */
	static JSONStringer buildLeistungserfassungMitarbeiterStringer(ShiftSegment shiftSegment, String baseUrl, Date date, Integer employeeId, Integer workerId, UUID uuid)
			throws JSONException {
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Leistungserfassung_BAS_Mitarbeiter").key("type").value("bauMobilModel.Leistungserfassung_BAS_Mitarbeiter").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_Leistungsart").value(shiftSegment.rank).key("ID_Kostenstelle_Bauvorhaben").value(shiftSegment.kind).key("Std_Mitarbeiter").value(shiftSegment.amount).key("Datum_Erfassung").value(JsonPayloadBuilder.formatDateTime(shiftSegment.stamp)).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(shiftSegment.stamp)).key("ID_PersonalNr_Mitarbeiter").value(workerId).key("ID_PersonalNr_Erfasser").value(employeeId).key("ID_Schluessel_Erfassungsart").value(4L).key("ID_Transaktion").value("LM:" + String.valueOf(shiftSegment.id));
		if (AppState.getSettings().compareServerVersion("1.8.610.76") >= 0 && uuid != null) {
			stringer.key("ID_ErfassungGuid").value(uuid);
		}
		stringer.endObject();
		return stringer;
	}

	/**
	 * Performance summary for an LV with its items embedded under tbl_Leistungserfassung_LV. Both
	 * uuid and leistungsinfo.uuid are turned into text unguarded, so neither may be null.
	 */
	static JSONStringer buildLeistungserfassungLvMainStringer(WorkSession leistungsinfo, String baseUrl, Date date, Integer employeeId, UUID uuid) throws JSONException {
		JSONArray array = JsonPayloadBuilder.buildLeistungserfassungLvArray(leistungsinfo, baseUrl, date, employeeId);
		// The first item with a positive LV id decides the LV of the whole entry
		int lvId = 0;
		// The loop keeps the first positive count. If none is positive, lvId ends as the last
		// item's value, so counts 0, 12, 15 give 12, counts 0 and -3 give -3, and an empty list
		// leaves 0.
		for (ServiceItem serviceItem : leistungsinfo.items) {
			lvId = serviceItem.getItemCount();
			if (lvId <= 0) continue;
			break;
		}
		JSONStringer stringer = new JSONStringer().object().key("__metadata").object().key("uri").value(baseUrl + "/Leistungserfassung_LV_Main").key("type").value("bauMobilModel.Leistungserfassung_LV_Main").endObject().key("Datum").value(JsonPayloadBuilder.formatDateTime(date)).key("ID_Kostenstelle_Bauvorhaben").value(leistungsinfo.groupId).key("Datum_Aenderung").value(JsonPayloadBuilder.formatDateTime(leistungsinfo.timestamp)).key("ID_PersonalNr_Erfasser").value(employeeId).key("Baufortschritt_Info").value(leistungsinfo.label).key("ID_ErfassungGuid").value(uuid.toString()).key("ID_LV").value(lvId).key("tbl_Leistungserfassung_LV").value(array);
		stringer.key("ID_Guid").value(leistungsinfo.uuid.toString());

		stringer.endObject();
		return stringer;
	}

	/**
	 * Builds one performance row for an LV item. ID_LV is sent as getItemCount, whatever its
	 * value. MA_Std and Menge come from the item's quantity and amount, and ID_Transaktion is LV:
	 * plus groupId.
	 */
	static JSONObject buildLeistungserfassungLvObject(ServiceItem lv, String baseUrl, Date date, Integer employeeId, UUID uuid) throws JSONException {
		AppState.getDatabase().getCostItems(lv.groupId);

		JSONObject metadata = new JSONObject();
		new JSONObject();
		metadata.put("uri", baseUrl + "/Leistungserfassung_LV");
		metadata.put("type", "bauMobilModel.Leistungserfassung_LV");

		JSONObject result = new JSONObject();
		result.put("__metadata", metadata);
		result.put("Datum", JsonPayloadBuilder.formatDateTime(date));
		result.put("Datum_Erfassung", JsonPayloadBuilder.formatDateTime(lv.createdDate));
		result.put("PosNr_Gesamt", lv.name);
		result.put("ID_Kostenstelle_Bauvorhaben", lv.catalogId);
		result.put("MA_Std", lv.quantity);
		result.put("Menge", lv.amount);
		result.put("IstTeilleistung", lv.optional);
		result.put("ID_PersonalNr_Erfasser", employeeId);
		result.put("TeilleistungText", lv.unit);
		result.put("LeistungsOrt", lv.note);
		result.put("ID_Schluessel_Erfassungsart", 4);
		result.put("ID_Transaktion", "LV:" + String.valueOf(lv.groupId));
		result.put("ID_LV", lv.getItemCount());

		// When the database holds cost items for the item's groupId, the quantity determination is
		// nested under tbl_Mengenermittlung. employeeId must then be non-null, because intValue is
		// called on it.
		if (AppState.getDatabase().getCostItems(lv.groupId).size() > 0) {
			result.put("tbl_Mengenermittlung", JsonPayloadBuilder.buildMengenermittlungArray(lv, baseUrl, date, employeeId.intValue()));
		}
		// Datum_Aenderung repeats createdDate and is added only when the check against 1.7.411
		// passes.
		if (AppState.getSettings().compareServerVersion("1.7.411") >= 0) {
			result.put("Datum_Aenderung", JsonPayloadBuilder.formatDateTime(lv.createdDate));
		}
		// ID_MainGuid is set only for version 1.7.405 or later and a non-null uuid. Rows built
		// through buildLeistungserfassungLvArray receive null, so they never carry it.
		if (AppState.getSettings().compareServerVersion("1.7.405") >= 0 && uuid != null) {
			result.put("ID_MainGuid", uuid.toString());
		}
		return result;
	}
}
