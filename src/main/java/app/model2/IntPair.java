/*
 * Mutable pair of boxed integers, set from two ints at construction.
 */
package app.model2;

public class IntPair {
	public IntPair(int key, int value) {
		this.first = key;
		this.second = value;
	}
	public Integer first;
	public Integer second;

}
