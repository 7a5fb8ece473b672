/*
 * Shows the twenty BACnet slots of Bacnet_GCOP.bacnet_vars as rows of address, name and formatted
 * value. onCreate binds the rows to static TextView arrays and fills them once through
 * refresh_bacnet_var. Because the arrays and that method are static and public, the rows can be
 * refreshed without a reference to the activity. onResume sets Optimizer.bacnetvar_present and
 * onPause clears it.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class BacnetVariables extends Activity {

       /**
        * Two decimals; negatives use the second pattern and come out in parentheses, so 3.14159
        * shows "3.14" and -2.5 shows "(-2.50)".
        */
       static DecimalFormat wnformatter = new DecimalFormat("#0.00;(-#0.00)");

       /**
        * Static so refresh_bacnet_var can reach them without an instance; index i is slot i, bound
        * to ids numbered from 1, so bacVarAdd1 is slot 0.
        */
       static TextView[] bacVarAdd = new TextView[20];
       static TextView[] bacVarName = new TextView[20];
       static TextView[] bacVarVal = new TextView[20];
 
 
        @Override
         protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_bacnet_variables);
 
            // The lookups and the first refresh share one try, so a failure skips the rest of this
            // block while the back button below is still wired.
            try {
             bacVarAdd[0]=(TextView )findViewById(R.id.bacVarAdd1);
             bacVarAdd[1]=(TextView )findViewById(R.id.bacVarAdd2);
             bacVarAdd[2]=(TextView )findViewById(R.id.bacVarAdd3);
             bacVarAdd[3]=(TextView )findViewById(R.id.bacVarAdd4);
             bacVarAdd[4]=(TextView )findViewById(R.id.bacVarAdd5);
             bacVarAdd[5]=(TextView )findViewById(R.id.bacVarAdd6);
             bacVarAdd[6]=(TextView )findViewById(R.id.bacVarAdd7);
             bacVarAdd[7]=(TextView )findViewById(R.id.bacVarAdd8);
             bacVarAdd[8]=(TextView )findViewById(R.id.bacVarAdd9);
             bacVarAdd[9]=(TextView )findViewById(R.id.bacVarAdd10);
             bacVarAdd[10]=(TextView )findViewById(R.id.bacVarAdd11);
             bacVarAdd[11]=(TextView )findViewById(R.id.bacVarAdd12);
             bacVarAdd[12]=(TextView )findViewById(R.id.bacVarAdd13);
             bacVarAdd[13]=(TextView )findViewById(R.id.bacVarAdd14);
             bacVarAdd[14]=(TextView )findViewById(R.id.bacVarAdd15);
             bacVarAdd[15]=(TextView )findViewById(R.id.bacVarAdd16);
             bacVarAdd[16]=(TextView )findViewById(R.id.bacVarAdd17);
             bacVarAdd[17]=(TextView )findViewById(R.id.bacVarAdd18);
             bacVarAdd[18]=(TextView )findViewById(R.id.bacVarAdd19);
             bacVarAdd[19]=(TextView )findViewById(R.id.bacVarAdd20);



             bacVarName[0]=(TextView )findViewById(R.id.bacVarName1);
             bacVarName[1]=(TextView )findViewById(R.id.bacVarName2);
             bacVarName[2]=(TextView )findViewById(R.id.bacVarName3);
             bacVarName[3]=(TextView )findViewById(R.id.bacVarName4);
             bacVarName[4]=(TextView )findViewById(R.id.bacVarName5);
             bacVarName[5]=(TextView )findViewById(R.id.bacVarName6);
             bacVarName[6]=(TextView )findViewById(R.id.bacVarName7);
             bacVarName[7]=(TextView )findViewById(R.id.bacVarName8);
             bacVarName[8]=(TextView )findViewById(R.id.bacVarName9);
             bacVarName[9]=(TextView )findViewById(R.id.bacVarName10);
             bacVarName[10]=(TextView )findViewById(R.id.bacVarName11);
             bacVarName[11]=(TextView )findViewById(R.id.bacVarName12);
             bacVarName[12]=(TextView )findViewById(R.id.bacVarName13);
             bacVarName[13]=(TextView )findViewById(R.id.bacVarName14);
             bacVarName[14]=(TextView )findViewById(R.id.bacVarName15);
             bacVarName[15]=(TextView )findViewById(R.id.bacVarName16);
             bacVarName[16]=(TextView )findViewById(R.id.bacVarName17);
             bacVarName[17]=(TextView )findViewById(R.id.bacVarName18);
             bacVarName[18]=(TextView )findViewById(R.id.bacVarName19);
             bacVarName[19]=(TextView )findViewById(R.id.bacVarName20);

             bacVarVal[0]=(TextView )findViewById(R.id.bacVarVal1);
             bacVarVal[1]=(TextView )findViewById(R.id.bacVarVal2);
             bacVarVal[2]=(TextView )findViewById(R.id.bacVarVal3);
             bacVarVal[3]=(TextView )findViewById(R.id.bacVarVal4);
             bacVarVal[4]=(TextView )findViewById(R.id.bacVarVal5);
             bacVarVal[5]=(TextView )findViewById(R.id.bacVarVal6);
             bacVarVal[6]=(TextView )findViewById(R.id.bacVarVal7);
             bacVarVal[7]=(TextView )findViewById(R.id.bacVarVal8);
             bacVarVal[8]=(TextView )findViewById(R.id.bacVarVal9);
             bacVarVal[9]=(TextView )findViewById(R.id.bacVarVal10);
             bacVarVal[10]=(TextView )findViewById(R.id.bacVarVal11);
             bacVarVal[11]=(TextView )findViewById(R.id.bacVarVal12);
             bacVarVal[12]=(TextView )findViewById(R.id.bacVarVal13);
             bacVarVal[13]=(TextView )findViewById(R.id.bacVarVal14);
             bacVarVal[14]=(TextView )findViewById(R.id.bacVarVal15);
             bacVarVal[15]=(TextView )findViewById(R.id.bacVarVal16);
             bacVarVal[16]=(TextView )findViewById(R.id.bacVarVal17);
             bacVarVal[17]=(TextView )findViewById(R.id.bacVarVal18);
             bacVarVal[18]=(TextView )findViewById(R.id.bacVarVal19);
             bacVarVal[19]=(TextView )findViewById(R.id.bacVarVal20);

                // Fills the rows once; later updates need further calls to refresh_bacnet_var.
                refresh_bacnet_var() ;

            } catch (RuntimeException e) { }



            ImageButton backBoton = (ImageButton) findViewById(R.id.buttonbackbacvar);
            backBoton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
               }
           });
    } // onCreate

    // Returns the last number of a dotted IP address, or "" if it has not four parts
    static String get_last_ip_no(String ipa)
    {
        String last_no="";
        String splitip[] ;
        ipa = ipa.replace('.',',');
        splitip = ipa.split(",");
        if ( splitip.length == 4 ) {
            last_no = splitip[3] ;
        }
        return(last_no);
    }

     /**
      * Rewrites only the rows of slots whose defined flag is set; rows of undefined slots keep
      * whatever text they had. Any runtime exception, such as a null row view, ends the loop
      * silently at that slot.
      */
     public static void refresh_bacnet_var()
     {
         try {
         for ( int i = 0; i < 20 ; i++ ) {
            if (  Bacnet_GCOP.bacnet_vars[i].defined )    {

                 if ( Bacnet_GCOP.bacnet_vars[i].dlen > 0 )
                    bacVarAdd[i].setText(get_last_ip_no(Bacnet_GCOP.bacnet_vars[i].bac_add) + "_" + Byte.toString(Bacnet_GCOP.bacnet_vars[i].dadr));
                 else
                    bacVarAdd[i].setText(get_last_ip_no(Bacnet_GCOP.bacnet_vars[i].bac_add));

                 bacVarName[i].setText(Bacnet_GCOP.bacnet_vars[i].namevar);
                 // The value goes through wnformatter, so 21.456 shows "21.46".
                 bacVarVal[i].setText(wnformatter.format(Bacnet_GCOP.bacnet_vars[i].values));
           } // if defined
         }
        }   catch (NullPointerException ex) {
        } catch(IllegalArgumentException ie) {
        } catch (RuntimeException e) { }
     } 

    @Override
    protected void onPause() {
            super.onPause();
            // Cleared on leaving the foreground and set again in onResume below.
            Optimizer.bacnetvar_present = false ;
    }  

      @Override
      protected void onResume() {
          super.onResume();
          Optimizer.bacnetvar_present = true ;
      }

  // Overrides
 
    @Override
    public void onBackPressed() {
            // System back only shows a hint; the screen closes through the back image button,
            // which calls finish.
            Toast.makeText(this,"Use BACK button to return Main Menu",Toast.LENGTH_LONG).show();
    }                                  

}
