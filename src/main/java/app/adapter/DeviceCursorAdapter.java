/*
 * Binds device booking rows from a cursor into list rows, picking icons, dates and counter
 * readings from each row's BuchungsArt, EndDatum and ZusatzErfassung values. getView builds or
 * reuses a ViewHolder, rebinds the row and registers this adapter as the row's click, long-click,
 * touch and checkbox listener. Checkbox changes and plain clicks maintain selectedIds, a list of
 * row _id values that getSelectedIds reads and notifyDataSetChanged resets. Clicks and long clicks
 * are passed on, by list position, to the registered ResultCallback and SelectionListener objects.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model.SelectionListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceCursorAdapter extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener
{

  /**
   * Each gets the list position on every plain click; addClickListener rejects a listener already
   * in the list.
   */
  private List<ResultCallback> itemClickListeners = new LinkedList<ResultCallback>();;
  /**
   * Each gets the list position on every long click; there is no duplicate check, so a listener
   * added twice is called twice.
   */
  private List<SelectionListener> itemLongClickListeners = new LinkedList<SelectionListener>();;
  private Context context = null;
  private boolean checkable = false;
  /**
   * Row _id values currently selected, in the order they were picked; both add paths check
   * contains first, so no id appears twice.
   */
  private List<Integer> selectedIds = new ArrayList<Integer>();;
  /**
   * Layout that getView inflates itself; the superclass gets 0 because getView is overridden and
   * builds the rows.
   */
  private int layoutId = 0;
  /**
   * DecimalFormat groups by the last interval only, so this groups every three digits: 12345
   * formats as 12,345.00 with English symbols in the default locale.
   */
  private DecimalFormat hoursFormat = new DecimalFormat("#,##,###,##0.00");
  /**
   * Same grouping with one decimal, so 12345 becomes 12,345.0; counters are read with getInt, so
   * the decimals are always zero.
   */
  private DecimalFormat kmFormat = new DecimalFormat("#,##,###,##0.0");

  /**
   * checkable decides whether rows with BuchungsArt 4 and no EndDatum show their checkbox.
   */
  public DeviceCursorAdapter(Context context, int layoutId, Cursor cursor, String[] cols, int[] into, boolean checkable)
  {
    super(context, 0, cursor, cols, into);
    this.layoutId = layoutId;
    this.context = context;
    this.checkable = checkable;
  }

  public void addClickListener(ResultCallback listener)
  {
    if (!this.itemClickListeners.contains(listener))
    {
      this.itemClickListeners.add(listener);
    }
  }

  public void addLongClickListener(SelectionListener listener)
  {
    this.itemLongClickListeners.add(listener);
  }

  /**
   * Copies the selection into a new array in selection order; an empty selection gives a
   * zero-length array.
   */
  public int[] getSelectedIds()
  {
    int[] ids = new int[this.selectedIds.size()];

    for (int i = 0; i < this.selectedIds.size(); i++)
    {
      ids[i] = this.selectedIds.get(i);
    }

    return ids;
  }

  /**
   * onClick passes the Integer list position as item.
   */
  protected void dispatchClick(Object item)
  {
    for (ResultCallback rc : this.itemClickListeners)
    {
      rc.onResult(item);
    }
  }

  /**
   * The position goes in as both the first and the third argument of onItemSelected.
   */
  protected void dispatchLongClick(Integer pos, boolean selected)
  {
    for (SelectionListener sl : this.itemLongClickListeners)
    {
      sl.onItemSelected(pos, selected, pos);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;
    // getItem moves the adapter's cursor to this position and returns it, so every read below
    // comes from this row.
    Cursor cursor = (Cursor) getItem(position);
    cursor.getInt(cursor.getColumnIndex("GeraeteID"));
	
	// A new row is inflated, its child views are cached in a ViewHolder stored as the view's tag,
	// and it gets a first bind; the block after this branch then rebinds every row, new or
	// recycled.
	if (convertView == null) 
	{
		holder = new ViewHolder();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		convertView = layoutInflater.inflate(layoutId, null); 
	
		convertView.setOnLongClickListener(this);
		holder.stillstandCheckBox = (CheckBox) convertView.findViewById(R.id.StillstandCheckBox);
		holder.stillstandCheckBox.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
		holder.stillstandCheckBox.setOnCheckedChangeListener(this);
		holder.nameText = (TextView) convertView.findViewById(R.id.geraet_list_Bezeichnung);
	    holder.nameText.setText(cursor.getString(cursor.getColumnIndex("GeraeteBezeichnung")));
		holder.numberText = (TextView) convertView.findViewById(R.id.geraet_list_Nummer);
	    holder.numberText.setText(cursor.getString(cursor.getColumnIndex("GeraeteID")));
	    holder.inSinceText  = (TextView) convertView.findViewById(R.id.eingebuchtseit);
	    holder.departureIcon = (ImageView) convertView.findViewById(R.id.abgangarrrow);
	    holder.outSinceText = (TextView) convertView.findViewById(R.id.ausgebuchtseit);
	    holder.inUnitsText = (TextView) convertView.findViewById(R.id.eingebuchtEinheiten);
	    holder.outUnitsText = (TextView) convertView.findViewById(R.id.ausgebuchtEinheiten);
	    holder.siteText = (TextView) convertView.findViewById(R.id.Bauvorhaben);
	    holder.arrivalIcon = (ImageView) convertView.findViewById(R.id.zugangarrrow);
	    holder.arrivalIcon.setImageResource(R.drawable.zugangarrrow);
		int actionIndex = cursor.getColumnIndex("BuchungsArt");
		
	    if (actionIndex > 0 && cursor.getInt(actionIndex) == 9)
	    {
	      holder.arrivalIcon.setImageResource(R.drawable.redcross);
	      convertView.setOnLongClickListener(null);
	    }
	    else
	    {
	      convertView.setOnClickListener(this);
	      convertView.setOnTouchListener(this);
	    }
	    convertView.setTag(holder);
	} 
	else 
	{
		holder = (ViewHolder) convertView.getTag();
	}

    // onClick and onLongClick read this position, so it must be refreshed every time a recycled
    // view is bound.
    holder.position = position;
    
    // The tag must be set before setChecked, because setChecked fires onCheckedChanged, which
    // reads the tag; with the old tag, the previous row's id would be added or removed.
    holder.stillstandCheckBox.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
    holder.stillstandCheckBox.setChecked(this.selectedIds.contains(cursor.getInt(cursor.getColumnIndex("_id"))));

	holder.nameText.setText(cursor.getString(cursor.getColumnIndex("GeraeteBezeichnung")));
    holder.numberText.setText(cursor.getString(cursor.getColumnIndex("GeraeteID")));

    // Resetting first means a recycled view never keeps the red cross from the row it showed
    // before.
    holder.arrivalIcon.setImageResource(R.drawable.zugangarrrow);
    int actionIndex = cursor.getColumnIndex("BuchungsArt");
    
    // Rows with BuchungsArt 9 show the red cross and lose all three listeners, so they cannot be
    // clicked; other rows get the listeners back, which a recycled view needs after showing such a
    // row.
    if (actionIndex > 0 && cursor.getInt(actionIndex) == 9)
    {
      ImageView checkIcon = (ImageView) convertView.findViewById(R.id.zugangarrrow);
      checkIcon.setImageResource(R.drawable.redcross);
      convertView.setOnLongClickListener(null);
      convertView.setOnClickListener(null);
      convertView.setOnTouchListener(null);
    }
    else
    {
      convertView.setOnLongClickListener(this);
      convertView.setOnClickListener(this);
      convertView.setOnTouchListener(this);
    }

    // Defaults before the branches below: unit texts collapsed, departure icon and end text hidden
    // but still taking space; each branch reveals only what applies to it.
    holder.inUnitsText.setVisibility(View.GONE);
    holder.outUnitsText.setVisibility(View.GONE);
    holder.departureIcon.setVisibility(View.INVISIBLE);
    holder.outSinceText.setVisibility(View.INVISIBLE);

    holder.inSinceText.setText(AppUtils.formatShortDate(cursor.getString(cursor.getColumnIndex("StartDatum"))));

    // Only BuchungsArt below 7 shows departure and counter details; values of 7 and up keep the
    // defaults set above.
    if (cursor.getInt(cursor.getColumnIndex("BuchungsArt")) < 7)
    {  
      if (cursor.getInt(cursor.getColumnIndex("BuchungsArt")) == 4)
      {
        holder.arrivalIcon.setImageResource(R.drawable.meldung_icon);
        holder.departureIcon.setVisibility(View.VISIBLE);
        // With no EndDatum the row shows the lkw icon, the Freimeldung date and, if the adapter is
        // checkable, the checkbox; otherwise it shows the departure arrow with EndDatum and hides
        // the checkbox.
        if (cursor.getString(cursor.getColumnIndex("EndDatum")) == null)
        {
          holder.departureIcon.setImageResource(R.drawable.lkw_icon);
          holder.outSinceText.setText(AppUtils.formatShortDate(cursor.getString(cursor.getColumnIndex("Freimeldung"))));
          if (checkable) holder.stillstandCheckBox.setVisibility(View.VISIBLE);
        }
        else
        {
          if (checkable) holder.stillstandCheckBox.setVisibility(View.INVISIBLE);
          holder.departureIcon.setImageResource(R.drawable.abgangarrrow);
          holder.outSinceText.setText(AppUtils.formatShortDate(cursor.getString(cursor.getColumnIndex("EndDatum"))));
        }
        holder.outSinceText.setVisibility(View.VISIBLE);
      }
      else
      {
        holder.arrivalIcon.setImageResource(R.drawable.zugangarrrow);
        Integer buchungsArt = cursor.getInt(cursor.getColumnIndex("BuchungsArt"));

        // Example: BuchungsArt 2 with a null EndDatum takes this branch and shows the Freimeldung
        // date, while BuchungsArt 1 with a null EndDatum falls through and hides the departure
        // icon.
        if (cursor.getInt(cursor.getColumnIndex("BuchungsArt")) > 1 && cursor.getString(cursor.getColumnIndex("EndDatum")) == null)
        {
          holder.departureIcon.setImageResource(R.drawable.lkw_icon);
          holder.outSinceText.setText(AppUtils.formatShortDate(cursor.getString(cursor.getColumnIndex("Freimeldung"))));
          holder.departureIcon.setVisibility(View.VISIBLE);
          holder.outSinceText.setVisibility(View.VISIBLE);
        }
        else
        {
          if (cursor.getString(cursor.getColumnIndex("EndDatum")) == null)
          {
            holder.departureIcon.setVisibility(View.INVISIBLE);
          }
          else
          {
            holder.outSinceText.setText(AppUtils.formatShortDate(cursor.getString(cursor.getColumnIndex("EndDatum"))));
            holder.outSinceText.setVisibility(View.VISIBLE);

            // A positive BleibtaufBaustelle picks the flag icon instead of the departure arrow.
            if (cursor.getInt(cursor.getColumnIndex("BleibtaufBaustelle")) > 0)
              holder.departureIcon.setImageResource(R.drawable.fahne_icon);
            else
              holder.departureIcon.setImageResource(R.drawable.abgangarrrow);
            
            holder.departureIcon.setVisibility(View.VISIBLE);
          }
        }

        // ZusatzErfassung 1 formats ZaehlerStart and ZaehlerEnd with hoursFormat and the label_Std
        // suffix, and 2 uses kmFormat with label_KM. For example, 1500 under value 1 shows
        // 1,500.00 followed by the label.
        if (cursor.getInt(cursor.getColumnIndex("ZusatzErfassung")) > 0)
        {
          if (cursor.getInt(cursor.getColumnIndex("ZusatzErfassung")) == 1)
          {
            holder.inUnitsText.setText(hoursFormat.format(cursor.getInt(cursor.getColumnIndex("ZaehlerStart"))) + " " + context.getString(R.string.label_Std));
            holder.outUnitsText.setText(hoursFormat.format(cursor.getInt(cursor.getColumnIndex("ZaehlerEnd"))) + " " + context.getString(R.string.label_Std));
          }
          if (cursor.getInt(cursor.getColumnIndex("ZusatzErfassung")) == 2)
          {
            holder.inUnitsText.setText(kmFormat.format(cursor.getInt(cursor.getColumnIndex("ZaehlerStart"))) + " " + context.getString(R.string.label_KM));
            holder.outUnitsText.setText(kmFormat.format(cursor.getInt(cursor.getColumnIndex("ZaehlerEnd"))) + " " + context.getString(R.string.label_KM));
          }

          holder.inUnitsText.setVisibility(View.VISIBLE);
          holder.outUnitsText.setVisibility(View.VISIBLE);
        }
      }
    }
    holder.siteText.setText(cursor.getString(cursor.getColumnIndex("Ort")) + " / " + cursor.getString(cursor.getColumnIndex("Strasse")) + " / " + cursor.getString(cursor.getColumnIndex("BauvorhabenBezeichnung")));

    return convertView;
  }

  /**
   * Every data refresh starts with an empty selection; a new list replaces the old one before the
   * views are told to rebind.
   */
  @Override
  public void notifyDataSetChanged()
  {
    this.selectedIds = new ArrayList<Integer>();
    super.notifyDataSetChanged();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // The tag holds the row _id that getView set before any setChecked call.
    Integer id = (Integer) buttonView.getTag();
    if (isChecked)
    {
      if (!this.selectedIds.contains(id))
      {
        this.selectedIds.add(id);
      }
    }
    else
    {
      if (this.selectedIds.contains(id))
      {
        // id is an Integer, so List.remove(Object) is chosen and removes that value instead of
        // treating it as an index.
        this.selectedIds.remove(id);
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    view.requestFocusFromTouch();
    view.setSelected(true);
    ViewHolder holder = (ViewHolder) view.getTag();
    // A row whose checkbox is visible also adds its _id to the selection, skipping duplicates; the
    // checkbox's checked state is not touched here.
    if (holder.stillstandCheckBox.getVisibility() == View.VISIBLE)
    {
      Integer id = (Integer) holder.stillstandCheckBox.getTag();
      if (id != null)
      {
        if (!this.selectedIds.contains(id))
        {
          this.selectedIds.add(id);
        }
      }
    }
    dispatchClick(((ViewHolder) view.getTag()).position);
  }

  @Override
  public boolean onLongClick(View view)
  {
    ViewHolder tag = (ViewHolder) view.getTag();
    // It always reports selected as true, and returning true consumes the long press, so no click
    // follows it.
    dispatchLongClick(tag.position, true);
    return true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Returning false leaves the event to the view's normal click and long-click handling.
    return false;
  }

  /**
   * Caches one row's child views and its current list position; it is stored as the row view's
   * tag.
   */
  class ViewHolder
  {
    /**
     * Stays -1 until the first bind.
     */
    int position = -1;

    TextView nameText = null;
    TextView numberText = null;
    TextView inSinceText = null;
    ImageView arrivalIcon = null;
    ImageView departureIcon = null;
    TextView inUnitsText = null;
    TextView outUnitsText = null;
    TextView outSinceText = null;
    TextView siteText = null;
    CheckBox stillstandCheckBox = null;
  }
}
