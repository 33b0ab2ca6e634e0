/*
 * Plain data holder for a header's id, state, count, version and title.
 */
package app.model2;

public class Header {

	
	public int id;
	public boolean active;
	public int count;
	public int version;
	public String title;
	
	
	
}
