/*
 * Runs against a Robolectric activity with a real BaumobilDao and seeded master data, searching
 * kinds of service for "pflaster" with ID 13 already selected. It checks both rows for their bound
 * name, number and checkbox state, and checks the bold span over the matched search term. It then
 * checks that ticking the second row appends its ID to the shared selection list and reports that
 * list once to the listener.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.BaumobilDao;
import de.bravonor.baumobil.R;
import de.bravonor.search.MasterData;
import state.AppState;

/** The kinds-of-service list of SearchLeistungsarten: database rows bound into the check items, the selected ones first. */
@RunWith(RobolectricTestRunner.class)
public class SelectableCursorAdapterTest {

    @Test
    public void searchRowsAreBoundWithTheirSelectionAndCheckingReportsTheIds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppState.database = new BaumobilDao(activity.getApplication());
        // Set to null so that getSettings reads the settings again from this test's database.
        AppState.settings = null; // read again from this test's database
        MasterData.seed(activity);
        // A mutable list, shared with the adapter, which appends to it when a row is checked.
        ArrayList<Integer> selected = new ArrayList<>(Arrays.asList(13));
        List<Object> reported = new ArrayList<>();
        SelectableCursorAdapter adapter = new SelectableCursorAdapter(activity, R.layout.leistungsart_check_item,
                AppState.getDatabase().searchLeistungsarten("pflaster", selected),
                new String[] {"Bezeichnung", "_id", "LeistungsArtNr"}, new int[] {R.id.list_Bezeichnung, R.id.list_Nummer},
                selected, "pflaster");
        adapter.addSelectionListener(reported::add);

        // Only two rows match "pflaster"; the checked one comes first.
        assertEquals(2, adapter.getCount());
        FrameLayout parent = new FrameLayout(activity);
        View first = adapter.getView(0, null, parent), second = adapter.getView(1, null, parent);
        assertEquals("Pflaster aufnehmen", text(first, R.id.list_Bezeichnung));
        assertEquals("130", text(first, R.id.list_Nummer));
        assertTrue(((CheckBox) first.findViewById(R.id.list_checkbox)).isChecked());
        assertEquals("Pflasterarbeiten", text(second, R.id.list_Bezeichnung));
        assertEquals("110", text(second, R.id.list_Nummer));
        assertFalse(((CheckBox) second.findViewById(R.id.list_checkbox)).isChecked());
        Spanned name = (Spanned) ((TextView) second.findViewById(R.id.list_Bezeichnung)).getText();
        // Index 0 throws if no bold span exists, so this also asserts that one is there.
        StyleSpan bold = name.getSpans(0, name.length(), StyleSpan.class)[0];
        assertEquals(0, name.getSpanStart(bold));
        // The bold span covers exactly the search term's eight characters from the start of the
        // name.
        assertEquals("pflaster".length(), name.getSpanEnd(bold));

        second.findViewById(R.id.list_checkbox).performClick();
        assertEquals(Arrays.asList(13, 11), selected);
        // One event was reported, and it carried the selection list itself.
        assertEquals(Arrays.asList((Object) selected), reported);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
