/*
 * Shows one row per worker entry with an editable worker count, editable hours and a computed
 * total, and writes edits straight into the records of the shared list. Each editor's view id is
 * overwritten with the row position on every bind. The focus and editor-action listeners read that
 * id back to find the record, and read the ViewHolder from the editor's tag to update the total
 * text. Listeners are attached once, when a row is inflated; binding then refreshes the texts, the
 * ids and the total's tag. Layouts without the two editors show hours and count as read-only text
 * instead.
 */
package app.adapter;

import android.content.Context;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.ContractorWorker;
import state.AppState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class EmployeeHoursAdapter2 extends ArrayAdapter<ContractorWorker> {

	private static final String TAG = EmployeeHoursAdapter2.class.getSimpleName();
	
	/**
	 * The pattern keeps exactly two fraction digits, and DecimalFormat takes its grouping size
	 * from the last group, so 1234.5 prints as 1,234.50 in an English locale; countFormat works
	 * the same way with no fraction digits.
	 */
	private DecimalFormat hoursFormat = new DecimalFormat("#,##,###,##0.00");
	private NumberFormat countFormat = new DecimalFormat("#,##,###,##0");
	
	private View.OnLongClickListener longClickListener = null;
	
	private ArrayList<ContractorWorker> items = null;
	private Context context = null;
	private int layoutId = 0;
	
	public EmployeeHoursAdapter2(Context context, int layoutResourceId, 
			ArrayList<ContractorWorker> items, View.OnLongClickListener longClickListener) {
		
		super( context, layoutResourceId, items);
		
		this.items = items;
		this.context = context;
		this.longClickListener = longClickListener;
		layoutId = layoutResourceId;
	}

	/**
	 * Caches the row's views. It is stored as the row's tag and also as each editor's tag, so
	 * listeners can reach the total text.
	 */
	class ViewHolder {
		
		EditText countEdit = null;
		EditText hoursEdit = null;
		TextView totalText = null;

		TextView idText = null;
		TextView nameText = null;
	}
	
	public View getRowView(int position, View convertView, ViewGroup parent) {

		View result = null;
		ViewHolder holder = null;
		
		ContractorWorker item = items.get( position);
		
		if (convertView == null ) {
			
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, parent, false);

			holder.totalText = (TextView) convertView.findViewById( R.id.mitarbeiter_gesamtstunden);
			holder.countEdit = (EditText) convertView.findViewById( R.id.MitarbeiterAnzahlEditText);
			holder.hoursEdit = (EditText) convertView.findViewById( R.id.MitarbeiterStundenEditText);

			holder.nameText = (TextView) convertView.findViewById( R.id.MitarbeiterNameTextView);
			holder.idText = (TextView) convertView.findViewById( R.id.MitarbeiterIDTextView);
		
			// Listeners and the key filter are set up only for layouts that contain both editors;
			// the long-click on the total is attached inside this branch as well.
			if( holder.countEdit != null && holder.hoursEdit != null) {
			
				holder.countEdit.setTag( holder);
				holder.hoursEdit.setKeyListener( numberKeyListener);
				holder.hoursEdit.setTag( holder);
	
				
				holder.hoursEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						NumberFormat numberFormat = NumberFormat.getNumberInstance();
						int index = v.getId();
						EditText editText = (EditText) v;
						
						// On focus loss the text is parsed with the default locale, and on a parse
						// failure the record keeps its old hours. The text is reformatted only
						// when the cursor sits at the start.
						if( !hasFocus) {
							try {
								Number number = numberFormat.parse( editText.getText().toString());
								ContractorWorker item = items.get( index);
								double stunden = number.doubleValue();
								item.setHours( stunden);
								
								if( editText.getSelectionStart() == 0)
									editText.setText( hoursFormat.format( item.getHours()));
								
								ViewHolder holder = (ViewHolder) v.getTag();
								holder.totalText.setText( hoursFormat.format(item.getTotalHours()));
								
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (Exception e) {
								Log.d( "bau-mobil", TAG + " FocusChange MitarbeiterStunden (got):" + e.getMessage());
							}
							
						} else {
							try {
								int pos = 0;
								
								Number number = null;
								
								try { 
									number = numberFormat.parse( editText.getText().toString());
									DecimalFormatSymbols symbols = new DecimalFormatSymbols();
									pos = editText.getText().toString().indexOf(symbols.getDecimalSeparator());						
								} catch (ParseException e) {
								}
							
								// On focus gain a zero value is cleared so the user can type a
								// fresh number.
								if( number != null && number.doubleValue() == 0.0d) {
									editText.setText( "");
								}
								
								// pos is the index of the decimal separator, or -1 if there is
								// none: for 12.50 it is 2 and the cursor moves before the
								// separator, while for 8.00 it is 1 and the cursor stays where it
								// is.
								if( pos > 1) {
									// ist ein Komma drin, dann Cursor vor Komma setzen
									if( editText.getSelectionStart() == 0) {
										editText.setSelection( pos);
									}
								}
							} catch (Exception e) {
								Log.d( "bau-mobil", TAG +  " FocusChange MitarbeiterStunden :" + e.getMessage());
							}
						}
					}
				});
				
				holder.hoursEdit.setOnEditorActionListener( 
						new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						
						try {
							NumberFormat numberFormat = NumberFormat.getNumberInstance();
							Number number = numberFormat.parse( v.getText().toString());
							ContractorWorker item = items.get( v.getId());
							double stunden = number.doubleValue();
							item.setHours( stunden);
							v.setText( hoursFormat.format( item.getHours()));

							ViewHolder holder = (ViewHolder) v.getTag();
							holder.totalText.setText( hoursFormat.format(item.getTotalHours()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning false leaves the action unconsumed, so the editor's default
						// handling still runs after the value is stored.
						return false;
					}
				});
				
	
				holder.countEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						
						int index = v.getId();
						EditText editText = (EditText) v;
						NumberFormat numberFormat = NumberFormat.getNumberInstance();						
						
						if( !hasFocus) {
							try {
								Number number = numberFormat.parse( editText.getText().toString());
								ContractorWorker item = items.get( index);
								// intValue truncates, so a parsed 2.7 becomes a count of 2.
								int anzahl = number.intValue();
								
								item.setCount(anzahl);

								ViewHolder holder = (ViewHolder) v.getTag();
								holder.totalText.setText( hoursFormat.format(item.getTotalHours()));
							} catch (Exception e) {
								Log.d( "bau-mobil", TAG + " FocusChange Mitarbeiter Anzahl:" + e.getMessage());
							}
							
						} else {
							try {
								Number number = null;
								try {
									number = numberFormat.parse( editText.getText().toString());
									DecimalFormatSymbols decimalSeparator = new DecimalFormatSymbols();
								} catch (ParseException e) {
								}
							
								if( number != null && number.intValue() == 0) {
									editText.setText( "");
								}
							} catch (Exception e) {
								Log.d( "bau-mobil", TAG + " FocusChange Mitarbeiter Anzahl:" + e.getMessage());
							}
						}
					}
				});
			
			if( longClickListener != null) {
				holder.totalText.setOnLongClickListener( longClickListener);
				holder.totalText.setTag( item);
			}
			}
			convertView.setTag( holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if( holder.countEdit != null && holder.hoursEdit != null) {
			holder.countEdit.setText( countFormat.format( item.getWorkerCount()));
			// The id doubles as the list index for the listeners, so it must be reset on every
			// bind of a recycled row.
			holder.countEdit.setId( position);
			holder.hoursEdit.setText( hoursFormat.format( item.getHours()));
			holder.hoursEdit.setId( position);
		} else {
			if( holder.nameText != null && holder.idText != null) {
				// In the read-only layout the view named for the name shows the hours, and the one
				// named for the id shows the count.
				holder.nameText.setText( hoursFormat.format( item.getHours()));
				holder.idText.setText( countFormat.format( item.getWorkerCount()));
			}
		}
		
		
		holder.totalText.setText( hoursFormat.format(item.getTotalHours()));
		// Re-tagging on every bind keeps the long-click target on the record now shown, since the
		// tag set at inflation belongs to whichever record first used this row.
		holder.totalText.setTag( item);
		result = convertView;

		return( result);
	}

	private final NumberKeyListener numberKeyListener = new NumberKeyListener() {
		
		// Only digits and the default locale's decimal separator can be typed; grouping separators
		// and signs are rejected.
		protected char[] getAcceptedChars() {
			DecimalFormatSymbols decimalSeparator = new DecimalFormatSymbols();
			char komma = decimalSeparator.getDecimalSeparator();
			
			char[] inputChars = new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0',komma };
			return inputChars;
		}
	
		@Override	
		public int getInputType() {
	        // Picks one of two fixed input-type values based on the decimal-keyboard setting,
	        // which is read on each call.
	        if( AppState.getSettings().isUseDecimalKeyBoard()) {
	        	return 8338;
	        } else {
	        	return 532625;
	        }		
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All row building, including the reuse of convertView, happens in getRowView.
		return getRowView(position, convertView, parent);
	}

}
