/*
 * Working replacement of the outside library "additionaluserinterface" (class Settings), written
 * from its callers in this project: it binds dialog widgets to keys of a properties file.
 */
package additionaluserinterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Every recorded widget is set from the file by loadRecordedItems() and written to it by
 * storeRecordedItems(); the keys of other dialogs sharing the file are kept.
 */
public class Settings {

	private String project;
	private String filename;
	private Map<String, JComponent> items = new LinkedHashMap<String, JComponent>();
	private Map<String, String> defaults = new LinkedHashMap<String, String>();

	public Settings(String project, String filename) {
		this.project = project;
		this.filename = filename;
	}

	public void record(String key, JTextField field, String defaultValue) {
		items.put(key, field);
		defaults.put(key, defaultValue);
	}

	public void record(String key, JCheckBox box, boolean defaultValue) {
		items.put(key, box);
		defaults.put(key, "" + defaultValue);
	}

	public void record(String key, JSlider slider, String defaultValue) {
		items.put(key, slider);
		defaults.put(key, defaultValue);
	}

	public void loadRecordedItems() {
		Properties file = read();
		for (Map.Entry<String, JComponent> item : items.entrySet()) {
			String value = file.getProperty(item.getKey(), defaults.get(item.getKey()));
			JComponent component = item.getValue();
			if (component instanceof JTextField) {
				((JTextField)component).setText(value);
			}
			else if (component instanceof JCheckBox) {
				((JCheckBox)component).setSelected(Boolean.parseBoolean(value));
			}
			else {
				((JSlider)component).setValue(Integer.parseInt(value));
			}
		}
	}

	public void storeRecordedItems() {
		Properties file = read();
		for (Map.Entry<String, JComponent> item : items.entrySet()) {
			JComponent component = item.getValue();
			String value;
			if (component instanceof JTextField) {
				value = ((JTextField)component).getText();
			}
			else if (component instanceof JCheckBox) {
				value = "" + ((JCheckBox)component).isSelected();
			}
			else {
				value = "" + ((JSlider)component).getValue();
			}
			file.setProperty(item.getKey(), value);
		}
		try (OutputStream out = new FileOutputStream(filename)) {
			file.store(out, project);
		}
		catch (IOException e) {
			System.out.println("Settings not stored in " + filename + ": " + e);
		}
	}

	/** The file's keys, or none when the file does not exist yet. */
	private Properties read() {
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(filename)) {
			file.load(in);
		}
		catch (IOException e) {
		}
		return file;
	}

}
