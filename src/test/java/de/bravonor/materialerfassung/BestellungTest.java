/*
 * Tests material ordering end to end. Articles go from the catalogue in menu 600 into the basket,
 * the basket is ordered on the finish screen, and the order lands in the stubbed server's
 * Bestellung table once a delivery cost centre is set. Status changes written straight into the
 * server store then show in the order history, opened either from the catalogue or from a Firebase
 * push that names an order by its UUID. Helpers wrap the navigation: addArticle sets a quantity by
 * plus clicks, basket and order step to the next screens, and answer confirms an expected alert.
 */
package de.bravonor.materialerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import de.bravonor.baumobil.BaumobilFirebaseMessagingService;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;
import stubs.server.Dates;

/** Articles from the catalogue (600 -> 601), the basket (602), the order (605), the order history (606). */
@RunWith(RobolectricTestRunner.class)
public class BestellungTest {
    /**
     * UUID of an order already present in the server store; the push test addresses it by this
     * value.
     */
    private static final String SEEDED_ORDER = "7f9c2b1e-4d3a-4c55-9a1e-2b6f0c8d1a01";
    private JobRig job;

    @Before
    public void setUp() throws Exception {
        // The order being built is a static field of AppState, so it is cleared before each test
        // to keep one test's basket out of the next.
        AppState.order = null;
        job = new JobRig();
        Map<String, Object> sand = job.server.store().find("Artikel", 4);
        sand.put("VerfuegbarFuer", 3);   // sand may also be ordered
        sand.put("Datum_A", Dates.ms(Dates.now()));
        // The sync brings the edited article 4 onto the device before any catalogue opens.
        job.sync();
    }

    @After
    public void tearDown() {
        job.stop();
    }

    @Test
    public void orderReachesTheServerAndTheHistoryShowsItsState() {
        BestellungErfassen catalogue = job.menu(600);
        // Quantity 3: the position starts at 1, so addArticle clicks plus twice; the stored
        // quantities 3.0 and 4.0 bear this out.
        addArticle(catalogue, 3);
        JobRig.click(catalogue, R.id.MENU_SEARCH_BUTTON);
        EditText search = catalogue.findViewById(R.id.artikel_searchtxt);
        search.setText("sand");
        // The editor action starts the search; idling then refreshes the list so its first row is
        // the searched article.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        JobRig.idle();
        addArticle(catalogue, 4);
        BestellungWarenkorb basket = basket(catalogue);
        assertEquals(2, ((ListView) basket.findViewById(R.id.bestellungList)).getAdapter().getCount());
        AppState.getSettings().setAllowShopAllKostenstellen(true);   // delivery cost centre by picker
        BestellungAbschluss finish = order(basket);
        ((RadioButton) finish.findViewById(R.id.radio_Bauvorhaben)).setChecked(true);
        JobRig.pick(finish, R.id.Button_Voreinstellungen_GeraetFahrzeug, new Intent().putExtra("ID", 1002));
        ((EditText) finish.findViewById(R.id.BemerkungText)).setText("bitte bis 7 Uhr");
        JobRig.click(finish, R.id.MENU_NEXT_BUTTON);
        assertTrue(finish.isFinishing());

        Map<String, Object> order = job.server.store().findBy("Bestellung", "BestellInfo", "bitte bis 7 Uhr");
        assertNotNull(order);
        assertEquals(1002, ((Number) order.get("ID_Kostenstelle_Bauvorhaben")).intValue());
        // Menge is read through String.valueOf so that both a number and a numeric string parse;
        // positions keep the order they were added in.
        assertEquals(List.of(3.0, 4.0), ((List<?>) order.get("tbl_Bestellung_Positionen")).stream()
                .map(p -> Double.parseDouble(String.valueOf(((Map<?, ?>) p).get("Menge")))).collect(Collectors.toList()));

        // The map is the server's stored record, so changing it stands for the server updating the
        // status without any device action.
        order.put("BestellStatus", 5);   // the warehouse works on it
        catalogue = job.menu(600);
        JobRig.click(catalogue, R.id.MENU_HISTORIE_BUTTON);
        BestellungHistorie history = JobRig.next(catalogue);
        // The history asks first when open orders exist; answer checks this text and confirms.
        answer("Es gibt noch offene Bestellungen.");   // yes: load the changed orders
        assertEquals("Status: In Bearbeitung", status(history, "bitte bis 7 Uhr"));
    }

    @Test
    public void pushOfAnOrderOpensItsHistory() {
        job.server.store().find("Bestellung", SEEDED_ORDER).put("BestellStatus", 15);
        BaumobilFirebaseMessagingService service = Robolectric.buildService(BaumobilFirebaseMessagingService.class).create().get();
        // While the app is active the push raises an alert with its text, which answer confirms;
        // the history then opens for the UUID from the data map.
        service.onMessageReceived(new RemoteMessage("Bestellung", "Bestellung abholbereit", "SHOW",
                Map.of("type", "Bestellung", "BESTELLUUID", SEEDED_ORDER)));
        JobRig.idle();
        answer("Bestellung abholbereit");
        BestellungHistorie history = JobRig.next(job.main);
        assertEquals(SEEDED_ORDER, history.getIntent().getStringExtra("BESTELLUUID"));
        // Status 15, set on the seeded order above, shows as this text.
        assertEquals("Status: Abholbereit /:bestätigt", status(history, "Bitte bis 7 Uhr anliefern"));

        AppState.appActive = false;   // in the background the push is a notification; tapped, it starts the main screen
        service.onMessageReceived(new RemoteMessage("Bestellung", "Bestellung abholbereit", "SHOW",
                Map.of("type", "Bestellung", "BESTELLUUID", SEEDED_ORDER)));
        android.app.NotificationManager notifications = job.main.getSystemService(android.app.NotificationManager.class);
        // The notification's content intent is a PendingIntent; its saved Intent is what a tap
        // would deliver to Startactivity.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        de.bravonor.baumobil.Startactivity started = Robolectric.buildActivity(de.bravonor.baumobil.Startactivity.class, tapped).setup().get();
        JobRig.idle();   // the main screen opens the history without asking
        assertEquals(SEEDED_ORDER, JobRig.<BestellungHistorie>next(started).getIntent().getStringExtra("BESTELLUUID"));
    }

    @Test
    public void orderNeedsArticlesAndADeliveryCostCentre() {
        BestellungErfassen catalogue = job.menu(600);
        BestellungWarenkorb basket = basket(catalogue);
        JobRig.click(basket, R.id.MENU_ORDER_BUTTON);
        assertNull(shadowOf(basket).getNextStartedActivity());   // an empty basket is not ordered (no message)

        addArticle(catalogue, 1);
        AppState.getSettings().setAllowShopAllKostenstellen(true);
        BestellungAbschluss finish = order(basket(catalogue));
        // The next button carries no click listener here, so the test reaches the cost-centre
        // check by swiping.
        assertFalse(finish.findViewById(R.id.MENU_NEXT_BUTTON).hasOnClickListeners());
        JobRig.swipeNext(finish);
        // With no cost centre chosen, the toast names the missing choice and the screen stays
        // open.
        assertEquals("Kostenstelle wählen", ShadowToast.getTextOfLatestToast());
        assertFalse(finish.isFinishing());
        // No order with that status reached the server store.
        assertNull(job.server.store().findBy("Bestellung", "BestellStatus", 1));
    }

    @Test
    public void orderGoesToASiteChosenFromTheList() {
        BestellungErfassen catalogue = job.menu(600);
        addArticle(catalogue, 1);
        AppState.getSettings().setAllowShopAllKostenstellen(false);   // delivery cost centre from the list of sites
        BestellungAbschluss finish = order(basket(catalogue));
        Spinner sites = finish.findViewById(R.id.bauvorhaben_searchitem_spinner);
        // Selecting the last site in the spinner sets the delivery cost centre from the list;
        // idling lets the selection listener run.
        sites.setSelection(sites.getCount() - 1);
        JobRig.idle();
        ((EditText) finish.findViewById(R.id.BemerkungText)).setText("an die Baustelle");
        JobRig.click(finish, R.id.MENU_NEXT_BUTTON);
        assertNotNull(job.server.store().findBy("Bestellung", "BestellInfo", "an die Baustelle"));
    }

    private static void addArticle(BestellungErfassen catalogue, int quantity) {
        ListView articles = catalogue.findViewById(R.id.bestellungList);
        // Measuring and laying out gives the list its child views; without this getChildAt(0)
        // would return null.
        articles.measure(0, 0);
        articles.layout(0, 0, 1000, 4000);
        articles.getChildAt(0).performClick();
        JobRig.idle();
        BestellungPositionErfassung position = JobRig.next(catalogue);
        // Clicks = quantity - 1, so quantity 1 needs none and 4 needs three.
        for (int plus = 1; plus < quantity; plus++) {
            position.findViewById(R.id.plusMengeButton).performClick();
        }
        JobRig.click(position, R.id.MENU_ADD_BUTTON);
        assertTrue(position.isFinishing());
    }

    private static BestellungWarenkorb basket(BestellungErfassen catalogue) {
        catalogue.findViewById(R.id.MENU_BASKET_BUTTON).performClick();
        return JobRig.next(catalogue);
    }

    private static BestellungAbschluss order(BestellungWarenkorb basket) {
        JobRig.click(basket, R.id.MENU_ORDER_BUTTON);
        return JobRig.next(basket);
    }

    private static void answer(String message) {
        // Fails when the latest alert carries another message, before JobRig.yes confirms it.
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JobRig.yes();
    }

    private static String status(BestellungHistorie history, String remark) {
        // Finds the history row that holds the order's remark, then reads the status label inside
        // that row.
        View header = JobRig.row((ViewGroup) history.findViewById(R.id.ScrollLayout), remark);
        return ((TextView) header.findViewById(R.id.BestellStatusInfo)).getText().toString();
    }
}
