/*
 * Item with a code, key, name and suffix whose text form is the name, followed by ", " and the
 * suffix when the suffix is non-empty.
 */
package app.model2;

import android.util.Log;

public class NamedItem
{
    public String code;
    public String key;
    public String name;
    public String suffix;

    @Override
    public String toString()
    {
        String stName;
        try {
            stName = name;
            if (suffix != null && !suffix.isEmpty()) stName = name + ", " + suffix;
        }
        catch (Exception err) {
            // Errors are logged and yield an empty string.
            Log.e("bau-mobil", err.getMessage());
            stName = "";
        }
        return stName;
    }
}
