/*
 * Builds the About tab once, in its constructor. The tab holds an HTML page from the class
 * resources with clickable links, README.txt from the working directory as wrapped plain text, and
 * a footer of version labels. A failure to load either document is logged at level 4 and leaves
 * that view empty.
 */
package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;

class BuoyAbout extends BuoyTab {

	final JScrollPane jsp_about = new JScrollPane();
	final JScrollPane jsp_readme = new JScrollPane();
	final JTextPane tf_about = new JTextPane();
	final JTextArea tf_readme = new JTextArea();
	final JPanel infoPanel = new JPanel() {{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}};

	BuoyAbout() {
		super();
		setIconPath("images/about_icon.png");
		title = "About";
		setLayout(new BorderLayout());
		for (JTextPane j : new JTextPane[]{tf_about}) {
			// Activated links open in the system browser when the Desktop API is supported;
			// otherwise clicking does nothing. A browse failure is rethrown as a RuntimeException
			// on the event thread.
			j.addHyperlinkListener(event -> {
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(event.getURL().toURI());
						} catch (IOException | URISyntaxException ex) {
							throw new RuntimeException(ex);
						}
					}
				}
			});
		}
		// Set before the page loads, which happens on a thread of its own, so the views are not
		// rebuilt while it runs.
		tf_about.setEditable(false);
		try {
			tf_about.setPage(Buoy.class.getResource("About.html"));
		} catch (IOException e) {
			Utils.consolePrintln(e.getMessage(), 4);
		}
		// README.txt is read from the working directory one character at a time, and closed after;
		// if it is missing the error is logged and the area stays empty.
		try (BufferedReader br = new BufferedReader(new FileReader(new File("README.txt").getAbsolutePath()))) {
			while (br.ready()) {
				tf_readme.append(String.valueOf((char) br.read()));
			}
		} catch (IOException e) {
			Utils.consolePrintln(e.getMessage(), 4);
		}
		tf_readme.setBorder(new TitledBorder("README.txt"));
		tf_readme.setEditable(false);
		tf_readme.setLineWrap(true);
		tf_readme.setWrapStyleWord(true);
		jsp_about.setViewportView(tf_about);
		jsp_readme.setViewportView(tf_readme);
		// Both scroll panes are stacked vertically in the centre, and the version labels sit in
		// the south panel.
		JPanel p = new JPanel() {{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(jsp_about);
			add(jsp_readme);
		}};

		add(p, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.SOUTH);
		// getText is overridden, so each label computes its text whenever Swing asks instead of
		// storing it. The third label reads SThemes.version.
		infoPanel.add(new JLabel() {
			@Override
			public String getText() {
				return "Buoy version: %s".formatted(Buoy.VERSION);
			}
		});
		infoPanel.add(new JLabel() {
			@Override
			public String getText() {
				return "Sensor calibration version: %s".formatted("0.11.150");
			}
		});
		infoPanel.add(new JLabel() {
			@Override
			public String getText() {
				return "Theme version: %s".formatted(com.daltalin.sthemes.SThemes.version);
			}
		});
	}
}
