/*
 * Receives a broadcast and, when its int extra "action_cmd" is 10, logs it and calls
 * Optimizer.terminate_all; a missing extra reads as 0 and is ignored.
 */
package android_serialport_api.gcop_optimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CommRecBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        int command = intent.getIntExtra("action_cmd", 0);
		if ( command == 10 ) {
			SerialModbus.writelog("Forced to terminate by broadcast");
			Optimizer.terminate_all() ;
		}
 	}
}
