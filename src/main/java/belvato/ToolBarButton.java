package belvato;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button of ViewToolbar showing the icon file path + EXTENSION; path + "_" is its off state.
 */
public class ToolBarButton extends JButton {

	private static final String EXTENSION = ".png";

	public ToolBarButton(String path) {
		super(new ImageIcon(path + EXTENSION));
	}

	public void change(String path, boolean on) {
		// Both icon files must exist side by side: path.png for on and path_.png for off.
		setIcon(new ImageIcon(path + (on ? "" : "_") + EXTENSION));
	}

} //class ToolBarButton
