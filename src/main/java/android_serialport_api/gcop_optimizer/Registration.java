/*
 * Unlocks the app with a license code derived from AppCode. encrytp_write encrypts AppCode with
 * DES under a fixed key, reads the ciphertext as an ISO-8859-1 string, and MD5-hashes it to hex.
 * The hex is upper-cased and cut to 16 characters, then stored in AppCipher. register_device
 * compares the entered text with AppCipher, so AppCipher must be computed first. On a match it
 * writes the code to a file on external storage, updates Optimizer's static license fields and
 * views, and restarts Optimizer.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Registration extends Activity {
	public static String AppCode="";
	public static String AppCipher="";
	static String EnterCipher="";
	EditText editLicense;
	TextView idRegistration;

	/**
	 * The System_Regs folder is created in onCreate, because FileOutputStream does not create
	 * missing directories.
	 */
	File SystemDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/System_Regs");
	File FILE_REG = new File(SystemDir, "user_permission.reg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_registration);
		Button registerData;
        if (!SystemDir.exists()) {
            SystemDir.mkdirs();
        }
		
		editLicense = (EditText) findViewById(R.id.editLicense);
		idRegistration=(TextView) findViewById(R.id.idRegistration);
		registerData = (Button) findViewById(R.id.registerData);
		idRegistration.setText(AppCode);

		registerData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register_device();
				  
			}
		});
	}	
	
	/**
	 * Returns 32 lowercase hex characters, padding each byte to two digits (0x0A becomes "0a"), or
	 * "" if MD5 is not available.
	 */
	private static final String md5(final String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			try {
				digest.update(password.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			byte messageDigest[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	public static void encrytp_write(){
		Cipher cifrado;
		int contar;
		contar=0;
		byte[] buffer,bloque_cifrado;
		String clave="<DES_KEY>";
		String linea_encriptada;
		
		// Up to three attempts. Success sets contar to 3 and the increment below makes it 4, which
		// ends the loop; failures are swallowed.
		while(contar<3){  
	        try { 
	            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES"); 
	            DESKeySpec kspec = new DESKeySpec(clave.getBytes()); 
	            SecretKey ks = skf.generateSecret(kspec); 
	            try { 
	            	cifrado=Cipher.getInstance("DES"); 
		            cifrado.init(Cipher.ENCRYPT_MODE, ks); 
		            AppCipher="";
		            
		            buffer=AppCode.getBytes("ISO-8859-1");
		            // retiene datos durante el cifrado parcial 
		            bloque_cifrado =cifrado.update(buffer, 0, buffer.length);
		        	// ISO-8859-1 turns each byte into one character, so the string holds every
		        	// ciphertext byte. md5 later encodes it as UTF-8.
		        	linea_encriptada = new String(bloque_cifrado, "ISO-8859-1");
		        	AppCipher=AppCipher+linea_encriptada;
		        	
		            // se procesan los datos por ultima vez 
		            bloque_cifrado =cifrado.doFinal(); 
		            linea_encriptada = new String(bloque_cifrado, "ISO-8859-1");
		            AppCipher=AppCipher+linea_encriptada;	            
		            // Example: the 32 hex characters are upper-cased and the first 16 are kept.
		            AppCipher = md5(AppCipher).toUpperCase().substring(0, 16);
		            contar=3;
		            
	            }catch (NoSuchPaddingException |  IllegalBlockSizeException |  BadPaddingException |  IOException e)       { 
		        } 
	        	} catch (InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException   e) { 
	        } 

	        contar++; 
	    } 
	}
	
	/**
	 * Overwrites the file with the platform default charset. Errors are ignored, so registration
	 * goes on even if the write fails.
	 */
	void writereg(String line){
			try {				
				OutputStreamWriter fout = new OutputStreamWriter(
						new FileOutputStream(FILE_REG));
				fout.write(line);						
				fout.close();
			} catch (IOException e){
			} catch (Exception e){
			}
	}
	
	void register_device(){
		// Trimming and upper-casing let lowercase input match the upper-case AppCipher.
		EnterCipher=editLicense.getText().toString().trim().toUpperCase();

		if (AppCipher.equals(EnterCipher)){				
			writereg(AppCipher);	
			// Optimizer's static license text and start button are updated here before Optimizer
			// is started again.
			Optimizer.saved_license=AppCipher;
			Optimizer.licenceText.setText("License No: "+Optimizer.saved_license);
			Optimizer.call_reg=false;
			Optimizer.start.setText("Start");
			
			Intent service = new Intent(this,Optimizer.class);
			service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(service);
			
			finish();			
		} else{
			Toast.makeText(this,	"The The License Register is incorret!. Try againg ",Toast.LENGTH_LONG).show();
		}

	}

}
