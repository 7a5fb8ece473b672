/*
 * Checks that SetupApp's Save writes the settings, and the configuration files already loaded, in
 * a form the next start reads back. The first test saves empty point and meter configurations and
 * loads them. It then fills every SetupApp field and saves, waits for the BACnet server to listen
 * on the new port, and clears the fields in memory. It then calls the start-up readers in turn.
 * The second test enters bad values one at a time and checks each toast, and that the shared
 * preferences stay empty.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetupApp: Save writes the settings and the loaded configuration files, which the next start reads. */
@RunWith(RobolectricTestRunner.class)
public class SetupAppTest {

	/**
	 * True only when the server flag is set, its thread is alive, and its socket is open on the
	 * given port.
	 */
	static boolean listening(int port) {
		return Bacnet_GCOP.runningServerBacnet && Bacnet_GCOP.server_bacnet.isAlive()
				&& Bacnet_GCOP.serverSocketBacnet.getLocalPort() == port && !Bacnet_GCOP.serverSocketBacnet.isClosed();
	}

	@Test
	public void savedSettingsAreReadAtNextStart() throws Exception {
		Program.start();
		// a point and a meter configuration are saved (both empty) and loaded as the start loads them
		Chiller_Variables points = Robolectric.buildActivity(Chiller_Variables.class).setup().get();
		points.findViewById(R.id.saveConfig).performClick();
		points.findViewById(R.id.button_discoverCV).performClick();
		Robolectric.buildActivity(MV_Variables.class).setup().get().findViewById(R.id.saveConfigMV).performClick();
		// Loading both files sets haybacnet and haymodbus. The check below requires both, so that
		// SetupApp's Save has configuration files to rewrite.
		Bacnet_GCOP.read_bacnet_gcop();
		SerialModbus.read_modbus();
		assertTrue(Bacnet_GCOP.haybacnet && SerialModbus.haymodbus);

		SetupApp setup = Robolectric.buildActivity(SetupApp.class).setup().get();
		Program.type(setup, R.id.editURL, "http://127.0.0.1/gcop/api.php");
		Program.type(setup, R.id.editUCode, "21");
		Program.type(setup, R.id.bacnetPort, "47809");
		Program.type(setup, R.id.editWebPeriod, "5");
		Program.type(setup, R.id.editSamplePeriod, "20");
		Program.type(setup, R.id.editwritePriority, "9");
		Program.type(setup, R.id.editCityname, "Quito");
		Program.type(setup, R.id.editMeterURL, "http://127.0.0.1/meters/api.php");
		Program.type(setup, R.id.editMeterUCode, "33");
		Program.type(setup, R.id.editMeterDNumber, "4");
		Program.type(setup, R.id.editPassword, "1234");
		Program.type(setup, R.id.editCPassword, "1234");
		Program.type(setup, R.id.editPassword_a, "adm");
		Program.type(setup, R.id.editCPassword_a, "adm");
		((Spinner) setup.findViewById(R.id.unit_spinner)).setSelection(1);
		// Idling delivers the unit spinner's listener. Position 1 is expected to read back as
		// isFahrenheit false.
		Program.idle();
		setup.findViewById(R.id.evalMode).performClick();
		// These toggles are expected to read back as evaluation 0 and apply_relinguish false.
		setup.findViewById(R.id.setRelinguish).performClick();
		setup.findViewById(R.id.SaveData).performClick();
		assertTrue(setup.isFinishing());

		// the changed port restarts the BACnet server: a listener on the new port after its one second pause
		long until = System.currentTimeMillis() + 5000;
		// Polls every 50 ms, for at most five seconds, so a server that never restarts fails the
		// assertion below instead of hanging.
		while (!listening(47809) && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertTrue(listening(47809));

		// next start
		SetupApp.password = SetupApp.password_a = "";
		// Each value is set to something other than what was saved, so the assertions below prove
		// it was read from storage.
		Bacnet_GCOP.write_priority = 15;
		Bacnet_GCOP.city = "";
		Bacnet_GCOP.BacnetPort = 47808;
		Bacnet_GCOP.isFahrenheit = true;
		Bacnet_GCOP.apply_relinguish = true;
		Bacnet_GCOP.evaluation = 1;
		Bacnet_GCOP.web_url_chiller = SerialModbus.web_url = "";
		Bacnet_GCOP.user_id_chiller = SerialModbus.user_id = SerialModbus.moxa_id = 0;
		SerialModbus.sample_web = SerialModbus.sample_period = 0;
		// The passwords, priority, port, unit, relinquish flag and city are checked after these
		// calls. web_url_chiller, user_id_chiller and both periods are checked too.
		Optimizer.read_settings();
		Bacnet_GCOP.read_evaluation();
		Bacnet_GCOP.read_bacnet_gcop();
		assertEquals("1234", SetupApp.password);
		assertEquals("adm", SetupApp.password_a);
		assertEquals(9, Bacnet_GCOP.write_priority);
		assertEquals(47809, Bacnet_GCOP.BacnetPort);
		assertFalse(Bacnet_GCOP.isFahrenheit);
		assertFalse(Bacnet_GCOP.apply_relinguish);
		assertEquals(0, Bacnet_GCOP.evaluation);
		assertEquals("Quito", Bacnet_GCOP.city);
		assertEquals("http://127.0.0.1/gcop/api.php", Bacnet_GCOP.web_url_chiller);
		assertEquals(21, Bacnet_GCOP.user_id_chiller);
		assertEquals(5, SerialModbus.sample_web);
		assertEquals(20, SerialModbus.sample_period);
		// The periods are cleared again, so that read_modbus alone has to restore them from the
		// meter configuration.
		SerialModbus.sample_web = SerialModbus.sample_period = 0;
		SerialModbus.read_modbus();
		assertEquals("http://127.0.0.1/meters/api.php", SerialModbus.web_url);
		assertEquals(33, SerialModbus.user_id);
		assertEquals(4, SerialModbus.moxa_id);
		assertEquals(5, SerialModbus.sample_web);
		assertEquals(20, SerialModbus.sample_period);
	}

	@Test
	public void rejectedEntriesSaveNothing() {
		SetupApp setup = Robolectric.buildActivity(SetupApp.class).setup().get();
		// A non-numeric priority fails the parameter check first.
		Program.type(setup, R.id.editwritePriority, "high");
		setup.findViewById(R.id.SaveData).performClick();
		assertEquals("Parameters ERROR, Correct them and save again ", ShadowToast.getTextOfLatestToast());

		// Each earlier error is corrected before the next save, so each toast comes from the next
		// check in turn.
		Program.type(setup, R.id.editwritePriority, "9");
		Program.type(setup, R.id.editPassword, "1234");
		Program.type(setup, R.id.editCPassword, "1243");
		setup.findViewById(R.id.SaveData).performClick();
		assertEquals("The password and confirmed password must be identical ", ShadowToast.getTextOfLatestToast());

		Program.type(setup, R.id.editCPassword, "1234");
		Program.type(setup, R.id.editPassword_a, "adm");
		Program.type(setup, R.id.editCPassword_a, "amd");
		setup.findViewById(R.id.SaveData).performClick();
		assertEquals("The Admin Password and Admin Confirmed Password must be identical ", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		// No attempt finished the screen or wrote a single preference.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Energy_Settings", 0).getAll().isEmpty());
	}
}
