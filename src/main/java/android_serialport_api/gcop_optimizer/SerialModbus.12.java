package android_serialport_api.gcop_optimizer;

import android.os.Handler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

public class SerialModbus {
	public static              byte dm_prot_kw;
	public static              byte []prot_kw;
	public static              byte []prot_kwh;
	public static              String SERVERIP=Utils.getIPAddress(true);

	public static int error_function=0;
	public static boolean 	meter_defined[]=new boolean[8];

	public static ServerSocket serverSocket = null;
	public static ServerSocket serverSocket_c = null;
	public static ServerSocket serverSocket_b = null;

	static boolean isconnected=false;
	private static boolean runningTCP=true;
	private static boolean runningTCP_c=true;
	private static boolean runningTCP_b=true;

	private static byte[] bytes = new byte[1024];

	static Boolean just_set=false;
	public static Semaphore mutlisten;

	public static Runnable UpdateValues;

	InputStream mInputStream;
	DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");

	final Handler mHandler = new Handler();
	static byte []in_buffer;//Buffer for Serial Messages
	static int pointer_buffer=0;
	String JSON_VAR;
	String COMMAND;
	int errorindex;

	static private DatagramSocket serverSocketUDP = null;
	static private DatagramPacket receivePacket;

	static private boolean runningUDP;

	public static String JSON_ERR;

	/*     Data structure for Errors register     */
	public static class errorcodes
	{
		public String mensaje;
		public Calendar tiempo;
	}


	// Listens for UDP broadcasts starting with 'D' or 'W' and answers with the gateway address.
	public class UDPServerThread extends Thread
	{
		public void run()
		{
			int port=0;
			byte[] receiveData = new byte[1024];
			byte[] recdata;
			String Answer;

			while(runningUDP)
			{

				try
				{
					receivePacket = new DatagramPacket(receiveData, receiveData.length);
					serverSocketUDP.receive(receivePacket);//blocks until a packet arrives
				}
				catch (IOException e)
				{
					put_errors("Broadcast Listening Error ");
					break;
				}

				try
				{
					recdata   = receivePacket.getData();
					if(receivePacket.getLength()>0)
					{
						if((char)recdata[0]=='D' || (char)recdata[0]=='W' )
						{
							InetAddress address = receivePacket.getAddress();
							port = receivePacket.getPort();
							if((char)recdata[0]=='W')
								Answer = "GATEWAYIP:"+ Utils.getIPAddressWAN(true) ;
							else
							{

								String ad= Utils.getIPAddressLAN(true);
								if(!ad.trim().equals(""))
									SERVERIP=ad;
								else
									SERVERIP= Utils.getIPAddress(true);
								Answer = "GATEWAYIP:"+ SerialModbus.SERVERIP;
							}
							String message = new String(receivePacket.getData(),0,receivePacket.getLength());
							put_errors("Received broadcast from:"+ address.toString() + " Value:"+message);
							byte[] sendData = Answer.getBytes();
							DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,address, port);
							serverSocketUDP.send(sendPacket);
							mHandler.post(UpdateValues);
						}
					}
				}
				catch (IOException e)
				{
					put_errors("Broadcast Recieving Error ");
				}

			}//while
		}//run()
	};
	//***********************************************************


	/*
	Restarts the command listener on port 1024 after a short delay.
	 */
	public class  NewServerThread_1024 extends Thread
	{
		public void run()
		{
			runningTCP_c=true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Thread server_rt = new Thread(new ServerThread_1024());
			server_rt.start();
		}
	};


	//Command listener on port 1024: answers the command extracted from each request
	public class ServerThread_1024 implements Runnable
	{
		@Override
		public void run()
		{
			Socket client;
			byte[] bytes,msg;
			try
			{
				serverSocket_c = new ServerSocket(1024);
				while(runningTCP_c)
				{
					try
					{
						client = serverSocket_c.accept();//Get accepted connection
						int res;
						COMMAND="";
						int bytesRec=0;
						Thread.sleep(300);

						InputStream inx=client.getInputStream();
						OutputStream outx=client.getOutputStream();
						bytes= new byte[1024];
						bytesRec=inx.read(bytes); //number of bytes received
						mutlisten.acquire();

						if (bytesRec>0)
						{
							for(int i=0;i<bytesRec;i++)
							{
								COMMAND+=((char) bytes[i]);
							}
							res = Bacnet_GCOP.Extract_Command(COMMAND);
							if(errorindex>0 || res==0)
							{
								put_errors("Error No: " + errorindex);
								msg = ("[" + 22 + "]").getBytes() ; //error command
							}
							else
							if(res==100 )
							{
								put_errors("Master command received ");
								msg = ("[" + 3 + "]").getBytes() ; //master command received
							}
							else if(res==77)
							{
								prepare_TIME_SUP();
								msg = JSON_VAR.getBytes();
							}
							else
							if((res==99))
							{
								if(just_set==false)
								{
									prepare_wattnode();
									msg = JSON_VAR.getBytes();
								}
								else
								{
									msg = ("[" + 11 + "]").getBytes() ; //Ok response
								}
							}
							else
							if( res == 31) //Extracted from TCP
							{
								prepare_JSON_VAR();
								msg = JSON_VAR.getBytes();
							}
							else if( res == 33 ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_SUP_CHIILERS =Bacnet_GCOP.prepare_JSON_SUP_chiller(false,0);
								msg = Bacnet_GCOP.JSON_SUP_CHIILERS.getBytes();
							}
							else if( res == 34 ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_SUP_CHIILERS =Bacnet_GCOP.prepare_JSON_SUP_Bacnet(0);
								msg = Bacnet_GCOP.JSON_SUP_CHIILERS.getBytes();
							}
							else if(res == 15  ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_TIMER =Bacnet_GCOP.prepare_JSON_TIMER(false);
								msg = Bacnet_GCOP.JSON_TIMER.getBytes();
							}
							else if(res == 25  ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_TIMER =Bacnet_GCOP.prepare_JSON_TIMER_PLANT(false);
								msg = Bacnet_GCOP.JSON_TIMER.getBytes();
							}
							else if( res == 88  ) //Extracted from TCP
							{
								msg = Bacnet_GCOP.JSON_HIS.getBytes();
							}
							else if( res == 44 )
							{
								prepare_ERRORS();
								msg = JSON_ERR.getBytes();
							}
							else if( res == 45 )
							{
								Bacnet_GCOP.prepare_ERRORS();
								msg = Bacnet_GCOP.JSON_ERR.getBytes();
							}
							else
							if(res==55 || res==66 || res==57 || res==53 || res==51 || res==50
									|| res==52 || res==17 || res==27 || res==5 )
							{
								msg = ("[" + 11 + "]").getBytes() ; //Ok response
							}
							else if(res==94 || res==95 )
							{
								msg = ("[" + 96 + "]").getBytes();
							}
							else
							{
								msg = ("[" + 22 + "]").getBytes() ;
							}
							outx.write(msg);
							outx.flush();
						}
						inx.close();
						outx.close();

						mutlisten.release();
						mHandler.post(UpdateValues);
					}
					catch (InterruptedException e)
					{
						put_errors("Error: Socket Listenig on port 1024 error");
						runningTCP_c=false;
						mutlisten.release();
					} catch (IOException e)
					{
						put_errors("Error: Socket Listenig on port 1024 error");
						runningTCP_c=false;
						mutlisten.release();
					}
					catch (Exception e)
					{
						put_errors("Error: Socket Listenig on port 1024 error");
						runningTCP_c=false;
						mutlisten.release();
					}
				}
			}
			catch (IOException e)
			{
				put_errors("Error: Socket Binding on port 1024");
			}
			catch (Exception e)
			{
				put_errors("Error: Socket Binding on port 1024");
			}

			try {
				serverSocket_c.close();
			} catch (IOException e) {
			}
			catch (Exception e)
			{
			}
			try {
				Thread new_servert = new Thread(new NewServerThread_1024());
				new_servert.start();
			}
			catch (Exception e)
			{
				put_errors("Error: 1024 Listener Fail");
			}
		}
	}


	public class  NewServerThread_1027 extends Thread
	{
		public void run()
		{
			runningTCP_b=true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Thread server_rt = new Thread(new ServerThread_1027());
			server_rt.start();
		}
	};



	/**********************************************************************************from this port the system can be reset************************************************************************************/
	public class ServerThread_1027 implements Runnable
	{
		@Override
		public void run()
		{
			Socket client;

			byte[] bytes;
			String msg;

			try
			{
				serverSocket_b = new ServerSocket(1027);
				while(runningTCP_b)
				{
					try
					{
						client = serverSocket_b.accept();//Get accepted connection


						Thread.sleep(300);

						InputStream inx=client.getInputStream();
						OutputStream outx=client.getOutputStream();
						bytes= new byte[10240];
						int bytesRec=inx.read(bytes); //number of bytes received

						if(bytesRec>0)
						{
							if(bytes[0]==(byte)'!')
							{
								msg = "OK";
								outx.write(msg.getBytes());
								outx.flush();

								Bacnet_GCOP.reboot_device(Bacnet_GCOP.bn_ctx);

								try
								{
									Process proc = Runtime.getRuntime().exec(new String[]{ "su", "-c", "reboot"});
									proc.waitFor();
								} catch (IOException | InterruptedException e)
								{
								}
								catch (Exception e)
								{
								}
							}
						}
						inx.close();
						outx.close();

						mHandler.post(UpdateValues);
					}
					catch (Exception e)
					{
						put_errors("Error: Socket Listenig on port 1027 error");
						runningTCP_b=false;
					}
				}
			}
			catch (IOException e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1027");
			}
			catch (Exception e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1027");
			}
			try 
			{
				serverSocket_b.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				Thread new_servert = new Thread(new NewServerThread_1027());
				new_servert.start();
			}
			catch (Exception e)
			{
				put_errors("Error: 1027 Listener Fail");
			}
		}
	}



 	public class  NewServerThread_1025 extends Thread
	{
		public void run()
		{
			runningTCP=true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Thread server_rt = new Thread(new ServerThread_1025());
			server_rt.start();
		}
	};

	/*
	Listener on port 1025: requests starting with 0, 1 or 5 are stored in the
	serial buffer, a request starting with 2 is answered from that buffer.
	 */
	public class ServerThread_1025 implements Runnable
	{
		@Override
		public void run()
		{
			Socket client;
			byte[] bytes;

			try
			{
				serverSocket = new ServerSocket(1025);
				while(runningTCP)
				{
					try
					{
						client = serverSocket.accept();//Get accepted connection
						isconnected=true;
						Thread.sleep(300);
						InputStream inx=client.getInputStream();
						OutputStream outx=client.getOutputStream();
						bytes= new byte[20480];
						int bytesRec=inx.read(bytes); //number of bytes received

						byte[] msg_send;
						if(bytesRec>0)
						{
							if(bytes[0]==0 || bytes[0]==1 || bytes[0]==5)
							{
								get_buffer(bytes,bytesRec);
								String msg = "OK";
								outx.write(msg.getBytes());
								outx.flush();
                            }
							else if(bytes[0]==2)
							{
								msg_send= send_buffer(bytes);
								outx.write(msg_send);
								outx.flush();
							}
						}
						inx.close();
						outx.close();
						mHandler.post(UpdateValues);
					}
					catch (Exception e)
					{
						put_errors("Error: Socket Listenig on port 1025 error");
						isconnected=false;
						runningTCP=false;
					}
				}
			}
			catch (IOException e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1025");
			}
			catch (Exception e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1025");
			}
			try
			{
				serverSocket.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				Thread new_servert = new Thread(new NewServerThread_1025());
				new_servert.start();
			}
			catch (Exception e)
			{
				put_errors("Error: 1025 Listener Fail");
			}
		}
	}


	public class test_sample extends Thread
	{
		public void run()
		{
			float valor;
			if(meter_defined[0])
			{
				valor=read_parameter_KWH(0);
				put_errors("KWH Protocolo:"+ prot_kwh[0] +" Error Value:"+error_function+"  Value:"+formatter.format(valor));
				valor=read_parameter_KW(0);
				put_errors("KW Protocolo:"+ prot_kw[0] +" Error Value:"+error_function+"  Value:"+formatter.format(valor));
				valor = read_demand();
				put_errors("Dem Protocolo:"+ dm_prot_kw +" Error Value:"+error_function+"  Value:"+formatter.format(valor));
			}
			else
			{
				put_errors("No definido Meter 1");
			}

			if(meter_defined[1])
			{
				put_errors("Definido Meter 2");
			}
			else
			{
				put_errors("No definido Meter 2");
			}
			mHandler.post(UpdateValues);
		}
	}


	// Copies incoming serial data into the circular input buffer
	private class ReadThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			while(!isInterrupted())
			{
				try
				{
					byte[] buffer = new byte[64];
					int size = mInputStream.read(buffer);
					if(size>0)
					{
						for(int i=0;i<size;i++)
						{
							in_buffer[pointer_buffer]=buffer[i];
							pointer_buffer++;
							if(pointer_buffer >= 4095) pointer_buffer=0;
						}
					}
				}
				catch (IOException e)
				{
					return;
				}
			}
		}
	}

	public static class tobject_data
	{
		public int Devport;
		public int apdu;
		public String bac_add;
		public byte dadr;
		public byte dlen;
		public int dnet;
		public byte error;
		public byte[] objident;
		public int objtype;
		public float value_write;
		public float values;
	}

	public static class turls
	{
		public String address;
		public int username;
		public String wn_address;
	}

	public static class time_values
	{
		public long tiempo;
		public float valor;
	}


}
