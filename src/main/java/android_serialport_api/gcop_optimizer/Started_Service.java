/*
 * Stores the integer "service_on" extra of each start intent (0 if absent) in a static; binding
 * returns null, so it is not supported.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Started_Service extends Service {
	public static int service_on = 0;	
	
	public void onStart(Intent intent,int startId){
		if (intent != null) service_on = intent.getIntExtra("service_on", 0); 
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


}
