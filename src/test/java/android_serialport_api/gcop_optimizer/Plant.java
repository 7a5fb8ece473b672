package android_serialport_api.gcop_optimizer;




import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts the program behind the licence gate (Start pressed) and talks to its TCP ports as their clients do. */
final class Plant {
	private static boolean started;

	/** The main screen, then Start: main_program binds its ports. Once per JVM (the ports are fixed). */
	static void start() {
		start("", "");
	}

	/** As start(), with the web portal's addresses for chillers and meters ("" for none: nothing leaves the machine). */
	static void start(String chillerUrl, String meterUrl) {
		if (started) return;
		started = true;
		Optimizer main = Screens.mainBehindGate().get();
		Bacnet_GCOP.web_url_chiller = chillerUrl;
		SerialModbus.web_url = meterUrl;
		main.findViewById(R.id.button1).performClick();
		waitFor(() -> SerialModbus.serverSocket_c != null && SerialModbus.serverSocket != null
				&& SerialModbus.serverSocket_b != null, 20);
	}

	/** One request on a TCP port; the reply read to its end. */
	static byte[] tcp(int port, byte[] request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			out.write(request);
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) reply.write(b, 0, n);
			return reply.toByteArray();
		}
	}

	/** A command on port 1024, "[code,args...]". */
	static String command(String c) throws Exception {
		return new String(tcp(1024, c.getBytes()));
	}

	/** A port 1025 request, sent whole. */
	static byte[] file(int type, String name, byte[] content) throws Exception {
		return tcp(1025, fileRequest(type, name, content));
	}

	/** Type byte (0 upload, 2 download), name length, name, up to byte 32, then the content. */
	static byte[] fileRequest(int type, String name, byte[] content) {
		byte[] req = new byte[32 + content.length];
		req[0] = (byte) type;
		req[1] = (byte) name.length();
		System.arraycopy(name.getBytes(), 0, req, 2, name.length());
		System.arraycopy(content, 0, req, 32, content.length);
		return req;
	}

	static void waitFor(BooleanSupplier done, int seconds) {
		Screens.waitFor("condition", seconds, done);
	}
}
