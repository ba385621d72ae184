/*
 * Caches the radio's service state, operator name, raw signal strength and derived signal level.
 * After each service-state or signal-strength change, it queues a ListBuildTask with all four
 * current values. Every other telephony callback only defers to the base class.
 */
package tree;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * General state information on the cell connection / radio.
 */
public final class SignalStrengthListener extends PhoneStateListener
{
    private Context context;
    /**
     * These fields persist between callbacks, so each dispatch pairs the newest value with the
     * last known values of the others.
     */
    private int serviceState = 0;
    private int signalStrength = 0;
    private int signalLevel = 0;
    private String operatorName = null;

    public SignalStrengthListener(final Context context)
    {
        // Context required for signals.
        this.context = context;
    }

    @Override
    public final void onCellInfoChanged(final List<CellInfo> cellInfo)
    {
        super.onCellInfoChanged(cellInfo);
    }

    @Override
    public final void onCellLocationChanged(final CellLocation location)
    {
        super.onCellLocationChanged(location);
    }

    @Override
    public final void onDataActivity(final int direction)
    {
        super.onDataActivity(direction);
    }

    @Override
    public final void onDataConnectionStateChanged(final int state)
    {
        super.onDataConnectionStateChanged(state);
    }

    @Override
    public final void onDataConnectionStateChanged(final int state, final int networkType)
    {
        super.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public final void onServiceStateChanged(final ServiceState serviceState)
    {
        super.onServiceStateChanged(serviceState);

        // The long operator name is preferred and the short one is the fallback; both may be null.
        operatorName = serviceState.getOperatorAlphaLong();

        if (operatorName == null)
        {
            operatorName = serviceState.getOperatorAlphaShort();
        }

        this.serviceState = serviceState.getState();
        dispatchSignal();
    }

    @Override
    public final void onSignalStrengthsChanged(final SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);

        // The GSM reading is used only when the phone type is GSM and the strength reports itself
        // as GSM. The CDMA path stores the CDMA dBm value.
        if (TelephonyNetworkUtils.getPhoneType2(context) == TelephonyManager.PHONE_TYPE_GSM &&
            signalStrength.isGsm())
        {
            this.signalStrength = signalStrength.getGsmSignalStrength();
        }
        else if (TelephonyNetworkUtils.getPhoneType2(context) == TelephonyManager.PHONE_TYPE_CDMA)
        {
            this.signalStrength = signalStrength.getCdmaDbm();
        }

        // If neither branch ran, the previous strength is converted again and dispatched.
        this.signalLevel = TelephonyNetworkUtils.asuToDbm(this.signalStrength);
        dispatchSignal();
    }

    /**
     * Each dispatch carries the full cached snapshot, not just the field that changed.
     */
    private void dispatchSignal()
    {
        // Enqueue the event.
        TaskRunner2.execute(new ListBuildTask(context, serviceState, signalStrength, signalLevel, operatorName));
    }
}
