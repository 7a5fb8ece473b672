package android_serialport_api.gcop_optimizer;

/**
 * Starts the program once per test JVM behind the licence gate and stands in for the parts the
 * tests replace: the chiller points as gcop_moxa.dat defines them and read_bacnet_field fills
 * them, and the program's one-second timer, whose task the tests run themselves.
 */
final class ChillerPlant {
	/** An output nothing was written to. */
	static final float NONE = Float.NaN;
	static Optimizer main;

	static Optimizer start() {
		// Only the first call starts the program; later tests reuse the same screen.
		if (main == null) {
			main = Screens.mainBehindGate().get();
			// Set before the Start click so no web portal starts with the program.
			SerialModbus.sample_web = 0; // no web portal
			main.findViewById(R.id.button1).performClick();
			// the test is the clock: the sample and web timers stop, OptimizerTask is run by tick()
			SerialModbus.timer_sample_task.cancel();
			SerialModbus.timer_web_task.cancel();
			SerialModbus.terminating = true;
		}
		return main;
	}

	/** n chillers with entering/leaving water, status, capacity and setpoint read, and run, setpoint and limit written. */
	static void chillers(int n) {
		start();
		Bacnet_GCOP.Init_Secu();
		Bacnet_GCOP.amount_chillers = n;
		Bacnet_GCOP.supervisor.cant_chiller = (byte) n;
		// All four chiller slots are reset, so chillers at n and above lose their points from an
		// earlier test.
		for (int i = 0; i < 4; i++) {
			for (int p : new int[] {0, 1, 4, 6}) Bacnet_GCOP.var_in_chllers[i][p].defined = i < n;
			for (int p : new int[] {0, 1, 5}) {
				Bacnet_GCOP.var_out_chllers[i][p].defined = i < n;
				// NaN marks "never written", so any value the program queues shows as a number.
				Bacnet_GCOP.var_out_chllers[i][p].value_write = NONE;
			}
			Bacnet_GCOP.defined_run[i] = i < n;
			Bacnet_GCOP.write_single_on[i] = true;
			read(i + 1, 54, 44, 44, 0);
		}
		long now = System.currentTimeMillis();
		// The stamps are set to now, so timing starts from zero. age() moves them back.
		for (int i = 0; i < 15; i++) Bacnet_GCOP.time_min_capx[i] = now;
		for (int i = 0; i < 4; i++) Bacnet_GCOP.time_cero[i] = Bacnet_GCOP.time_max_cap[i] = now;
		Bacnet_GCOP.processing_sequence = false;
		Bacnet_GCOP.schedule_enable = Bacnet_GCOP.schedule_enable_plant = false; // no schedules
		Bacnet_GCOP.read_writes_sup = true;
		Bacnet_GCOP.Set_Evaluation((byte) 0);
		Bacnet_GCOP.haydatos_chiller = true;
	}

	/** What read_bacnet_field gives for chiller c (1-based). */
	static void read(int c, float entering, float leaving, float setpoint, float capacity) {
		Bacnet_GCOP.tobject_data[] in = Bacnet_GCOP.var_in_chllers[c - 1];
		in[0].values = entering;
		in[1].values = leaving;
		in[6].values = setpoint;
		in[4].values = capacity;
	}

	/** Moves the given time stamps back by the given minutes, as if that time had passed. */
	static void age(long[] stamps, double minutes) {
		// Minutes become milliseconds truncated to whole ms: 1.5 gives 90000.
		for (int i = 0; i < stamps.length; i++) stamps[i] -= (long) (minutes * 60000);
	}

	/** The outdoor air sensor, as read_bacnet_field reads and checks it; the rate filter starts afresh. */
	static void outdoor(float t) {
		// Resetting estado_f makes check_temp_amb take t as a fresh reading, not one limited by
		// the last.
		Bacnet_GCOP.estado_f = 0;
		Bacnet_GCOP.var_SPV_chllers[1].defined = true;
		Bacnet_GCOP.var_SPV_chllers[1].values = t;
		Bacnet_GCOP.check_temp_amb(t);
	}

	/** n runs of the OptimizerTask body. */
	static void tick(int n) {
		for (int i = 0; i < n; i++) Optimizer.gcop.Optimizer_Task();
	}

	/** The value last queued for write_bacnet_field on output p of chiller c (1-based). */
	static float written(int c, int p) {
		return Bacnet_GCOP.var_out_chllers[c - 1][p].value_write;
	}
}
