/*
 * Aligns the nucleus of the current image, with every stack slice taken as one frame of a single z
 * slice, and shows the result as a new 8-bit image titled after the source plus "-aligned". The
 * constructor builds the form and fills it from saved settings. A click on Align saves them and
 * starts run() on a background thread. run() reads the form, lets AlignProcessor3D.center work on
 * the source and turns pixAligned into the new image, then closes the frame.
 */
package spottracker2d;

import additionaluserinterface.Settings;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GUI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belvato.AlignProcessor3D;
import belvato.CProgressBar;

/**
 * Aligns the nucleus of the current sequence, as Align3D does in the viewer, and opens the aligned
 * sequence as a new image.
 */
public class AlignNucleusFrame extends JFrame implements ActionListener, Runnable {

	private Settings settings = new Settings("SpotTracker2D", IJ.getDirectory("plugins")+"SpotTracker2D.txt");
	private ImagePlus imp;
	private CProgressBar progress = new CProgressBar();
	private JTextField txtSigma = new JTextField("0.75", 4);
	private JTextField txtThreshold = new JTextField("40", 4);
	private JCheckBox chkSmooth = new JCheckBox("Smooth", true);
	private JCheckBox chkIsolatePoints = new JCheckBox("Remove isolated points", true);
	private JButton bnAlign = new JButton("Align");
	private JButton bnClose = new JButton("Close");

	public AlignNucleusFrame() {

		super("Align Nucleus");
		imp = WindowManager.getCurrentImage();
		// With no image the constructor returns before any layout, so the frame stays hidden and
		// Align can never run.
		if (imp == null) {
			IJ.error("No image sequence open.");
			return;
		}

		JPanel pn = new JPanel(new GridLayout(0, 2, 5, 5));
		pn.add(new JLabel("Sigma"));
		pn.add(txtSigma);
		pn.add(new JLabel("Threshold"));
		pn.add(txtThreshold);
		pn.add(chkSmooth);
		pn.add(chkIsolatePoints);
		pn.add(bnClose);
		pn.add(bnAlign);
		bnAlign.addActionListener(this);
		bnClose.addActionListener(this);

		settings.record("AlignNucleus-txtSigma", txtSigma, "0.75");
		settings.record("AlignNucleus-txtThreshold", txtThreshold, "40");
		settings.record("AlignNucleus-chkSmooth", chkSmooth, true);
		settings.record("AlignNucleus-chkIsolatePoints", chkIsolatePoints, true);
		// Loading comes after every record() call, so saved values replace the defaults given
		// there.
		settings.loadRecordedItems();

		getContentPane().add(pn, BorderLayout.CENTER);
		getContentPane().add(progress, BorderLayout.SOUTH);
		pack();
		GUI.center(this);
		setVisible(true);

	} //AlignNucleusFrame()

	public synchronized void actionPerformed(ActionEvent e) {

		if (e.getSource() == bnClose) {
			dispose();
		}
		else if (e.getSource() == bnAlign) {
			// Settings are stored before the thread starts, so typed values are kept even if run()
			// later fails to parse them.
			settings.storeRecordedItems();
			Thread thread = new Thread(this);
			// Each click on Align starts a separate thread; the event thread stays free to repaint
			// the progress bar.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

	} //actionPerformed()

	/** The source of one z slice is aligned; sigma acts in x and y only. */
	public void run() {

		double sigma = Double.parseDouble(txtSigma.getText());
		// The threshold is parsed as a double and truncated, so "40.9" gives 40; text that is not
		// a number throws NumberFormatException and no image is shown.
		int threshold = (int)Double.parseDouble(txtThreshold.getText());
		Handler handler = new Handler(imp, 1);
		// pixAligned is allocated with one z slice before center() is called; createImage reads it
		// afterwards.
		handler.pixAligned = new byte[handler.nx][handler.ny][1][handler.nt];
		AlignProcessor3D process = new AlignProcessor3D(progress, handler, chkSmooth.isSelected(), chkIsolatePoints.isSelected());
		process.center(handler.pixSource, sigma, 0, false, 3, threshold);
		handler.createImage(imp.getTitle() + "-aligned", handler.pixAligned).show();
		dispose();

	} //run()

} //class AlignNucleusFrame
