/*
 * Plain holder of a timestamp, initially null, with an index and a count.
 */
package app.model;

import java.util.Date;

public class DateEntry {

    public Date timestamp = null;
    public int index;
    public int count;

}
