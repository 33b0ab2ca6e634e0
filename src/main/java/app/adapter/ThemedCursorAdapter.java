/*
 * Binds cursor columns into views the same way SimpleCursorAdapter does. Both getView and
 * getDropDownView let the superclass bind the row, then apply the held text color to every target
 * TextView if one is set. The dropdown theme is held by the AppCompat helper, and both theme
 * methods delegate to it.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ThemedSpinnerAdapter;

import android.widget.SimpleCursorAdapter;

/**
 * Cursor adapter that implements ThemedSpinnerAdapter so that a theme can be applied to the
 * dropdown window.
 */
public class ThemedCursorAdapter extends SimpleCursorAdapter implements ThemedSpinnerAdapter
{

  private ColorStateList textColor = null;

  private ThemedSpinnerAdapter.Helper themeWrapper;
  
  private int layoutRes = 0;

  private int[] textViewIds = null;


  public ThemedCursorAdapter(Context context, int layoutRes, Cursor cursor,
      String[] from, int[] into)
  {
    super(context, layoutRes, cursor, from, into);
    // The helper stores the theme given to setDropDownViewTheme and returns it from
    // getDropDownViewTheme.
    themeWrapper = new ThemedSpinnerAdapter.Helper(context);
    this.layoutRes = layoutRes;
    // These ids are kept so the recoloring visits exactly the views the columns are bound into.
    this.textViewIds = into;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    View view = super.getDropDownView(position, convertView, parent);
    
    for (int tvid : this.textViewIds)
    {
      // Ids missing from the inflated layout are skipped.
      TextView tv = (TextView) view.findViewById(tvid);
      if (tv != null)
        if (this.textColor != null)
        tv.setTextColor(this.textColor);    
    }

    return view; 
  }

  @Override
  public Resources.Theme getDropDownViewTheme()
  {
    return themeWrapper.getDropDownViewTheme();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = super.getView(position, convertView, parent);
    for (int tvid : this.textViewIds)
    {
      TextView tv = (TextView) view.findViewById(tvid);
      if (tv != null)
        if (this.textColor != null)
          tv.setTextColor(this.textColor);
    }
    return view;
  }

  @Override
  public void setDropDownViewTheme(Resources.Theme theme)
  {
    themeWrapper.setDropDownViewTheme(theme);
  }

}
