/*
 * An Android screen that shows a project's service catalog positions as an expandable tree. It
 * lets the user filter the tree by text, switch to another project through a search screen, and
 * open a detail dialog for one position. The tree comes from local database cursors. A background
 * sync is started on each load, and it refreshes the tree when it reports success. The fields
 * currentId, parentId and lvId are shared by every tree rebuild. When the launch intent carries
 * preselected positions, the screen works as a picker: ticked position labels live in
 * selectedPositions, survive each rebuild and are returned with the OK button.
 */
package de.bravonor.leistungserfassung;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.SelectedLVPosition;
import de.bravonor.search.BauvorhabenSearch;

import app.adapter.LeistungTreeAdapter;

import app.model.BaseActivity;
import app.model.LayoutHelper;
import app.model.ResultCallback;
import app.model.ResultHolder;

import app.model2.Building;
import app.model2.Voucher;

import app.sync.DataSyncManager;

import state.AppState;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class LeistungsVerzeichnis extends BaseActivity implements ResultCallback, OnClickListener {

	/**
	 * The class name plus a comma is used as a prefix inside messages logged under the common
	 * "bau-mobil" tag.
	 */
	private static final String logTag = LeistungsVerzeichnis.class.getSimpleName() + ",";
	private Context context = null;
	private ExpandableListView expandableList = null;
	private LeistungTreeAdapter adapter = null;
	private TextView projectLabel = null;
	private EditText searchField = null;
	/**
	 * Id of the position whose detail dialog 101 is built; it must be set before showDialog(101),
	 * because onCreateDialog reads it.
	 */
	private int selectedId = 0;
	/**
	 * Id of the loaded building, or of the loaded catalog entry in multi-LV mode; it is the root
	 * of every tree rebuild, and 0 means nothing is loaded yet.
	 */
	private int currentId = 0;
	/**
	 * Taken from the launch extra "ID" and passed as the parent for fetches, searches and
	 * refreshes.
	 */
	private int parentId = 0;
	private int lvId = 0;
	private int bauId = 0;
	private boolean filterActive = false;
	/**
	 * Non-null only in picker mode (launch extra SELECTED_LVPOS present); each rebuild copies the
	 * current adapter's selections here and hands them to the new adapter.
	 */
	private ArrayList<String> selectedPositions = null;

	final OnClickListener menuClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {

			int id = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (id) {
				case R.id.MENU_BACK_BUTTON:
					goBack();
					break;

				// Wraps each selected label with lvId and writes the list back into the launch
				// intent, replacing the incoming SELECTED_LVPOS extra, so the result holds only
				// positions of the current lvId.
				case R.id.MENU_OK_BUTTON:
					if (adapter != null) {
						selectedPositions = adapter.getSelectedPositions();
						final Intent intent = getIntent();
						final ArrayList<SelectedLVPosition> output = new ArrayList<SelectedLVPosition>();

						for (final String s : selectedPositions) {
							output.add(new SelectedLVPosition(lvId, s));
						}

						intent.putParcelableArrayListExtra("SELECTED_LVPOS", output);
						intent.putExtra("ID_LV", lvId);
						setResult(RESULT_OK, intent);
						finish();
					}
					break;

				case R.id.MENU_SEARCH_BUTTON:
					openSearch(v.getContext());
					break;
			}
		}
	};

	/**
	 * Once an entry is loaded it leaves with RESULT_OK and the launch intent; otherwise it asks
	 * for confirmation and, on yes, finishes without setting a result, so the caller sees
	 * Android's default RESULT_CANCELED.
	 */
	private void goBack() {
		if (currentId > 0) {
			setResult(RESULT_OK, getIntent());
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} else {
			AppUtils.showResourceDialog(this, R.string.DialogLeistungVerzeichnisEnd, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();

					if (which == DialogInterface.BUTTON_POSITIVE) {
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
					}
				}
			});
		}
	}

	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			// Returning true for every action consumes it; only the search action hides the
			// keyboard, runs the text query and switches the filter button to its delete icon.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				try {
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					populateTree(currentId, searchField.getText().toString(), parentId);
					updateFilterButton(true);
				} catch (final Exception e) {

				}
			}
			return true;
		}
	};

	/**
	 * search is a catalog entry id in multi-LV mode and a building id otherwise; the tree is first
	 * built from local data, and the sync callback refreshes it later.
	 */
	private void loadEntry(final int search, final int selectedNode) {

		DataSyncManager dataSyncManager = null;
		Object obj = null;

		if (AppState.getSettings().isMultiLv()) {
			obj = AppState.getDatabase().getCatalogEntry(search);
		} else {
			obj = AppState.getDatabase().getBuilding(search);
		}

		// Set before the sync starts, so the callback's rebuild uses this id.
		currentId = search;

		if (obj != null) {
			projectLabel.setText(obj.toString());
		}

		try {
			dataSyncManager = new DataSyncManager(LeistungsVerzeichnis.this, AppState.getSettings().getServer(), AppState.getSettings().getPort(), AppUtils.getDeviceId(LeistungsVerzeichnis.this),
					AppState.getSettings().isUseWebServer());

			dataSyncManager.startLeistungsverzeichnisSync(obj, new ResultCallback() {

				@Override
				public void onResult(final Object obj) {
					final ResultHolder result = (ResultHolder) obj;
					if (result != null) {
						// Codes below 100 count as success; an existing adapter is only notified,
						// otherwise the tree is built with the same selectedNode.
						if (result.code < 100) {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							} else {
								populateTree(currentId, null, selectedNode);
							}
						}
					}
				}
			});

			populateTree(search, null, selectedNode);
		} catch (final Exception e) {
			e.printStackTrace();

		} finally {
			// onSyncStep runs in finally, so it still runs when populateTree throws, as long as
			// the manager was built.
			if (dataSyncManager != null) {
				dataSyncManager.onSyncStep();
			}
		}
	}

	/**
	 * Builds a new adapter on each call. headers name the cursor columns for group rows and
	 * contents those for child rows, and titleNames and positionNames give the matching view ids.
	 */
	private void populateTree(final int searchId, final String searchQuery, final int parent) {

		final String[] headers = new String[] { "PosNr_Gesamt", "Bezeichnung" };
		final String[] contents = new String[] { "Positionsnummer", "Bezeichnung" };

		String search = searchQuery;
		// An empty query becomes null, so submitting a blank search field does a plain fetch
		// instead of a text search.
		if (search != null) {
			if (search.length() == 0) {
				search = null;
			}
		}

		final int[] titleNames = new int[] { R.id.LV_PosNr, R.id.LV_titleText };
		final int[] positionNames = new int[] { R.id.LV_posNummer, R.id.LV_posText };

		AppState.getSettings().hasLvPreise();

		// Takes the old adapter's ticks before it is replaced, so filtering or refreshing does not
		// lose selections.
		if (adapter != null) {
			selectedPositions = adapter.getSelectedPositions();
		}

		Cursor positionCursor = null;

		if (search == null) {
			positionCursor = AppState.getDatabase().fetchLvPositions(searchId, parent);
		} else {
			positionCursor = AppState.getDatabase().searchLvPositions(searchId, parent, search);
		}

		adapter = new LeistungTreeAdapter(this, positionCursor, R.layout.leistungverzeichnis_title, R.layout.leistungverzeichnis_title, headers, titleNames,
				R.layout.leistungverzeichnis_position, contents, positionNames, search, selectedPositions, currentId, parent, lvId);
		adapter.setOwner(this);
		expandableList.setAdapter(adapter);

		adapter.attachTo(expandableList);
	}

	/**
	 * false shows the magnifier icon and sets filterActive to true; true shows the delete icon and
	 * sets it to false. From onCreate, the first click filters by the text, and the next click
	 * clears the text and shows every row.
	 */
	private void updateFilterButton(final boolean filter) {
		Button filterButton = (Button) findViewById(R.id.filter_btn);

		if (!filter) {
			filterButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lupe_icon, 0, 0, 0);
			filterActive = true;
		} else {
			filterButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_icon, 0, 0, 0);
			filterActive = false;
		}
	}

	/**
	 * Request code 101 is handled in onActivityResult, which loads the returned "ID" with
	 * selectedNode 0.
	 */
	private void openSearch(final Context context) {
		final Intent intent = new Intent(context, BauvorhabenSearch.class);
		intent.putExtra("LV", true);
		startActivityForResult(intent, 101);
	}

	/**
	 * Refresh LeistungTreeAdapter, which is underlying to the TreeView
	 */
	public void refreshTree() {
		// Rebuilds with currentId and parentId and no search text, so an applied text filter is
		// dropped while the filter button keeps its state.
		Log.d("bau-mobil", logTag + " UpdateTreeView");
		populateTree(currentId, null, parentId);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// If the search screen is cancelled on first launch, nothing is loaded and the tree stays
		// empty.
		if (resultCode == RESULT_OK && requestCode == 101) {
			loadEntry(intent.getExtras().getInt("ID"), 0);
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(final View v) {
		// The clicked view's tag must hold an Integer position id. Removing dialog 101 first makes
		// onCreateDialog run again with the new selectedId instead of reusing the cached dialog.
		selectedId = (Integer) v.getTag();
		removeDialog(101);
		showDialog(101);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used later in onCreateDialog to get the layout inflater.
		context = getApplicationContext();
		setContentView(R.layout.leistungsverzeichnis);

		TextView backTxt = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		backTxt.setOnClickListener(menuClickListener);

		Log.d("bau-mobil", logTag + " onCreate");

		final TableRow menuRow = (TableRow) findViewById(R.id.MenuRow);
		final TextView okButton = (TextView) findViewById(R.id.MENU_OK_BUTTON);
		okButton.setOnClickListener(menuClickListener);

		projectLabel = (TextView) findViewById(R.id.label_Bauvorhaben);
		expandableList = (ExpandableListView) findViewById(R.id.LeistungExpandableListView);

		expandableList.setCacheColorHint(0);
		expandableList.setGroupIndicator(null);
		expandableList.setChildIndicator(null);

		searchField = (EditText) findViewById(R.id.searchleistungsverzeichnis_searchtxt);
		searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchField.setHint(R.string.searchlabel_position);
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setOnEditorActionListener(editorActionListener);

		Button filterButton = (Button) findViewById(R.id.filter_btn);

		filterButton.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(final View v) {
				try {
					if (filterActive) {
						populateTree(currentId, searchField.getText().toString(), parentId);
					} else {
						searchField.setText("");
						populateTree(currentId, null, parentId);
					}

					// filterActive is read after populateTree, so the button toggles according to
					// the action just taken.
					updateFilterButton(filterActive);

					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				} catch (final Exception e) {
					Log.e("bau-mobil", logTag + e.getMessage());
				}
			}
		});

		// Missing launch extras make getExtras() return null, and the resulting exception is
		// logged here, leaving the screen without a loaded entry.
		try {
			updateFilterButton(false);

			registerForContextMenu(expandableList);

			final Intent intent = getIntent();

			if (intent.getExtras().containsKey("ID")) {
				parentId = intent.getExtras().getInt("ID");
			}

			if (intent.getExtras().containsKey("ID_LV")) {
				lvId = intent.getExtras().getInt("ID_LV");
			}

			if (intent.getExtras().containsKey("BAUID")) {
				bauId = intent.getExtras().getInt("BAUID");
			}

			// Only incoming positions whose position field equals lvId become preselected labels.
			if (intent.getExtras().containsKey("SELECTED_LVPOS")) {
				final ArrayList<SelectedLVPosition> pos = intent.getParcelableArrayListExtra("SELECTED_LVPOS");

				selectedPositions = new ArrayList<String>();

				for (final SelectedLVPosition position : pos) {
					if (position.position == lvId) {
						selectedPositions.add(position.label);
					}
				}
			} else {
				okButton.setVisibility(View.GONE);
			}

			// Without SELECTED_LVPOS the OK button is removed from the menu row; with it, even if
			// empty, the title switches to the choice wording.
			if (selectedPositions == null) {
				menuRow.removeView(okButton);
			} else {
				final TextView title = (TextView) findViewById(R.id.label_Leistungserfassung);
				title.setText(R.string.title_leistungsverzeichnis_choice);
			}

			// Either id being positive is enough to skip the search screen, but the id that is
			// loaded is chosen by the multi-LV setting alone.
			if (bauId > 0 || lvId > 0) {
				if (AppState.getSettings().isMultiLv()) {
					currentId = lvId;
					loadEntry(currentId, 0);
				} else {
					currentId = bauId;
					loadEntry(currentId, 0);
				}
			} else {
				openSearch(LeistungsVerzeichnis.this);
			}
		} catch (final Exception e) {
			Log.e("bau-mobil", LeistungsVerzeichnis.logTag + e.getMessage());
		}
	}

	@Override
	@SuppressLint("Range")
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		final int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		final int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		AppUtils.vibrate2(v.getContext());

		if (type == 0) {
			if (adapter.getSelectedPositions() != null) {
				adapter.selectGroup(group);
				expandableList.expandGroup(group);
			}
		}
		else {
			final Cursor c = adapter.getChild(group, child);
			if (c != null) {
				// getChild returns a cursor already moved to that child row, so "_id" is read
				// directly.
				selectedId = c.getInt(c.getColumnIndex("_id"));
				removeDialog(101);
				showDialog(101);
			}
		}

		super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only id 101 with both the position and its building found gets a dialog; other cases, and
	 * any exception, fall through to the base method.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Voucher voucher = null;
		Building bauvorhaben = null;

		try {
			voucher = AppState.getDatabase().getLvPosition(selectedId);
			bauvorhaben = null;

			if (voucher != null) {
				bauvorhaben = AppState.getDatabase().getBuilding(voucher.projectId);
			}

			if (id == 101 && voucher != null && bauvorhaben != null) {
				Log.i("bau-mobil", logTag + " " + voucher.code);
				final Dialog dialog = new Dialog(LeistungsVerzeichnis.this, R.style.BaumobilTranslucent);

				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final LinearLayout topLayout = new LinearLayout(LeistungsVerzeichnis.this);
				topLayout.setOrientation(LinearLayout.VERTICAL);
				topLayout.setGravity(Gravity.CENTER);
				LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(topLayout);
				topLayout.setBackgroundResource(R.drawable.transparent40);

				final View layout = inflater.inflate(R.layout.leistunginfo_dialog, null);

				((TextView) layout.findViewById(R.id.infotxt)).setText(voucher.description);

				((TextView) layout.findViewById(R.id.leistunginfo_caption)).setText(MessageFormat.format(getString(R.string.title_leistungsinfo), voucher.code, voucher.title));

				// DecimalFormat uses the last grouping interval, so all three patterns group by
				// thousands; for example, 1234567.5 gives 1,234,567.500, 1,234,567.50 and
				// 1,234,567.5 with locale separators.
				final DecimalFormat zeroPosFormat = new DecimalFormat("#,##,###,##0.000");
				final DecimalFormat twoPosFormat = new DecimalFormat("#,##,###,##0.00");
				final DecimalFormat singlePosFormat = new DecimalFormat("#,##,###,##0.0");

				TextView tv = (TextView) layout.findViewById(R.id.VaMenge);
				tv.setText(zeroPosFormat.format(voucher.taxAmount));
				tv = (TextView) layout.findViewById(R.id.VaMengeneinheit);
				tv.setText(AppState.getDatabase().getUnitName(voucher.supplierId));
				tv = (TextView) layout.findViewById(R.id.VaMengeneinheit1);

				if (tv != null) {
					tv.setText(AppState.getDatabase().getUnitName(voucher.supplierId));
				}

				final TextView txtGesamtStunden = (TextView) layout.findViewById(R.id.txtGesamtStundenLV);
				final TextView labelGesamtStunden = (TextView) layout.findViewById(R.id.labelGesamtStundenLV);

				final TextView txtVaSummeMenge = (TextView) layout.findViewById(R.id.txtVaSummeMenge);
				final TextView labelVaSummeMenge = (TextView) layout.findViewById(R.id.labelVASummeMenge);

				tv = (TextView) layout.findViewById(R.id.MitKAStunden);
				tv.setText(twoPosFormat.format(voucher.totalAmount));

				// With sums turned off, the four total views are hidden and the pending sums are
				// never queried.
				if (!AppState.getSettings().isLvShowSum()) {
					txtGesamtStunden.setVisibility(View.GONE);
					labelGesamtStunden.setVisibility(View.GONE);
					txtVaSummeMenge.setVisibility(View.GONE);
					labelVaSummeMenge.setVisibility(View.GONE);
				} else {
					// sums[0] is added to maxValue for the hours total and sums[1] to minValue for
					// the quantity total.
					final double[] sums = AppState.getDatabase().getPendingSums(voucher.code, voucher.itemCount, 0);

					txtGesamtStunden.setText(twoPosFormat.format(voucher.maxValue + sums[0]));
					txtVaSummeMenge.setText(zeroPosFormat.format(voucher.minValue + sums[1]));

					tv = (TextView) layout.findViewById(R.id.StatisticMenge);
					if (tv != null) {
						// Guards against dividing by zero. For example, minValue 40, sums[1] 10
						// and taxAmount 200 give 50 / 200 * 100 = 25, shown as "(25.0 %)".
						if (voucher.taxAmount > 0) {
							tv.setText("(" + singlePosFormat.format(((voucher.minValue + sums[1]) / voucher.taxAmount) * 100) + " %)");
						}
					}

					TextView stat = (TextView) layout.findViewById(R.id.StatisticStunde);
				}

				topLayout.addView(layout);

				dialog.setContentView(topLayout);

				final TableRow row = (TableRow) layout.findViewById(R.id.tableRow2);
				tv = (TextView) layout.findViewById(R.id.LVMengeneinheit);
				// If the default locale has no country, Currency.getInstance throws, and the catch
				// below then returns the base dialog.
				tv.setText(Currency.getInstance(Locale.getDefault()).getSymbol());
				final DecimalFormat tipRowFormat = new DecimalFormat("#0.00");
				tv = (TextView) layout.findViewById(R.id.VaPreis);
				tv.setText(tipRowFormat.format(voucher.netAmount));

				if (!AppState.getSettings().hasLvPreise()) {
					// INVISIBLE keeps the price row's space in the layout, unlike GONE.
					row.setVisibility(View.INVISIBLE);
				}

				dialog.setContentView(topLayout);

				final Button button = (Button) layout.findViewById(R.id.Button_Close);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Removing the dialog as well as dismissing it drops the cached instance,
						// so the next showDialog(101) builds it again.
						removeDialog(101);
						dialog.dismiss();
					}
				});

				return dialog;
			}

		} catch (final Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
			// All content is filled in onCreateDialog, so a dialog reused from the cache would
			// show stale data; callers therefore remove it before showing it.
			case 101: // Leistungsbeschreibung Detailinformationen
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onResult(Object param1) {

	}

}
