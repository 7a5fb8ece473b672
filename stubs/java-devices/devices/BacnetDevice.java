/*
 * Every device answers from the one socket on port 47808 and reads requests at fixed offsets. So
 * it understands only unsegmented requests and one-octet length fields, which is narrower than
 * BACnet/IP, where requests may be segmented and lengths may be longer.
 */
package devices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the plant's BACnet/IP devices, a BACnet router with devices behind it, and a BMS peer
 * (test use only; written from the BACnet/IP wire format). Binds UDP 47808 on every address of its host.
 *
 * Args: device=INST,NAME (a device on the IP network), routed=NET,MAC,INST,NAME (a device behind this
 * router), then objects of the last device: TYPE:INST=VALUE,UNITS,NAME[,PRIO=VALUE...] with TYPE one of
 * AI AO AV BI BO BV MI MO MV (outputs and values are commandable). Answers Who-Is (I-Am, broadcast),
 * ReadProperty (object-name, -type, -identifier, -list, units, present-value, priority-array,
 * relinquish-default) and WriteProperty (by priority); an unknown object or property gets an Error.
 * Stdin commands (the peer): whois IP | read IP TYPE:INST PROP [INDEX] | write IP TYPE:INST PROP REAL|ENUM|UINT|NULL
 * VALUE [PRIO]. Prints READY, each write it stores (WRITE ...) and each answer a command gets. Exits when
 * stdin closes.
 */
public class BacnetDevice {
	static final int PORT = 47808;
	static final String[] TYPES = {"AI", "AO", "AV", "BI", "BO", "BV", "", "", "DEV", "", "", "", "", "MI", "MO", "", "", "", "", "MV"};

	static class Obj {
		int type, inst, units;
		String name;
		float def;
		Float[] prio = new Float[16];
		boolean commandable() { return type != 0 && type != 3 && type != 13; }
		float value() { for (Float f : prio) if (f != null) return f; return def; }
	}

	static class Dev {
		int inst, net, mac;
		String name;
		List<Obj> objs = new ArrayList<>();
		Obj find(int type, int inst) {
			for (Obj o : objs) if (o.type == type && o.inst == inst) return o;
			return null;
		}
	}

	static final List<Dev> devs = new ArrayList<>();
	static DatagramSocket sock;
	static InetAddress bcast;
	static int invoke = 0;

	public static void main(String[] args) throws Exception {
		for (String a : args) {
			if (a.startsWith("device=") || a.startsWith("routed=")) {
				String[] f = a.substring(7).split(",", a.startsWith("device=") ? 2 : 4);
				Dev d = new Dev();
				if (f.length == 4) { d.net = Integer.parseInt(f[0]); d.mac = Integer.parseInt(f[1]); }
				d.inst = Integer.parseInt(f[f.length - 2]);
				d.name = f[f.length - 1];
				devs.add(d);
			} else {
				String[] f = a.split("=", 2)[1].split(",");
				Obj o = new Obj();
				o.type = type(a.substring(0, a.indexOf(':')));
				o.inst = Integer.parseInt(a.substring(a.indexOf(':') + 1, a.indexOf('=')));
				o.def = Float.parseFloat(f[0]);
				o.units = Integer.parseInt(f[1]);
				o.name = f[2];
				for (int i = 3; i < f.length; i++) o.prio[Integer.parseInt(f[i].split("=")[0]) - 1] = Float.parseFloat(f[i].split("=")[1]);
				devs.get(devs.size() - 1).objs.add(o);
			}
		}
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress ia : ni.getInterfaceAddresses())
				if (ia.getBroadcast() != null && bcast == null) bcast = ia.getBroadcast();
		sock = new DatagramSocket(PORT);
		sock.setBroadcast(true);
		Thread rx = new Thread(BacnetDevice::receive);
		rx.setDaemon(true);
		rx.start();
		System.out.println("READY");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) if (!line.isBlank()) command(line.trim().split(" "));
		System.exit(0);
	}

	static int type(String s) {
		for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(s)) return i;
		throw new IllegalArgumentException(s);
	}

	// ---- peer: requests typed on stdin ----
	static void command(String[] c) throws Exception {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		if (c[0].equals("whois")) {
			a.write(0x10); a.write(0x08);
		} else {
			a.write(0x00); a.write(0x05); a.write(++invoke & 0xff); a.write(c[0].equals("read") ? 0x0C : 0x0F);
			String[] oid = c[2].split(":");
			a.write(0x0C); a.writeBytes(oid(type(oid[0]), Integer.parseInt(oid[1])));
			a.write(0x19); a.write(Integer.parseInt(c[3]));
			if (c[0].equals("read") && c.length > 4) { a.write(0x29); a.write(Integer.parseInt(c[4])); }
			if (c[0].equals("write")) {
				a.write(0x3E);
				if (c[4].equals("REAL")) { a.write(0x44); a.writeBytes(real(Float.parseFloat(c[5]))); }
				else if (c[4].equals("NULL")) a.write(0x00);
				else { a.write((c[4].equals("ENUM") ? 0x91 : 0x21)); a.write(Integer.parseInt(c[5])); }
				a.write(0x3F);
				if (c.length > 6) { a.write(0x49); a.write(Integer.parseInt(c[6])); }
			}
		}
		InetAddress to = InetAddress.getByName(c[1]);
		send(to, PORT, to.equals(bcast), new byte[]{1, 0}, a.toByteArray());
	}

	// ---- device side ----
	static void receive() {
		byte[] buf = new byte[1500];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sock.receive(p);
				handle(p.getAddress(), p.getPort(), java.util.Arrays.copyOf(buf, p.getLength()));
			} catch (Exception e) {
				System.out.println("BAD " + e);
			}
		}
	}

	static void handle(InetAddress from, int port, byte[] b) throws Exception {
		// The NPDU is read at byte 4 whatever the BVLC function. In BACnet/IP a Forwarded-NPDU
		// puts six octets of source address first, so a forwarded message is read at the wrong
		// place here.
		if ((b[0] & 0xff) != 0x81 || b.length < 8) return;
		int c = b[5] & 0xff, i = 6, dnet = -1, dadr = -1;
		if ((c & 0x80) != 0) return; // network layer message
		if ((c & 0x20) != 0) {
			dnet = ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
			int dlen = b[i + 2];
			if (dlen > 0) dadr = b[i + 3] & 0xff;
			i += 3 + dlen;
		}
		if ((c & 0x08) != 0) i += 3 + b[i + 2];
		if ((c & 0x20) != 0) i++; // hop count
		int pdu = (b[i] & 0xf0) >> 4;
		List<Dev> to = new ArrayList<>();
		for (Dev d : devs)
			if (dnet == -1 ? d.net == 0 : dnet == 0xFFFF || (d.net == dnet && (dadr == -1 || d.mac == dadr))) to.add(d);
		if (pdu == 1 && b[i + 1] == 0x08) whoIs(b, i + 2, to);
		else if (pdu == 1 && b[i + 1] == 0x00) System.out.println("IAM " + (int) (u(b, i + 3, 4) & 0x3FFFFF) + " maxapdu=" + u(b, i + 8, 2) + " from " + from.getHostAddress());
		else if (pdu == 0 && !to.isEmpty()) confirmed(from, port, b, i, to.get(0));
		else if (pdu > 1) System.out.println(reply(b, i));
	}

	static void whoIs(byte[] b, int i, List<Dev> to) throws Exception {
		long lo = 0, hi = 0x3FFFFF;
		if (i < b.length) {
			int l = b[i] & 7;
			lo = u(b, i + 1, l);
			hi = u(b, i + 2 + l, b[i + 1 + l] & 7);
		}
		for (Dev d : to) {
			if (d.inst < lo || d.inst > hi) continue;
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			a.write(0x10); a.write(0x00);
			a.write(0xC4); a.writeBytes(oid(8, d.inst));
			a.write(0x22); a.write(0x05); a.write(0xC4); // max APDU 1476
			a.write(0x91); a.write(0x03); a.write(0x21); a.write(0x0F);
			send(bcast, PORT, true, npdu(d), a.toByteArray());
		}
	}

	static void confirmed(InetAddress from, int port, byte[] b, int i, Dev d) throws Exception {
		// The invoke id and service choice are taken at fixed places. In a segmented request
		// BACnet puts a sequence number and window size before the service choice, and this code
		// does not handle that.
		int inv = b[i + 2] & 0xff, svc = b[i + 3];
		int type = (int) (u(b, i + 5, 4) >> 22), inst = (int) (u(b, i + 5, 4) & 0x3FFFFF);
		int plen = b[i + 9] & 7, prop = (int) u(b, i + 10, plen), k = i + 10 + plen, index = -1;
		if (k < b.length && (b[k] & 0xF8) == 0x28) { index = (int) u(b, k + 1, b[k] & 7); k += 1 + (b[k] & 7); }
		Obj o = type == 8 ? null : d.find(type, inst);
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		if ((type == 8 && inst != d.inst) || (type != 8 && o == null)) {
			error(a, inv, svc, 1, 31); // object, unknown-object
		} else if (svc == 0x0C) {
			ByteArrayOutputStream v = new ByteArrayOutputStream();
			if (prop == 77) str(v, type == 8 ? d.name : o.name);
			else if (prop == 75) { v.write(0xC4); v.writeBytes(oid(type, inst)); }
			else if (prop == 79) { v.write(0x91); v.write(type); }
			else if (type == 8 && prop == 76) {
				if (index == 0) { v.write(0x21); v.write(d.objs.size() + 1); }
				for (int n = 0; n <= d.objs.size(); n++)
					if (index == -1 || index == n + 1) { v.write(0xC4); v.writeBytes(n == 0 ? oid(8, d.inst) : oid(d.objs.get(n - 1).type, d.objs.get(n - 1).inst)); }
			}
			else if (type != 8 && prop == 117 && o.type <= 2) { v.write(0x91); v.write(o.units); }
			else if (type != 8 && prop == 85) value(v, o, o.value());
			else if (type != 8 && prop == 87 && o.commandable()) for (Float f : o.prio) { if (f == null) v.write(0); else value(v, o, f); }
			else if (type != 8 && prop == 104 && o.commandable()) value(v, o, o.def);
			if (v.size() == 0) error(a, inv, svc, 2, 32); // property, unknown-property
			else {
				a.write(0x30); a.write(inv); a.write(0x0C);
				a.write(0x0C); a.writeBytes(oid(type, inst));
				a.write(0x19); a.write(prop);
				if (index >= 0) { a.write(0x29); a.write(index); }
				a.write(0x3E); a.writeBytes(v.toByteArray()); a.write(0x3F);
			}
		} else if (svc == 0x0F && type != 8 && o.commandable() && (prop == 85 || prop == 104)) {
			int t = b[k + 1] & 0xff, l = t & 7;
			Float val = t == 0 ? null : (t >> 4) == 4 ? Float.intBitsToFloat((int) u(b, k + 2, 4)) : (float) u(b, k + 2, l);
			int pr = k + 3 + (t == 0 ? 0 : l) < b.length ? b[k + 4 + (t == 0 ? 0 : l)] : 16;
			if (prop == 104) o.def = val == null ? 0 : val;
			else o.prio[pr - 1] = val;
			System.out.println("WRITE " + d.inst + " " + TYPES[type] + ":" + inst + " prop=" + prop + " prio=" + pr + " value=" + val);
			a.write(0x20); a.write(inv); a.write(0x0F);
		} else if (svc == 0x0F) {
			error(a, inv, svc, 2, 40); // property, write-access-denied
		} else {
			a.write(0x60); a.write(inv); a.write(9); // reject: unrecognized-service
		}
		send(from, port, false, npdu(d), a.toByteArray());
	}

	static void value(ByteArrayOutputStream v, Obj o, float f) {
		if (o.type <= 2) { v.write(0x44); v.writeBytes(real(f)); }
		else { v.write(o.type <= 5 ? 0x91 : 0x21); v.write((int) f); }
	}

	static void error(ByteArrayOutputStream a, int inv, int svc, int cls, int code) {
		a.write(0x50); a.write(inv); a.write(svc);
		a.write(0x91); a.write(cls); a.write(0x91); a.write(code);
	}

	static void str(ByteArrayOutputStream v, String s) {
		int n = s.length() + 1;
		// A length of 254 or more, which BACnet marks with 254 or 255 followed by longer length
		// octets, is written here as one octet.
		if (n <= 4) v.write(0x70 | n); else { v.write(0x75); v.write(n); }
		v.write(0);
		v.writeBytes(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/** A routed device answers with its network and station as the source (SNET, SLEN 1, SADR). */
	static byte[] npdu(Dev d) {
		return d.net == 0 ? new byte[]{1, 0} : new byte[]{1, 0x08, (byte) (d.net >> 8), (byte) d.net, 1, (byte) d.mac};
	}

	static void send(InetAddress to, int port, boolean broadcast, byte[] npdu, byte[] apdu) throws Exception {
		int n = 4 + npdu.length + apdu.length;
		byte[] f = new byte[n];
		f[0] = (byte) 0x81; f[1] = (byte) (broadcast ? 0x0B : 0x0A); f[2] = (byte) (n >> 8); f[3] = (byte) n;
		System.arraycopy(npdu, 0, f, 4, npdu.length);
		System.arraycopy(apdu, 0, f, 4 + npdu.length, apdu.length);
		sock.send(new DatagramPacket(f, n, to, port));
	}

	/** A reply to one of the peer's requests, as a line: ACK values, SIMPLEACK, ERROR class code, REJECT, ABORT. */
	static String reply(byte[] b, int i) {
		int pdu = (b[i] & 0xf0) >> 4;
		if (pdu == 2) return "SIMPLEACK";
		if (pdu == 5) return "ERROR " + b[i + 4] + " " + b[i + 6];
		if (pdu != 3) return (pdu == 6 ? "REJECT " : "ABORT ") + b[i + 2];
		StringBuilder s = new StringBuilder("ACK");
		int k = i + 8; // after the service choice and the object identifier
		k += 1 + (b[k] & 7);
		if ((b[k] & 0xF8) == 0x28) k += 1 + (b[k] & 7);
		for (k++; b[k] != 0x3F; ) {
			int t = (b[k] & 0xf0) >> 4, l = b[k] & 7, h = 1;
			if (l == 5) { l = b[k + 1] & 0xff; h = 2; }
			if (t == 0) s.append(" NULL");
			else if (t == 4) s.append(" REAL ").append(Float.intBitsToFloat((int) u(b, k + h, 4)));
			else if (t == 7) s.append(" STRING ").append(new String(b, k + h + 1, l - 1, java.nio.charset.StandardCharsets.ISO_8859_1));
			else if (t == 12) s.append(" OID ").append(u(b, k + h, 4) >> 22).append(":").append(u(b, k + h, 4) & 0x3FFFFF);
			else s.append(t == 9 ? " ENUM " : " UINT ").append(u(b, k + h, l));
			k += h + l;
		}
		return s.toString();
	}

	static byte[] oid(int type, int inst) {
		long v = ((long) type << 22) | inst;
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static byte[] real(float f) {
		int v = Float.floatToIntBits(f);
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static long u(byte[] b, int at, int len) {
		long v = 0;
		for (int n = 0; n < len; n++) v = (v << 8) | (b[at + n] & 0xff);
		return v;
	}
}
