/*
 * Checks the BelvaTo_Telomere dialog. OK opens a ViewerFrame3D whose handler carries the typed
 * sizes and resolutions, and the typed values are saved for the next opening. Empty fields fall
 * back to defaults and negative ones lose their sign. Cancel writes no settings file. Images it
 * cannot track are refused with a logged error.
 */
import static belvato.Fixture.click;
import static belvato.Fixture.field;
import static belvato.Fixture.onEdt;
import static belvato.Fixture.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import belvato.Fixture;
import belvato.Handler3D;
import belvato.SectionPanel;
import belvato.ViewerFrame3D;

public class BelvaToTelomereTest {

	private File settings;

	@Before
	public void start() {
		settings = Fixture.startImageJ();
	}

	@After
	public void close() throws Exception {
		Fixture.closeAll();
	}

	/**
	 * Runs the plugin on imp and returns its dialog window.
	 */
	private BelvaTo_Telomere open(ImagePlus imp) throws Exception {
		Fixture.run(imp, BelvaTo_Telomere::new);
		return window(BelvaTo_Telomere.class);
	}

	/** Types into a field as a user does: the key release is what recomputes NT. */
	private void type(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
		});
	}

	@Test
	public void okOpensTheViewerOnTheSizesAndResolutionsTypedAndKeepsThem() throws Exception {
		ImagePlus imp = Fixture.cell("cell", 8, 4, 6);
		BelvaTo_Telomere dialog = open(imp);
		// After typing 4, NT reads 6, and an empty NZ later gives 3 slices and 8 frames, so the
		// test stack holds 24 slices.
		type(field(dialog, "txtNZ"), "4");
		type(field(dialog, "txtRZ"), "50");
		assertEquals("6", ((JTextField)field(dialog, "txtNT")).getText());
		click(dialog, "OK");

		ViewerFrame3D viewer = window(ViewerFrame3D.class);
		Handler3D handler = field(viewer, "handler");
		assertEquals(4, handler.nz);
		assertEquals(6, handler.nt);
		assertEquals(50, handler.resolutionZ, 0);
		// slice t*nz+z+1 is plane z of frame t
		assertEquals(imp.getStack().getVoxel(20, 30, 3*4+2), handler.pixSource[20][30][2][3] & 255, 0);
		// sections along z are drawn with the voxel aspect 50/10
		SectionPanel[] panels = field(viewer, "panels");
		// ZY is nz = 4 voxels wide at zoom 1 times the aspect 50/10 = 5, hence 20 pixels.
		assertEquals(4*5, panels[1].getPreferredSize().width);
		assertFalse(dialog.isDisplayable());

		// Closing and reopening shows that OK stored the typed NZ and RZ.
		Fixture.closeAll();
		dialog = open(imp);
		assertEquals("4", ((JTextField)field(dialog, "txtNZ")).getText());
		assertEquals("50", ((JTextField)field(dialog, "txtRZ")).getText());
	}

	@Test
	public void okTakesTheDefaultOfAnEmptyFieldAndDropsTheSignOfANegativeOne() throws Exception {
		BelvaTo_Telomere dialog = open(Fixture.cell("cell", 8, 4, 6));
		type(field(dialog, "txtNZ"), "");
		type(field(dialog, "txtRX"), "");
		type(field(dialog, "txtRZ"), "-50");
		click(dialog, "OK");

		Handler3D handler = field(window(ViewerFrame3D.class), "handler");
		assertEquals(3, handler.nz);
		assertEquals(8, handler.nt);
		// An empty RX falls back to 1 and "-50" becomes 50.
		assertEquals(1, handler.resolutionX, 0);
		assertEquals(50, handler.resolutionZ, 0);
	}

	@Test
	public void cancelClosesTheDialogAndStoresNothing() throws Exception {
		BelvaTo_Telomere dialog = open(Fixture.cell("cell", 8, 4, 6));
		click(dialog, "Cancel");
		assertFalse(dialog.isDisplayable());
		// settings is the file returned by Fixture.startImageJ; Cancel must not create it.
		assertFalse(settings.exists());
	}

	@Test
	public void refusesWhatItCannotTrack() throws Exception {
		Object[][] cases = {
			{null, "No image sequence open."},
			{Fixture.cell("cell", 16, 1, 4), "Only process the 8-bit"},
			{Fixture.cell("cell", 8, 1, 1), "Only process the stack of image"}};
		for (Object[] c : cases) {
			IJ.log("\\Clear");
			// Error messages go to the log, where the assertion looks for them.
			IJ.redirectErrorMessages(true);
			Fixture.run((ImagePlus)c[0], BelvaTo_Telomere::new);
			assertTrue(IJ.getLog(), IJ.getLog().contains((String)c[1]));
		}
	}

}
