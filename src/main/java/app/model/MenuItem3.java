/*
 * Describes one main-menu entry by its id, string and drawable resource ids, an enabled flag and a
 * numeric badge. loadBadge first stores a starting badge, then, given an activity, starts an
 * IdListSubmitTask whose callback overwrites the badge with the task's result and asks the
 * activity to refresh its menu or react to the new badge.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.task.IdListSubmitTask;
import de.bravonor.baumobil.Startactivity;

public class MenuItem3
{
    private int itemId = 0;
    private int titleRes = 0;
    private int detailRes = 0;
    private int iconRes = 0;
    private int badge = 0;
    private Context context = null;
    private boolean enabled = true;
    private IdListSubmitTask loadTask = null;

    public MenuItem3(int itemId, int titleRes, int detailRes, int iconRes)
    {
        this.itemId = itemId;
        this.titleRes = titleRes;
        this.detailRes = detailRes;
        this.iconRes = iconRes;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public int getDetailRes()
    {
        return detailRes;
    }

    public int getItemId()
    {
        return itemId;
    }

    public int getBadge()
    {
        return badge;
    }

    public int getTitleRes()
    {
        return titleRes;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * The starting badge is stored at once, even when activity is null or a load is under way; a
     * new task is only created when none exists or the previous one has left the RUNNING state, so
     * repeated calls during a load never start parallel loads.
     */
    public void loadBadge(int initialBadge, final Activity activity)
    {
        badge = initialBadge;

        if (activity != null)
        {
            if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)
            {
                loadTask = new IdListSubmitTask(activity, new ResultCallback()
                {
                    @Override
                    public void onResult(Object result)
                    {
                        try
                        {
                            // A null or non-integer result throws here and is swallowed by the
                            // catch below, so the badge keeps its starting value and no refresh is
                            // requested.
                            badge = (int) result;

                            if (activity instanceof Startactivity)
                            {
                                ((Startactivity) activity).refreshMenu();
                            }

                            if (activity instanceof BaseActivity)
                            {
                                ((BaseActivity) activity).onBadgeLoaded();
                            }
                        }
                        catch (Exception e)
                        {
                            // ignorieren
                        }
                    }
                });

                loadTask.execute();
                context = activity;
            }
        }
    }

}
