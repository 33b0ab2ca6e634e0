/*
 * Plain data holder with an enabled flag, a priority and a code.
 */
package app.model2;

public class Badge
{
    public boolean enabled;
    public int priority;
    public String code;
}
