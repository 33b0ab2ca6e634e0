package app.sync;

import android.content.Context;
import android.util.Log;

/**
 * The data server the app talks to, set up before each sync from the settings (address, port, SSL flag).
 * The base URL is built the same way the {@link BauApiClient} constructor builds it.
 */
public class ServerConfig {

    private static String baseUrl = null;

    public static void configure(String address, String port, String deviceId, Context context, boolean useHttp) {
        int portNumber;
        try {
            // A port that does not parse, or a null port, is logged and replaced by 0, and
            // configuration goes on.
            portNumber = Integer.parseInt(port.trim());
        } catch (Exception ex) {
            Log.e("bau-mobil", "ServerConfig, invalid port:" + port);
            portNumber = 0;
        }
        // Replaces the process-wide URL. Every later use reads this value until the next
        // configure.
        ServerConfig.baseUrl = new BauApiClient(address, portNumber, deviceId, context, useHttp).getServiceUrl();
        // a new server: whether it answers compressed is found out again on its first answer
        HttpUtils.gzipEncoded = false;
        Log.d("bau-mobil", "ServerConfig, " + ServerConfig.baseUrl);
    }
}
