/*
 * Holds the text views of one displayed row with the numbers behind them. getAmount reads the
 * amount of the attached ShiftSegment or 0, and getBalance starts from total and subtracts the
 * plan's segments whose kind equals id.
 */
package app.model;

import android.widget.TextView;

import app.model2.EmployeeEntry;
import app.model2.ShiftSegment;

/**
 * Holds text views and amounts.
 *
 */
public class InfoViews
{
    public TextView titleView = null;
    public TextView streetView = null;
    public TextView cityView = null;
    TextView planView = null;
    public TextView detailView = null;
    public double total = 0.0;
    public int id = 0;
    public ShiftSegment entry = null;
    public EmployeeEntry plan = null;

    public InfoViews()
      {
        super();
      }

    public double getAmount()
      {
        if (this.entry != null)
          return this.entry.amount;
        return 0;
      }

  /**
   * Returns the total minus the amounts of the plan's segments of this kind.
   */
  public Double getBalance()
    {
      Double balance = this.total;
      if (this.plan != null)
        {
          for (ShiftSegment segment : this.plan.observers2)
            {
              // E.g. total 8 with matching amounts 3 and 2 gives 3; with a null plan the total is
              // returned unchanged.
              if (segment.kind == this.id)
                balance -= segment.amount;
            }
        }
      return balance;
    }
}
