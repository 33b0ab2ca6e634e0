package de.bravonor.fotodokumentation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.DokumentationCursorAdapter;
import app.adapter.MenuItemAdapter;
import app.adapter.CostCenterAdapter3;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.model.MenuItem2;
import app.model.BaseActivity;
import app.model.SelectionListener;

import app.model2.CostCenter;
import app.model2.PhotoDocumentation;

import state.AppState;

/**
 * Fotodokumentation Info activity
 */
public class FotodokumentationInfo extends BaseActivity implements SelectionListener
{
	private final static String TAG = "FotodokumentationInfo";
	private String[] searchArgs;
	private boolean searchMode = true;
	private Context context = null;
	private ExpandableListView expandableList = null;
	private ListView listView = null;
	private Spinner kostenstelleSpinner = null;
	private Cursor cursor = null;
	private CostCenterAdapter3 kostenstelleAdapter = null;
	private DokumentationCursorAdapter fotoAdapter = null;
	private String query = null;
	private EditText searchText = null;
	private int kostenstelleId = 0;
	private AlertDialog dialog = null;
	private int selectedId = 0;
	private MenuItemAdapter menuAdapter = null;

	/**
	 * Builds and runs the list query; the query string is kept e.g. for refresh
	 *
	 * @param searchtext
	 * @param kosten_id
	 * @param limit
	 * @return
	 */
	private Cursor queryList(String searchtext, int kosten_id, int limit)
	{
		SQLiteDatabase db = null;
		StringBuilder where = new StringBuilder();
		System.gc();

		// ist das SQL Statement fuer die Erstellung
		where.append("SELECT Fotodokumentation.ID AS _id, Fotodokumentation.ID_Kostenstelle ," +
				" DokumentationsBereich.Bereich, " +
				" Fotodokumentation.Beschreibung, " +
				" Fotodokumentation.Status, " +
				" Fotodokumentation.ErfassungDate ");
		where.append("FROM Fotodokumentation LEFT OUTER JOIN DokumentationsBereich ON (Fotodokumentation.ID_Bereich = DokumentationsBereich.ID)  ");
		where.append("WHERE (ID_Erfasser = 0 OR ID_Erfasser = " + String.valueOf(AppState.getSettings().getEmployeeId()) + ")");

		// if kostenstelle is provided
		if (kosten_id > 0)
		{
			where.append(" AND Fotodokumentation.ID_Kostenstelle = ? ");
			// The order of searchArgs must match the placeholders. The cost center id always comes
			// before the LIKE pattern, and searchArgs stays null when no placeholder is added.
			searchArgs = new String[] {
					String.valueOf(kosten_id)};
		}
		else
		{
			searchArgs = null;
		}

		// Only null skips the text filter. loadList turns an empty string into null, so an empty
		// search lists every entry. For example, "wand" becomes the pattern "%wand%".
		if (searchtext != null)
		{

			where.append("AND Fotodokumentation.Beschreibung LIKE ? ");
			//query where beschreibung like %query%
			if (kosten_id > 0)
				searchArgs = new String[] {
						String.valueOf(kosten_id), '%' + searchtext + '%'};
			else
				searchArgs = new String[] {
					'%' + searchtext + '%'};
		}

		where.append("ORDER BY Fotodokumentation.ID DESC");
		// append limit if greater than 10
		if (limit > 10)
			where.append(" limit " + String.valueOf(limit));

		// The query text and searchArgs are kept in fields so reloadCursor can run the same filter
		// again. Every call overwrites both.
		query = where.toString();

		db = AppState.getDatabase().getDatabase().getReadableDatabase();
		return db.rawQuery(where.toString(), searchArgs);
	}

	/**
	 * Runs the last built query again
	 */
	private Cursor reloadCursor()
	{
		SQLiteDatabase db = null;

		System.gc();

		db = AppState.getDatabase().getDatabase().getReadableDatabase();
		// This needs a prior queryList call, because with query still null there is no statement
		// to run.
		return db.rawQuery(query, searchArgs);
	}

	/**
	 * Sets fotodokumentation listadapter
	 *
	 * @param searchtext
	 * @param kosten_id
	 */
	private void loadList(String searchtext, int kosten_id)
	{
		String[] from = null;
		int[] to = null;

		// The previous cursor is closed before a new one replaces it, since this field is the only
		// reference kept here.
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		// set to null if length is 0
		if (searchtext != null && searchtext.length() == 0)
			searchtext = null;

		// Stored so the search field, the filter button and the delete confirmation reload with
		// the same cost center.
		kostenstelleId = kosten_id;

		try
		{
			// A limit of 0 is not greater than 10, so the list query never gets a LIMIT clause.
			cursor = queryList(searchtext, kosten_id, 0);
			// CursorAdapter requires a column named _id, which the query provides by aliasing
			// Fotodokumentation.ID.
			from = new String[] {"_id"};
			to = new int[] {0};

			// set Dokumentation Cursor Adapter
			fotoAdapter = new DokumentationCursorAdapter(
					context, R.layout.fotodokumentation_item,
					cursor, from, to, searchtext);

			fotoAdapter.addListener(this);
			listView.setAdapter(fotoAdapter);

		}
		catch (Exception e)
		{
			Log.e("bau-mobil", TAG + " SetFotodokumentationListAdapter:" + e.getMessage());
		}
	}

	/**
	 * show the fotodokumentation erfassungs screen
	 *
	 * @param currentid
	 */
	private void showFotodokumentation(int currentid)
	{
		try
		{
			// get the next activity
			Intent fotodoku = AppUtils.buildScreenIntent(context, 1201, currentid);
			// An id of 0 opens the screen for a new entry, as the new button and the empty
			// database case do. FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing
			// instance of the target instead of stacking another one.
			fotodoku.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// start fotodokumentation
			startActivity(fotodoku);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", TAG + " ShowFotoDokumentation:" + e.getMessage());
		}
	}

	/**
	 * OnClickListener for Menu Buttons
	 */
	final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int id = view.getId();

			// vibrate
			AppUtils.vibrate2(view.getContext());

			switch (id)
			{
				case R.id.MENU_BACK_BUTTON:
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
					break;
				case R.id.MENU_NEW_BUTTON:
					showFotodokumentation(0);
					break;
			}
		}
	};

	/**
	 * Starts the search when the search action of the keyboard is used
	 */
	final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				try
				{
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) FotodokumentationInfo.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


					loadList(searchText.getText().toString(), kostenstelleId);

					// Switches the button to clearing mode, so its next click empties the field.
					updateFilterIcon(true);
				}
				catch (Exception e)
				{
					Log.d("bau-mobil", getTag() + e.getMessage());
				}
			}
			// This returns true for every action, so all editor actions count as handled, not only
			// search.
			return true;
		}
	};

	/**
	 * we return the class name for logging
	 *
	 * @return
	 */
	static String getTag()
	{
		return TAG;
	}

	/**
	 * Switches the filter button icon between search and delete
	 */
	private void updateFilterIcon(boolean filtermode)
	{
		Button searchButton = (Button) findViewById(R.id.doku_filter_btn);

		// searchMode is the inverse of filtermode. When true, the next button click runs a search;
		// when false, it clears the search.
		if (!filtermode)
		{
			// change button icon to search
			searchButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.lupe_icon, 0, 0, 0);

			searchMode = true;
		}
		else
		{
			// change button icon to filter
			searchButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.delete_icon, 0, 0, 0);

			searchMode = false;
		}
	}

	/**
	 * sets kostenstelle spinnerlist
	 */
	private void loadKostenstelleSpinner()
	{
		try
		{
			String searchall = context.getString(R.string.label_All);
			// The list gets an entry with id 0 at position 0, which the spinner listener treats as
			// no cost center filter. onCreate never calls loadList directly, so the list is filled
			// through the spinner's selection callback.
			List<CostCenter> kostenstelle = AppState.getDatabase().getPhotoCostCenters();
			
			// add the string resource "show all" as first row
			kostenstelle.add(0, new CostCenter(0,"???",searchall));

			// get the spinner list
			kostenstelleAdapter = new CostCenterAdapter3(context, kostenstelle, R.layout.kostenstelle_with_icon_item);
			kostenstelleAdapter.setDropDownViewResource(R.layout.kostenstelle_with_icon_dropdown_item);

			// set the items to spinner
			kostenstelleSpinner.setAdapter(kostenstelleAdapter);

			// set default value
			kostenstelleSpinner.setSelection(0);

		}
		catch (Exception e)
		{
			Log.e("bau-mobil", TAG + " setSpinnerItemList():" + e.getMessage());
		}
	}

	/* (non-Javadoc)
	* @see app.model.SelectionListener#onEntrySelected(java.lang.Integer, boolean, java.lang.Object)
	*/
	@Override
	public void onItemSelected(Integer position, boolean isdown, Object passobject)
	{
		//get id of current cursor position
		selectedId = ((Cursor) fotoAdapter.getItem(position)).getInt(0);

		// selectedId is read from column 0, the _id alias. It must be set before dialog 220 is
		// built, because onCreateDialog and the menu actions read it.
		if (isdown)
		{
			//show context menu
			removeDialog(220);
			// removeDialog drops the cached managed dialog, so onCreateDialog rebuilds the menu
			// for the newly selected entry instead of reusing the previous one.
			showDialog(220);
		}
		else
		{
			//show edit screen
			showFotodokumentation((Integer) passobject);
		}
	}

	/**
	 * Method OnCreate
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 *
	 * @param icicle Bundle
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		try
		{
			// init Context
			context = this.getApplicationContext();

			setContentView(R.layout.fotodokumentation_info);

			// get menu buttons
			final TextView backButton = (TextView) this.findViewById(R.id.MENU_BACK_BUTTON);
			final TextView newButton = (TextView) this.findViewById(R.id.MENU_NEW_BUTTON);

			// set listener
			backButton.setOnClickListener(clickListener);
			newButton.setOnClickListener(clickListener);

			expandableList = (ExpandableListView) this.findViewById(R.id.InfoExpandableListView);

			// get list view
			listView = (ListView) findViewById(R.id.InfoListView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
				}
			});

			// Get the spinner from the XML.
			kostenstelleSpinner = (Spinner) this.findViewById(R.id.bauvorhaben_searchitem_spinner);

			// A null entry or id 0 loads the full list and ignores the search text. A real cost
			// center keeps the current search text.
			kostenstelleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					//set selected kostenstelle filter
					CostCenter kostenstelle = (CostCenter) kostenstelleAdapter.getItem(pos);

					// if not 0
					if (kostenstelle != null && kostenstelle.getId() > 0)
					{
						//startup List Cursor
						loadList(searchText.getText().toString(), kostenstelle.getId());
					}
					else
					{
						//startup List Cursor
						loadList(null,0);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			searchText = (EditText) this.findViewById(R.id.doku_searchtxt);
			searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchText.setHint(R.string.searchlabel_Fotodukumentation);
			searchText.setOnEditorActionListener(editorListener);
			searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			// get the filterbutton
			Button filterButton = (Button) findViewById(R.id.doku_filter_btn);

			// add onclicklistener for filter button
			filterButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						// updateFilterIcon gets the mode from before the click and flips it. A
						// search switches to clearing mode, and a clear switches back.
						if (searchMode)
						{
							loadList(searchText.getText().toString(), kostenstelleId);
						}
						else
						{
							searchText.setText("");
							// The emptied text becomes null in loadList, which drops the LIKE
							// filter but keeps the cost center.
							loadList(searchText.getText().toString(), kostenstelleId);
						}
						updateFilterIcon(searchMode);
					}
					catch (Exception e)
					{
						Log.e("bau-mobil", getTag() + " searchButton OnClick:" + e.toString());
					}

					// hide keyboard
					InputMethodManager imm = (InputMethodManager) FotodokumentationInfo.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				}
			});

			registerForContextMenu(expandableList);

			try
			{
				// if there is no fotodokumentation yet, show the erfassung screen
				if (AppState.getDatabase().getFotodokumentationCount() == 0)
					showFotodokumentation(0);

				// load the filter kostenstelle list
				loadKostenstelleSpinner();
			}
			catch (Exception e)
			{
				Log.e("bau-mobil", TAG + " onCreate ShowFotoDokumentation :" + e.getMessage());
			}

		}
		catch (Exception e)
		{
			Log.e("bau-mobil", TAG + " onCreate:" + e.getMessage());
		}
	}

	/* handles the entries of the dialog created in onCreateDialog */
	final DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int item)
		{
			MenuItem2 entry = (MenuItem2) menuAdapter.getItem(item);
			dialog.dismiss();

			if (entry != null)
			{
				// The action codes match the menu built in onCreateDialog: 2 edit, 3 view, 5
				// delete, and 1 back, which falls to default. Edit and view open the same screen
				// with selectedId.
				switch (entry.action)
				{
						// edit
					case 2:
						// remove dialog
						removeDialog(220);
						// show edit screen
						showFotodokumentation(selectedId);
						break;
						// view
					case 3:
						// remove dialog
						removeDialog(220);
						// show view screen
						showFotodokumentation(selectedId);
						break;
						// delete
					case 5:
						// remove dialog
						removeDialog(220);

						// get the current entry to delete
						PhotoDocumentation entity = new PhotoDocumentation(selectedId);

						// create message for deleting
						String msg = MessageFormat.format(context.getResources().getString(R.string.Dialog_deleteErfassung),
								entity.toString());

						// show delete dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(FotodokumentationInfo.this);
						// Nothing happens to the entry until yes is pressed. The no button has no
						// listener and only closes the dialog.
						builder.setMessage(msg);
						builder.setIcon(2131230822);
						builder.setPositiveButton(R.string.btn_YES, deleteConfirmListener);
						builder.setNegativeButton(R.string.btn_NO, null);
						builder.create();
						builder.show();

						break;
					default:
						removeDialog(220);
						break;
				}
			}
		}
	};

	/* creates the context menu dialog for the selected entry */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 220)
		{
			// Entries with a revision below 1 can be edited or deleted, while any later revision
			// only offers view. Every menu ends with back.
			ArrayList<MenuItem2> menuList = new ArrayList<MenuItem2>();

			// clear the menu list first
			menuList.clear();

			try
			{
				// fill menu entries
				PhotoDocumentation dokumentation = new PhotoDocumentation(selectedId);

				// fill menu entries based on revision
				if (dokumentation.revision < 1)
				{
					menuList.add(new MenuItem2(context.getResources(), R.string.item_edit_erfassung, R.drawable.menu_green_edit, 2));
					menuList.add(new MenuItem2(context.getResources(), R.string.item_delete_erfassung, R.drawable.menu_green_delete, 5));
				}
				else
				{
					// is not editable
					menuList.add(new MenuItem2(context.getResources(), R.string.item_view_erfassung, R.drawable.menu_green_view, 3));
				}

				menuList.add(new MenuItem2(context.getResources(), R.string.item_back_erfassung, R.drawable.menu_green_back, 1));

				// use MenuItemAdapter for setting up the dialog list
				menuAdapter = new MenuItemAdapter(context, menuList, R.layout.kostenstelle_with_icon_item);

				// create the builder for the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// set titel from dokumentation object
				builder.setTitle(dokumentation.toString());

				// set adapter for menu
				builder.setAdapter(menuAdapter, menuClickListener);

				builder.setInverseBackgroundForced(true);

				dialog = builder.create();

				// return list dialog
				return dialog;
			}
			catch (Exception e)
			{
				// On failure a message is shown and the method falls through to the base
				// implementation, so no menu dialog is returned.
				AppUtils.showResourceDialog(context, R.string.Dialog_NoFotoData, AppUtils.DialogButtons.OK,
						new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

			}

		}

		// default return value
		return super.onCreateDialog(id);
	}

	final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the yes button acts. The adapter gets selectedId before the list is rebuilt
			// from a fresh query.
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				// pass the selected id to the adapter
				fotoAdapter.setSelectedId(selectedId);

				fotoAdapter.notifyDataSetChanged();

				// refill list
				loadList(searchText.getText().toString(), kostenstelleId);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
        // Skipped until the first list load has created the adapter, so reloadCursor always has a
        // stored query here.
        try
        {
            //exists adapter and renew cursor
            if (fotoAdapter != null)
            {
                // load the filter kostenstelle list
                loadKostenstelleSpinner();

                // Reloading the spinner resets its selection to the first entry. changeCursor
                // closes the cursor it replaces.
                fotoAdapter.changeCursor(reloadCursor());
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", TAG + " OnResume" + e.getMessage());
        }

        super.onResume();
    }
}
