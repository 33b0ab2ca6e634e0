/*
 * Plain holder for a current value, an upper bound and a finished flag.
 */
package app.model2;

public class Counter {
	
	public int value; 
	public int max;
	public boolean finished = false;
	

}
