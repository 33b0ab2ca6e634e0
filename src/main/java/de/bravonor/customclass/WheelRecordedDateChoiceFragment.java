/*
 * Offers a single wheel listing recorded dates, given by WheelDateAdapter2, and keeps the start
 * date of the chosen entry in selectedDate. Every change the wheel reports outside a scroll, and
 * every finished scroll, goes through onWheelChanged, which stores the entry's start date and
 * tells the host activity, the ResultCallback set in onAttach. On creation the wheel goes to a
 * saved date if there is one, and otherwise to the last entry.
 */
package de.bravonor.customclass;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.WheelDateAdapter2;
import app.model.ResultCallback;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import java.util.Date;

import kankan.wheel.widget.WheelView;

public class WheelRecordedDateChoiceFragment extends Fragment {

	private static final String LOG_TAG = WheelRecordedDateChoiceFragment.class.getSimpleName();
	private static SavedState savedState = null;

	private WheelView dateWheel = null;

	private boolean scrolling = false;
	private boolean updatingWheel = false;

	private WheelDateAdapter2 dateAdapter = null;

	private Context context = null;
	/**
	 * A per-instance field here, unlike the static field in WheelDateChoiceFragment; hosts read it
	 * from the fragment passed to onResult.
	 */
	public Date selectedDate = null;

	String[] labels = new String[12];

	ResultCallback listener;
	
	/**
	 * Every path that changes the date on user input goes through here, so the host is told each
	 * time.
	 */
	private void setSelectedDate(Date date)
	{
		selectedDate = date;

		if (this.listener != null) this.listener.onResult(this);
	}
	
	WheelScrollListener scrollListener = new WheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

        	scrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {

        	scrolling = false;
		    onWheelChanged(wheel);
        }
    };
    
    /**
     * Maps the wheel position to its adapter entry and stores that entry's start date.
     */
    private void onWheelChanged(WheelView wheel) {
		
		final int id = wheel.getId();
		
		if (updatingWheel)
			return;

		try {
			// An empty or unset adapter makes this throw, which is only logged, so selectedDate
			// keeps its old value.
			setSelectedDate(this.dateAdapter.getEntry(wheel.getCurrentItem()).getStartDate());
		} catch (Exception e) { 
			try {
				Log.e("bau-mobil", LOG_TAG + " getWheelValues " + e.getMessage());
			} catch (Exception ex) {
				Log.e("bau-mobil", LOG_TAG + " getWheelValues:" + ex.getMessage());			
			}
		}
    }
    

    /**
     * Reacts only outside a scroll; during a scroll the result waits for onScrollingFinished, so
     * the host gets one result per gesture.
     */
    OnWheelChangedListener changeListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	if (!scrolling)
        	{
        		onWheelChanged(wheel);
        	}
        }
    };

    /**
     * A failure to save is logged so that super.onSaveInstanceState still runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      try {  
    	  outState.putLong("SAVEDDATE", selectedDate.getTime());
      } catch (Exception ex) {

		  Log.e("bau-mobil", LOG_TAG + ex.getMessage());
      }

      super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated (View v, Bundle savedInstanceState){
		if (this.listener != null) this.listener.onResult(this);
    	super.onViewCreated(v, savedInstanceState);    		
		
     }
    


    /**
     * Stores the date even if no entry matches, and moves the wheel only to the first entry whose
     * start date is exactly equal.
     */
    public void selectDate(Date date)
    {
    	try
    	{
    		if (date != null)
    		{
		    	selectedDate = date;
		    	for (int i = 0; i < dateAdapter.getCount(); i++)
		    	{
		    		if (selectedDate.equals(dateAdapter.getEntry(i).getStartDate()))
		    		{
		    			dateWheel.setCurrentItem(i);
	    				break;
		    		}
		    	}
    		}
    	} catch (Exception ex) {
            Log.e("bau-mobil", LOG_TAG + ex.getMessage());
    	}
    }
    

    @Override 
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The host activity must implement ResultCallback, or attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (ResultCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnValueChangedListener");
        }
    }    
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wheel_recorded_date_choicer, container, false);

        dateWheel = (WheelView) v.findViewById(R.id.wheel_Datum);
        dateWheel.addScrollingListener(scrollListener);
        dateWheel.addChangingListener(changeListener);

        context = inflater.getContext();
        
        // The adapter is built here from the fragment's context, and entry order decides which
        // date is the default.
        this.dateAdapter = new WheelDateAdapter2(5, getContext());
        
        if (this.dateAdapter.getCount() > 0)
        {
        	dateWheel.setViewAdapter(this.dateAdapter);
        
        	if (savedInstanceState!=null ){
        		long restoredate = savedInstanceState.getLong("SAVEDDATE");
        		selectDate(new Date (restoredate));
        	}
        	else
        	{
        		// With no saved state, the wheel starts on the last entry.
        		selectDate(dateAdapter.getEntry(dateAdapter.getCount() - 1).getStartDate());
        	} 
        } else {
        	// With no entries, the wheel gets no adapter and a toast shows that there is no data.
        	AppUtils.showToast(context, R.string.label_KeineDaten);
        }

        return v;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }    

}
