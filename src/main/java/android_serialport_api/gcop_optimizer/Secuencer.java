/*
 * Shows and edits the state of up to four chillers held in Bacnet_GCOP.supervisor, on a
 * full-screen landscape page split into two ViewFlipper pages. onCreate binds every view into a
 * static field and wires listeners that write toggle states straight into supervisor arrays and
 * call Bacnet_GCOP.Commands_Changed(). It ends with one refresh_SEC call. refresh_SEC is public
 * and static and copies supervisor readings into those views; only the first call after each
 * onCreate (firstshow_sec) also loads the editable fields and toggles. get_commands_SEC reads the
 * edited fields back into supervisor, and SEC_present records whether the screen is between
 * onResume and onPause.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Secuencer extends Activity {
    /**
     * Flipper holding the two detail pages, indexes 0 and 1; it is static so the listeners and the
     * static refresh code reach the same instance, and pantalla records which page is shown.
     */
    private static ViewFlipper vf;
    public static ImageButton button_right, button_discoverSeq;
    /**
     * Read-only displays filled on every refresh_SEC call; a suffix 1 to 4 is the chiller number,
     * which maps to index 0 to 3 in the supervisor arrays.
     */
    static TextView evaluationSeq, Cap_cal1, Cap_cal2, Cap_cal3, Cap_cal4, Ton_cal1, Ton_cal2, Ton_cal3,
            Ton_cal4, Cap_Real1, Cap_Real2, Cap_Real3, Cap_Real4, EntT1, EntT2, EntT3,
            EntT4, SalT1, SalT2, SalT3, SalT4, actualSP1, actualSP2, actualSP3, actualSP4,
            EntCW1, EntCW2, EntCW3, EntCW4, SalCW1, SalCW2, SalCW3, SalCW4,
            mixTemp, lastError, currentOrder,promLWTSP;
    /**
     * The activity created most recently, used by the static methods and the touch listener for
     * toasts, animations and the window service.
     */
    static Context cxt;
    /**
     * Shared number format for every displayed and edited float, built in onCreate; it must exist
     * before refresh_SEC or get_commands_SEC runs, or the formatting calls throw and are swallowed
     * by their catch blocks.
     */
    static DecimalFormat formatter;
    /**
     * Editable parameters that the first-show branch of refresh_SEC fills once and
     * get_commands_SEC parses back into supervisor.
     */
    static EditText secOrder, delayFB, waitTimeON, waitTimeOFF, delayTime,
            maxCap, minSPcontrol, timeoutStep, Chiller1_MaxCap,
            Chiller2_MaxCap, Chiller3_MaxCap, Chiller4_MaxCap,
            Chiller1_TonRef, Chiller2_TonRef, Chiller3_TonRef, Chiller4_TonRef;
    /**
     * Both send buttons run the same get_commands_SEC, one on each flipper page.
     */
    static Button SendData3, SendData4;
    /**
     * Per-chiller toggles plus the global override, control-enable and averaging toggles; the
     * per-chiller ones for chillers beyond cant_chiller are hidden on first show.
     */
    static ToggleButton EnaAve1, EnaAve2, EnaAve3, EnaAve4, EnaSec1, EnaSec2, EnaSec3, EnaSec4,
            Manual1, Manual2, Manual3, Manual4, secOverride, secHab, promHab;
    /**
     * Status icons per chiller; refresh_SEC chooses each drawable from a 0 or non-zero supervisor
     * flag, and clears them for chillers beyond cant_chiller.
     */
    static ImageView alarmC1, accionC1, statusC1, CHWpump1, CWpump1, commsC1,
            alarmC2, accionC2, statusC2, CHWpump2, CWpump2, commsC2,
            alarmC3, accionC3, statusC3, CHWpump3, CWpump3, commsC3,
            alarmC4, accionC4, statusC4, CHWpump4, CWpump4, commsC4;
    /**
     * True while this screen is in the foreground: set in onCreate and onResume, cleared in
     * onPause.
     */
    public static boolean SEC_present = false;
    /**
     * Index of the flipper page on display, 0 or 1; changed only together with
     * vf.setDisplayedChild so the two stay in step.
     */
    int pantalla = 0;
    /**
     * Coordinates of the last ACTION_DOWN, kept between the down and up events of a swipe, with
     * their share of the display size in percent.
     */
    static float initx = 0, inity = 0, percentx = 0, percenty = 0;
    /**
     * Makes refresh_SEC load editable fields and toggles only on its first call after onCreate, so
     * later periodic refreshes leave values the user is editing untouched.
     */
    static boolean firstshow_sec = true;
    /**
     * ScreenSec receives the swipe listener; tapping hideKey5 toggles the soft keyboard.
     */
    LinearLayout ScreenSec, hideKey5;
    InputMethodManager imm; 

    /**
     * Builds the window, binds all views, installs the listeners and finishes with one refresh_SEC
     * call that loads every field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why the title and
        // fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_secuencer);
		// Keeps the soft keyboard closed when the screen opens even though the layout has
		// EditTexts; hideKey5 opens it on demand.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        // cxt must be set before the listeners and refresh_SEC run, since they use it for
        // animations and toasts.
        cxt = this;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        SEC_present = true;
        // Reset on every creation so the refresh at the end of onCreate loads the editable fields
        // again for the new views.
        firstshow_sec = true;
        // Forces '.' as decimal separator whatever the device locale, so displayed values always
        // read like 7.46; with grouping off, 1234.5 shows as 1234.50 and -0.5 as -0.50.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        formatter = new DecimalFormat("#0.00;-#0.00", otherSymbols);
        formatter.setGroupingUsed(false);
        evaluationSeq = (TextView) findViewById(R.id.evaluationSeq);
        Chiller1_MaxCap = (EditText) findViewById(R.id.Chiller1_MaxCap);
        Chiller2_MaxCap = (EditText) findViewById(R.id.Chiller2_MaxCap);
        Chiller3_MaxCap = (EditText) findViewById(R.id.Chiller3_MaxCap);
        Chiller4_MaxCap = (EditText) findViewById(R.id.Chiller4_MaxCap);
        Chiller1_TonRef = (EditText) findViewById(R.id.Chiller1_TonRef);
        Chiller2_TonRef = (EditText) findViewById(R.id.Chiller2_TonRef);
        Chiller3_TonRef = (EditText) findViewById(R.id.Chiller3_TonRef);
        Chiller4_TonRef = (EditText) findViewById(R.id.Chiller4_TonRef);
        Cap_cal1 = (TextView) findViewById(R.id.Cap_cal1);
        Cap_cal2 = (TextView) findViewById(R.id.Cap_cal2);
        Cap_cal3 = (TextView) findViewById(R.id.Cap_cal3);
        Cap_cal4 = (TextView) findViewById(R.id.Cap_cal4);
        Ton_cal1 = (TextView) findViewById(R.id.Ton_cal1);
        Ton_cal2 = (TextView) findViewById(R.id.Ton_cal2);
        Ton_cal3 = (TextView) findViewById(R.id.Ton_cal3);
        Ton_cal4 = (TextView) findViewById(R.id.Ton_cal4);
        Cap_Real1 = (TextView) findViewById(R.id.Cap_Real1);
        Cap_Real2 = (TextView) findViewById(R.id.Cap_Real2);
        Cap_Real3 = (TextView) findViewById(R.id.Cap_Real3);
        Cap_Real4 = (TextView) findViewById(R.id.Cap_Real4);
        alarmC1 = (ImageView) findViewById(R.id.alarmC1);
        alarmC2 = (ImageView) findViewById(R.id.alarmC2);
        alarmC3 = (ImageView) findViewById(R.id.alarmC3);
        alarmC4 = (ImageView) findViewById(R.id.alarmC4);
        accionC1 = (ImageView) findViewById(R.id.accionC1);
        accionC2 = (ImageView) findViewById(R.id.accionC2);
        accionC3 = (ImageView) findViewById(R.id.accionC3);
        accionC4 = (ImageView) findViewById(R.id.accionC4);
        statusC1 = (ImageView) findViewById(R.id.statusC1);
        statusC2 = (ImageView) findViewById(R.id.statusC2);
        statusC3 = (ImageView) findViewById(R.id.statusC3);
        statusC4 = (ImageView) findViewById(R.id.statusC4);
        EnaAve1 = (ToggleButton) findViewById(R.id.EnaAve1);
        EnaAve2 = (ToggleButton) findViewById(R.id.EnaAve2);
        EnaAve3 = (ToggleButton) findViewById(R.id.EnaAve3);
        EnaAve4 = (ToggleButton) findViewById(R.id.EnaAve4);
        EnaSec1 = (ToggleButton) findViewById(R.id.EnaSec1);
        EnaSec2 = (ToggleButton) findViewById(R.id.EnaSec2);
        EnaSec3 = (ToggleButton) findViewById(R.id.EnaSec3);
        EnaSec4 = (ToggleButton) findViewById(R.id.EnaSec4);
        EntT1 = (TextView) findViewById(R.id.EntT1);
        EntT2 = (TextView) findViewById(R.id.EntT2);
        EntT3 = (TextView) findViewById(R.id.EntT3);
        EntT4 = (TextView) findViewById(R.id.EntT4);
        SalT1 = (TextView) findViewById(R.id.SalT1);
        SalT2 = (TextView) findViewById(R.id.SalT2);
        SalT3 = (TextView) findViewById(R.id.SalT3);
        SalT4 = (TextView) findViewById(R.id.SalT4);
        actualSP1 = (TextView) findViewById(R.id.actualSP1);
        actualSP2 = (TextView) findViewById(R.id.actualSP2);
        actualSP3 = (TextView) findViewById(R.id.actualSP3);
        actualSP4 = (TextView) findViewById(R.id.actualSP4);
        EntCW1 = (TextView) findViewById(R.id.EntCW1);
        EntCW2 = (TextView) findViewById(R.id.EntCW2);
        EntCW3 = (TextView) findViewById(R.id.EntCW3);
        EntCW4 = (TextView) findViewById(R.id.EntCW4);
        SalCW1 = (TextView) findViewById(R.id.SalCW1);
        SalCW2 = (TextView) findViewById(R.id.SalCW2);
        SalCW3 = (TextView) findViewById(R.id.SalCW3);
        SalCW4 = (TextView) findViewById(R.id.SalCW4);

        timeoutStep = (EditText) findViewById(R.id.timeoutStep);
        CHWpump1 = (ImageView) findViewById(R.id.CHWpump1);
        CHWpump2 = (ImageView) findViewById(R.id.CHWpump2);
        CHWpump3 = (ImageView) findViewById(R.id.CHWpump3);
        CHWpump4 = (ImageView) findViewById(R.id.CHWpump4);
        CWpump1 = (ImageView) findViewById(R.id.CWpump1);
        CWpump2 = (ImageView) findViewById(R.id.CWpump2);
        CWpump3 = (ImageView) findViewById(R.id.CWpump3);
        CWpump4 = (ImageView) findViewById(R.id.CWpump4);
        commsC1 = (ImageView) findViewById(R.id.commsC1);
        commsC2 = (ImageView) findViewById(R.id.commsC2);
        commsC3 = (ImageView) findViewById(R.id.commsC3);
        commsC4 = (ImageView) findViewById(R.id.commsC4);
        Manual1 = (ToggleButton) findViewById(R.id.Manual1);
        Manual2 = (ToggleButton) findViewById(R.id.Manual2);
        Manual3 = (ToggleButton) findViewById(R.id.Manual3);
        Manual4 = (ToggleButton) findViewById(R.id.Manual4);
        SendData3 = (Button) findViewById(R.id.SendData3);
        secOrder = (EditText) findViewById(R.id.secOrder);
        secOverride = (ToggleButton) findViewById(R.id.secOverride);
        secHab = (ToggleButton) findViewById(R.id.secHab);
        // When the plant is not started (start_plant not 1) the control-enable toggle and all four
        // manual toggles are locked; when it is started only secHab is enabled here, and the
        // manual toggles get their state in refresh_SEC's first-show branch.
        if (Bacnet_GCOP.supervisor.start_plant == 1) {
            secHab.setEnabled(true);
        } else {
            secHab.setEnabled(false);
            Manual1.setEnabled(false);
            Manual2.setEnabled(false);
            Manual3.setEnabled(false);
            Manual4.setEnabled(false);
        }
        promHab = (ToggleButton) findViewById(R.id.promHab);
        delayFB = (EditText) findViewById(R.id.delayFB);
        waitTimeON = (EditText) findViewById(R.id.waitTimeON);
        waitTimeOFF = (EditText) findViewById(R.id.waitTimeOFF);
        delayTime = (EditText) findViewById(R.id.delayTime);
        maxCap = (EditText) findViewById(R.id.maxCap);
        minSPcontrol = (EditText) findViewById(R.id.minSPcontrol);
        mixTemp = (TextView) findViewById(R.id.mixTemp);
        promLWTSP = (TextView) findViewById(R.id.promLWTSP);
        lastError = (TextView) findViewById(R.id.lastError);
        currentOrder = (TextView) findViewById(R.id.currentOrder);
        SendData4 = (Button) findViewById(R.id.SendData4);
        // The in-animation is set before each page change because its direction depends on which
        // way the page moves.
        vf = (ViewFlipper) findViewById(R.id.detailsSec);
        vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
        ScreenSec = (LinearLayout) findViewById(R.id.ScreenSec);
        // Swipes anywhere on the screen layout flip pages through ScreenListenerTouch.
        ScreenSec.setOnTouchListener(new ScreenListenerTouch());
        button_right = (ImageButton) findViewById(R.id.button_right);
        // Flips between page 0 and page 1, swapping the arrow icon to point back and choosing
        // slide_left when moving to page 1 and slide_right when returning to page 0.
        button_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pantalla == 0) {
                    pantalla = 1;
                    vf.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.slide_left));
                    button_right.setImageResource(R.drawable.left_arrow);
                    vf.setDisplayedChild(1);
                } else if (pantalla == 1) {
                    pantalla = 0;
                    button_right.setImageResource(R.drawable.right_arrow);
                    vf.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.slide_right));
                    vf.setDisplayedChild(0);
                }
            }
        });
        button_discoverSeq = (ImageButton) findViewById(R.id.button_discoverSeq);
        // This button is the only path out of the screen, because onBackPressed only shows a
        // toast.
        button_discoverSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both send buttons parse and store every field through get_commands_SEC, unlike the
        // toggles below, which store their single value at once.
        SendData3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_commands_SEC();
            }
        });
        SendData4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_commands_SEC();
            }
        });
        // The averaging toggles of chillers 1 to 4 write Hab_Promedio[0..3] as 1 or 0 at the
        // moment of the click and signal the change, without waiting for a send button.
        EnaAve1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaAve1.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[0] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[0] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        EnaAve2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaAve2.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[1] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[1] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        EnaAve3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaAve3.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[2] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[2] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        EnaAve4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaAve4.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[3] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[3] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        // The sequencing toggles of chillers 1 to 4 write Hab_SC[0..3] as 1 or 0 immediately and
        // signal the change.
        EnaSec1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaSec1.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[0] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[0] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        EnaSec2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaSec2.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[1] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[1] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        EnaSec3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaSec3.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[2] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[2] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        EnaSec4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnaSec4.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[3] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[3] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        // The manual toggles of chillers 1 to 4 write accion_chiller[0..3] as 1 or 0 immediately;
        // they are enabled only while automatic control is off and the plant is started.
        Manual1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Manual1.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[0] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[0] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        Manual2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Manual2.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[1] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[1] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        Manual3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Manual3.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[2] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[2] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        Manual4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Manual4.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[3] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[3] = 0;
                }
                Bacnet_GCOP.Commands_Changed();
            }
        });
        // Turning override on or off also stores the order typed in secOrder. Each of the first
        // four characters fills its own slot, and only '1' to '4' give a chiller number, so "31x2"
        // gives {3,1,0,2}, and "5" gives {0,0,0,0}. Empty text leaves Secuencia as it was, but
        // override_sec is still updated.
        secOverride.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] ts = new byte[4];
                String s = secOrder.getText().toString().trim();
                if (s.length() > 0) {
                    for (int i = 0; i < 4; i++) {
                        ts[i] = 0;
                    }
                    // Only digits '1'..'4' are taken as chiller numbers
                    for (int i = 0; i < s.length() && i < 4; i++) {
                        // 0x31 to 0x34 are the ASCII codes of '1' to '4', so subtracting 0x30
                        // yields the chiller number 1 to 4.
                        byte b = (byte) s.charAt(i);
                        if (b > 0x30 && b < 0x35) {
                            ts[i] = (byte) (b - 0x30);
                        }
                    }
                    // All four slots are copied, so a shorter order clears the slots after it
                    // rather than keeping older entries.
                    for (int i = 0; i < 4; i++) {
                        Bacnet_GCOP.supervisor.Secuencia[i] = ts[i];
                    }
                }
                Bacnet_GCOP.supervisor.override_sec = secOverride.isChecked();
                Bacnet_GCOP.Commands_Changed();
            }
        });
        // Hab_Control follows the toggle, and the manual toggles are enabled exactly when
        // automatic control is off; secHab itself is only enabled while start_plant was 1 at the
        // last check in onCreate or refresh_SEC.
        secHab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bacnet_GCOP.supervisor.Hab_Control = secHab.isChecked();
                boolean est;
                if (Bacnet_GCOP.supervisor.Hab_Control) {
                    est = false;
                } else {
                    est = true;
                }
                Manual1.setEnabled(est);
                Manual2.setEnabled(est);
                Manual3.setEnabled(est);
                Manual4.setEnabled(est);
                Bacnet_GCOP.Commands_Changed();
            }
        });
        // Averaging mode follows the toggle at once and is signalled like the other toggles.
        promHab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bacnet_GCOP.supervisor.Is_prom = promHab.isChecked();
                Bacnet_GCOP.Commands_Changed();
            }
        });
		// Tapping this area shows or hides the soft keyboard, which is otherwise kept hidden by
		// the window's input mode.
		hideKey5 = (LinearLayout) findViewById(R.id.hideKey5);
        hideKey5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);
			}
		});
        // Runs after every view is bound; with firstshow_sec just set it loads both readings and
        // editable fields.
        refresh_SEC();
    }

    /**
     * Turns the supervisor error code into the text shown in lastError: codes 1 to 4 name the
     * chiller that failed to start, 10, 11 and 12 have their own messages, and any other code, 0
     * included, shows a row of dashes.
     */
    static String errores(int n) {
        String s = "--------";
        switch (n) {
            case 1:
                s = "FALLO INICIAR SEC 1";
                break;
            case 2:
                s = "FALLO INICIAR SEC 2";
                break;
            case 3:
                s = "FALLO INICIAR SEC 3";
                break;
            case 4:
                s = "FALLO INICIAR SEC 4";
                break;
            case 10:
                s = "NO LOGRA SECUENCIAR";
                break;
			case 11:
				s = "START TIMEOUT";
				break;
			case 12:
				s = "STOP TIMEOUT";
				break;
        }
        return s;
    }
    /**
     * Copies supervisor state into the static views in a fixed order: status banner, chillers 2 to
     * 4 depending on cant_chiller, chiller 1 always, plant-wide values and flags, then the
     * one-time load of editable fields.
     */
    public static void refresh_SEC() {
        // Every NullPointerException and other RuntimeException is swallowed by the catches at the
        // end, so this method never throws; a failure partway, for example when views are not yet
        // bound, leaves the later views as they were.
        try {
            // The suspended-control message takes priority over evaluation mode; with neither, the
            // banner is removed from the layout.
            if (Bacnet_GCOP.force_no_control) {
                evaluationSeq.setText("SUSPENDED CONTROL. CONNECT WEB SERVER");
                evaluationSeq.setVisibility(View.VISIBLE);
            }
            else if (Bacnet_GCOP.evaluation == 1) {
                evaluationSeq.setText("Evaluation MODE");
                evaluationSeq.setVisibility(View.VISIBLE);
            }
            else {
                evaluationSeq.setVisibility(View.GONE);
            }
            // cant_chiller decides which columns are live: with cant_chiller 3, chillers 2 and 3
            // are filled and chiller 4 is blanked, and with 1 only chiller 1 shows values.
            if (Bacnet_GCOP.supervisor.cant_chiller > 1) {
                Cap_cal2.setText(formatter.format(Bacnet_GCOP.supervisor.cap_cal[1]));
                Ton_cal2.setText(formatter.format(Bacnet_GCOP.supervisor.cal_ton_ref[1]));
                EntT2.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent[1]));
                Cap_Real2.setText(formatter.format(Bacnet_GCOP.supervisor.Capacidad_Act[1]));
                SalT2.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal[1]));
                actualSP2.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[1]));
                EntCW2.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent_cond[1]));
                SalCW2.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal_cond[1]));

                // Icons follow one rule per flag: a fault flag of 0 shows state_off and anything
                // else com_fail, action and status use state_off or state_on, pumps use bombaoff
                // or bombaon, and errorcom 0 shows com_ok.
                if (Bacnet_GCOP.supervisor.falla_chiller[1] == 0) {
                    alarmC2.setImageResource(R.drawable.state_off);
                } else {
                    alarmC2.setImageResource(R.drawable.com_fail);
                }
                if (Bacnet_GCOP.supervisor.accion_chiller[1] == 0) {
                    accionC2.setImageResource(R.drawable.state_off);
                } else {
                    accionC2.setImageResource(R.drawable.state_on);
                }
                if (Bacnet_GCOP.supervisor.estado_chiller[1] == 0) {
                    statusC2.setImageResource(R.drawable.state_off);
                } else {
                    statusC2.setImageResource(R.drawable.state_on);
                }
                if (Bacnet_GCOP.supervisor.bomba_chiller[1] == 0) {
                    CHWpump2.setImageResource(R.drawable.bombaoff);
                } else {
                    CHWpump2.setImageResource(R.drawable.bombaon);
                }
                if (Bacnet_GCOP.supervisor.cond_chiller[1] == 0) {
                    CWpump2.setImageResource(R.drawable.bombaoff);
                } else {
                    CWpump2.setImageResource(R.drawable.bombaon);
                }
                if (Bacnet_GCOP.supervisor.errorcom[1] == 0) {
                    commsC2.setImageResource(R.drawable.com_ok);
                } else {
                    commsC2.setImageResource(R.drawable.com_fail);
                }
            } else {
                // Blanking text and removing drawables keeps no stale readings from an earlier,
                // larger chiller count.
                Cap_cal2.setText("");
                Ton_cal2.setText("");
                EntT2.setText("");
                Cap_Real2.setText("");
                SalT2.setText("");
                actualSP2.setText("");
                EntCW2.setText("");
                SalCW2.setText("");
                alarmC2.setImageDrawable(null);
                accionC2.setImageDrawable(null);
                statusC2.setImageDrawable(null);
                CHWpump2.setImageDrawable(null);
                CWpump2.setImageDrawable(null);
                commsC2.setImageDrawable(null);
            }
            if (Bacnet_GCOP.supervisor.cant_chiller > 2) {
                Cap_cal3.setText(formatter.format(Bacnet_GCOP.supervisor.cap_cal[2]));
                Ton_cal3.setText(formatter.format(Bacnet_GCOP.supervisor.cal_ton_ref[2]));
                EntT3.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent[2]));
                Cap_Real3.setText(formatter.format(Bacnet_GCOP.supervisor.Capacidad_Act[2]));
                SalT3.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal[2]));
                actualSP3.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[2]));
                EntCW3.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent_cond[2]));
                SalCW3.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal_cond[2]));

                if (Bacnet_GCOP.supervisor.falla_chiller[2] == 0) {
                    alarmC3.setImageResource(R.drawable.state_off);
                } else {
                    alarmC3.setImageResource(R.drawable.com_fail);
                }
                if (Bacnet_GCOP.supervisor.accion_chiller[2] == 0) {
                    accionC3.setImageResource(R.drawable.state_off);
                } else {
                    accionC3.setImageResource(R.drawable.state_on);
                }
                if (Bacnet_GCOP.supervisor.estado_chiller[2] == 0) {
                    statusC3.setImageResource(R.drawable.state_off);
                } else {
                    statusC3.setImageResource(R.drawable.state_on);
                }
                if (Bacnet_GCOP.supervisor.bomba_chiller[2] == 0) {
                    CHWpump3.setImageResource(R.drawable.bombaoff);
                } else {
                    CHWpump3.setImageResource(R.drawable.bombaon);
                }
                if (Bacnet_GCOP.supervisor.cond_chiller[2] == 0) {
                    CWpump3.setImageResource(R.drawable.bombaoff);
                } else {
                    CWpump3.setImageResource(R.drawable.bombaon);
                }
                if (Bacnet_GCOP.supervisor.errorcom[2] == 0) {
                    commsC3.setImageResource(R.drawable.com_ok);
                } else {
                    commsC3.setImageResource(R.drawable.com_fail);
                }
            } else {
                Cap_cal3.setText("");
                Ton_cal3.setText("");
                EntT3.setText("");
                Cap_Real3.setText("");
                SalT3.setText("");
                actualSP3.setText("");
                EntCW3.setText("");
                SalCW3.setText("");
                alarmC3.setImageDrawable(null);
                accionC3.setImageDrawable(null);
                statusC3.setImageDrawable(null);
                CHWpump3.setImageDrawable(null);
                CWpump3.setImageDrawable(null);
                commsC3.setImageDrawable(null);
            }
            if (Bacnet_GCOP.supervisor.cant_chiller > 3) {
                Cap_cal4.setText(formatter.format(Bacnet_GCOP.supervisor.cap_cal[3]));
                Ton_cal4.setText(formatter.format(Bacnet_GCOP.supervisor.cal_ton_ref[3]));
                EntT4.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent[3]));
                Cap_Real4.setText(formatter.format(Bacnet_GCOP.supervisor.Capacidad_Act[3]));
                SalT4.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal[3]));
                actualSP4.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[3]));
                EntCW4.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent_cond[3]));
                SalCW4.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal_cond[3]));

                if (Bacnet_GCOP.supervisor.falla_chiller[3] == 0) {
                    alarmC4.setImageResource(R.drawable.state_off);
                } else {
                    alarmC4.setImageResource(R.drawable.com_fail);
                }
                if (Bacnet_GCOP.supervisor.accion_chiller[3] == 0) {
                    accionC4.setImageResource(R.drawable.state_off);
                } else {
                    accionC4.setImageResource(R.drawable.state_on);
                }
                if (Bacnet_GCOP.supervisor.estado_chiller[3] == 0) {
                    statusC4.setImageResource(R.drawable.state_off);
                } else {
                    statusC4.setImageResource(R.drawable.state_on);
                }
                if (Bacnet_GCOP.supervisor.bomba_chiller[3] == 0) {
                    CHWpump4.setImageResource(R.drawable.bombaoff);
                } else {
                    CHWpump4.setImageResource(R.drawable.bombaon);
                }
                if (Bacnet_GCOP.supervisor.cond_chiller[3] == 0) {
                    CWpump4.setImageResource(R.drawable.bombaoff);
                } else {
                    CWpump4.setImageResource(R.drawable.bombaon);
                }
                if (Bacnet_GCOP.supervisor.errorcom[3] == 0) {
                    commsC4.setImageResource(R.drawable.com_ok);
                } else {
                    commsC4.setImageResource(R.drawable.com_fail);
                }
            } else {
                Cap_cal4.setText("");
                Ton_cal4.setText("");
                EntT4.setText("");
                Cap_Real4.setText("");
                SalT4.setText("");
                actualSP4.setText("");
                EntCW4.setText("");
                SalCW4.setText("");
                alarmC4.setImageDrawable(null);
                accionC4.setImageDrawable(null);
                statusC4.setImageDrawable(null);
                CHWpump4.setImageDrawable(null);
                CWpump4.setImageDrawable(null);
                commsC4.setImageDrawable(null);
            }
            // Chiller 1 is filled unconditionally, whatever cant_chiller holds.
            Cap_cal1.setText(formatter.format(Bacnet_GCOP.supervisor.cap_cal[0]));
            Ton_cal1.setText(formatter.format(Bacnet_GCOP.supervisor.cal_ton_ref[0]));
            Cap_Real1.setText(formatter.format(Bacnet_GCOP.supervisor.Capacidad_Act[0]));
            EntT1.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent[0]));
            SalT1.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal[0]));
            actualSP1.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[0]));
            EntCW1.setText(formatter.format(Bacnet_GCOP.supervisor.temp_ent_cond[0]));
            SalCW1.setText(formatter.format(Bacnet_GCOP.supervisor.temp_sal_cond[0]));
            mixTemp.setText(formatter.format(Bacnet_GCOP.supervisor.Temp_mezcla));
            promLWTSP.setText(formatter.format(Bacnet_GCOP.supervisor.prom_sp));
            // errores maps codes outside its list, 0 included, to dashes, so lastError is never
            // left empty.
            lastError.setText(errores(Bacnet_GCOP.supervisor.errores));
            // The running order skips zero slots, so sec_actual {2,0,1,0} shows as "21".
            String s = "";
            for (int i = 0; i < 4; i++) {
                if (Bacnet_GCOP.supervisor.sec_actual[i] != 0) {
                    s += Integer.toString(Bacnet_GCOP.supervisor.sec_actual[i]);
                }
            }
            currentOrder.setText(s);
            if (Bacnet_GCOP.supervisor.falla_chiller[0] == 0) {
                alarmC1.setImageResource(R.drawable.state_off);
            } else {
                alarmC1.setImageResource(R.drawable.com_fail);
            }
            if (Bacnet_GCOP.supervisor.accion_chiller[0] == 0) {
                accionC1.setImageResource(R.drawable.state_off);
            } else {
                accionC1.setImageResource(R.drawable.state_on);
            }
            if (Bacnet_GCOP.supervisor.estado_chiller[0] == 0) {
                statusC1.setImageResource(R.drawable.state_off);
            } else {
                statusC1.setImageResource(R.drawable.state_on);
            }
            if (Bacnet_GCOP.supervisor.bomba_chiller[0] == 0) {
                CHWpump1.setImageResource(R.drawable.bombaoff);
            } else {
                CHWpump1.setImageResource(R.drawable.bombaon);
            }
            if (Bacnet_GCOP.supervisor.cond_chiller[0] == 0) {
                CWpump1.setImageResource(R.drawable.bombaoff);
            } else {
                CWpump1.setImageResource(R.drawable.bombaon);
            }
            if (Bacnet_GCOP.supervisor.errorcom[0] == 0) {
                commsC1.setImageResource(R.drawable.com_ok);
            } else {
                commsC1.setImageResource(R.drawable.com_fail);
            }
            // Updated on every refresh, so a change made elsewhere replaces the toggle state here;
            // setChecked does not fire the click listener, so nothing is written back.
            secOverride.setChecked(Bacnet_GCOP.supervisor.override_sec);
            // refresh_hab works as a one-shot request: it is reset here, so secHab is synced with
            // Hab_Control once per request instead of on every refresh.
            if (Bacnet_GCOP.refresh_hab == 1) {
                Bacnet_GCOP.refresh_hab = 0;
                secHab.setChecked(Bacnet_GCOP.supervisor.Hab_Control);
            }
            // refresh_plant is a one-shot signal consumed here. If the plant is started, secHab is
            // unlocked, and when Hab_Control is on it is checked and the manual toggles locked;
            // when Hab_Control is off the manual toggles keep their enabled state. If the plant is
            // stopped, secHab is unchecked and locked with all manual toggles, which only changes
            // the views, not Hab_Control.
            if (Bacnet_GCOP.refresh_plant) {
                Bacnet_GCOP.refresh_plant = false;
                if (Bacnet_GCOP.supervisor.start_plant == 1) {
                    secHab.setEnabled(true);
                    if (Bacnet_GCOP.supervisor.Hab_Control) {
                        secHab.setChecked(true);
                        Manual1.setEnabled(false);
                        Manual2.setEnabled(false);
                        Manual3.setEnabled(false);
                        Manual4.setEnabled(false);
                    }
                } else {
                    secHab.setChecked(false);
                    secHab.setEnabled(false);
                    Manual1.setEnabled(false);
                    Manual2.setEnabled(false);
                    Manual3.setEnabled(false);
                    Manual4.setEnabled(false);
                    
                }
            }
            // Runs only on the first refresh after onCreate, loading editable fields and toggles
            // from supervisor so later refreshes do not overwrite what is being typed.
            if (firstshow_sec) {
                firstshow_sec = false;
                boolean est;
                // Manual buttons are usable only while automatic control (Hab_Control) is off,
                // matching the secHab handler, and only while the plant is started.
                if (Bacnet_GCOP.supervisor.Hab_Control || Bacnet_GCOP.supervisor.start_plant != 1) {
                    est = false;
                } else {
                    est = true;
                }
                Manual1.setEnabled(est);
                Manual2.setEnabled(est);
                Manual3.setEnabled(est);
                Manual4.setEnabled(est);
                // Editable fields and toggles for chillers 2 to 4 follow the same cant_chiller
                // rule as the readings; toggles of absent chillers are removed from the layout and
                // their fields emptied, which get_commands_SEC then skips.
                if (Bacnet_GCOP.supervisor.cant_chiller > 1) {
                    // Max_Capacidad is a byte shown as plain digits, while ton_ref_max uses the
                    // two-decimal formatter.
                    Chiller2_MaxCap.setText(Byte.toString(Bacnet_GCOP.supervisor.Max_Capacidad[1]));
                    Chiller2_TonRef.setText(formatter.format(Bacnet_GCOP.supervisor.ton_ref_max[1]));
                    EnaAve2.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.Hab_Promedio[1] == 1) {
                        EnaAve2.setChecked(true);
                    } else {
                        EnaAve2.setChecked(false);
                    }
                    EnaSec2.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.Hab_SC[1] == 1) {
                        EnaSec2.setChecked(true);
                    } else {
                        EnaSec2.setChecked(false);
                    }
                    Manual2.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.accion_chiller[1] == 1) {
                        Manual2.setChecked(true);
                    } else {
                        Manual2.setChecked(false);
                    }
                } else {
                    Chiller2_MaxCap.setText("");
                    Chiller2_TonRef.setText("");
                    EnaAve2.setVisibility(View.GONE);
                    EnaSec2.setVisibility(View.GONE);
                    Manual2.setVisibility(View.GONE);
                }
                if (Bacnet_GCOP.supervisor.cant_chiller > 2) {
                    Chiller3_MaxCap.setText(Byte.toString(Bacnet_GCOP.supervisor.Max_Capacidad[2]));
                    Chiller3_TonRef.setText(formatter.format(Bacnet_GCOP.supervisor.ton_ref_max[2]));
                    EnaAve3.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.Hab_Promedio[2] == 1) {
                        EnaAve3.setChecked(true);
                    } else {
                        EnaAve3.setChecked(false);
                    }
                    EnaSec3.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.Hab_SC[2] == 1) {
                        EnaSec3.setChecked(true);
                    } else {
                        EnaSec3.setChecked(false);
                    }
                    Manual3.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.accion_chiller[2] == 1) {
                        Manual3.setChecked(true);
                    } else {
                        Manual3.setChecked(false);
                    }
                } else {
                    Chiller3_MaxCap.setText("");
                    Chiller3_TonRef.setText("");
                    EnaAve3.setVisibility(View.GONE);
                    EnaSec3.setVisibility(View.GONE);
                    Manual3.setVisibility(View.GONE);
                }
                if (Bacnet_GCOP.supervisor.cant_chiller > 3) {
                    Chiller4_MaxCap.setText(Byte.toString(Bacnet_GCOP.supervisor.Max_Capacidad[3]));
                    Chiller4_TonRef.setText(formatter.format(Bacnet_GCOP.supervisor.ton_ref_max[3]));
                    EnaAve4.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.Hab_Promedio[3] == 1) {
                        EnaAve4.setChecked(true);
                    } else {
                        EnaAve4.setChecked(false);
                    }
                    EnaSec4.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.Hab_SC[3] == 1) {
                        EnaSec4.setChecked(true);
                    } else {
                        EnaSec4.setChecked(false);
                    }
                    Manual4.setVisibility(View.VISIBLE);
                    if (Bacnet_GCOP.supervisor.accion_chiller[3] == 1) {
                        Manual4.setChecked(true);
                    } else {
                        Manual4.setChecked(false);
                    }
                } else {
                    Chiller4_MaxCap.setText("");
                    Chiller4_TonRef.setText("");
                    EnaAve4.setVisibility(View.GONE);
                    EnaSec4.setVisibility(View.GONE);
                    Manual4.setVisibility(View.GONE);
                }
                // Chiller 1's editable values are loaded whatever cant_chiller holds, matching the
                // readings above.
                Chiller1_MaxCap.setText(Byte.toString(Bacnet_GCOP.supervisor.Max_Capacidad[0]));
                Chiller1_TonRef.setText(formatter.format(Bacnet_GCOP.supervisor.ton_ref_max[0]));
                // The stored order is shown without its zero slots: Secuencia {3,1,0,2} appears as
                // "312", which get_commands_SEC later stores back as {3,1,2,0}.
                s = "";
                for (int i = 0; i < 4; i++) {
                    if (Bacnet_GCOP.supervisor.Secuencia[i] != 0) {
                        s += Byte.toString(Bacnet_GCOP.supervisor.Secuencia[i]);
                    }
                }
                secOrder.setText(s);
                // Timing and limit parameters are shown as plain integers so that Integer.parseInt
                // and Byte.valueOf in get_commands_SEC read them back unchanged; only minSPcontrol
                // uses the formatter.
                delayFB.setText(Integer.toString(Bacnet_GCOP.supervisor.Wait_FB));
                waitTimeON.setText(Integer.toString(Bacnet_GCOP.supervisor.time_on_cap));
                waitTimeOFF.setText(Integer.toString(Bacnet_GCOP.supervisor.time_off_cap));
                delayTime.setText(Integer.toString(Bacnet_GCOP.supervisor.Demora_ON_OFF));
                maxCap.setText(Integer.toString(Bacnet_GCOP.supervisor.Porc_Subida));
                minSPcontrol.setText(formatter.format(Bacnet_GCOP.supervisor.min_sp_start));
                timeoutStep.setText(Integer.toString(Bacnet_GCOP.supervisor.tiempo_check));
                if (Bacnet_GCOP.supervisor.Hab_Promedio[0] == 1) {
                    EnaAve1.setChecked(true);
                } else {
                    EnaAve1.setChecked(false);
                }
                if (Bacnet_GCOP.supervisor.Hab_SC[0] == 1) {
                    EnaSec1.setChecked(true);
                } else {
                    EnaSec1.setChecked(false);
                }
                if (Bacnet_GCOP.supervisor.accion_chiller[0] == 1) {
                    Manual1.setChecked(true);
                } else {
                    Manual1.setChecked(false);
                }
                // These setChecked calls do not trigger the click listeners, so loading the screen
                // does not call Commands_Changed.
                secOverride.setChecked(Bacnet_GCOP.supervisor.override_sec);
                secHab.setChecked(Bacnet_GCOP.supervisor.Hab_Control);
                promHab.setChecked(Bacnet_GCOP.supervisor.Is_prom);
            }
        }
        catch (NullPointerException | IllegalArgumentException ex) {}
        catch (RuntimeException ex) {}
    }

    /**
     * Reads every editable field back into Bacnet_GCOP.supervisor and then signals the change
     * once. Values are written one by one, so an unparsable field stops the method partway:
     * earlier fields are already updated, Commands_Changed() is not called and an error toast
     * asks for the field.
     */
    public static void get_commands_SEC() {
        // Holds the parsed order; a new byte array starts at zero in every slot.
        byte[] ts = new byte[4];
        try {
            // Only chillers that cant_chiller makes visible are read, so blank fields of hidden
            // chillers cause no parse error.
            if (Bacnet_GCOP.supervisor.cant_chiller > 1) {
                // Byte.valueOf accepts only whole numbers from -128 to 127 with no surrounding
                // spaces: "150", " 50" or an empty field throw NumberFormatException and end in
                // the error toast.
                Bacnet_GCOP.supervisor.Max_Capacidad[1] = Byte.valueOf(Chiller2_MaxCap.getText().toString());
                // Float.parseFloat ignores surrounding whitespace but rejects an empty string,
                // which also ends in the error toast.
                Bacnet_GCOP.supervisor.ton_ref_max[1] = Float.parseFloat(Chiller2_TonRef.getText().toString());
                if (EnaAve2.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[1] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[1] = 0;
                }
                if (EnaSec2.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[1] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[1] = 0;
                }
                if (Manual2.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[1] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[1] = 0;
                }

            }
            if (Bacnet_GCOP.supervisor.cant_chiller > 2) {
                Bacnet_GCOP.supervisor.Max_Capacidad[2] = Byte.valueOf(Chiller3_MaxCap.getText().toString());
                Bacnet_GCOP.supervisor.ton_ref_max[2] = Float.parseFloat(Chiller3_TonRef.getText().toString());
                if (EnaAve3.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[2] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[2] = 0;
                }
                if (EnaSec3.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[2] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[2] = 0;
                }
                if (Manual3.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[2] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[2] = 0;
                }

            }
            if (Bacnet_GCOP.supervisor.cant_chiller > 3) {
                Bacnet_GCOP.supervisor.Max_Capacidad[3] = Byte.valueOf(Chiller4_MaxCap.getText().toString());
                Bacnet_GCOP.supervisor.ton_ref_max[3] = Float.parseFloat(Chiller4_TonRef.getText().toString());
                if (EnaAve4.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_Promedio[3] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_Promedio[3] = 0;
                }
                if (EnaSec4.isChecked()) {
                    Bacnet_GCOP.supervisor.Hab_SC[3] = 1;
                } else {
                    Bacnet_GCOP.supervisor.Hab_SC[3] = 0;
                }
                if (Manual4.isChecked()) {
                    Bacnet_GCOP.supervisor.accion_chiller[3] = 1;
                } else {
                    Bacnet_GCOP.supervisor.accion_chiller[3] = 0;
                }

            }
            // Chiller 1's limits are read whatever cant_chiller holds, after chillers 2 to 4, so a
            // bad value here leaves their values already stored.
            Bacnet_GCOP.supervisor.Max_Capacidad[0] = Byte.valueOf(Chiller1_MaxCap.getText().toString());
            Bacnet_GCOP.supervisor.ton_ref_max[0] = Float.parseFloat(Chiller1_TonRef.getText().toString());
            // Leading and trailing spaces are dropped before the order is checked; an empty order
            // leaves Secuencia unchanged.
            String s = secOrder.getText().toString().trim();
            if (s.length() > 0) {
                for (int i = 0; i < 4; i++) {
                    ts[i] = 0;
                }
                // Unlike the override handler, this loop is not capped at four characters, so a
                // sequence text longer than four characters makes ts[i] overflow and the whole
                // save is abandoned by the catch below, which shows the error, after some fields
                // were already written.
                for (int i = 0; i < s.length(); i++) {
                    // Same digit rule as the override handler: '1' to '4' become 1 to 4 and other
                    // characters leave their slot at 0, so "1x3" stores {1,0,3,0}.
                    byte b = (byte) s.charAt(i);
                    if (b > 0x30 && b < 0x35) {
                        ts[i] = (byte) (b - 0x30);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    Bacnet_GCOP.supervisor.Secuencia[i] = ts[i];
                }
            }
            // The timing values must be whole numbers in int range; "2.5" or an empty field ends
            // in the error toast with the earlier fields already stored.
            Bacnet_GCOP.supervisor.Wait_FB = Integer.parseInt(delayFB.getText().toString());
            Bacnet_GCOP.supervisor.time_on_cap = Integer.parseInt(waitTimeON.getText().toString());
            Bacnet_GCOP.supervisor.time_off_cap = Integer.parseInt(waitTimeOFF.getText().toString());
            Bacnet_GCOP.supervisor.Demora_ON_OFF = Integer.parseInt(delayTime.getText().toString());
            // Porc_Subida goes through Byte.valueOf, so it is limited to -128..127 like the
            // capacity fields.
            Bacnet_GCOP.supervisor.Porc_Subida = Byte.valueOf(maxCap.getText().toString());
            Bacnet_GCOP.supervisor.min_sp_start = Float.parseFloat(minSPcontrol.getText().toString());
            Bacnet_GCOP.supervisor.tiempo_check = Integer.parseInt(timeoutStep.getText().toString());
            if (EnaAve1.isChecked()) {
                Bacnet_GCOP.supervisor.Hab_Promedio[0] = 1;
            } else {
                Bacnet_GCOP.supervisor.Hab_Promedio[0] = 0;
            }
            if (EnaSec1.isChecked()) {
                Bacnet_GCOP.supervisor.Hab_SC[0] = 1;
            } else {
                Bacnet_GCOP.supervisor.Hab_SC[0] = 0;
            }
            if (Manual1.isChecked()) {
                Bacnet_GCOP.supervisor.accion_chiller[0] = 1;
            } else {
                Bacnet_GCOP.supervisor.accion_chiller[0] = 0;
            }
            // The three global toggles are copied again so a send stores them together with the
            // parsed fields.
            Bacnet_GCOP.supervisor.override_sec = secOverride.isChecked();
            Bacnet_GCOP.supervisor.Hab_Control = secHab.isChecked();
            Bacnet_GCOP.supervisor.Is_prom = promHab.isChecked();
            // Reached only when every field parsed, so the change is signalled once for the whole
            // set.
            Bacnet_GCOP.Commands_Changed();
            Toast.makeText(cxt, "All parameters have been updated ", Toast.LENGTH_LONG).show();
        }
        catch (NullPointerException ex) {}
        catch (RuntimeException ex) {
            // NumberFormatException and ArrayIndexOutOfBoundsException are RuntimeExceptions and
            // land here, whereas a NullPointerException is caught above with no message.
            Toast.makeText(cxt, "A value is empty or incorrect, check it and send again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back key does not call super, so it never closes the screen; the toast points to
     * button_discoverSeq, whose finish() is the exit.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
    }

    /**
     * Cleared whenever the screen leaves the foreground, so SEC_present is true only between
     * onResume and onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SEC_present = false;
    }

    /**
     * Set again on return to the foreground; onCreate sets it too for the first showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SEC_present = true;
    }

    /**
     * Detects horizontal swipes on ScreenSec from the down and up positions and flips the same
     * pages as button_right.
     */
    private class ScreenListenerTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float finalx, finaly;
            int acc = event.getAction();
            // The display is fetched on every event to turn positions into percentages of its
            // width and height.
            Display display = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            switch (acc) {
                // Returning true for ACTION_DOWN claims the gesture, which is needed for the
                // matching ACTION_UP to reach this listener.
                case MotionEvent.ACTION_DOWN:
                    initx = event.getX();
                    inity = event.getY();
                    percentx = initx * 100 / display.getWidth();
                    percenty = inity * 100 / display.getHeight();
                    return true;
                case MotionEvent.ACTION_UP:
                    finalx = event.getX();
                    finaly = event.getY();
                    // x is positive when the finger moved left: a press at 600 released at 450
                    // gives x = 150.
                    float x = initx - finalx;
                    float y = inity - finaly;
                    float porcx = Math.abs(x) * 100 / display.getWidth();
                    float porcy = finaly * 100 / display.getHeight();
                    // Moves need more than 100 pixels: with x = 150 page 0 flips to 1, with x =
                    // -120 page 1 flips back to 0, and a move of 80 changes nothing.
                    if (x > 100 && pantalla == 0) {
                        pantalla = 1;
                        vf.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.slide_left));
                        vf.setDisplayedChild(1);
                    } else if (x < -100 && pantalla == 1){
                        pantalla = 0;
                        vf.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.slide_right));
                        vf.setDisplayedChild(0);
                    }
                    break;
            }
            // Only ACTION_DOWN is reported as handled; ACTION_UP and every other action return
            // false.
            return false;
        }
    }

}
