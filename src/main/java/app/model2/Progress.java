/*
 * Progress state with an index starting at -1, a done flag and a message starting empty.
 */
package app.model2;

public class Progress
{
    public int index = -1;
    public boolean done;
    public String message = "";
}
