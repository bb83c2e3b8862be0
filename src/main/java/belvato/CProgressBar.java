package belvato;

import javax.swing.JProgressBar;

/**
 * Progress bar of the viewer, handed to the alignment and the tracking.
 */
public class CProgressBar extends JProgressBar {

	public CProgressBar() {
		setStringPainted(true);
		setString("");
	}

	public void start(String message, int steps) {
		setMaximum(steps);
		setValue(0);
		setString(message);
	}

	public void increment(String message) {
		// JProgressBar keeps the value within 0..maximum, so increments past the end stay at the
		// maximum.
		setValue(getValue()+1);
		setString(message);
	}

	public void finish() {
		setValue(getMaximum());
		setString("Done");
	}

} //class CProgressBar
