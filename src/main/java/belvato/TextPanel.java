/*
 * Shows a fixed block of plain text in a read-only editor pane, wrapped in a scroll pane whose
 * vertical scroll bar is always visible.
 */
package belvato;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TextPanel extends JPanel
{
	public TextPanel()
	{
		JEditorPane text = new JEditorPane();
		text.setEditable(false); 
		text.setContentType("text/plain");
		text.setText("bbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\nbbbb\n");
		JScrollPane scroll = new JScrollPane(text); 
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		add(scroll, BorderLayout.CENTER);
	}
}
