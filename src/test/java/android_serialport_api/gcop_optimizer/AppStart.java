/*
 * Starts the app's launcher activity under Robolectric on a landscape 1024x600 screen, prints the
 * text of its visible views and saves a rendering of its window as a PNG. Build.SERIAL is set
 * before anything else, so the activity reads that serial from its very first lifecycle call. The
 * entry point comes from the package manager, or from a matching launcher entry when -Dactivity is
 * given. print walks the decor view depth first. Bitmap capture happens only after setup has laid
 * the window out.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: resolves the manifest's launcher activity (the first, or the entry named by
 * -Dactivity=...), starts it on a device with a serial number, prints the texts its screen shows
 * and writes a PNG of it (target/start-screen.png).
 * Run with: mvn test -Dtest=AppStart [-Dactivity=OptimizerGC]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Build.SERIAL is a static final field, so it is overwritten by reflection. The
		// -Ddevice.serial property replaces the default.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", System.getProperty("device.serial", "GCOP0001"));
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Without -Dactivity this intent is used as it is, already resolved to a launcher activity
		// of this package.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		String entry = System.getProperty("activity");
		if (entry != null) {
			// The component is cleared for two reasons: the query then matches by the intent's
			// action and category, and the check after the loop can tell that nothing matched.
			launch.setComponent(null);
			for (ResolveInfo r : ctx.getPackageManager().queryIntentActivities(launch.setPackage(ctx.getPackageName()), 0))
				if (r.activityInfo.name.endsWith("." + entry)) launch.setClassName(ctx, r.activityInfo.name);
			if (launch.getComponent() == null) throw new IllegalArgumentException("no launcher entry " + entry);
		}
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate and resume and makes the activity visible, so the
		// views have sizes before they are printed and drawn.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println("Started " + cls.getName());
		print(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		// The width and height come from the layout under the class's screen qualifiers.
		// createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/start-screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		SerialModbus.terminating = true;
	}

	/**
	 * An invisible or gone view returns at once, so its whole subtree is skipped. Buttons are
	 * TextViews and are printed too.
	 */
	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
