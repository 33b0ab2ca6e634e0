package app.model;

import android.app.TabActivity;

/**
 * Base class of the screens with tabs (summary, settings).
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity4 extends TabActivity {
}
