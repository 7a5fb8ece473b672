package android_serialport_api.gcop_optimizer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SerialModbus {

	static boolean ErrorBN = false;
	private static boolean trama;

	private static byte[] bytes = new byte[1024];
	static byte[] buff;
	static int cant, cant_buffer, indbuff;
	static byte Bacnet_Error;
	static byte write_priority;

	static tobject_data object_data;

	static void Unicast_Header_Router(Boolean expected_reply, int DNET,
			byte DADR) {

		ErrorBN = false;

		buff[0] = (byte) 0x81;
		buff[1] = (byte) 0x0A;
		// Bytes 2-3 are a placeholder length that set_length overwrites just before sending.
		buff[2] = (byte) ((0xFF00 & 0) >> 8);// Number of bytes of this LSAP
												// packet
		buff[3] = (byte) (0x0008 & 0xFF);

		// NPDU Fixed Header Structure
		buff[4] = 0x01;
		// 0x24 sets the destination-present bit (0x20) and the expecting-reply bit (0x04); 0x20
		// sets only the destination bit.
		if (expected_reply)
			buff[5] = 0x24;
		else
			buff[5] = 0x20;

		// DNET is written big-endian, e.g. 0x0105 gives bytes 0x01 and 0x05. Bits above 16 are
		// dropped.
		buff[6] = (byte) ((0xFF00 & DNET) >> 8);
		buff[7] = (byte) (0x00FF & DNET);
		buff[8] = 1; // DLEN
		buff[9] = DADR; // DADR
		buff[10] = (byte) 0xFF; // Hop Count
		// The APDU starts at offset 11, after the 4-byte BVLC header and the 7-byte NPDU with
		// one-byte DADR.
		indbuff = 11;

	}

	static void set_length(int Size) {

		buff[2] = (byte) ((0xFF00 & Size) >> 8);// Number of bytes of this LSAP
												// packet
		buff[3] = (byte) (0x00FF & Size);

	}

	/**
	 * The result is little-endian: byte 0 is the low byte of the IEEE-754 bits. For example, 1.0f
	 * (0x3F800000) gives 00 00 80 3F. Callers reverse it for the big-endian wire order.
	 */
	static byte[] convert_byte(float vs) {
		/*
		 * this method will get a float number and convert into the hexadecimal
		 * in byte array
		 */
		int fb = Float.floatToIntBits(vs);
		byte[] bytesf = new byte[4];
		bytesf[0] = (byte) fb;
		bytesf[1] = (byte) (fb >> 8);
		bytesf[2] = (byte) (fb >> 16);
		bytesf[3] = (byte) (fb >> 24);
		return bytesf;
	}

	static void WaitBacnetServer() {

		int timer = 0;
		boolean time_out = false;

		try {
			// udpEvent is cleared before each send and set elsewhere when a reply arrives. The
			// loop polls every 10 ms, so 200 ticks give a timeout of about 2 s.
			while ((!Bacnet_GCOP.udpEvent) && (!time_out)) {

				Thread.sleep(10);
				timer++;
				if (timer >= 200) {
					time_out = true;
					Bacnet_Error = 1;
					put_errors("Time Out Expired in Bacnet reception ");
				}
			}

		} catch (InterruptedException ie) {
			Bacnet_Error = 1;
			put_errors("Error waiting for Bacnet reception ");
		}

	}

	static void send_frames(String bac_add) {

		cant = 0;
		cant_buffer = 0;
		// The previous error is kept so that a success after a failure can be logged once.
		int last_error = Bacnet_Error;

		Bacnet_Error = 0;

		Bacnet_GCOP.udpEvent = false;
		try {
			// The BVLC length written into bytes 2-3 is the whole frame length indbuff, e.g. 11
			// header bytes + 20 APDU bytes = 31 for an analog write.
			set_length(indbuff);

			DatagramPacket packet = new DatagramPacket(buff, indbuff,
					InetAddress.getByName(bac_add), 47808);

			Bacnet_GCOP.serverSocketBacnet.send(packet);

			WaitBacnetServer();

			// cant stays 0 on timeout or send failure, and callers treat 0 as no reply.
			if (Bacnet_Error == 0)
				cant = cant_buffer;

			if ((Bacnet_Error == 0) && (last_error > 0))
				put_errors("Success sending frames, errors erased");

		} catch (SocketException e) {
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		} catch (UnknownHostException e) {
			// UnknownHostException If no IP address for the host could be
			// found,
			// or if a scope_id was specified for a global IPv6 address.
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		} catch (IOException e) {
			// If an I/O error occurs.
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		}

		catch (Exception e) {
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		}

	}

	/**
	 * This opens its own socket bound to port 47808 for each call and closes it in finally. The
	 * bind fails if another socket already holds that port.
	 */
	static void send_framesxx(String bac_add) {

		DatagramSocket serverSocketBacnet = null;

		cant = 0;
		cant_buffer = 0;
		int last_error = Bacnet_Error;

		Bacnet_Error = 0;

		try {
			serverSocketBacnet = new DatagramSocket(47808);
			serverSocketBacnet.setSoTimeout(2000);
			set_length(indbuff);

			DatagramPacket packet = new DatagramPacket(buff, indbuff,
					InetAddress.getByName(bac_add), 47808);

			serverSocketBacnet.send(packet);

			listenBacnetResponses(serverSocketBacnet);

			// Unlike send_frames, cant is copied even after a timeout. cant_buffer is 0 then,
			// unless the last read packet matched.
			cant = cant_buffer;

			if ((Bacnet_Error == 0) && (last_error > 0))
				put_errors("Success sending frames, errors erased");

		} catch (SocketException e) {
			// The SocketException is thrown if the socket could not be opened,
			// or the socket could not bind to the specified local port.
			put_errors("Error sending M&V UDP message 2 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} catch (UnknownHostException e) {
			// UnknownHostException If no IP address for the host could be
			// found,
			// or if a scope_id was specified for a global IPv6 address.
			put_errors("Error sending M&V UDP message 1 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} catch (IOException e) {
			// If an I/O error occurs.
			put_errors("Error sending M&V UDP message 3 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} catch (Exception e) {
			put_errors("Error sending M&V UDP message 4 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} finally {
			// Close the socket when done
			if (serverSocketBacnet != null) {
				serverSocketBacnet.close();
			}
		}

	}

	private static void listenBacnetResponses(DatagramSocket serverSocketBacnet)
			throws IOException {

		int length_tag;

		byte[] receiveData = new byte[1024];
		byte pdu_type, rec_inv;
		int frame;

		try {

			do {

				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);

				// This blocks until the socket timeout set by the caller (2000 ms in
				// send_framesxx); the timeout ends the loop through SocketTimeoutException and
				// sets Bacnet_Error to 1.
				serverSocketBacnet.receive(receivePacket);
				try {
					byte[] b = receivePacket.getData();
					int i = receivePacket.getLength();
					cant_buffer = 0;
					if (i > 0) {

						// The BVLC length field must equal the datagram length, so a truncated or
						// padded packet is logged and skipped and the loop waits for the next one.
						length_tag = ((b[2] & 0xff) << 8) + (b[3] & 0xff);
						byte test = (byte) (b[5] & 0x20);
						// Bit 0x20 in the NPDU control byte means destination fields follow. With
						// no source fields the APDU then starts at offset 10 instead of 6.
						if (test == 0)
							frame = 6;
						else
							frame = 10;
						pdu_type = (byte) ((b[frame] & 0xF0) >> 4);
						// Only PDU types 2 to 7 carry an invoke ID in their second byte, so other
						// types get 0 and never match the 0x33 the requests send.
						if ((pdu_type >= 2) && (pdu_type <= 7))
							rec_inv = b[frame + 1];
						else
							rec_inv = 0;

						if ((b[0] == (byte) 0x81) && (b[1] == (byte) 0x0A)
								&& (length_tag == i) && (rec_inv == 0x33)) {
							// A matching reply overwrites the request in the shared buff, so
							// callers read the reply from buff after sending.
							for (int j = 0; j < i; j++)
								buff[j] = b[j];
							cant_buffer = length_tag;
							break;
						} else {
							put_errors("Rec Invoker:" + rec_inv + " Long Pack:"
									+ i + " Long Read:" + length_tag
									+ " Frame:" + frame + " PDU Type:"
									+ pdu_type);
							InetAddress callerIP = receivePacket.getAddress();
							int callerPort = receivePacket.getPort();
							put_errors("Received M&V Bacnet from:"
									+ callerIP.toString() + " Value:"
									+ Utils.bytesToHex(b, i));

						}
					}

				} catch (Exception ie) {
					put_errors("Bacnet M&V Recieving Error ");
					Bacnet_Error = 3;
					break;
				}
			} while (true);

		} catch (SocketTimeoutException ste) {
			Bacnet_Error = 1;
			put_errors("Time Out Expired in Bacnet M&V reception ");

		} catch (IOException ie) {
			Bacnet_Error = 1;
			put_errors("Error in Bacnet M&V reception ");
		}

	}

	static int set_analog_value() {
		int apdu_retry;
		boolean success;

		apdu_retry = 0;
		success = false;
		try {
			do {
				object_data.error = 0;
				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else {
					Unicast_Header(true);
				}

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);

				buff[indbuff + 2] = 0x33; // Invoke ID
				buff[indbuff + 3] = 0x0f; // Writte service
				buff[indbuff + 4] = 0x0c; // Object ID Tag

				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte 3

				buff[indbuff + 9] = 0x19; // Property Identifier Tag
				buff[indbuff + 10] = 0x55;// Property Identifier Present Value

				buff[indbuff + 11] = 0x3e;// Property Value Tag

				// 0x44 is application tag 4 (REAL) with length 4, so exactly 4 value bytes follow,
				// high byte first.
				buff[indbuff + 12] = 0x44; // Property Value Tag
				byte[] byte1 = convert_byte(object_data.value_write);
				buff[indbuff + 13] = byte1[3];
				buff[indbuff + 14] = byte1[2];
				buff[indbuff + 15] = byte1[1];
				buff[indbuff + 16] = byte1[0];

				buff[indbuff + 17] = 0x3f;// Property Value Tag
				buff[indbuff + 18] = 0x49; // Priority Tag
				buff[indbuff + 19] = write_priority; // Priority

				// indbuff must end up as the full frame length, because send_frames uses it as
				// both the packet size and the BVLC length.
				indbuff = indbuff + 20;
				send_frames(object_data.bac_add);

				// The reply is a Simple-ACK only when the whole frame is 9 bytes, buff[6] is 0x20
				// (PDU type 2) and buff[8] echoes the write service 0x0f. Any other reply with no
				// error counts as success unless it is empty or 13 bytes long; those two lengths
				// are retried, up to 3 sends in all.
				if (!((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f))
						&& (Bacnet_Error == 0)) {
					if ((cant == 0) || (cant == 13)) {
						apdu_retry++;

						if (apdu_retry >= 3) {
							object_data.error = 1;
							ErrorBN = true;
							return 1;
						}
					} else
						success = true;
				} else
					success = true;

			} while (success == false);
		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

	static int set_binary_value() {
		int apdu_retry;
		boolean success;

		apdu_retry = 0;
		success = false;
		try {

			do {
				object_data.error = 0;
				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else
					Unicast_Header(true);

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);
				buff[indbuff + 2] = 0x33; // Invoke ID
				buff[indbuff + 3] = 0x0f; // Writte service
				buff[indbuff + 4] = 0x0c; // Object ID Tag

				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte
																// 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte
																// 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte
																// 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte
																// 3

				buff[indbuff + 9] = 0x19; // Property Identifier Tag
				buff[indbuff + 10] = 0x55;// Property Identifier Present Value

				buff[indbuff + 11] = 0x3e;// Property Value Tag

				buff[indbuff + 12] = (byte) 0x91; // Property Value Tag
				// The value is rounded and then truncated to one byte, so only 0-255 survives. For
				// example, 256 becomes 0 and -1 becomes 0xFF. The tag 0x91 declares a one-byte
				// enumerated value.
				byte vb = (byte) (Math.round(object_data.value_write));
				buff[indbuff + 13] = vb;

				buff[indbuff + 14] = 0x3f;// Property Value Tag
				buff[indbuff + 15] = 0x49; // Priority Tag
				buff[indbuff + 16] = write_priority; // Priority

				indbuff = indbuff + 17;
				send_frames(object_data.bac_add);

				if (!((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f))
						&& (Bacnet_Error == 0)) {
					if ((cant == 0) || (cant == 13)) {
						apdu_retry++;

						if (apdu_retry >= 3) {
							object_data.error = 1;
							ErrorBN = true;
							return 1;
						}
					} else
						success = true;
				} else
					success = true;

			} while (success == false);
		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

	static int set_unsigned_value() {
		int apdu_retry;
		boolean success;

		apdu_retry = 0;
		success = false;
		try {
			do {
				object_data.error = 0;
				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else
					Unicast_Header(true);

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);
				buff[indbuff + 2] = 0x33; // Invoke ID
				buff[indbuff + 3] = 0x0f; // Writte service
				buff[indbuff + 4] = 0x0c; // Object ID Tag

				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte
																// 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte
																// 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte
																// 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte
																// 3

				buff[indbuff + 9] = 0x19; // Property Identifier Tag
				buff[indbuff + 10] = 0x55;// Property Identifier Present Value

				buff[indbuff + 11] = 0x3e;// Property Value Tag

				// 0x21 is application tag 2 (unsigned) with length 1, so values above 255 wrap in
				// the same way.
				buff[indbuff + 12] = 0x21; // Property Value Tag
				byte vb = (byte) (Math.round(object_data.value_write));
				buff[indbuff + 13] = vb;

				buff[indbuff + 14] = 0x3f;// Property Value Tag
				buff[indbuff + 15] = 0x49; // Priority Tag
				buff[indbuff + 16] = write_priority; // Priority

				indbuff = indbuff + 17;
				send_frames(object_data.bac_add);

				if (!((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f))
						&& (Bacnet_Error == 0)) {
					if ((cant == 0) || (cant == 13)) {
						apdu_retry++;

						if (apdu_retry >= 3) {
							object_data.error = 1;
							ErrorBN = true;
							return 1;
						}
					} else
						success = true;
				} else
					success = true;

			} while (success == false);
		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

	static int set_object_values() {
		int res;
		res = 2;

		// Object types not listed here leave res at 2 and nothing is sent.
		switch (object_data.objtype) {
		case 0:
		case 1:
		case 2:
			res = set_analog_value();
			break;
		case 3:
		case 4:
		case 5:
			res = set_binary_value();
			break;
		case 13:
		case 14:
		case 19:
			res = set_unsigned_value();
			break;

		}

		return res;

	}

	static float convert_float(byte[] bytes) {
		int INTF;

		// Unlike the other bytes, bytes[3] is not masked, because shifting it by 24 discards the
		// sign extension anyway.
		INTF = (bytes[3] << 24) | (bytes[2] & 0xff) << 16
				| (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);

		return Float.intBitsToFloat(INTF);

	}

	static double convert_double(byte[] bytes) {
		long LONGD;
		LONGD = ((long) bytes[7] << 56) | (long) (bytes[6] & 0xff) << 48
				| (long) (bytes[5] & 0xff) << 40 | (long) (bytes[4] & 0xff) << 32
				| (long) (bytes[3] & 0xff) << 24 | (long) (bytes[2] & 0xff) << 16
				| (long) (bytes[1] & 0xff) << 8 | (long) (bytes[0] & 0xff);

		return Double.longBitsToDouble(LONGD);

	}

	static int get_object_values() {

		int apdu_retry;
		boolean success;
		try {
			byte[] byte1 = new byte[4];
			byte[] byte2 = new byte[8];

			apdu_retry = 0;
			success = false;
			do {

				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else
					Unicast_Header(true);

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);
				buff[indbuff + 2] = 0x33; // Invoke ID
				buff[indbuff + 3] = 0x0C; // Read Property Service
				buff[indbuff + 4] = 0x0C; // Object ID Tag
				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte
																// 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte
																// 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte
																// 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte
																// 3
				buff[indbuff + 9] = 0x19; // Property ID Tag
				buff[indbuff + 10] = 0x55;// Present Value Property ID
				indbuff = indbuff + 11;

				send_frames(object_data.bac_add);

				// An empty, 9-byte or 13-byte reply, or any error, is not a value; it is retried,
				// and the third failure returns 1. Only a longer reply is decoded below, which
				// assumes no router fields so the APDU starts at buff[6].
				if (((cant == 0) || (9 == cant) || (13 == cant)
						|| (Bacnet_Error != 0))) {
					apdu_retry++;
					if (apdu_retry >= 3) {
						object_data.error = 1;
						ErrorBN = true;
						return 1;
					}
				} else
					success = true;

			} while (success == false);

			object_data.error = 0;
			// buff[17] is the tag byte of the returned value: the high nibble is the application
			// tag number and the low nibble is the length. Only tags 0-5 and 9 with bit 3 clear
			// (length 0-7) are decoded; anything else gives a value of 0.
			byte de = (byte) ((buff[17] & 0xF0) >> 4);
			byte di = (byte) (buff[17] & 0x0f);

			if ((((de <= 0x05) && (de >= 0)) || (de == 0x09))
					&& ((di & 0x8) == 0)) {

				switch (de) {
				case 0: // NULL
					try {
						object_data.values = 0;
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 1: // BOOLEAN
					try {
						object_data.values = di;
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 2: // UNSIGNED INTEGER
				case 9:
					try {
						switch (di) {
						case 1: // 1 Byte
							// A 1-byte unsigned value is read as a signed Java byte, so 0x80-0xFF
							// give negative numbers.
							object_data.values = buff[18];
							break;
						case 2: // 2 Byte
							object_data.values = ((buff[18] & 0xff) << 8)
									+ (buff[19] & 0xff);
							break;
						case 3: // 3 Byte
							object_data.values = ((buff[18] & 0xff) * 0x10000)
									+ ((buff[19] & 0xff) * 0x100)
									+ (buff[20] & 0xff);
							break;
						case 4: // 4 Byte
							// Float arithmetic keeps values above 2^31 positive, but it loses
							// precision beyond 2^24.
							object_data.values = ((buff[18] & 0xff) * 16777216.0F)
									+ ((buff[19] & 0xff) * 65536.0F)
									+ ((buff[20] & 0xff) * 256.0F)
									+ (buff[21] & 0xff);
							break;
						}
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 3: // SIGNED INTEGER

					try {
						switch (di) {
						case 1: // 1 Byte
							object_data.values = buff[18];
							break;
						case 2: // 2 Byte
							object_data.values = (short) (((buff[18] & 0xff) << 8) + (buff[19] & 0xff));
							break;
						case 3: // 3 Byte
							// The 3-byte form is not sign-extended, so negative 3-byte values come
							// out as large positives.
							object_data.values = (((buff[18] & 0xff) << 16)
									+ ((buff[19] & 0xff) << 8) + (buff[20] & 0xff));
							break;
						case 4: // 4 Byte
							object_data.values = (((buff[18] & 0xff) << 24)
									+ ((buff[19] & 0xff) << 16)
									+ ((buff[20] & 0xff) << 8) + (buff[21] & 0xff));
							break;
						}
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 4: // REAL
					try {
						byte1[3] = buff[18];
						byte1[2] = buff[19];
						byte1[1] = buff[20];
						byte1[0] = buff[21];
						float valf = (float) convert_float(byte1);

						// Values with a magnitude of 1e9 or more, and NaN, are ignored and leave
						// the previous value in place.
						if (Math.abs(valf) < 1E09F)
							object_data.values = valf;

					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 5: // DOUBLE
					try {
						byte2[7] = buff[18];
						byte2[6] = buff[19];
						byte2[5] = buff[20];
						byte2[4] = buff[21];
						byte2[3] = buff[22];
						byte2[2] = buff[23];
						byte2[1] = buff[24];
						byte2[0] = buff[25];

						// The double is narrowed to float before the range check, so precision
						// beyond float is lost.
						float valf = (float) convert_double(byte2);
						if (Math.abs(valf) < 1E09F)
							object_data.values = valf;

					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}

					break;

				}

			} else
				object_data.values = 0;

		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

}
