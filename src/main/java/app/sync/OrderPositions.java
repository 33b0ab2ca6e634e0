/*
 * Turns the positions of one order into a JSON array for the data service, pairing each entry with
 * the order number and the configured employee id.
 */
package app.sync;

import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import app.model2.OrderRecord;
import app.model2.ItemDetail;

import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPositions {

    private static final String logTag = "e";
    private String orderNumber = null;
    private OrderRecord order = null;

    public OrderPositions(String OrderNr, OrderRecord order) {
        this.orderNumber = OrderNr;
        this.order = order;
    }


    /**
     * Only positions with startValue above zero are included, so an order whose values are all
     * zero yields an empty array. A JSONException is logged and rethrown as WCFioException, which
     * drops the whole array.
     */
    public JSONArray buildOrderPositions() throws WCFioException {
        JSONArray jsonArray = new JSONArray();
        for (ItemDetail p : order.positions) {
            if (p.startValue > 0.0) {
                JSONObject json = null;
                try {
                    json = JsonPayloadBuilder.buildBestellungPositionObject(p, orderNumber, AppState.getSettings().getEmployeeId());
                } catch (JSONException ex) {
                    Log.e("bau-mobil", logTag + "JSON Exception Process BestellPositionen ex:" + ex.getMessage());
                    throw new WCFioException(AppState.getDatabase().getContext().getString(R.string.error_Dataserver) + ":" + ex.getMessage());
                }

                jsonArray.put(json);

            }
        }

        return jsonArray;
    }
}
