package belvato;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider with its title and a label that shows its current value; the dialog lays out the three
 * parts itself.
 */
public class SliderPanel implements ChangeListener {

	public JSlider slider;
	private JLabel title;
	private JLabel label = new JLabel();

	public SliderPanel(String title, int min, int max, int value, boolean ticks) {
		this.title = new JLabel(title);
		slider = new JSlider(min, max, value);
		slider.setPaintTicks(ticks);
		slider.addChangeListener(this);
		// Called once by hand so the label shows the starting value. The event is never read, so
		// null is accepted.
		stateChanged(null);
	}

	public JLabel getTitle() {
		return title;
	}

	public JSlider getSlider() {
		return slider;
	}

	public JLabel getLabel() {
		return label;
	}

	public int getValue() {
		return slider.getValue();
	}

	public void stateChanged(ChangeEvent e) {
		label.setText("" + slider.getValue());
	}

} //class SliderPanel
