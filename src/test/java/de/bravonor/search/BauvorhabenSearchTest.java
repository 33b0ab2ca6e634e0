/*
 * Tests BauvorhabenSearch opened with no extras, as a project picker. openPicker points AppState
 * at a fresh database, seeds it through MasterData and builds the screen. search opens the search
 * bar, types and fires the keyboard's search action. A single match clicked ends the activity with
 * RESULT_OK and the project ID, while a query with no match leaves an empty list and the screen
 * open.
 */
package de.bravonor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.BaumobilDao;
import de.bravonor.baumobil.R;
import state.AppState;

/** The project picker as NachunternehmerErfassung1 and ZulagenVoreinstellungen start it (no extras): search by typing. */
@RunWith(RobolectricTestRunner.class)
public class BauvorhabenSearchTest {
    private BauvorhabenSearch screen;
    private ListView list;

    @Before
    public void openPicker() throws Exception {
        // The new database and null settings come before seeding, so MasterData writes into this
        // test's store.
        AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        AppState.settings = null; // read again from this test's database
        // DataSyncManager needs an activity, so a plain one is built only for seeding.
        MasterData.seed(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BauvorhabenSearch.class);
        screen = Robolectric.buildActivity(BauvorhabenSearch.class, intent).setup().get();
        // Runs queued main-looper work so the list is filled before the tests read it.
        ShadowLooper.idleMainLooper();
        list = screen.findViewById(android.R.id.list);
    }

    /** Opens the search bar, types the text and presses the keyboard's search key. */
    private void search(String text) {
        screen.findViewById(R.id.MENU_SEARCH_BUTTON).performClick();
        EditText field = screen.findViewById(R.id.bauvorhaben_searchtxt);
        // Checks that the search button has shown the bar holding the field before any text is
        // typed.
        assertEquals(View.VISIBLE, ((View) field.getParent()).getVisibility());
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void projectFoundByTypedTextIsReturnedAsId() {
        // The query is lowercase while the stored name has "Kita", and exactly one row must match.
        search("kita");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Neubau Kita Sonnenweg", ((TextView) row.findViewById(R.id.geraet_list_Bezeichnung)).getText().toString());

        row.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1002, shadowOf(screen).getResultIntent().getIntExtra("ID", 0));
    }

    @Test
    public void searchWithoutMatchShowsAnEmptyListAndReturnsNothing() {
        // None of the seeded project names contains "Autobahn"; the filter counter reads 0 and the
        // activity keeps running with no result.
        search("Autobahn");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0 ausgewählt", ((TextView) screen.findViewById(R.id.FilterCount)).getText().toString());
        assertFalse(screen.isFinishing());
    }
}
