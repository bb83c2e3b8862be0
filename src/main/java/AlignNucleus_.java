/*
 * ImageJ plugin entry point whose run method ignores its argument and only constructs an
 * AlignNucleusFrame, so all further work happens in that frame's constructor. The empty public
 * constructor is there so ImageJ can create the plugin before calling run.
 */
import ij.plugin.PlugIn;

import spottracker2d.AlignNucleusFrame;

public class AlignNucleus_ implements PlugIn {

	/********************************************************************************
	/********************************************************************************
	 * Constructors
	 ********************************************************************************
	 ********************************************************************************/

	/********************************************************************************
	 * Default constructor
	 ********************************************************************************/
	public AlignNucleus_() {
	}

	/********************************************************************************
	 * PlugIn method. Run
	 ********************************************************************************/
	public void run(String arg) {
		// The new frame is not kept in any variable; run returns as soon as the constructor does.
		new AlignNucleusFrame();
	}

} //class AlignNucleus_
