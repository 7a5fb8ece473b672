/*
 * Sets autostart on any broadcast it receives and opens Optimizer. The new-task flag lets the
 * launch start from a receiver context rather than an activity.
 */
package android_serialport_api.gcop_optimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class startBroadcast extends BroadcastReceiver {
	
	public static boolean autostart = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	   
		autostart = true;
		Intent startActivityIntent = new Intent(context, Optimizer.class);
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startActivityIntent);

	}
	

}
