package belvato;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Synthetic cells and the means to drive the plug-ins' windows as a user would.
 */
public class Fixture {

	public static final int NX = 64;
	public static final int NY = 64;

	/** Centre of the nucleus (a solid ellipsoid of half-axes 18, 14, 4) at frame t. */
	public static double[] nucleus(int t, int nz) {
		// The z centre is (nz-1)/2, which is 3.5 for nz=8. Per frame, x drifts by 0.5 and y by
		// 0.3.
		return new double[] {26 + 0.5*t, 30 + 0.3*t, (nz - 1)/2.0};
	}

	/** The spot, a Gaussian blob inside the nucleus, at frame t. */
	public static double[] spot(int t, int nz) {
		double[] c = nucleus(t, nz);
		// With a single slice, z is 0 and the blob is a 2D spot.
		return new double[] {c[0] - 8 + 0.3*t, c[1] + 6 - 0.6*t, nz == 1 ? 0 : 2 + 0.15*t};
	}

	/** nt frames of nz slices, z varying fastest; 16 and 32 bits get a larger scale and an offset. */
	public static ImagePlus cell(String title, int bitDepth, int nz, int nt) {
		// The stack holds nz*nt slices, and voxel (z, t) is at slice t*nz+z.
		ImageStack stack = ImageStack.create(NX, NY, nz*nt, bitDepth);
		// At 8 bits the brightest value is 60+160 = 220, which fits a byte. At other depths it is
		// 100 + 16*220 = 3620.
		double scale = (bitDepth == 8) ? 1 : 16;
		double offset = (bitDepth == 8) ? 0 : 100;
		for (int t=0; t<nt; t++) {
			double[] c = nucleus(t, nz);
			double[] b = spot(t, nz);
			for (int z=0; z<nz; z++)
				for (int y=0; y<NY; y++)
					for (int x=0; x<NX; x++) {
						// e <= 1 is inside the ellipsoid; with one slice the z term is dropped and
						// the nucleus is an ellipse.
						double e = sq((x-c[0])/18) + sq((y-c[1])/14) + (nz == 1 ? 0 : sq((z-c[2])/4));
						double v = (e <= 1 ? 60 : 0) + 160*Math.exp(-(sq(x-b[0]) + sq(y-b[1]) + sq(z-b[2]))/3);
						stack.setVoxel(x, y, t*nz+z, offset + scale*v);
					}
		}
		return new ImagePlus(title, stack);
	}

	public static double sq(double d) {
		return d*d;
	}

	/** ImageJ without its window, its plugins folder in target/, with no settings stored yet. */
	public static File startImageJ() {
		// Without the plugins.dir property the parent is null, so the folder is "plugins" under
		// the working directory.
		File plugins = new File(System.getProperty("plugins.dir"), "plugins");
		plugins.mkdirs();
		// Only one ImageJ instance is made per JVM; later tests reuse it.
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
		File settings = new File(plugins, "SpotTracker2D.txt");
		// Deleted so that each test starts from default settings; a file that does not exist is
		// not an error.
		settings.delete();
		return settings;
	}

	/** Runs a plug-in on the event thread with imp as ImageJ's current image there. */
	public static void run(ImagePlus imp, Runnable plugin) throws Exception {
		onEdt(() -> {
			WindowManager.setTempCurrentImage(imp);
			plugin.run();
		});
	}

	/** The viewer of BelvaTo Telomere on a handler, built on the event thread. */
	public static ViewerFrame3D viewer(ImagePlus imp, Handler3D handler) throws Exception {
		// A one-element array carries the result out of the lambda, which can only capture
		// effectively final locals.
		ViewerFrame3D[] viewer = new ViewerFrame3D[1];
		onEdt(() -> viewer[0] = new ViewerFrame3D(imp, handler));
		return viewer[0];
	}

	public static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms and fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
		// The empty task runs after every event queued before it, so UI updates caused by the
		// condition have finished.
		onEdt(() -> {});
	}

	/** The showing window of that class, once there is one. */
	public static <T extends Window> T window(Class<T> type) throws Exception {
		waitFor(() -> find(type) != null);
		return find(type);
	}

	private static <T extends Window> T find(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing()) return type.cast(w);
		return null;
	}

	/** Clicks the button with that text in the window, on the event thread. */
	public static void click(Container window, String text) throws Exception {
		AbstractButton button = component(window, AbstractButton.class, text);
		if (button == null) throw new AssertionError("no button " + text);
		onEdt(button::doClick);
	}

	public static <T extends Component> T component(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			// Depth-first, so the first match wins. A non-null text casts to AbstractButton, so
			// other types must be searched with text null.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText()))) return type.cast(c);
			if (c instanceof Container) {
				T found = component((Container)c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A private field of the program's own classes, read as the code reads it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		// Walks up the superclasses so that inherited private fields are found; each miss throws
		// and is ignored.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				// The cast is unchecked: a wrong type only fails at the caller's assignment.
				return (T)f.get(owner);
			}
			catch (ReflectiveOperationException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	public static void closeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w != IJ.getInstance()) w.dispose();
		});
	}

}
