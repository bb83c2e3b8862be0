/*
 * Swing frame that aligns the volumes of a Handler3D around their nucleus on a background thread,
 * then shows the aligned view in a ViewerFrame3D. One constructor loads the stored smoothing
 * settings and starts the thread at once, with no window shown. The other opens a dialog whose
 * Align button reads the fields, starts the thread, saves the settings and closes the dialog. run
 * passes the rescaled volumes, or the source volumes when none are rescaled, through
 * AlignProcessor3D to fill handler.pixAligned, and then sets the handler's aligned and filtered
 * starting points.
 */
package belvato;

import additionaluserinterface.Settings;

import ij.IJ;
import ij.gui.GUI;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Align3D extends JFrame implements ActionListener, Runnable {

	/**
	 * Each instance creates its own Settings on the same SpotTracker2D.txt file in the plugins
	 * folder that BelvaTo_Telomere uses.
	 */
	private Settings settings = new Settings( "SpotTracker2D", IJ.getDirectory("plugins")+"SpotTracker2D.txt");
	/**
	 * Non-null while an alignment is running; run resets it, so pressing Align again during a run
	 * starts no second thread.
	 */
	private Thread threadProcess = null;
	private Handler3D handler;
	private ViewerFrame3D viewer;
	private CProgressBar progress = null;
	private int nx = 1;
	private int ny = 1;
	private int nz = 1;
	/**
	 * display, smooth and isolated are used only by doDialog to set the check boxes; run reads the
	 * boxes themselves.
	 */
	private boolean display = false;
	private double sigmaXY = 1;
	private double sigmaZ = 1;
	private boolean smooth = false;
	private boolean isolated = false;
	/**
	 * The constructor without a dialog uses this value as it is, because txtThreshold is not among
	 * the recorded settings.
	 */
	private int threshold = 40;

	/********************************************************************************
	 * Align3D() : Constructor for Calculate 
	 ********************************************************************************/
	public Align3D(Handler3D handler, ViewerFrame3D viewer, CProgressBar progress) {

		this.handler = handler;
		this.viewer = viewer;
		this.progress = progress;

		nx = handler.nx;
		ny = handler.ny;
		nz = handler.nz;
		
		// The widgets passed here are declared further down but already exist, because field
		// initializers run before the constructor body.
		settings.record( "Align3D-txtSigmaXY", txtSigmaXY, "0.75");
		settings.record( "Align3D-txtSigmaZ", txtSigmaZ, "0.75");
		settings.record( "Align3D-chkSmooth", chkSmooth, true);
		settings.record( "Align3D-chkDisplayNucleus", chkDisplayNucleus, true);
		settings.record( "Align3D-chkIsolatePoints", chkIsolatePoints, true);
		// run() reads the check boxes straight from these widgets, so loading must happen before
		// the thread starts; the sigmas are read from their fields here.
		settings.loadRecordedItems();
		// Unreadable sigma text becomes 0.5, and a leading minus sign is dropped.
		sigmaXY = getDoubleValue( txtSigmaXY, 0, 0.5, Double.MAX_VALUE);
		sigmaZ = getDoubleValue( txtSigmaZ, 0, 0.5, Double.MAX_VALUE);

		// Start the thread
		if (threadProcess==null) {
			// The alignment runs on its own minimum-priority thread, so the constructor returns at
			// once.
			threadProcess = new Thread(this);
			threadProcess.setPriority(Thread.MIN_PRIORITY);
			threadProcess.start();
		}

	} //Align3D()

	/********************************************************************************
	 * Align3D() : Constructor for the dialog 
	 ********************************************************************************/
	public Align3D(Handler3D handler, ViewerFrame3D viewer, CProgressBar progress, boolean dialog) {

		super("Align 3D");

		this.handler = handler;
		this.viewer = viewer;
		this.progress = progress;

		nx = handler.nx;
		ny = handler.ny;
		nz = handler.nz;
		
		settings.record( "Align3D-txtSigmaXY", txtSigmaXY, "0.75");
		settings.record( "Align3D-txtSigmaZ", txtSigmaZ, "0.75");
		settings.record( "Align3D-chkSmooth", chkSmooth, true);
		settings.record( "Align3D-chkDisplayNucleus", chkDisplayNucleus, true);
		settings.record( "Align3D-chkIsolatePoints", chkIsolatePoints, true);

		// Nothing is loaded from settings here: doDialog fills the widgets from the fields, so the
		// window opens with both sigmas at 1.0, the threshold at 40 and the three recorded boxes
		// unticked.
		doDialog();

	} //Align3D()

	public void run() {

		// The current cursor is saved here and restored once the alignment is done.
		Cursor cursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		int nt = handler.nt;

		// The aligned array is allocated once per handler and reused by later runs;
		// AlignProcessor3D overwrites every voxel of it.
		if (handler.pixAligned==null) {
			handler.pixAligned = new byte[nx][ny][nz][nt];
		}

		// Process
		AlignProcessor3D process = new AlignProcessor3D(progress, handler, chkSmooth.isSelected(), chkIsolatePoints.isSelected());
		// Rescaled data is used whenever it exists; 3 is the zoom passed to center.
		if (handler.pixRescaled!=null) {
			process.center(handler.pixRescaled, sigmaXY, sigmaZ, chkDisplayNucleus.isSelected(), 3, threshold);
		}
		else {
			process.center(handler.pixSource, sigmaXY, sigmaZ, chkDisplayNucleus.isSelected(), 3, threshold);
		}
		// The starting point is searched in the newly aligned data, and startFiltered is built
		// from it through PointTrack3D's constructor.
		handler.startAligned = handler.findBestStartingPointInNucleus(handler.pixAligned);
		handler.startFiltered = new PointTrack3D(handler.startAligned);

		setCursor(cursor);
		// Clearing the thread reference here lets the next Align press start a new run.
		threadProcess = null;

		// The viewer switches to the aligned view only after pixAligned and both starting points
		// are set.
		viewer.activateView(SectionPanel.VIEW_ALIGNED);

	} //run()

	//
	// Interface
	//

	private GridBagLayout layout = new GridBagLayout();
	private GridBagConstraints constraint = new GridBagConstraints();
	private JButton bnAlign = new JButton("Align");
	private JButton bnClose = new JButton("Close");
	private JTextField txtSigmaXY = new JTextField("0.75",4);
	private JTextField txtSigmaZ = new JTextField("0.75",4);
	private JCheckBox chkDisplayNucleus = new JCheckBox("Display nucleus",true);
	private JCheckBox chkIsolatePoints = new JCheckBox("Remove isolated points",true);
	private JCheckBox chkSmooth = new JCheckBox("Smooth",true);
	private JCheckBox chkThreshold = new JCheckBox("Threshold",true);
	private JTextField txtThreshold = new JTextField("40",4);

	/********************************************************************************
	 * doDialog()
	 ********************************************************************************/
	private void doDialog() {

		JPanel pnSmooth = new JPanel(); pnSmooth.setLayout(layout);
		addComponent(pnSmooth,0,1,1,1,3,new JLabel(" XY"));
		addComponent(pnSmooth,0,2,1,1,3,txtSigmaXY);
		addComponent(pnSmooth,0,3,1,1,3,new JLabel(" Z"));
		addComponent(pnSmooth,0,4,1,1,3,txtSigmaZ);

		JPanel pnSource = new JPanel(); pnSource.setLayout(layout);
		addComponent(pnSource,3,0,1,1,2,chkSmooth);
		addComponent(pnSource,3,1,2,1,2,pnSmooth);
		addComponent(pnSource,4,0,1,1,2,chkThreshold);
		addComponent(pnSource,4,1,1,1,2,txtThreshold);
		addComponent(pnSource,5,0,2,1,2,chkIsolatePoints);
		addComponent(pnSource,7,0,2,1,2,chkDisplayNucleus);
		
		JPanel pnButton = new JPanel(); pnButton.setLayout(layout);
		addComponent(pnButton,0,0,1,1,3,bnClose);
		addComponent(pnButton,0,1,1,1,3,bnAlign);

		JPanel pnMain = new JPanel(); pnMain.setLayout(layout);
		addComponent(pnMain,0,0,1,1,3,pnSource);
		addComponent(pnMain,1,0,1,1,3,pnButton);

		// Add listener
		bnAlign.addActionListener(this);
		bnClose.addActionListener(this);

		txtSigmaXY.setText(""+sigmaXY);
		txtSigmaZ.setText(""+sigmaZ);
		txtThreshold.setText(""+threshold);
		chkSmooth.setSelected(smooth);
		chkDisplayNucleus.setSelected(display);
		chkIsolatePoints.setSelected(isolated);
		
		getContentPane().add(pnMain);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);

	} //doDialog()

	/********************************************************************************
	 * addComponent()
	 ********************************************************************************/
	private void addComponent(JPanel pn, int row, int col, int width, int height, int space, Component comp) {

		constraint.gridx = col;
		constraint.gridy = row;
		constraint.gridwidth = width;
		constraint.gridheight = height;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(space,space,space,space);
		constraint.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(comp,constraint);
		pn.add(comp);

	} //addComponent()
	
	/********************************************************************************
	 * actionPerformed()
	 ********************************************************************************/
	public synchronized void actionPerformed(ActionEvent e) {

		// Button [Close] is pressed
		if (e.getSource()==bnClose) {
			dispose();
		}

		// Button [Align] is pressed
		else if (e.getSource()==bnAlign) {

			// A leading minus sign is dropped, and unreadable sigma text becomes 0.5.
			sigmaXY = getDoubleValue( txtSigmaXY, 0, 0.5, Double.MAX_VALUE);
			sigmaZ = getDoubleValue( txtSigmaZ, 0, 0.5, Double.MAX_VALUE);
			// The threshold is cut to an integer: "40.7" gives 40, and unreadable text gives the
			// default 0.5, which becomes 0.
			threshold = (int)getDoubleValue( txtThreshold, 0, 0.5, Double.MAX_VALUE);
			// An unticked Threshold keeps every voxel.
			if (!chkThreshold.isSelected()) threshold = 0;

			// Start the thread
			if (threadProcess==null) {
				// If an alignment is still running, no new one starts, but the settings are still
				// stored and the dialog still closes.
				threadProcess = new Thread(this);
				threadProcess.setPriority(Thread.MIN_PRIORITY);
				threadProcess.start();
			}

			settings.storeRecordedItems();
			// Disposing of the frame does not stop the thread; run still reads the check boxes of
			// this disposed frame.
			dispose();
		}

		// notify needs this object's monitor, which the synchronized method holds; it wakes one
		// thread waiting on this frame, if there is one.
		notify();

	} //actionPerformed()

	/********************************************************************************
	 * getDoubleValue()
	 ********************************************************************************/
	private double getDoubleValue(JTextField text, double mini, double defaut, double maxi) {

		double d;
		// Example with mini 0 and defaut 0.5: "-2" rewrites the field to "2" and returns 2.0,
		// while "x" writes "0.5" and returns 0.5. The final parse of the field text makes the
		// returned value match what the field shows.
		try {
			String s = text.getText();
    		if (s.startsWith("-")) {
    			s = s.substring(1);
    			text.setText(s);
    		}
    		d = Double.parseDouble(s);
    		if (d < mini) text.setText(""+mini);
    		if (d > maxi) text.setText(""+maxi);
		}
		catch (Exception e) {
			if (e instanceof NumberFormatException) {
				text.setText(""+defaut);
			}
		}
		d = Double.parseDouble(text.getText());

		return d;

	} //getDoubleValue()

} //class Align3D
