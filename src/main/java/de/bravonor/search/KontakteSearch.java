/*
 * Lets the user pick one contact from the Kontakte table instead of an employee, and hands its id
 * back to the calling activity. The contact type comes from the "KontaktArt" intent extra and
 * defaults to 3. Type 1 also takes in rows flagged Lieferant and removes the ok button. The list,
 * tree and check callbacks registered here all end in finishWithId, which finishes with RESULT_OK.
 * For other types the ok button sends -1 through the same path. The queries run on the readable
 * database reached through AppState and are bound to the adapters built by the inherited search
 * screen.
 */
package de.bravonor.search;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.adapter.EmployeeTreeAdapter;
import app.adapter.ChildCursorTreeAdapter;
import app.adapter.EmployeeListAdapter2;

import java.util.ArrayList;
import java.util.Arrays;

import state.AppState;

import app.model.SelectionListener;
import app.model.ResultCallback;

public class KontakteSearch extends Editselected_Mitarbeiter {

	
/**
 * Bound into the SQL as a string parameter. queryAllMitarbeiter reads only this field, so
 * bindClickListeners must copy the intent extra into it before that query runs.
 */
int kontaktArt = 3;

	/**
	 * Listener that ignores every selection event.
	 */
	SelectionListener noOpCallback = new SelectionListener() {

		@Override
		public void onItemSelected(Integer id,boolean checked,  Object value) {
		}
	};


	
	/**
	 * Starts with an empty selection list and the company search hint.
	 */
	public KontakteSearch() {
		super();
		hintResId = R.string.searchlabel_Firma;
		selectedIds = new ArrayList<Integer>();
	}
	
	/**
	 * Reuses the launching intent as the result, so any extras it arrived with go back too. The id
	 * is stored under both "ID" and "KONTAKTID", and -1 from the ok button passes through
	 * unchanged.
	 */
	private void finishWithId(Integer id){

		Intent intent = getIntent();
		intent.putExtra("ID", id);
		intent.putExtra("KONTAKTID", id);

		id = intent.getIntExtra("ID", 0);
		setResult(Activity.RESULT_OK, intent);
		finish();	
	}

	@Override
	public void onGroupAdapterReady(final EmployeeTreeAdapter adapter) {
		
		// Drops earlier listeners so a group-tree result only finishes the activity with that id.
		adapter.clearListeners();
		adapter.addListener(new ResultCallback() {

			@Override
			public void onResult(Object o) {
			    // The result object must be an Integer; anything else throws ClassCastException
			    // here.
			    int id = (Integer)o;
				KontakteSearch.this.finishWithId(id);
				
			}
		});
		}

	@Override
	public void bindSelectionListener(EmployeeListAdapter2 selectableCursorAdapter){
	
			selectableCursorAdapter.addCheckListener(new SelectionListener() {

				@Override
				public void onItemSelected(Integer id,boolean checked,  Object value) {

					// The contact id is taken from value, not from the id argument.
					int selectedId = (Integer)value;
					KontakteSearch.this.finishWithId(selectedId);
					
				}

			});

			selectableCursorAdapter.addSelectionListener(new ResultCallback() {
				@Override
				public void onResult(final Object id) {		
					// Null or non-Integer results are ignored and the activity stays open.
					if (id !=null){
						if (id instanceof Integer) {
							int i = (Integer) id;
							KontakteSearch.this.finishWithId(i);
						}
					}
					
				}
			});
		
	}
	@Override
	public void loadGroups(String searchtxt) {

		showTreeView();
		cursor = queryGroups(searchtxt, getSelectedIds());

		int[] group_cursor_to = new int[] { R.id.grouplisttext };
		String[] group_cursor_from = new String[] { "GroupFilter" };
		String[] mitarbeiter_cursor_from = new String[] { "MitarbeiterName",
				"_id" };
		updateFilterCount();

		int[] mitarbeiter_cursor_to = new int[] { R.id.mitarbeiter_list_Name,
				R.id.mitarbeiter_list_Nummer };

		// Gets the search text and kontaktArt besides the group and child column mappings.
		final EmployeeTreeAdapter adapter = new ChildCursorTreeAdapter(
				getApplicationContext(), cursor,
				R.layout.baumobil_expandable_list_item_1, group_cursor_from,
				group_cursor_to, getItemLayout(),
				mitarbeiter_cursor_from, mitarbeiter_cursor_to, searchtxt, kontaktArt);

		adapter.setCheckedIds(selectedIds);
		this.adapter.addSelectionListener(this);

		ExpandableListView tV = (ExpandableListView) findViewById(R.id.MitarbeiterTreelistView);

		// Registered before setAdapter, so the finish callback is in place before any row can be
		// tapped.
		onGroupAdapterReady(adapter);

		tV.setAdapter(adapter);

	}

	@Override
	public void bindClickListeners() {

		if (getIntent().getExtras() !=null && getIntent().getExtras().containsKey("KontaktArt"))
			kontaktArt = getIntent().getExtras().getInt("KontaktArt");
		
		TextView tv = (TextView)findViewById(R.id.SelectedMitarbeiter_Title);
		
		
		if (kontaktArt ==1){
			tv.setText(R.string.btn_Lieferant);
			TableRow row = (TableRow)findViewById(R.id.MenuRow);
			// Suppliers get no ok button, so a row tap is the only way to return a contact.
			row.removeView(okButton);
			
			
		}else{
			tv.setText(R.string.title_Firmasuchen);
			if (okButton != null) {
				okButton.setText(R.string.btn_Erfassen);
				okButton.setCompoundDrawablesWithIntrinsicBounds(0,
						 R.drawable.edit_icon, 0, 0);
			

				okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
						
							KontakteSearch.this.finishWithId(-1);
						
				}
			});
     		}
		}
		
		ImageView iv = (ImageView)findViewById(R.id.HeaderIcon);
		iv.setImageResource(R.drawable.ic_people_engineer);
		
		selectedIds = null;
	}

	  @Override
	    public Cursor queryAllMitarbeiter(){
		  String param = String.valueOf(kontaktArt);
		  // Firma and Ort are joined as "Firma, Ort", and ifnull keeps rows with no Ort. For
		  // example, Firma "A" with Ort null gives "A, ".
		  String runner =  "SELECT  ID_Kontakt AS _id ,Firma ||  ', ' || ifnull(Ort,'') as MitarbeiterName FROM  Kontakte " 
			    		   +"WHERE KontaktArt=?";
		  
		  
		  if (kontaktArt ==1){	
			  // Appended without parentheses, so it widens the whole WHERE clause to any row with
			  // Lieferant=1.
			  runner = runner +" OR Lieferant=1";
		  }
		  runner = runner +" ORDER BY MitarbeiterName COLLATE NOCASE";
		 
		  database = AppState.getDatabase().getDatabase().getReadableDatabase();
    	  return database.rawQuery(runner, new String[] { param });	
	  }

	@Override
	public Cursor queryFilteredMitarbeiter(String name, ArrayList<Integer> mValues) {
 
	
	String [] args = new String [] {"%" +name +"%"};
	

	String param = String.valueOf(kontaktArt);

	if (getIntent().getExtras() !=null && getIntent().getExtras().containsKey("KontaktArt"))
		kontaktArt = getIntent().getExtras().getInt("KontaktArt");

	  String where = "SELECT  ID_Kontakt AS _id ,Firma || ', ' || ifnull(Ort,'') as MitarbeiterName,0 as Selected FROM   Kontakte WHERE ID_Kontakt>0 AND MitarbeiterName like ? AND KontaktArt=?";
	  
	  // The number of bind values must match the placeholders: three for type 1 because of the
	  // extra Lieferant pattern, two otherwise.
	  if (kontaktArt ==1){
		  where = where +" OR (Lieferant=1 AND MitarbeiterName like ?) ";
		  args= new String[] {"%" +name +"%",String.valueOf(kontaktArt),"%" +name +"%"};
	  }  else{
			 args= new String[] {"%" +name +"%",param};
	  }	  where = where +" ORDER BY MitarbeiterName COLLATE NOCASE COLLATE NOCASE";

	  database = AppState.getDatabase().getDatabase().getReadableDatabase();
	  return database.rawQuery(where,args);
	}
	  @Override
	  public Cursor queryGroups(final String searchtxt,
			  ArrayList<Integer> selectedValues) {
		  String [] args = new String [] {"%" +searchtxt +"%"};
			
			StringBuilder strings = new StringBuilder();
		
		  int i=0;
		  // Builds one SELECT per entry of the group string array, joined with UNION. The loop
		  // index i becomes that group's _id.
		  for (String group: Arrays.asList(getResources().getStringArray(R.array.mitarbeiter_gruppen))){
			   if (strings.length() >0)
				   strings.append(" UNION ");
			   
			   StringBuilder filter = new StringBuilder(); 
			   // Each character of the group label adds an initial-letter test. For example, "ABC"
			   // yields " AND ( Firma like 'A%' OR Firma like 'B%' OR Firma like 'C%' ) ".
			   for (char c: group.toCharArray()){
				   if (filter.length() >0)
					   filter .append( " OR ");
				   else
					   filter.append( " AND (");
				   filter.append( " Firma like '" +c +"%'") ;
			   }  
			   filter.append( " ) ") ;
			   strings.append( "SELECT '" +group +"' AS GroupFilter, count (*) AS Anzahl ,0 as Selected , " +String.valueOf(i) + " as _id FROM  Kontakte WHERE ID_Kontakt>0 ");
			   
			   // With no search text there is no placeholder, so args becomes null and rawQuery
			   // gets no bind values.
			   if (searchtxt !=null && searchtxt.length() >0){			   
				   strings.append( " WHERE ID_Kontakt AS _id ,Firma || ', ' || ifnull(Ort,'') like ? ");
			   }else
				   args = null;
			   strings.append(filter) ;
			   
			   i++;
		  }
		  // Groups are ordered by Selected and then by label, ignoring case.
		  strings.append(" ORDER BY Selected,GroupFilter ");
		  strings.append(" COLLATE NOCASE");

		  database = AppState.getDatabase().getDatabase().getReadableDatabase();
		 
		  return database.rawQuery(strings.toString(), args);
	  }

	  @Override
	  public int getItemLayout(){
		  // Row layout that loadGroups passes to the tree adapter for child items.
		  return R.layout.kontakt_item;
	  }
}
