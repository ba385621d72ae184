package au.com.lorsaro.droidset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import au.com.lorsaro.droidset.service.SensorService;

import tree.AppState;
import tree.AudioHelper;
import tree.AutoAnswer;
import tree.ConditionalRestartTask;
import tree.ContactLookup;
import tree.DelayedTask;
import tree.ClearTask2;
import tree.RestartTask;
import tree.RetryCheckTask;
import tree.SystemServices;
import tree.TaskRunner2;

/**
 * Broadcast receiver for telephone events, such as ringing, offhook, and
 * idle.
 *
 */
public class TelephonyReceiver extends BroadcastReceiver {

	private final ContactLookup numberFilter = new ContactLookup();

	private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

	@Override
	public void onReceive(final Context context, Intent intent) {

		String action = intent.getAction();

		if (action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

			Intent sensorServiceIntent = new Intent(context, SensorService.class);

			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Bundle extras = intent.getExtras();
			String telNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				// new call
				AppState.ringStatus = 1;
				// The sensor service is stopped while a call is active
				context.stopService(sensorServiceIntent);

				if (AutoAnswer.isAutoRejectEnabled(context) && telNumber != null && !this.numberFilter.hasContact(context, telNumber)) {
					TaskRunner2.execute(new DelayedTask(context));
				}
				if (!state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					if (this.lastCallState != TelephonyManager.CALL_STATE_RINGING) {
						AppState.ringStatus = 2;
					}
					if (telNumber != null) {
						TaskRunner2.execute(new RetryCheckTask(context, telNumber));
					}
				}
				AppState.callActive = true;

			} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				if (AutoAnswer.isAutoAnswerCallEnabled(context) && AutoAnswer.isAutoAnswerSpeakerEnabled(context)) {
					if (!AudioHelper.isBluetoothA2dpConnected(context) && !AudioHelper.isBluetoothScoOn2(context)
							&& !AudioHelper.isWiredHeadsetOn2(context)) {
						TaskRunner2.execute(new ConditionalRestartTask(context));
					} else {
						TaskRunner2.execute(new RestartTask(context));
					}
				}
			} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

				if (AutoAnswer.isAutoAnswerCallEnabled(context)) {
					TaskRunner2.execute(new ClearTask2(context));
				}

				context.startService(sensorServiceIntent);
				AppState.callActive = false;

			}

			TelephonyManager telManager = SystemServices.getTelephonyManager(context);
			this.lastCallState = telManager.getCallState();

		}
	}

}
