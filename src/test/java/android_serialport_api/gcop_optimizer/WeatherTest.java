/*
 * Serves canned weather XML from a WebPortal on port 80 and configures one chiller point and a
 * city, then checks four things. The program's fetch must set supervisor.temp_amb. Running the
 * static BufferTask must fetch again. Only the first weather element's temperature is taken. An
 * empty city sends no request.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.configure;
import static android_serialport_api.gcop_optimizer.FieldDevices.point;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

import devices.WebPortal;

/**
 * The outdoor temperature from the weather service: WebPortal on 127.0.0.1:80 stands in for it, the test
 * JVM's hosts file (stubs/netns/bin/java) puts the service's host name there.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	/** The service's reply: one weather element per "name", temperature pair. */
	static String reply(Object... locations) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><weatherdata xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		// Arguments come in name, temperature pairs, so i steps by two and locations[i + 1] is the
		// pair's temperature.
		for (int i = 0; i < locations.length; i += 2)
			b.append("<weather weatherlocationname=\"").append(locations[i]).append("\"><current temperature=\"")
					.append(locations[i + 1]).append("\" skytext=\"Sunny\"/><forecast low=\"60\" high=\"85\"/></weather>");
		return b.append("</weatherdata>").toString();
	}

	@Test
	public void theServedTemperatureBecomesTheOutdoorTemperature() throws Exception {
		WebPortal weather = new WebPortal(80);
		weather.reply("/data.aspx", reply("Fort Myers, FL", 81));
		FieldDevices.startProgram();
		// Try-with-resources closes the BACnet device when the test ends, even when an assertion
		// fails.
		try (FieldDevices chiller = new FieldDevices("BacnetDevice", "device=1200,Chiller-1 Panel", "AI:1=12.5,62,CHW Return Temp")) {
			point(Bacnet_GCOP.var_in_chllers[0][0], "CHW Return Temp", 0, 1, 0);
			configure(1, "Fort Myers, FL"); // no outdoor point: the first Bacnet_Task cycle fetches
			FieldDevices.idleUntil(() -> Bacnet_GCOP.supervisor.temp_amb == 81f, 30000);
			// The first request carries the city URL-encoded, spaces turned into '+' and the comma
			// kept.
			assertEquals("/data.aspx?weadegreetype=F&culture=en-US&weasearchstr=Fort+Myers,+FL&src=outlook", weather.requests.get(0).page);

			TimerTask buffer = ReflectionHelpers.getStaticField(Bacnet_GCOP.class, "BufferTask"); // every 10 minutes
			weather.reply("/data.aspx", reply("Fort Myers, FL", 75));
			// Running the task directly skips the ten-minute wait; the new reply of 75 must
			// replace 81.
			buffer.run();
			FieldDevices.idleUntil(() -> Bacnet_GCOP.supervisor.temp_amb == 75f, 30000);

			weather.reply("/data.aspx", reply("Fort Myers, FL", 70, "Fort Myers Beach, FL", 90));
			buffer.run();
			// With two locations served, the first one's 70 is kept, not the 90 of the second, and
			// cityname is the first location's name.
			assertEquals(70f, Bacnet_GCOP.temp_web, 0f);
			assertEquals("Fort Myers, FL", Bacnet_GCOP.cityname);

			// With an empty city the task sends no request, so the request count must stay the
			// same.
			Bacnet_GCOP.city = "";
			int asked = weather.requests.size();
			buffer.run();
			assertEquals(asked, weather.requests.size());
		}
	}
}
