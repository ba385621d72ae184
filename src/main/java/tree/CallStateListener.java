package tree;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Establishes if we are currently on a call or not.
 */
public final class CallStateListener extends PhoneStateListener
{
    private Context context;
    private String phoneNumber;
    private Date callStartDate;
    /**
     * Starting at IDLE means a first IDLE callback returns early.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    public CallStateListener(final Context context)
    {
        // Context required for signals.
        this.context = context;
    }

    @Override
    public final void onCallForwardingIndicatorChanged(final boolean cfi)
    {
        super.onCallForwardingIndicatorChanged(cfi);
    }

    @Override
    public final void onCallStateChanged(final int state, final String phoneNumber)
    {
        super.onCallStateChanged(state, phoneNumber);

        // We have been called a repeated state, no change.
        if (lastCallState == state) { return; }

        // The cases compare with lastCallState before it is updated at the end, so they see the
        // previous state.
        switch (state)
        {
            // Going back to idle changes neither AppState.callState nor callStartDate.
            case TelephonyManager.CALL_STATE_IDLE:
            {
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING)
                {
                    final int callState = AppState.callState;
                }
                break;
            }

            case TelephonyManager.CALL_STATE_OFFHOOK:
            {
                // OFFHOOK from IDLE is an outgoing call, so state and start time are set here.
                // After RINGING, the ringing start time and RINGING state are kept.
                if(lastCallState != TelephonyManager.CALL_STATE_RINGING)
                {
                    // The user is making a call.
                    AppState.callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    callStartDate = new Date();
                }
                else
                {
                    // The user has answered an incoming call.
                }
                break;
            }

            case TelephonyManager.CALL_STATE_RINGING:
            {
                // The user is receiving a call.
                AppState.callState = TelephonyManager.CALL_STATE_RINGING;
                // The start time is taken when ringing begins, not when the call is answered.
                callStartDate = new Date();
                this.phoneNumber = phoneNumber;
                break;
            }
        }

        // Set the callState.
        lastCallState = state;
    }

    @Override
    public final void onMessageWaitingIndicatorChanged(final boolean mwi)
    {
        super.onMessageWaitingIndicatorChanged(mwi);
    }
}
