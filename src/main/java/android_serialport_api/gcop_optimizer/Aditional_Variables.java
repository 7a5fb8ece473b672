/*
 * Lets the user edit a staging copy of twenty BACnet variable slots before they reach the live
 * table Bacnet_GCOP.bacnet_vars. init_config_additional fills the static staging array from the
 * live one, and onCreate shows it. Each row button hands its slot to Variable_Definition through
 * Variable_Definition.current_device_object and starts that activity, and onActivityResult copies
 * an accepted edit back into staging and raises the unsaved flag salvar. update_config_additional
 * writes staging into the live table and clears salvar, while the leave button asks whether to
 * save when salvar is set.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class Aditional_Variables extends Activity implements View.OnClickListener  {

	/**
	 * Request code for the Variable_Definition launch; onActivityResult ignores any result that
	 * does not carry it.
	 */
	private static final int REQUEST_CODE = 17;
    Button saveButton;
    public ImageButton button_discoverAV;
    /**
     * Unsaved-edit flag: set by onActivityResult after an accepted edit, cleared by onCreate and
     * by update_config_additional. It is static so the static update method can reset it.
     */
    static boolean salvar=false;

    /**
     * Row widgets indexed by slot 0 to 19. onClick uses a button's tag as the slot index, so the
     * tag on setvar_i[i] has to be i for the matching row and staging entry to be edited.
     */
    TextView[] add_i = new TextView[20];
    TextView[] name_i = new TextView[20];
    Button[] setvar_i = new Button[20];

    /**
     * Static handle on the running activity, used by the toasts shown from the click listeners.
     */
    static Context cxt;
    /**
     * Staging copy of the live slots, filled by init_config_additional; slots stay null until it
     * runs, and edits made here reach Bacnet_GCOP.bacnet_vars only through
     * update_config_additional.
     */
    static  Bacnet_GCOP.tobject_data[] bacnet_vars_tem = new Bacnet_GCOP.tobject_data[20];
    /**
     * Slot chosen in onClick, kept so onActivityResult knows which staging entry the returned edit
     * belongs to.
     */
    int index_tag = 0;
	/**
	 * Set true by onActivityResult once an edited slot gets a non-empty address.
	 */
	static Boolean defined_bacnet_vars_tem = false;
    /**
     * Save prompt for leaving with unsaved edits; it is built at the end of onCreate, which
     * finishes before any click can reach it.
     */
    AlertDialog.Builder builder1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                          WindowManager.LayoutParams.FLAG_FULLSCREEN);	
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 setContentView(R.layout.aditional_variables);
		 
		 cxt=this;
		 // salvar is static and outlives any earlier instance, so it is reset on every creation of
		 // this screen.
		 salvar = false;


         // The leave button closes at once when nothing is pending; otherwise the Yes/No dialog
         // built below decides, and both of its answers finish the activity.
         button_discoverAV = (ImageButton) findViewById(R.id.button_discoverAV);
         button_discoverAV.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 // Ask to save pending changes before leaving
                 if ( salvar ) {
                     builder1.show() ;
                 } else finish();

             }
         });


		// Saves without leaving; this listener does not change salvar itself.
		saveButton = (Button) findViewById(R.id.saveConfig2);
		saveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                // Save data files..
                        	Chiller_Variables.save_config();
                                Toast.makeText(cxt, "Configuration file was saved..", Toast.LENGTH_LONG).show();
                        }
                });
		
		
		  // The twenty address labels are looked up one id at a time, so adding a row means adding
		  // an id here and in the two blocks that follow.
		  add_i[0]=(TextView )findViewById(R.id.add_0);
		  add_i[1]=(TextView )findViewById(R.id.add_1);
		  add_i[2]=(TextView )findViewById(R.id.add_2);
		  add_i[3]=(TextView )findViewById(R.id.add_3);
		  add_i[4]=(TextView )findViewById(R.id.add_4);
		  add_i[5]=(TextView )findViewById(R.id.add_5);
		  add_i[6]=(TextView )findViewById(R.id.add_6);
		  add_i[7]=(TextView )findViewById(R.id.add_7);
		  add_i[8]=(TextView )findViewById(R.id.add_8);
		  add_i[9]=(TextView )findViewById(R.id.add_9);
		  add_i[10]=(TextView )findViewById(R.id.add_10);
		  add_i[11]=(TextView )findViewById(R.id.add_11);
		  add_i[12]=(TextView )findViewById(R.id.add_12);
		  add_i[13]=(TextView )findViewById(R.id.add_13);
		  add_i[14]=(TextView )findViewById(R.id.add_14);
		  add_i[15]=(TextView )findViewById(R.id.add_15);
		  add_i[16]=(TextView )findViewById(R.id.add_16);
		  add_i[17]=(TextView )findViewById(R.id.add_17);
		  add_i[18]=(TextView )findViewById(R.id.add_18);
		  add_i[19]=(TextView )findViewById(R.id.add_19);

 		  name_i[0]=(TextView )findViewById(R.id.name_0);
      	  name_i[1]=(TextView )findViewById(R.id.name_1);
      	  name_i[2]=(TextView )findViewById(R.id.name_2);
      	  name_i[3]=(TextView )findViewById(R.id.name_3);
      	  name_i[4]=(TextView )findViewById(R.id.name_4);
      	  name_i[5]=(TextView )findViewById(R.id.name_5);
      	  name_i[6]=(TextView )findViewById(R.id.name_6);
      	  name_i[7]=(TextView )findViewById(R.id.name_7);
      	  name_i[8]=(TextView )findViewById(R.id.name_8);
      	  name_i[9]=(TextView )findViewById(R.id.name_9);
      	  name_i[10]=(TextView )findViewById(R.id.name_10);
      	  name_i[11]=(TextView )findViewById(R.id.name_11);
      	  name_i[12]=(TextView )findViewById(R.id.name_12);
      	  name_i[13]=(TextView )findViewById(R.id.name_13);
      	  name_i[14]=(TextView )findViewById(R.id.name_14);
      	  name_i[15]=(TextView )findViewById(R.id.name_15);
      	  name_i[16]=(TextView )findViewById(R.id.name_16);
      	  name_i[17]=(TextView )findViewById(R.id.name_17);
      	  name_i[18]=(TextView )findViewById(R.id.name_18);
      	  name_i[19]=(TextView )findViewById(R.id.name_19);

 		  // Every row button reports to this activity's onClick, which tells the rows apart by
 		  // view tag, not by id.
 		  setvar_i[0]=(Button) findViewById(R.id.setvar_0);
      	 setvar_i[0].setOnClickListener(this);
		  setvar_i[1]=(Button) findViewById(R.id.setvar_1);
		  setvar_i[1].setOnClickListener(this);
		  setvar_i[2]=(Button) findViewById(R.id.setvar_2);
		  setvar_i[2].setOnClickListener(this);
		  setvar_i[3]=(Button) findViewById(R.id.setvar_3);
		  setvar_i[3].setOnClickListener(this);
		  setvar_i[4]=(Button) findViewById(R.id.setvar_4);
		  setvar_i[4].setOnClickListener(this);
		  setvar_i[5]=(Button) findViewById(R.id.setvar_5);
		  setvar_i[5].setOnClickListener(this);
		  setvar_i[6]=(Button) findViewById(R.id.setvar_6);
		  setvar_i[6].setOnClickListener(this);
		  setvar_i[7]=(Button) findViewById(R.id.setvar_7);
		  setvar_i[7].setOnClickListener(this);
		  setvar_i[8]=(Button) findViewById(R.id.setvar_8);
		  setvar_i[8].setOnClickListener(this);
		  setvar_i[9]=(Button) findViewById(R.id.setvar_9);
		  setvar_i[9].setOnClickListener(this);
		  setvar_i[10]=(Button) findViewById(R.id.setvar_10);
		  setvar_i[10].setOnClickListener(this);
		  setvar_i[11]=(Button) findViewById(R.id.setvar_11);
		  setvar_i[11].setOnClickListener(this);
		  setvar_i[12]=(Button) findViewById(R.id.setvar_12);
		  setvar_i[12].setOnClickListener(this);
		  setvar_i[13]=(Button) findViewById(R.id.setvar_13);
		  setvar_i[13].setOnClickListener(this);
		  setvar_i[14]=(Button) findViewById(R.id.setvar_14);
		  setvar_i[14].setOnClickListener(this);
		  setvar_i[15]=(Button) findViewById(R.id.setvar_15);
		  setvar_i[15].setOnClickListener(this);
		  setvar_i[16]=(Button) findViewById(R.id.setvar_16);
		  setvar_i[16].setOnClickListener(this);
		  setvar_i[17]=(Button) findViewById(R.id.setvar_17);
		  setvar_i[17].setOnClickListener(this);
		  setvar_i[18]=(Button) findViewById(R.id.setvar_18);
		  setvar_i[18].setOnClickListener(this);
		  setvar_i[19]=(Button) findViewById(R.id.setvar_19);
		  setvar_i[19].setOnClickListener(this);

          // Runs only after all three widget arrays are filled, since it writes into name_i and
          // add_i for every slot.
          update_data_display();
 
        // Yes saves then closes, No closes without saving; a cancel by back or outside touch,
        // allowed by setCancelable, just hides the dialog and keeps the screen open.
        builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Data has not being saved. Do you want to save it?");
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save data files..
                        Chiller_Variables.save_config();
                        Toast.makeText(cxt, "Configuration file was saved..", Toast.LENGTH_LONG).show();
                        dialog.cancel();
                        finish() ;
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

	}
	  /**
	   * Redraws all twenty rows from bacnet_vars_tem: a slot with a non-blank address shows its
	   * name and a short address, any other slot gets empty labels. Any RuntimeException, such as
	   * the NullPointerException from a slot that init_config_additional never filled, ends the
	   * loop silently and leaves the remaining rows as they were.
	   */
	  void update_data_display()
      {
		  String allp;
          int ip,lf;

		  try {
              allp="";
              for ( byte i = 0; i < 20 ; i++ ) {
                  if (!bacnet_vars_tem[i].bac_add.trim().equals("")) {
                     name_i[i].setText(bacnet_vars_tem[i].namevar);
                     // Show the last part of the address
                     ip=bacnet_vars_tem[i].bac_add.lastIndexOf(".");
                     lf=bacnet_vars_tem[i].bac_add.length();
                     if ( lf >= ip ) {
                         allp = bacnet_vars_tem[i].bac_add.substring(ip + 1, lf).trim();
                     }
                     // A positive dlen appends the dadr byte after an underscore, so the example
                     // above with dlen 1 and dadr 7 shows "45_7".
                     if ( bacnet_vars_tem[i].dlen>0  ) {
                         allp=allp+"_"+Byte.toString(bacnet_vars_tem[i].dadr);
                     }
                       add_i[i].setText(allp);
                } else {
                     name_i[i].setText("");
                     add_i[i].setText("");
                 }
              } // for  i 

 		  } catch (RuntimeException e) {		}

	  }
      // Overrides
      @Override
      public void onBackPressed() {
          // System back is intercepted and only shows a hint, so the leave button with its
          // unsaved-data prompt is the way out of this screen.
          Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
      }

    @Override
    public void onClick(View v) {
        int ip;
        // The view tag holds the slot number as text; a missing or non-numeric tag throws here
        // before anything is copied.
        index_tag=Integer.parseInt(v.getTag().toString());

        ip=index_tag;
        // Copy the slot field by field into the shared object that Variable_Definition edits, so
        // the editor starts from this slot's values.
        Variable_Definition.current_device_object.bac_add=bacnet_vars_tem[ip].bac_add ;
        Variable_Definition.current_device_object.namevar=bacnet_vars_tem[ip].namevar ;
        for ( int i = 0; i < 4 ; i++ )
            Variable_Definition.current_device_object.objident[i]=bacnet_vars_tem[ip].objident[i] ;
        // objint packs the low 22 bits of the four identifier bytes, high byte first, with
        // objident[0] dropped and objident[1] cut to 6 bits. Example: bytes {0, 65, 1, 2} give (65
        // & 63) * 65536 + 1 * 256 + 2 = 65536 + 258 = 65794.
        Variable_Definition.current_device_object.objint=((Variable_Definition.current_device_object.objident[1] & 63) * 65536)+
                ((Variable_Definition.current_device_object.objident[2] & 255) * 256 )+(Variable_Definition.current_device_object.objident[3] & 255);
        Variable_Definition.current_device_object.Devport=bacnet_vars_tem[ip].Devport ;
        Variable_Definition.current_device_object.objtype=bacnet_vars_tem[ip].objtype ;
        Variable_Definition.current_device_object.dadr=bacnet_vars_tem[ip].dadr ;
        Variable_Definition.current_device_object.dlen=bacnet_vars_tem[ip].dlen ;
        Variable_Definition.current_device_object.dnet=bacnet_vars_tem[ip].dnet ;
        Variable_Definition.current_device_object.apdu=bacnet_vars_tem[ip].apdu ;
        Variable_Definition.current_device_object.unit=bacnet_vars_tem[ip].unit ;
        Intent i = new Intent(this, Variable_Definition.class);
        // The outcome comes back through onActivityResult, which checks
        // Variable_Definition.accepted_value rather than the result code.
        startActivityForResult(i, REQUEST_CODE);
    }

    /**
     * Applies an accepted edit to the staging slot chosen in onClick. Acceptance is read from the
     * static Variable_Definition.accepted_value, which is cleared at once so a later return cannot
     * apply the same edit twice; resultCode and data are not used.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        int ip,dotpos,lf;
        String allp	;
        allp="";
        if (requestCode == REQUEST_CODE && Variable_Definition.accepted_value) {
            Variable_Definition.accepted_value = false;
            salvar = true ;
            ip = index_tag ;
            // The address is trimmed here, so the empty check below agrees with the trimmed test
            // in update_data_display.
            bacnet_vars_tem[ip].bac_add=Variable_Definition.current_device_object.bac_add.trim();
            bacnet_vars_tem[ip].namevar=Variable_Definition.current_device_object.namevar;
            for ( int i = 0; i < 4 ; i++ )
                bacnet_vars_tem[ip].objident[i]=Variable_Definition.current_device_object.objident[i] ;
            bacnet_vars_tem[ip].Devport=Variable_Definition.current_device_object.Devport;
            bacnet_vars_tem[ip].objtype=Variable_Definition.current_device_object.objtype ;
            bacnet_vars_tem[ip].dadr=Variable_Definition.current_device_object.dadr ;
            bacnet_vars_tem[ip].dlen=Variable_Definition.current_device_object.dlen ;
            bacnet_vars_tem[ip].dnet=Variable_Definition.current_device_object.dnet ;
            bacnet_vars_tem[ip].apdu=Variable_Definition.current_device_object.apdu  ;
            bacnet_vars_tem[ip].unit=Variable_Definition.current_device_object.unit ;

            // A slot with an address is marked defined with prot 1; a blank address marks it
            // undefined and clears its row, while the other copied fields are still kept.
            if ( !bacnet_vars_tem[ip].bac_add.equals("") ) {
                bacnet_vars_tem[ip].defined = true ;
                bacnet_vars_tem[ip].prot = 1 ;
                defined_bacnet_vars_tem = true ;
                name_i[ip].setText(bacnet_vars_tem[ip].namevar);
                 // Same short-address rule as update_data_display: the text after the last dot,
                 // plus "_" and dadr when dlen is positive.
                 dotpos=bacnet_vars_tem[ip].bac_add.lastIndexOf(".");
                 lf=bacnet_vars_tem[ip].bac_add.length();
                 if ( lf >= dotpos ) {
                     allp = bacnet_vars_tem[ip].bac_add.substring(dotpos + 1, lf).trim();
                 }
                 if ( bacnet_vars_tem[ip].dlen>0  ) {
                     allp=allp+"_"+Byte.toString(bacnet_vars_tem[ip].dadr);
                 }
                 add_i[ip].setText(allp);
            } else {
                bacnet_vars_tem[ip].defined = false ;
                name_i[ip].setText("");
                add_i[ip].setText("");
            }

        }   
    }

    /**
     * Fills bacnet_vars_tem with fresh objects and a fresh four-byte objident per slot, copying
     * each field from Bacnet_GCOP.bacnet_vars, so staging has its own objects and identifier
     * arrays. Call it before opening this activity, or update_data_display meets null slots and
     * the rows stay blank. A RuntimeException, such as a null live slot, ends the loop silently
     * and leaves the later staging slots as they were.
     */
    public static void init_config_additional()
    {
 
        try {
            for ( int ip = 0 ; ip < 20 ; ip++) {
                bacnet_vars_tem[ip] = new Bacnet_GCOP.tobject_data();
                bacnet_vars_tem[ip].bac_add = Bacnet_GCOP.bacnet_vars[ip].bac_add ;
                bacnet_vars_tem[ip].namevar = Bacnet_GCOP.bacnet_vars[ip].namevar ;
                bacnet_vars_tem[ip].objident = new byte[4] ;
		        for ( int i = 0; i < 4 ; i++ ) {
                    bacnet_vars_tem[ip].objident[i] = Bacnet_GCOP.bacnet_vars[ip].objident[i];
                 }
                bacnet_vars_tem[ip].Devport = Bacnet_GCOP.bacnet_vars[ip].Devport ;
                bacnet_vars_tem[ip].objtype = Bacnet_GCOP.bacnet_vars[ip].objtype ;
                bacnet_vars_tem[ip].defined = Bacnet_GCOP.bacnet_vars[ip].defined ;
                bacnet_vars_tem[ip].dadr = Bacnet_GCOP.bacnet_vars[ip].dadr ;
                bacnet_vars_tem[ip].dlen = Bacnet_GCOP.bacnet_vars[ip].dlen ;
                bacnet_vars_tem[ip].dnet = Bacnet_GCOP.bacnet_vars[ip].dnet ;
                bacnet_vars_tem[ip].apdu = Bacnet_GCOP.bacnet_vars[ip].apdu ;
                bacnet_vars_tem[ip].unit = Bacnet_GCOP.bacnet_vars[ip].unit ;
                bacnet_vars_tem[ip].prot = Bacnet_GCOP.bacnet_vars[ip].prot ;
            } // for ip
        } catch (RuntimeException e) {  } 

    } // init


    /**
     * Commits the staging slots into the existing Bacnet_GCOP.bacnet_vars objects field by field,
     * objident byte by byte, after clearing salvar. The live slots must already exist; a
     * RuntimeException stops the copy silently at that slot, so later slots are not committed.
     */
    public static void update_config_additional()
    {

        try {
            salvar = false ;
            for ( int ip=0 ; ip < 20 ; ip++) {
                Bacnet_GCOP.bacnet_vars[ip].bac_add=bacnet_vars_tem[ip].bac_add ;
                Bacnet_GCOP.bacnet_vars[ip].namevar=bacnet_vars_tem[ip].namevar ;
                for ( int i=0 ; i < 4 ; i++ )
                    Bacnet_GCOP.bacnet_vars[ip].objident[i]=bacnet_vars_tem[ip].objident[i] ;
                Bacnet_GCOP.bacnet_vars[ip].Devport = bacnet_vars_tem[ip].Devport ;
                Bacnet_GCOP.bacnet_vars[ip].objtype=bacnet_vars_tem[ip].objtype ;
                Bacnet_GCOP.bacnet_vars[ip].defined=bacnet_vars_tem[ip].defined ;
                Bacnet_GCOP.bacnet_vars[ip].apdu = bacnet_vars_tem[ip].apdu ;
                Bacnet_GCOP.bacnet_vars[ip].unit = bacnet_vars_tem[ip].unit ;
                Bacnet_GCOP.bacnet_vars[ip].dnet = bacnet_vars_tem[ip].dnet ;
                Bacnet_GCOP.bacnet_vars[ip].dlen = bacnet_vars_tem[ip].dlen ;
                Bacnet_GCOP.bacnet_vars[ip].dadr = bacnet_vars_tem[ip].dadr ;
                Bacnet_GCOP.bacnet_vars[ip].prot = bacnet_vars_tem[ip].prot ;
            } // for ip
        } catch (RuntimeException e) {  } 

    }
 
}
