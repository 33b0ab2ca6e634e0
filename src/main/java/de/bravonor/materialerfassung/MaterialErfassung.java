/*
 * Builds or reopens a delivery-note record and keeps it in AppState.currentMaterial while the
 * screen is open. The user fills it through search screens started for a result, a date picker, a
 * text field and an editable list of article positions. Each search screen answers in
 * onActivityResult, keyed by a PICK_ request code. The picked database object is set on the
 * record, and then the header texts are refreshed. Quantities typed into position rows are copied
 * into the entries by applyQuantities before the list changes and before saving. Saving and
 * cancelling both clear AppState.currentMaterial once they finish.
 */
package de.bravonor.materialerfassung;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import app.adapter.MaterialPositionAdapter;
import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;
import app.model2.Article;
import app.model2.AuftraggeberEntry;
import app.model2.CostCenter;
import app.model2.EntryItem;
import app.model2.MaterialRecord;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.ArtikelSearch;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;
import de.bravonor.search.KontakteSearch;
import state.AppState;

/**
 * Records a material delivery note (Lieferschein), screens 651 (new; with extra COPY a copy of the note "ID" for
 * today) and 652 (edit the note "ID", {@link AppState#currentMaterial}): date, the issuing cost center (a site) or
 * supplier, the receiving cost center (site, vehicle or device), the delivery note number and the articles with their
 * quantities. Saving writes it through {@link MaterialRecord#validate()} (MaterialDeliverySaver); the sync sends it.
 */
public class MaterialErfassung extends SwipeResultActivity {

	private static final String TAG = MaterialErfassung.class.getSimpleName() + ",";

	/**
	 * Request codes, one per search screen. onActivityResult uses them to decide which field the
	 * returned ID goes to.
	 */
	private static final int PICK_ISSUING_SITE = 1;
	private static final int PICK_SUPPLIER = 2;
	private static final int PICK_RECEIVING_SITE = 3;
	private static final int PICK_VEHICLE = 4;
	private static final int PICK_DEVICE = 5;
	private static final int PICK_ARTICLE = 6;

	private MaterialRecord record = null;
	private MaterialPositionAdapter positionAdapter = null;
	private ListView positionListView = null;
	private EditText noteNumberEdit = null;

	final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AppUtils.vibrate2(v.getContext());
			int id = v.getId();
			if (id == R.id.MENU_CANCEL_BUTTON) {
				cancelErfassung();
			} else if (id == R.id.MENU_NEXT_BUTTON) {
				saveErfassung();
			} else if (id == R.id.Button_Datum) {
				chooseDate();
			} else if (id == R.id.btn_AbgangBauvorhaben) {
				pick(BauvorhabenSearch.class, PICK_ISSUING_SITE);
			} else if (id == R.id.btn_AbgangLieferant) {
				// The supplier search is the contact search with KontaktArt 1, so it is started
				// here rather than through pick.
				Intent intent = new Intent(MaterialErfassung.this, KontakteSearch.class);
				intent.putExtra("KontaktArt", 1);
				startActivityForResult(intent, PICK_SUPPLIER);
			} else if (id == R.id.btn_ZugangBauvorhaben) {
				pick(BauvorhabenSearch.class, PICK_RECEIVING_SITE);
			} else if (id == R.id.btn_ZugangFahrzeug) {
				pick(FahrzeugeSearch.class, PICK_VEHICLE);
			} else if (id == R.id.btn_ZugangGeraet) {
				pick(Editselected_Geraete.class, PICK_DEVICE);
			} else if (id == R.id.btn_ArtikelHinzufuegen) {
				pick(ArtikelSearch.class, PICK_ARTICLE);
			}
		}
	};

	/** A long click on a position's article removes the position. */
	final View.OnLongClickListener positionLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Captured as final so that the dialog callback removes exactly the entry that was
			// long-clicked.
			final Object item = v.getTag();
			if (item instanceof EntryItem) {
				AppUtils.vibrate2(v.getContext());
				// An entry without an item is named with an empty string in the question.
				String name = ((EntryItem) item).getItem() != null ? ((EntryItem) item).getItem().name : "";
				AppUtils.showStyledDialog(MaterialErfassung.this,
						MessageFormat.format(getString(R.string.Dialog_deleteMaterialPosition), name), AppUtils.DialogButtons.YESNO,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Quantities are copied first, while each row's edit id still
									// matches the index of its entry. After the removal, the
									// indices of the later entries shift down by one.
									applyQuantities();
									record.getEntries().remove(item);
									positionAdapter.notifyDataSetChanged();
								}
							}
						});
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materialerfassung_erfassung);

		Bundle extras = getIntent().getExtras();
		int id = extras != null ? extras.getInt("ID", 0) : 0;
		boolean copy = extras != null && extras.getBoolean("COPY", false);

		// On recreation, the record kept in AppState is reused, so unsaved input survives.
		if (savedInstanceState != null && AppState.currentMaterial != null) {
			record = AppState.currentMaterial;
		} else if (id > 0 && !copy && AppState.currentMaterial != null && AppState.currentMaterial.getStatus() == id) {
			record = AppState.currentMaterial;
		} else if (id > 0) {
			// Otherwise the record for that id is built anew. With COPY it is turned into a new
			// note of today.
			record = new MaterialRecord(Integer.valueOf(id));
			if (copy) {
				makeCopy(record);
			}
		} else {
			record = new MaterialRecord(AppUtils.truncateToDay(new Date()), null);
		}
		// A record without an entry list is replaced by an empty one of today, because the adapter
		// and the checks need a list.
		if (record.getEntries() == null) {
			record = new MaterialRecord(AppUtils.truncateToDay(new Date()), null);
		}
		// Published so that a recreated screen finds the same record.
		AppState.currentMaterial = record;

		int[] buttons = {R.id.MENU_CANCEL_BUTTON, R.id.MENU_NEXT_BUTTON, R.id.Button_Datum, R.id.btn_AbgangBauvorhaben,
				R.id.btn_AbgangLieferant, R.id.btn_ZugangBauvorhaben, R.id.btn_ZugangFahrzeug, R.id.btn_ZugangGeraet,
				R.id.btn_ArtikelHinzufuegen};
		for (int button : buttons) {
			findViewById(button).setOnClickListener(clickListener);
		}

		noteNumberEdit = (EditText) findViewById(R.id.LieferscheinNrEdit);
		noteNumberEdit.setText(record.getText());
		noteNumberEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The note number is written into the record on every keystroke, not only when
				// saving.
				record.setText(s.toString());
			}
		});

		positionListView = (ListView) findViewById(R.id.ArttikelListView);
		// The adapter shares the record's entry list. Adding or removing entries followed by
		// notifyDataSetChanged updates the rows.
		positionAdapter = new MaterialPositionAdapter(this, R.layout.materialerfassung_position_row, record.getEntries(),
				positionLongClickListener, positionListView);
		// Lets the quantity fields inside the rows take focus and input.
		positionListView.setItemsCanFocus(true);
		positionListView.setAdapter(positionAdapter);

		showErfassung();
	}

	/** Turns a loaded delivery note into a new one of today with the same cost centers and positions. */
	private void makeCopy(MaterialRecord source) {
		// Resets the status, quantity, count, date and creation time taken from the loaded note.
		source.setStatus(-1);
		source.setQuantity(0);
		source.setCount(0);
		source.setDate(AppUtils.truncateToDay(new Date()));
		source.createdAt = new Date();
		if (source.getEntries() != null) {
			for (EntryItem item : source.getEntries()) {
				// Each position keeps its article, but quantity and batch become -1 and it gets a
				// new stamp.
				item.quantity = -1;
				item.batch = -1;
				item.setStamp(new Date());
			}
		}
	}

	private void pick(Class<?> searchScreen, int requestCode) {
		startActivityForResult(new Intent(this, searchScreen), requestCode);
	}

	private void chooseDate() {
		Calendar calendar = Calendar.getInstance();
		if (record.getDate() != null) {
			calendar.setTime(record.getDate());
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar chosen = Calendar.getInstance();
				// clear() zeroes all fields, so the chosen date is at midnight, like
				// truncateToDay. The month from the picker is 0-based, as Calendar expects: 5
				// March arrives as month 2.
				chosen.clear();
				chosen.set(year, month, dayOfMonth);
				record.setDate(chosen.getTime());
				showErfassung();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showErfassung() {
		((TextView) findViewById(R.id.Datumtxt)).setText(record.formatDate());
		// A cost center without a positive id is shown as empty text.
		CostCenter issuing = record.getPendingContent();
		((TextView) findViewById(R.id.KstAbgangtxt)).setText(issuing != null && issuing.getId() > 0 ? issuing.toString() : "");
		CostCenter receiving = record.getContent();
		((TextView) findViewById(R.id.KstZugangtxt)).setText(receiving != null && receiving.getId() > 0 ? receiving.toString() : "");
	}

	/** Takes the quantities typed into the shown position rows (a row stores its value only when it loses the focus). */
	private void applyQuantities() {
		NumberFormat format = NumberFormat.getNumberInstance();
		// Only rows currently on screen are read.
		for (int i = 0; i < positionListView.getChildCount(); i++) {
			Object tag = positionListView.getChildAt(i).getTag();
			if (!(tag instanceof MaterialPositionAdapter.ViewHolder)) {
				continue;
			}
			EditText edit = ((MaterialPositionAdapter.ViewHolder) tag).quantityEdit;
			// The edit's view id is used as the index of its entry, and ids outside the entry list
			// are skipped.
			if (edit == null || edit.getId() < 0 || edit.getId() >= record.getEntries().size()) {
				continue;
			}
			try {
				// Parsed in the default locale. In a German locale, "2,5" gives 2.5. Text that
				// cannot be parsed, such as "abc", is logged and leaves the entry's old weight.
				record.getEntries().get(edit.getId()).setWeight(format.parse(edit.getText().toString()).doubleValue());
			} catch (Exception e) {
				Log.i("bau-mobil", TAG + " quantity:" + e.getMessage());
			}
		}
	}

	private boolean isValidErfassung() {
		// Both the issuing and the receiving cost center need a positive id.
		if (record.getPendingContent() == null || record.getPendingContent().getId() <= 0
				|| record.getContent() == null || record.getContent().getId() <= 0) {
			AppUtils.showToast(this, R.string.label_Kostenstelle_waehlen);
			return false;
		}
		if (record.getEntries().isEmpty()) {
			AppUtils.showToast(this, R.string.validating_MaterialPositionen);
			return false;
		}
		for (EntryItem item : record.getEntries()) {
			// Any position with weight 0 or less blocks saving. Example: one of three positions at
			// 0 shows the minimum-value toast.
			if (item.getWeight() <= 0) {
				AppUtils.showToast(this, R.string.validating_ZulagenerfassungMinValue);
				return false;
			}
		}
		return true;
	}

	private void saveErfassung() {
		// Focus is cleared first, then the visible rows are read, so the typed values are in the
		// entries before the checks.
		positionAdapter.clearEditFocus();
		applyQuantities();
		if (!isValidErfassung()) {
			return;
		}
		// The screen closes only when validate() succeeds. Otherwise the record stays open with an
		// error toast.
		if (record.validate()) {
			AppState.currentMaterial = null;
			// Returns the starting intent as the result data.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} else {
			AppUtils.showToast(this, R.string.error_MaterialSave);
		}
	}

	private void cancelErfassung() {
		// Cancelling asks first. Only the positive button drops the record and leaves.
		AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					AppState.currentMaterial = null;
					setResult(Activity.RESULT_CANCELED, getIntent());
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and answers without extras change nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		// An answer without "ID" gives 0.
		int id = data.getExtras().getInt("ID", 0);
		try {
			switch (requestCode) {
				case PICK_ISSUING_SITE:
					record.setPendingContent(AppState.getDatabase().getBuilding(id));
					break;
				case PICK_SUPPLIER:
					AuftraggeberEntry supplier = AppState.getDatabase().getAuftraggeber(id);
					// A supplier id not found in the database is ignored.
					if (supplier != null) {
						record.setPendingFrom(supplier);
					}
					break;
				case PICK_RECEIVING_SITE:
					// The receiving side is stored through setHeaderContent, setFooterContent or
					// setItemContent, depending on whether a site, vehicle or device was picked.
					record.setHeaderContent(AppState.getDatabase().getBuilding(id));
					break;
				case PICK_VEHICLE:
					record.setFooterContent(AppState.getDatabase().getVehicle(id));
					break;
				case PICK_DEVICE:
					record.setItemContent(AppState.getDatabase().getDevice(id));
					break;
				case PICK_ARTICLE:
					Article article = AppState.getDatabase().getArticle(id);
					if (article != null) {
						// Typed quantities are kept before the new row is added and the list is
						// redrawn.
						applyQuantities();
						record.getEntries().add(new EntryItem(article));
						positionAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Errors are only logged, and the header is refreshed either way.
			Log.e("bau-mobil", TAG + " onActivityResult:" + e.getMessage());
		}
		showErfassung();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation, just like the cancel button.
		cancelErfassung();
	}
}
