package app.adapter;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/* class to provide infos for the calendar */
public class WeekCalendar 
{
	private Calendar weekStart = null;
	protected ArrayList<Date> weekDays = new ArrayList<Date>();
	
	public WeekCalendar ()
	{
		weekStart = Calendar.getInstance();
		// Steps back one day at a time from today, at most six steps. The current time of day is
		// kept in every computed date.
		while (weekStart.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY)// always start week with mondays  
		{
			weekStart.add(Calendar.DAY_OF_YEAR,-1);
		}
		weekDays=computeWeekDays();
	}
	
	public String getWeekLabel()
	{
		if (weekStart != null)
		{
			// Week number and year follow the default locale. Around New Year they can disagree,
			// for example week 1 labelled with the old year.
			return new SimpleDateFormat("w/yyyy",Locale.getDefault()).format(weekStart.getTime()); 
		}
		return "";
	}
	
    /*
     * @return eight consecutive dates starting at the beginning of the week
     */
	public ArrayList<Date> computeWeekDays()
	{
  	  ArrayList<Date> d = new ArrayList<Date>();
		
		Date tempDate = weekStart.getTime();
		Calendar dayStart = Calendar.getInstance();
	    dayStart.setTime(tempDate);;
		dayStart.add(Calendar.WEEK_OF_YEAR, 1);
		dayStart.setTime(tempDate);
		
		int count =7;
		
		try 
		{
			// Builds count+1 = 8 dates, Monday through the following Monday, so getWeekEnd reads
			// index 7.
			for(int i=0;i<(count+1);i++)
			{	   
				d.add(dayStart.getTime());	
				dayStart.add(Calendar.DAY_OF_YEAR,1);
			} 
						
		} 
		catch (Exception exc) 
		{
		    Log.e("bau-mobil", exc.getLocalizedMessage());
		}
		
		return d;
	}
	
	/*
	 * @return first date of the week
	 */
	public Date getWeekBegin()
	{
		return weekDays.get(0);
	}
	
	/**
	 * @return the Monday following the week
	 */
	public Date getWeekEnd()
	{
		return weekDays.get(7);
	}
	
	public void nextWeek()
	{
	  // Moves the start by a whole week and rebuilds the day list.
	  this.weekStart.add(Calendar.WEEK_OF_YEAR, +1);
	  this.weekDays = this.computeWeekDays();
	}
	
	public void previousWeek()
	{
	  this.weekStart.add(Calendar.WEEK_OF_YEAR, -1);
      this.weekDays = this.computeWeekDays();
	}
}
