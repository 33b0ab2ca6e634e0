package de.bravonor.materialerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import de.bravonor.baumobil.JobSetup;
import de.bravonor.baumobil.R;
import state.AppState;

/** J9: two articles from the catalogue (600 -> 601), the basket (602), the order to a project with date and remark (605). */
@RunWith(RobolectricTestRunner.class)
public class BestellungTest {
    private JobSetup job;

    @Before
    public void setUp() throws Exception {
        job = new JobSetup();
        job.server.store().find("Artikel", 4).put("VerfuegbarFuer", 3);   // sand may also be ordered
        job.sync();
    }

    @After
    public void tearDown() {
        job.stop();
    }

    @Test
    public void orderReachesTheServer() {
        BestellungErfassen catalogue = job.open(600, 0);
        ListView articles = catalogue.findViewById(R.id.bestellungList);
        for (int row = 0; row < 2; row++) {
            if (row == 1) {   // the second article by search text
                catalogue.findViewById(R.id.MENU_SEARCH_BUTTON).performClick();
                EditText search = catalogue.findViewById(R.id.artikel_searchtxt);
                search.setText("sand");
                search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                JobSetup.idle();
                articles = catalogue.findViewById(R.id.bestellungList);
            }
            articles.measure(0, 0);
            articles.layout(0, 0, 1000, 4000);
            articles.getChildAt(0).performClick();
            JobSetup.idle();
            BestellungPositionErfassung position = JobSetup.start(shadowOf(catalogue).getNextStartedActivity());
            for (int plus = 0; plus < row + 2; plus++) {   // quantity 3, then 4
                position.findViewById(R.id.plusMengeButton).performClick();
            }
            position.findViewById(R.id.MENU_ADD_BUTTON).performClick();
            JobSetup.idle();
            assertTrue(position.isFinishing());
        }
        BestellungWarenkorb basket = JobSetup.start(JobSetup.click(catalogue, R.id.MENU_BASKET_BUTTON));
        assertEquals(2, ((ListView) basket.findViewById(R.id.bestellungList)).getAdapter().getCount());
        AppState.getSettings().setAllowShopAllKostenstellen(true);   // delivery cost centre by picker
        BestellungAbschluss finish = JobSetup.start(JobSetup.click(basket, R.id.MENU_ORDER_BUTTON));
        ((RadioButton) finish.findViewById(R.id.radio_Bauvorhaben)).setChecked(true);
        JobSetup.pick(finish, R.id.Button_Voreinstellungen_GeraetFahrzeug, 1002);
        ((EditText) finish.findViewById(R.id.BemerkungText)).setText("bitte bis 7 Uhr");
        JobSetup.click(finish, R.id.MENU_NEXT_BUTTON);
        assertTrue(finish.isFinishing());

        Map<String, Object> order = job.server.store().findBy("Bestellung", "BestellInfo", "bitte bis 7 Uhr");
        assertNotNull(order);
        assertEquals(1002, ((Number) order.get("ID_Kostenstelle_Bauvorhaben")).intValue());
        List<?> positions = (List<?>) order.get("tbl_Bestellung_Positionen");
        assertEquals(2, positions.size());
        assertEquals(3.0, Double.parseDouble(String.valueOf(((Map<?, ?>) positions.get(0)).get("Menge"))), 0.001);
        assertEquals(4.0, Double.parseDouble(String.valueOf(((Map<?, ?>) positions.get(1)).get("Menge"))), 0.001);
    }
}
