package belvato;

import static belvato.Fixture.click;
import static belvato.Fixture.field;
import static belvato.Fixture.onEdt;
import static belvato.Fixture.waitFor;
import static belvato.Fixture.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AlignTest {

	private static final int NZ = 8;
	private static final int NT = 5;
	private Handler3D handler;
	private ViewerFrame3D viewer;

	@Before
	public void open() throws Exception {
		Fixture.startImageJ();
		ImagePlus imp = Fixture.cell("cell", 8, NZ, NT);
		handler = new Handler3D(imp, NZ, NT);
		viewer = Fixture.viewer(imp, handler);
	}

	@After
	public void close() throws Exception {
		Fixture.closeAll();
	}

	/** Align from the viewer, as a user does it, with these settings. */
	private void align(boolean smooth, boolean isolated, String sigmaXY, String threshold) throws Exception {
		// Cleared first so that the wait below sees the result of this run, not a value left by an
		// earlier one.
		handler.startAligned = null;
		click(viewer, "Align");
		Align3D dialog = window(Align3D.class);
		onEdt(() -> {
			((JCheckBox)field(dialog, "chkSmooth")).setSelected(smooth);
			((JCheckBox)field(dialog, "chkIsolatePoints")).setSelected(isolated);
			((JTextField)field(dialog, "txtSigmaXY")).setText(sigmaXY);
			((JTextField)field(dialog, "txtThreshold")).setText(threshold);
		});
		click(dialog, "Align");
		// Both conditions are needed: startAligned is set by the alignment, and the view switch
		// shows that the viewer has taken it up.
		waitFor(() -> handler.startAligned != null && viewer.getView() == SectionPanel.VIEW_ALIGNED);
	}

	@Test
	public void alignCentresTheNucleusOfEveryFrameAndFitsItsOutline() throws Exception {
		// Each pair is {smooth, isolate points}.
		boolean[][] settings = {{false, false}, {true, true}};
		for (boolean[] s : settings) {
			align(s[0], s[1], "1.0", "40");
			for (int t=0; t<NT; t++) {
				double[] c = Fixture.nucleus(t, NZ);
				// Indices 0 to 2 are the centre, within 0.6 voxel; indices 3 to 5 are the fitted
				// half-axes, against 18, 14 and 4.
				for (int a=0; a<3; a++) assertEquals(c[a], handler.nucleus[t][a], 0.6);
				assertEquals(18, handler.nucleus[t][3], 2);
				assertEquals(14, handler.nucleus[t][4], 2);
				assertEquals(4, handler.nucleus[t][5], 1);
				// the nucleus now spans the same voxels in every frame, around the volume centre
				for (int d : new int[] {-16, 16}) {
					assertTrue(handler.pixAligned[32+d][32][4][t] != 0);
					// d*5/4 is ±20, past the half-axis of 18: x = 16 and 48 lie inside the
					// nucleus, x = 12 and 52 outside.
					assertEquals(0, handler.pixAligned[32+d*5/4][32][4][t]);
				}
				// Rounded half up. At t=0 the centre x is 26, so sx = floor(-5.5) = -6 and aligned
				// x=42 reads rescaled x=36.
				int sx = (int)Math.floor(handler.nucleus[t][0]-32+0.5);
				int sy = (int)Math.floor(handler.nucleus[t][1]-32+0.5);
				assertEquals(handler.pixRescaled[42+sx][32+sy][4][t], handler.pixAligned[42][32][4][t]);
			}
		}
		// the starting point of the aligned stack is the spot, moved with its frame
		double[] spot = Fixture.spot(0, NZ);
		double[] centre = Fixture.nucleus(0, NZ);
		// At t=0 the spot is 8 left of the centre: 18 - 26 + 32 = 24.
		assertEquals(Math.round(spot[0]-centre[0]+32), handler.startAligned.x, 1);
		ViewerTest.paintAll(field(viewer, "panels"));

		// an empty sigma takes its default; a threshold above every voxel, typed with a minus sign
		// that is dropped, finds no nucleus: no frame moves
		align(false, false, "", "-1000");
		for (int t=0; t<NT; t++) {
			// With no nucleus found, the centre is half of each size (64, 64, 8) and the half-axes
			// are zero.
			assertArrayEquals(new double[] {32, 32, 4, 0, 0, 0}, handler.nucleus[t], 0);
			assertEquals(handler.pixRescaled[9][50][3][t], handler.pixAligned[9][50][3][t]);
		}
	}

}
