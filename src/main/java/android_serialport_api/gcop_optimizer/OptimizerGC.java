/*
 * Polls a Modbus RTU device on serial port /dev/ttyS2 at 9600 baud for one holding register and
 * shows it as a frequency. A button press starts a SendingThread, which calls read_frecuency. That
 * method builds an 8-byte read request with crc16, then sends it with send_pack, which resets the
 * static frame state and reopens the port before writing. monitoreo_serie then gathers the reply
 * byte by byte until the frame is complete or about three seconds pass, and closes the port. The
 * static flags time_out and errorc are set true on each send and cleared only by a complete reply,
 * and read_frecuency reads them to pick its error code.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Date;

public class OptimizerGC extends Activity {
	private static final int readLength = 512;
	public static byte[] readData = new byte[readLength];
	byte[] mBuffer;
	private static int iavailable = 0;
	public static int leidos;
	/**
	 * Number of reply bytes covered by the CRC, which is also the index where the two CRC bytes
	 * start.
	 */
	private static int total_byte;
	/**
	 * Bytes counted since the reply length became known; it is compared with len_trama.
	 */
	private static int cont_bytes;
	/**
	 * Bytes still expected after the length is known, CRC included.
	 */
	private static int len_trama;
	private static boolean trama;
	private static int cont_tramax;
	/**
	 * True while the length must still come from the byte-count field at index 2.
	 */
	private static boolean len_check;
	private static boolean time_out = false;
	/**
	 * CRC error flag: set before each send and cleared only by a reply whose CRC matches.
	 */
	private static boolean errorc;
	private static boolean correct_time = false;
	private static byte[] mbuffer = new byte[1024];
	private static byte[] bytes = new byte[1024];
	/**
	 * True when the next received byte starts a new reply at index 0.
	 */
	private static boolean nueva_com = true;
	private static boolean com_232 = false;
	SerialPort mSerialPort;
	SendingThread mSendingThread;
	ReadThread mReadThread;
	OutputStream mOutputStream;
	InputStream mInputStream;
	TextView textrecibido;
	private int devCount;
	int incrementa=0;
	Button sendButton;
	Context cxt;	
	/**
	 * 0 ok, 1 timeout, 2 CRC error, 3 exception reply, 4 wrong address, 5 wrong function, 7
	 * runtime error.
	 */
	public static int error_function=0;


	/**
	 * The register starts at 0xFFFF and each byte is XORed into the low half. It is then shifted
	 * right one bit eight times across both bytes, XORing 0xA001 (0xA0 high, 0x01 low) whenever a
	 * 1 bit falls out. The result is returned as [low, high], the order the frame carries.
	 */
	byte[] crc16(byte[] dato, int cant) {
		// par baja alta
		byte[] crc = new byte[2];
		crc[0] = (byte) 0xFF;
		crc[1] = (byte) 0xFF;
		int i, j;
		byte LSB0, LSB1;
		for (j = 0; j < cant; j++) {
			crc[1] ^= 0;
			crc[0] ^= dato[j];
			for (i = 0; i < 8; i++) {
				LSB1 = (byte) (crc[1] & (byte) 0x01);
				LSB0 = (byte) (crc[0] & (byte) 0x01);
				// Masking with 0xFF before the shift stops a negative byte from shifting 1s in
				// from the left.
				crc[1] = (byte) ((crc[1] & 0xFF) >> 1);
				crc[0] = (byte) ((crc[0] & 0xFF) >> 1);
				// The bit lost from the high byte moves into the top of the low byte, so the pair
				// acts as one 16-bit register.
				if (LSB1 != 0)
					crc[0] |= 0x80;
				if (LSB0 != 0) {
					crc[1] ^= 0xA0;
					crc[0] ^= 0x01;
				}
			}
		}
		return crc;
	}
	
	
	/**
	 * Example: 0x04C4 gives lo 0xC4 and hi 0x04.
	 */
	static byte lo(int valor) {
		return (byte) (valor & (int) 0xFF);
	}

	static byte hi(int valor) {
		byte h;
		byte mask = (byte) 0xFF;
		h = (byte) (valor >> 8);
		h &= mask;
		return h;
	}
	
	///////////modbus////////////////
	
	void monitoreo_serie() {
		// Polls the port every 20 ms and stores reply bytes in the static bytes[] array, using the
		// frame state reset by limpia_com. It stops when len_trama bytes have been counted or the
		// time limit passes. Exceptions are swallowed, so time_out stays true.
		int ind;
		byte car;
		byte w[];
		boolean ponlo;
		Date d1, d11;
		long tic1;
		boolean salir, despierta;
		despierta = false;
		try {
			d1 = new Date();
			tic1 = d1.getTime();
			leidos = 0;
			salir = false;
			do {
				Thread.sleep(20);
				leidos = mInputStream.read(readData);
				ponlo = true;
				for (ind = 0; ind < leidos; ind++) {
					if (ponlo) {
						ponlo = false;
					}
					car = (byte) readData[ind];
					// The first byte after limpia_com is the slave address, stored at index 0.
					if (nueva_com) {
						total_byte = 0;
						len_trama = 0;
						len_check = true;
						trama = true;
						nueva_com = false;
						cont_tramax = 0;
						bytes[cont_tramax] = car;
					} else {
						if (trama) {
							cont_tramax++;
							if (cont_tramax > 1024)
								cont_tramax = 1024;
							bytes[cont_tramax] = car;

							// Function codes 5, 6, 15 and 16 have a fixed reply: 4 data bytes plus
							// 2 CRC after the function byte, and the CRC covers 6 bytes.
							if ((cont_tramax == 1)
									&& ((car == (byte) 0x05)
											|| (car == (byte) 0x06)
											|| (car == (byte) 0x10) || (car == (byte) 0x0F))) {
								len_trama = 6;
								total_byte = 6;
								cont_bytes = 0;
								len_check = false;
							} else if ((cont_tramax == 1)
									&& ((car & (byte) 0x80) != 0)) {
								len_trama = 3;
								total_byte = 3;
								cont_bytes = 0;
								len_check = false;
							} else {
								// For a read reply, byte 2 is the data count N. It is followed by
								// N data bytes plus 2 CRC, and the CRC covers N+3 bytes. Example,
								// 01 03 02 HH LL cL cH: N=2, len_trama 4, total_byte 5, CRC at
								// bytes[5] and bytes[6].
								if ((cont_tramax == 2) && len_check) {
									len_trama = car + 2;
									total_byte = car + 3;
									cont_bytes = 0;
								} else if (cont_tramax > 2 || !len_check) {
									cont_bytes++;
									if (cont_bytes == len_trama) {
										trama = false;
										despierta = true;
									}
								}
							}
						}
					}
				}
				// A CRC mismatch leaves errorc true but still clears time_out, so read_frecuency
				// reports error 2 instead of retrying.
				if (despierta) {
					w = crc16(bytes, total_byte);

					if (bytes[total_byte] == w[0]
							&& (bytes[total_byte + 1] == w[1])) {
						errorc = false;
					}
					time_out = false;
					salir = true;
				} else {
					d11 = new Date();
					// Integer division of milliseconds, so this exceeds 2 only once 3000 ms have
					// passed.
					if ((d11.getTime() - tic1) / 1000 > 2)
						salir = true;
				}
			} while (salir != true);
			// The port is closed after each exchange, and the next send_pack reopens it through
			// init_com.
			mSerialPort.close();
		} catch (RuntimeException | IOException | InterruptedException e) {
		}
	}	
	
	/**
	 * Sets the timeout and CRC flags before each send so that only a complete, valid reply clears
	 * them. Then it reopens the port that monitoreo_serie closed.
	 */
	void limpia_com() {
		errorc = true;
		total_byte = 0;
		len_trama = 0;
		nueva_com = true;
		cont_tramax = 0;
		trama = false;
		time_out = true;
		init_com();
	}

	/**
	 * Must run before monitoreo_serie because it resets the frame state. The 100 ms pause after
	 * writing gives the device time before reading starts.
	 */
	void send_pack(byte[] buffer, int cant) {
		try {
			limpia_com();
			mOutputStream.write(buffer, 0, cant);
			Thread.sleep(100);

		} catch (IOException | InterruptedException e) {
		}
	}
	/**
	 * Open failures are not rethrown; they show only in com_232.
	 */
	public void init_com() {
		try {
			mSerialPort = new SerialPort(new File("/dev/ttyS2"), 9600, 0);
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			com_232 = true;
		} catch (SecurityException | IOException | InvalidParameterException e) {
			com_232 = false;
		}
	}
	
	
	/**
	 * Returns register 0x04C4 of slave 1 scaled by 0.1, or 0 on any error, and sets
	 * error_function.
	 */
	public float read_frecuency(){
		int retry, salir;
		int length_, offset;
		int  nbyte;
		float valor = 0;
		try {
			error_function =0;
			retry = 0;
			salir = 0;
			// Leer Frecuency
			mbuffer[0] = 0x01;// address
			mbuffer[1] = 0x03;// function code
			offset = 0x04C4;
			length_ = 0x0001;
			mbuffer[2] = hi(offset); // offset
			mbuffer[3] = lo(offset);
			mbuffer[4] = hi(length_); // Register qty
			mbuffer[5] = lo(length_);
			// The CRC is appended low byte first, then high.
			byte c[] = crc16( mbuffer, 6); // crc de 6 bytes, crc:byte[0]=L
			mbuffer[6] = c[0]; // byte[1]=H
			mbuffer[7] = c[1];// byte alto-bajo
			do {
				send_pack(mbuffer, 8);
				monitoreo_serie();
				if (time_out == true) {
					retry++;
					// Up to three sends: the third timeout brings retry to 3 and returns error 1.
					if (retry > 2) {
						error_function = 1; //time out
						return ( valor);
					}
				} else {
					salir = 1;
				}
			} while (salir == 0);
			
			// The CRC is checked first, then the exception bit, then that address and function
			// match the request.
			if (errorc){
				error_function = 2; //error de crc
			} else if ((bytes[1] & 0x80) != 0) {
				error_function = 3;//exception response
			} else if (bytes[0] != 0x01) {
				error_function = 4;//illegal address
			} else if (bytes[1] != 0x03) {
				error_function = 5;//illegal function
			} else {
				int w1;
				nbyte=3;
				// Big-endian: bytes[3] is the high byte and bytes[4] the low byte. Example: 0x02
				// 0x58 gives 600, which becomes 60.0.
				w1 = (int) ((int)(bytes[4] & (int) 0xFF) + (int) ((int)(bytes[nbyte] & (int) 0xFF) << 8));
				valor = w1 * 0.1F;
			}
		} catch (RuntimeException e) {
			error_function = 7;
		}
		return ( valor);
	}	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optimizergc);	
		cxt = this;		
		try {
			// The port is also reopened by init_com before every request.
			mSerialPort = new SerialPort(new File("/dev/ttyS2"), 9600, 0);
			Toast.makeText(this, "All apart ", Toast.LENGTH_LONG).show();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
		} catch (SecurityException | IOException | InvalidParameterException e1) {
		}
		textrecibido = (TextView) findViewById(R.id.textrecibido);	
		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Taps are ignored while a request runs, so two threads never share the static
					// frame state.
					if (mSendingThread != null && mSendingThread.isAlive())
						return;
					mSendingThread = new SendingThread();
					mSendingThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mBuffer = new byte[1024];		
		mBuffer[0] = 0x01;// address
		mBuffer[1] = 0x03;// function code
		mBuffer[2] = 0x04; // offset
		mBuffer[3] = (byte) 0xC4;
		mBuffer[4] = 0x00; // Register qty
		mBuffer[5] = 0x01;
		mBuffer[6] = (byte) 0xC4; // crc
		mBuffer[7] = (byte) 0xC7;
	
	}

	/**
	 * Runs the blocking exchange off the UI thread and posts the text back with runOnUiThread,
	 * since views may only be changed on the UI thread. incrementa counts the requests handled.
	 */
	private class SendingThread extends Thread {
		@Override
		public void run() {
			try {
				incrementa++;
				final String s=Float.toString(read_frecuency());
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textrecibido.setText("Frecuency:"+s+" Error:"+error_function+" Inc: "+incrementa);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				byte[] buffer = new byte[64];
				Thread.sleep(1000);
				int size = mInputStream.read(buffer);
				if (size > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(cxt, "Erros recibiendo",
								Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
}
