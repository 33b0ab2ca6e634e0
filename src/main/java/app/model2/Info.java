/*
 * Plain data holder pairing an id and name with an active flag.
 */
package app.model2;

public class Info {   
	public int id;
	
	public String name;
	
	public boolean active;
	
	
}
