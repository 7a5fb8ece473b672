package android_serialport_api.gcop_optimizer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network lookups and log formatting. Every lookup answers "" when nothing is found, never null,
 * since callers trim the result and some run while a class is initialized.
 */
public class Utils {

	/** First non-loopback address of any interface. */
	public static String getIPAddress(boolean useIPv4) {
		return address(null, useIPv4);
	}

	/** Address of the wired interface (eth*). */
	public static String getIPAddressLAN(boolean useIPv4) {
		return address("eth", useIPv4);
	}

	/** Address of the Wi-Fi interface (wlan*). */
	public static String getIPAddressWAN(boolean useIPv4) {
		return address("wlan", useIPv4);
	}

	/**
	 * A null prefix accepts every interface. The first interface and address in enumeration order
	 * that match win, so the result can change when interfaces come up in another order.
	 */
	private static String address(String prefix, boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (prefix != null && !intf.getName().startsWith(prefix)) continue;
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress()) continue;
					String s = addr.getHostAddress();
					// The textual form of an IPv6 address always holds a colon and a dotted IPv4
					// form never does, so this tells the two families apart.
					boolean isIPv4 = s.indexOf(':') < 0;
					if (useIPv4 == isIPv4) {
						// An IPv6 host address can carry a "%" zone suffix, which is cut off:
						// "fe80::1%wlan0" gives "fe80::1".
						int zone = s.indexOf('%');
						return zone < 0 ? s : s.substring(0, zone);
					}
				}
			}
		} catch (Exception ex) {
			// no interfaces readable: treated as not found
		}
		return "";
	}

	/** MAC address of the named interface as AA:BB:..., or "". */
	public static String getMACAddress(String interfaceName) {
		try {
			NetworkInterface intf = NetworkInterface.getByName(interfaceName);
			byte[] mac = intf == null ? null : intf.getHardwareAddress();
			if (mac == null) return "";
			StringBuilder buf = new StringBuilder();
			for (byte b : mac) {
				// The separator goes before every byte but the first, so {0x0A, 0xFF} gives
				// "0A:FF".
				if (buf.length() > 0) buf.append(':');
				// %X prints a negative byte as its unsigned value, so (byte) 0xFF gives "FF", not
				// "-1".
				buf.append(String.format("%02X", b));
			}
			return buf.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	/** Hex of the first len bytes, space separated, for the frame log. */
	public static String bytesToHex(byte[] bytes, int len) {
		StringBuilder buf = new StringBuilder();
		// Stops at whichever of len and the array length is shorter, so a len past the end is no
		// error. Every byte keeps its trailing space: {1, 0xAB} with len 5 gives "01 AB ".
		for (int i = 0; i < len && i < bytes.length; i++) {
			buf.append(String.format("%02X ", bytes[i]));
		}
		return buf.toString();
	}
}
