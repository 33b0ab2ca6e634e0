/*
 * Pairs a string value with a Boolean flag, both publicly writable.
 */
package app.model;

public class FlaggedValue  {

	public String value = "";
	public Boolean flag = false;

	public FlaggedValue(String s, Boolean f) {
		value = s;
		flag = f;
	}

}
