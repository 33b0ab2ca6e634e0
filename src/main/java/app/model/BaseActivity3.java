package app.model;

import android.app.ListActivity;

/**
 * Base class of the search and list screens (a screen with one list view).
 */
public abstract class BaseActivity3 extends ListActivity {
}
