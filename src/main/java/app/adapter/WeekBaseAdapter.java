/*
 * Loads one week of timesheet entries from the database, starting on a Monday, into seven per-day
 * records plus a list of the days that have stored data. The per-day list backs the day cells and
 * date texts through positions 0 to 6, while the visible list supplies the adapter's rows. Every
 * notifyDataSetChanged reloads both lists for the current weekStart and passes the week label to
 * the callback, so nextWeek, prevWeek, toggleItem and removeItem all refresh through it. isVisible
 * filters which stored days become rows.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeekBaseAdapter extends BaseAdapter implements View.OnClickListener
{
    protected final static String LOG_TAG = WeekBaseAdapter.class.getSimpleName();

    /**
     * Both constructors put it on a Monday, and afterwards it only moves in whole weeks. Its time
     * of day stays the time of construction, or that of the given date.
     */
    protected Calendar weekStart = null;

    private int layoutId = R.layout.stundeninfo_list_item;
    private ResultCallback listener = null;
    protected boolean includeAll = false;

    protected ArrayList<TimesheetRecord> weekItems = new ArrayList<>();

    // Items to be shown
    protected ArrayList<TimesheetRecord> visibleItems = new ArrayList<>();
    private boolean activeOnly = true;

    private Context context = null;

    public WeekBaseAdapter(Context context, ResultCallback list)
    {
        weekStart = new GregorianCalendar();
        weekStart.getFirstDayOfWeek();
        // Step back to the Monday of the current week
        while (weekStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) weekStart.add(Calendar.DAY_OF_YEAR, -1);

        setContext(context);

        listener = list;
        // Loaded directly rather than through notifyDataSetChanged, so the callback gets no label
        // during construction.
        weekItems = loadWeekItems();

    }

    public Date getWeekStart() { return weekStart.getTime(); }

    public boolean hasData(final int position)
    {
        // Indexes the seven per-day records, not the visible rows; placeholder days have id 0 and
        // count as empty.
        return weekItems.get(position).getId() > 0;
    }
    public void toggleItem(final int position)
    {
        // The position is passed to the database as it is, and only a reported change triggers a
        // reload.
        if (AppState.getDatabase().toggleEntry(position))
            notifyDataSetChanged();
    }

    public void removeItem(final int id)
    {
        // Deletes the visible entry with this id, and the loop stops right after the match. The
        // reload in notifyDataSetChanged then rebuilds the visible list from the database in
        // either case.
        for (TimesheetRecord te : visibleItems)
        {
            if (te.getId() == id)
            {
                if (AppState.getDatabase().deleteEntry(id))
                    visibleItems.remove(te);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public Calendar getWeekCalendar()
    {
        return weekStart;
    }

    public String getWeekLabel()
    {
        if (weekStart != null)
        {
            try
            {
                SimpleDateFormat weekFormat = new SimpleDateFormat("w/yyyy", Locale.getDefault());
                Calendar c = Calendar.getInstance();
                c.setTime(weekStart.getTime());
                // Formats the day that lies minimal-days-in-first-week days after Monday: with a
                // minimum of 4 the label takes Friday's week number and year, and with 1 it takes
                // Tuesday's. Any exception gives an empty label.
                c.add(Calendar.DATE, weekStart.getMinimalDaysInFirstWeek());
                return weekFormat.format(c.getTime());
            }
            catch (Exception e)
            {
            }
        }
        return "";
    }

    @Override
    public int getCount()
    {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return (TimesheetRecord)visibleItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null) // Otherwise we have a recycled view
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(this.getLayoutId(), null);
        }

        final TimesheetRecord te = (TimesheetRecord) getItem(position);

        TextView header1 = (TextView) view.findViewById(R.id.Text1Header);
        header1.setText(new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(te.getStartDate()));

        TextView header2 = (TextView) view.findViewById(R.id.Text2Header);
        // The record's duration is inserted into the format_MitarbeiterCountErfassung string.
        header2.setText(MessageFormat.format(getContext().getResources().getString(R.string.format_MitarbeiterCountErfassung), te.getDuration()));

        view.setTag(te);

        return view;
    }

    @Override
    public void onClick(View view)
    {
    }

    public Context getContext()
    {
        return context;
    }

    public int getCellBackground(int i)
    {
        // Cells 0 to 5 (Monday to Saturday) share one pair of drawables and cell 6, Sunday, gets
        // the other pair; the checked variant marks a day with stored data.
        if (hasData(i))
        {
            if (i < 6)
                return R.drawable.weekday_cell_checked_l;
            else
                return R.drawable.weekday_cell_checked_r;
        }
        else
        {
            if (i < 6)
                return R.drawable.weekday_cell_l;
            else
                return R.drawable.weekday_cell_r;
        }
    }

    public int getLayoutId()
    {
        return layoutId;
    }

    protected Cursor queryMainData(Date start, Date end)
    {
        try
        {
            // includeAll is false unless something sets it, and activeOnly is true unless the
            // second constructor sets it. A failed query is logged and returns null.
            return AppState.getDatabase().queryTimeEntries(start, end, includeAll, activeOnly);
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", LOG_TAG + ", getMainData:" + e.getMessage());
            return null;
        }
    }

    // Builds one entry per weekday; days with stored data become visible items
    public ArrayList<TimesheetRecord> loadWeekItems()
    {
        ArrayList<TimesheetRecord> result = new ArrayList<>();

        // Replaced before the query, so a failed load leaves an empty visible list rather than the
        // rows of the previous week.
        visibleItems = new ArrayList<>();

        Date weekDate = weekStart.getTime();

        // Use end calendar
        Calendar weekDateEnd = Calendar.getInstance();
        weekDateEnd.setTime(weekDate);
        // The query range runs from Monday to the following Monday at the same time of day.
        weekDateEnd.add(Calendar.WEEK_OF_YEAR, 1);

        Cursor data = queryMainData(weekStart.getTime(), weekDateEnd.getTime());

        // Use start calendar
        weekDateEnd.setTime(weekDate);

        Calendar dbDate = Calendar.getInstance();
        try
        {
            // Remembers the first row's date. With an empty cursor, dbDate is never compared,
            // because every use of it is guarded by the getCount check.
            if (data.moveToFirst())
                dbDate.setTime(AppUtils.parseDate(data.getString(1)));

            for (int i = 0; i < 7; i++)
            {
                TimesheetRecord te;

                // A day matches when its ISO date equals the date of the cursor's current row, and
                // the row's id and columns 2 and 4 then fill the record. Days without a matching
                // row get a placeholder with id 0, so a successful load always yields seven
                // entries.
                if ((data.getCount() > 0) && (AppUtils.formatIsoDate(weekDateEnd.getTime()).equals(AppUtils.formatIsoDate(AppUtils.parseDate(data.getString(1))))))
                {
                    te = new TimesheetRecord(data.getInt(0), AppUtils.parseDate(data.getString(1)), data.getInt(2),
                                        0, data.getInt(4), null);

                    if (isVisible(te))
                    {
                        visibleItems.add(te);
                    }
                }
                else
                {
                    te = new TimesheetRecord(0, weekDateEnd.getTime(), 0, 0, 0, null);
                }

                result.add(te);

                if (data.getCount() > 0)
                {
                    // go to next one
                    while (!data.isLast() && weekDateEnd.after(dbDate))
                    {
                        data.moveToNext();
                        dbDate.setTime(AppUtils.parseDate(data.getString(1)));
                    }
                }
                weekDateEnd.add(Calendar.DAY_OF_YEAR, 1);
            }

            data.close();
        }
        catch (Exception e)
        {
            // A null cursor from a failed query throws at moveToFirst, so the load logs the error
            // and returns an empty list.
            Log.e("bau-mobil", LOG_TAG + ", getMainStunden:" + e.getMessage());
        }

        return result;
    }

    public String getDateText(int position)
    {
        try
        {
            return ((TimesheetRecord) weekItems.get(position)).getShortDateText();
        }
        catch (Exception e)
        {
        }
        // Out-of-range positions fall back to a fixed placeholder date text.
        return "01.01.01";
    }

    public void nextWeek()
    {
        try
        {
            // Moves forward seven days, so weekStart stays on a Monday, then reloads.
            weekStart.add(Calendar.WEEK_OF_YEAR, 1);
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", LOG_TAG + "nextKw:" + e.getMessage());
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        weekItems = loadWeekItems();
        // Called after the reload, so the label matches the week just loaded.
        listener.onResult(getWeekLabel());

        super.notifyDataSetChanged();
    }

    public void prevWeek()
    {
        try
        {
            weekStart.add(Calendar.WEEK_OF_YEAR, -1);
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", LOG_TAG + "prevKw:" + e.getMessage());
        }
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Starts from the week containing date by stepping back to its Monday, and uses the given
     * activeOnly flag for its queries.
     */
    public WeekBaseAdapter(Context ctx, ResultCallback list, Date date, boolean activeOnly)
    {
        weekStart = new GregorianCalendar();
        weekStart.getFirstDayOfWeek();
        weekStart.setTime(date);
        // Step back to the Monday of the given week
        while (weekStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) weekStart.add(Calendar.DAY_OF_YEAR, -1);

        setContext(ctx);

        listener = list;
        this.activeOnly = activeOnly;

        weekItems = loadWeekItems();
    }

    public boolean isVisible(TimesheetRecord te)
    {
        // Every stored day becomes a visible row here; a subclass can override this to filter
        // rows.
        return true;
    }
}
