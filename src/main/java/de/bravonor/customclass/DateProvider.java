package de.bravonor.customclass;

import java.util.Date;

/**
 * A fragment that hosts a date wheel ({@link WheelDateChoiceFragment}) and gives the date the wheel starts at.
 */
public interface DateProvider {

    /**
     * @return the date to show first
     */
    Date getDate();
}
