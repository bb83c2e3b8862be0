/*
 * Dialog that reads an 8-bit image stack as a 3D time series, collects its split into volumes and
 * its voxel resolutions, then hands them to a Handler3D and opens a ViewerFrame3D. The constructor
 * checks the current image and only calls doDialog for an 8-bit stack with more than one slice.
 * While the user types the slices per volume (NZ), update recomputes the number of time points
 * (NT) as the stack size divided by NZ. OK reads NZ, NT and the four resolutions, stores the field
 * values through Settings and disposes of the dialog; Cancel only disposes of it.
 */
import additionaluserinterface.Settings;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import belvato.Handler3D;
import belvato.ViewerFrame3D;

/***********************************************************************************
 * BelvaTo
 *
 ***********************************************************************************/
public class BelvaTo_Telomere extends JDialog implements ActionListener, KeyListener {

	/**
	 * Keeps NZ and the four resolution fields between runs, in SpotTracker2D.txt inside the ImageJ
	 * plugins folder.
	 */
	private Settings settings;

	/********************************************************************************
	 * BelvaTo_Telomere()
	 ********************************************************************************/
	public BelvaTo_Telomere() {

		// A new hidden Frame is the owner. Field initializers, including the text fields and
		// layout declared further down, run right after this call, so doDialog finds them already
		// built.
		super(new Frame(),"Spot Tracker 3D (Telomere)");

		// Get user settings discs
		settings = new Settings( "SpotTracker2D", IJ.getDirectory("plugins")+"SpotTracker2D.txt");

		System.out.println("--- SpotTracker --- Starting ...");

		// Check the version of ImageJ
		if ( IJ.versionLessThan("1.21a") ) return;

		// Check the image
		imp = WindowManager.getCurrentImage();

		// Each failed check shows an error and returns before doDialog, so the dialog is never
		// made visible.
		if (imp==null) {
			IJ.error("No image sequence open.");
			return;
		}

		if (imp.getType()!=ImagePlus.GRAY8) {
			IJ.error("Only process the 8-bit");
			return;
		}

		// ntz is the total slice count, which update splits into NZ slices per volume times NT
		// volumes; it is also the upper bound for NZ.
		ntz = imp.getStackSize();
		if (ntz<=1) {
			IJ.error("Only process the stack of image");
			return;
		}

		doDialog();

	} //BelvaTo_Telomere()

	private ImagePlus imp;
	private int ntz;

	/********************************************************************************
	 * Interface
	 ********************************************************************************/
	// Variables of the interface
	private GridBagLayout layout = new GridBagLayout();
	private GridBagConstraints constraint = new GridBagConstraints();
	private JTextField txtNX = new JTextField("8",5);
	private JTextField txtNY = new JTextField("8",5);
	private JTextField txtNZ = new JTextField("8",5);
	/**
	 * The user never types NT: update writes it and the OK handler reads it back.
	 */
	private JTextField txtNT = new JTextField("100",5);
	private JTextField txtRX = new JTextField("10",5);
	private JTextField txtRY = new JTextField("10",5);
	private JTextField txtRZ = new JTextField("200",5);
	private JTextField txtRT = new JTextField("100",5);
	private JButton bnCancel = new JButton("Cancel");
	private JButton bnOK = new JButton("OK");

	/********************************************************************************
	 * doDialog()
	 ********************************************************************************/
	private void doDialog() {

		JPanel pn = new JPanel(); pn.setLayout(layout);
		JTextArea credits = new JTextArea("BelvaTo Version 27.11.2004\nBiomedical Imaging Group\nSwiss Federal Institute of Technology Lausanne (EPFL)\n",3,30);
		credits.setEditable(false);
		credits.setFont(new Font("Helvetica", Font.PLAIN, 12));
		credits.setBorder(BorderFactory.createEtchedBorder());
		credits.setBackground(Color.lightGray);
		credits.setAlignmentY(3.3f);
		JPanel buttons = new JPanel();
		buttons.add(bnCancel);
		buttons.add(bnOK);

		// Image informations
		txtNX.setText(""+imp.getWidth());
		// Width and height come from the image and are read-only; only NZ and the resolutions can
		// be edited.
		txtNY.setText(""+imp.getHeight());
		txtNX.setEditable(false);
		txtNY.setEditable(false);
		txtNT.setEditable(false);
		txtNX.setBackground(Color.lightGray);
		txtNY.setBackground(Color.lightGray);
		txtNT.setBackground(Color.lightGray);

		// Addition of the components
		addComponent(pn,0,1,1,1,5,new JLabel("Size"));
		addComponent(pn,0,2,1,1,5,new JLabel("Resolution"));
		addComponent(pn,1,0,1,1,5,new JLabel("X"));
		addComponent(pn,1,1,1,1,5,txtNX);
		addComponent(pn,1,2,1,1,5,txtRX);
		addComponent(pn,1,3,1,1,5,new JLabel("nm"));
		addComponent(pn,2,0,1,1,5,new JLabel("Y "));
		addComponent(pn,2,1,1,1,5,txtNY);
		addComponent(pn,2,2,1,1,5,txtRY);
		addComponent(pn,2,3,1,1,5,new JLabel("nm"));
		addComponent(pn,3,0,1,1,5,new JLabel("Z "));
		addComponent(pn,3,1,1,1,5,txtNZ);
		addComponent(pn,3,2,1,1,5,txtRZ);
		addComponent(pn,3,3,1,1,5,new JLabel("nm"));
		addComponent(pn,4,0,1,1,5,new JLabel("T "));
		addComponent(pn,4,1,1,1,5,txtNT);
		addComponent(pn,4,2,1,1,5,txtRT);
		addComponent(pn,4,3,1,1,5,new JLabel("sec."));
		addComponent(pn,5,0,4,1,15,credits);
		addComponent(pn,6,0,4,1,15,buttons);

		// Add listener
		bnOK.addActionListener(this);
		bnCancel.addActionListener(this);
		txtNZ.addKeyListener(this);

		// Pressing Enter in a field triggers the OK button.
		getRootPane().setDefaultButton(bnOK);
		getContentPane().add(pn);
		pack();

		// The five editable fields are registered under their keys with defaults before loading;
		// NT, width and height are derived and are not registered.
		settings.record( "3D-Telomere-txtNZ", txtNZ, "3");
		settings.record( "3D-Telomere-txtRX", txtRX, "10");
		settings.record( "3D-Telomere-txtRY", txtRY, "10");
		settings.record( "3D-Telomere-txtRZ", txtRZ, "200");
		settings.record( "3D-Telomere-txtRT", txtRT, "100");
		settings.loadRecordedItems();

		// Recomputes NT from the NZ just loaded, because the initial NT of 100 has nothing to do
		// with the image.
		update();

		setResizable(true);
		GUI.center(this);
		setModal(false);
		setVisible(true);

	} //doDialog()

	/********************************************************************************
	 * addComponent()
	 ********************************************************************************/
	private void addComponent(JPanel pn, int row, int col, int width, int height, int space, Component comp) {

		// One GridBagConstraints object is reused for every component, which works because
		// GridBagLayout.setConstraints keeps its own copy.
		constraint.gridx = col;
		constraint.gridy = row;
		constraint.gridwidth = width;
		constraint.gridheight = height;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		// The top inset is always 15; space sets only the left, bottom and right insets.
		constraint.insets = new Insets(15,space,space,space);
		constraint.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(comp,constraint);
		pn.add(comp);

	} //addComponent()

	/********************************************************************************
	 * keyPressed()
	 ********************************************************************************/
	public synchronized void keyPressed(KeyEvent e) {
	} //keyPressed()

	/********************************************************************************
	 * keyReleased()
	 ********************************************************************************/
	public synchronized void keyReleased(KeyEvent e) {
		// Recomputes NT after each key release in the NZ field, the only field that has this
		// listener.
		update();
	} //keyReleased()

	/********************************************************************************
	 * keyTyped()
	 ********************************************************************************/
	public synchronized void keyTyped(KeyEvent e) {
	} //keyTyped()

	/********************************************************************************
	 * actionPerformed()
	 ********************************************************************************/
	public synchronized void actionPerformed(ActionEvent e) {

		// Button [Cancel] is pressed
		if (e.getSource()==bnCancel) {
			// Cancel builds no handler and stores no settings.
			dispose();
		}

		// Button [OK] is pressed
		if (e.getSource()==bnOK) {

			// An NZ that update() could not read takes its default again, and NT with it.
			try { Integer.parseInt(txtNZ.getText()); }
			catch (NumberFormatException ex) { txtNZ.setText("3"); update(); }
			int nz = Integer.parseInt(txtNZ.getText());
			// NT is the value update last wrote, so it matches the NZ read just above.
			int nt = Integer.parseInt(txtNT.getText());

			// Treatment Manager
			System.out.println("--- SpotTracker --- Handler creation ...");
			// The handler receives the image and its split into nz slices per volume and nt
			// volumes.
			Handler3D handler = new Handler3D(imp, nz, nt);

			// Get the resolutions of x, y, z and t
			handler.resolutionX = getDoubleValue( txtRX, 0, 1, Double.MAX_VALUE);
			handler.resolutionY = getDoubleValue( txtRY, 0, 1, Double.MAX_VALUE);
			handler.resolutionZ = getDoubleValue( txtRZ, 0, 1, Double.MAX_VALUE);
			handler.resolutionT = getDoubleValue( txtRT, 0, 1, Double.MAX_VALUE);

			// Viewer
			System.out.println("--- SpotTracker --- Viewer creation ...");
			// Field values are saved only here, on OK, before the viewer opens.
			settings.storeRecordedItems();
			new ViewerFrame3D(imp, handler);
			dispose();
		}

	} //actionPerformed()

	/********************************************************************************
	 * update()
	 ********************************************************************************/
	private void update() {

		// A non-integer NZ makes parseInt throw, and the empty catch leaves NZ and NT as they
		// were.
		try {
			int nz = Integer.parseInt(txtNZ.getText());
			// Clamping NZ to [1, ntz] also keeps the division from being by zero. With ntz=300, an
			// NZ of 0 gives NZ=1 and NT=300; an NZ of 7 gives NT=42, leaving 6 slices uncounted.
			if (nz<=1) nz = 1;
			if (nz>=ntz) nz = ntz;
			txtNZ.setText(""+nz);
			txtNT.setText(""+ntz/nz);
		}
		catch (Exception e) {
		}

	} //update()

	/********************************************************************************
	 * getDoubleValue()
	 ********************************************************************************/
	private double getDoubleValue(JTextField text, double mini, double defaut, double maxi) {

		// A leading minus sign is dropped, from the field too.
		// Clamps to [mini, maxi] by rewriting the field and puts defaut in the field when a
		// NumberFormatException occurs; the result is always parsed from the field text at the
		// end, so field and value agree.
		double d;
		// Example with defaut 1: "-12.5" turns the field into "12.5" and returns 12.5; "abc" sets
		// the field to "1.0" and returns 1.0.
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

} //class BelvaTo_Telomere
