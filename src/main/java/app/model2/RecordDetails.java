package app.model2;

/**
 * Plain data holder with public, unchecked fields.
 */
public class RecordDetails {
	
	
	public int kind;
	public int level;
	public String code;
	public String label;
	public String text;
	public int count;
	public boolean locked;
	public boolean flagged;
	public boolean hidden;
	
	public int sortIndex;
	public int positionId;
	public int orderId; 
	public int first;
	public int last;
	
	

}
