package app.model;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkStateListener extends PhoneStateListener
{
    private int dataState = 0;
    private String networkType = null;

    // Network types above EDGE count as fast
    public boolean isFastNetwork()
    {
        return dataState > 2;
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
        if (dataState != networkType)
        {
            // Unknown types keep the previous name
            String Status = this.networkType;

            switch (networkType)
            {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    Status = "UMTS";
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                    Status = "EDGE";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                    Status = "HSPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    Status = "HSDPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    Status = "HSUPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    Status = "GPRS";
                    break;

                case TelephonyManager.DATA_DISCONNECTED:
                    Status = "No!";
                    break;
            }

            this.networkType = Status;

            Log.i("bau-mobil", " Network changed:" + Status);
        }

        this.dataState = networkType;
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
