package app.model2;

/**
 * Plain data holder with public, unchecked fields.
 */
public class Record {


	public int id;
	public String name;
	public int count;
	public boolean active;   
}
