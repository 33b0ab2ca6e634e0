package app.model2;

import java.util.Date;

/**
 * Plain data holder with public, unchecked fields.
 */
public class Summary {

	public int id;

	public String title;
	public boolean active;
	public String description;
	public int total;
	public int count;
	public Date date;

	
}
