package app.model;

import androidx.fragment.app.FragmentActivity;

/**
 * Base class of the screens that show fragments and dialog fragments.
 */
public abstract class BaseActivity2 extends FragmentActivity {
}
