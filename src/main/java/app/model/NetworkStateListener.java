/*
 * Tracks the phone's mobile data network type from telephony callbacks and answers whether it
 * counts as fast. Only onDataConnectionStateChanged with a network type does any work: it
 * remembers the type, and on a change maps it to a short name and logs it; the other overrides
 * just pass through to the base class.
 */
package app.model;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkStateListener extends PhoneStateListener
{
    /**
     * Starts at 0, so isFastNetwork returns false until the first callback that carries a network
     * type arrives.
     */
    private int lastNetworkType = 0;
    private String networkTypeName = null;

    // Network types above EDGE count as fast
    public boolean isFastNetwork()
    {
        return lastNetworkType > 2;
    }

    @Override
    public void onDataActivity(int direction)
    {
        super.onDataActivity(direction);
    }

    @Override
    public void onDataConnectionStateChanged(int state)
    {
        super.onDataConnectionStateChanged(state);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType)
    {
        // Naming and logging only happen when the type changes, but the type itself is stored
        // below on every call.
        if (lastNetworkType != networkType)
        {
            // Unknown types keep the previous name
            String typeName = this.networkTypeName;

            switch (networkType)
            {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    typeName = "UMTS";
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                    typeName = "EDGE";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                    typeName = "HSPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    typeName = "HSDPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    typeName = "HSUPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    typeName = "GPRS";
                    break;

                // DATA_DISCONNECTED has the value 0, the same as an unknown network type, so type
                // 0 is logged as "No!".
                case TelephonyManager.DATA_DISCONNECTED:
                    typeName = "No!";
                    break;
            }

            this.networkTypeName = typeName;

            Log.i("bau-mobil", " Network changed:" + typeName);
        }

        this.lastNetworkType = networkType;
        super.onDataConnectionStateChanged(state, networkType);
    }

    /**
     *  @see android.telephony.PhoneStateListener#onServiceStateChanged(android.telephony.ServiceState)
     */
    @Override
    public void onServiceStateChanged(ServiceState serviceState)
    {
        super.onServiceStateChanged(serviceState);
    }

    /**
     * @see android.telephony.PhoneStateListener#onSignalStrengthsChanged(android.telephony.SignalStrength)
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);
    }

}
