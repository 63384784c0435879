/*
 * Starts the application and holds process-wide state in static fields: the localizer, serial
 * connection, main window, splash frame, verbosity and INI settings. main reads flags, shows the
 * splash, registers the shutdown hook and parses settings, which may switch the language, then
 * builds the main window. Until parseSettings succeeds, settings is null, so every getSetting
 * lookup misses and putSetting stores nothing. Each putSetting writes the whole INI file back.
 * definitions lists SDef resources from either a jar or a folder on disk.
 */
package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.ini4j.Ini;

class Buoy {

	static final String VERSION = "0.21.1210";
	static final ImageIcon icon = new ImageIcon(Objects.requireNonNull(Buoy.class.getResource("images/icon_inky.png")));
	/**
	 * Replaced whole by setLang, so code reading Buoy.string at use time sees the current
	 * language, while anything that kept the old object does not.
	 */
	static Localizer string = new Localizer("en");
	static final BuoyMonitor monitor = new BuoyMonitor();
	/**
	 * A relative path, so the file resolves against the working directory.
	 */
	private static final String SETTINGS_FILE_PATH = "conf" + SConstants.pathSlash() + "config.cfg";
	static boolean testingMode = false;
	public static Splash splash = new Splash();
	static int verbosityLevel = 0;
	static boolean advancedMode = false;
	static SSSICK sssick = new SSSICK();
	static BuoyWindow window;
	/**
	 * An anonymous subclass, so a disconnect also sends the main window back to its first tab and
	 * re-lays it out. window is null before main builds it, hence the check.
	 */
	static SConnection sConnection = new SConnection() {
		@Override
		void disconnect() {
			super.disconnect();
			if (window != null) {
				window.getTabs().setSelectedIndex(0);
				window.revalidate();
				window.repaint();
				window.jp_bottomBar.revalidate();
			}
		}
	};

	static Ini settings;

	/**
	 * Inside a jar the resource path holds "!" between archive and entry, e.g.
	 * "file:/app/buoy.jar!/sss/buoy/defs" gives "/app/buoy.jar", decoded, so "file:/my%20app/..."
	 * gives "/my app/...", and entries come from the archive's "sss/buoy/defs/" folder. Otherwise
	 * the folder is listed from disk. The result is sorted by SDef's natural order; a jar read
	 * error becomes a RuntimeException.
	 */
	static ArrayList<SDef> definitions() {
		ArrayList<SDef> defs = new ArrayList<>();
		String runpath = Objects.requireNonNull(Buoy.class.getResource("defs")).getPath();
		if (runpath.contains("!")) {
			try (ZipFile z = new ZipFile(new File(URI.create(runpath.split("!")[0]).getPath().replaceAll("/defs", "")))) {
				Enumeration<? extends ZipEntry> e = z.entries();
				while (e.hasMoreElements()) {
					ZipEntry ze = e.nextElement();
					// Keeps only files under the defs folder and skips directory entries. These
					// names are archive-relative, such as sss/buoy/defs/x, while the disk branch
					// passes file paths, so SDef receives both forms.
					if (ze.getName().startsWith("sss/buoy/defs/") && !ze.isDirectory()) {
						Utils.consolePrintln(ze.getName(), 99);
						defs.add(new SDef(ze.getName()));
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			for (File f : Utils.getResourceFolderFiles("defs")) {
				defs.add(new SDef(f.getPath()));
			}
		}
		Collections.sort(defs);
		return defs;
	}

	public static void main(String[] args) {
		System.setProperty("jssc_no_tiocexcl", "true");
		List<String> argsList = Arrays.asList(args);
		// --version prints and returns before any splash, settings file or window is created.
		if (argsList.contains("--version")) {
			System.out.println(VERSION);
			return;
		}

		// A literal "true" argument, --test, or a file t.est in the working directory turns on
		// testing mode at verbosity 99, and any -v is then ignored.
		if (argsList.contains("true") || argsList.contains("--test") || new File("t.est").exists()) {
			testingMode = true;
			setVerbosityLevel(99);
		} else if (argsList.contains("-v")) {
			try {
				// The token after -v is the level. "-v 5" gives 5, "-v 120" falls back to 0 as out
				// of range, and a trailing "-v" or "-v x" also gives 0.
				int i = Integer.parseInt(argsList.get(argsList.indexOf("-v") + 1).trim());
				setVerbosityLevel((i >= 0 && i <= 99) ? i : 0);
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				setVerbosityLevel(0);
			}
		}
		splash.pack();
		// Centres the splash, and pack must run first so getSize is real. A 1920-wide screen and a
		// 400-wide splash give x = 960 - 200 = 760.
		splash.setLocation((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2 - splash.getSize().getWidth() / 2), (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2 - splash.getSize().getHeight() / 2));
		splash.setVisible(true);
		splash.setStatusText("Setting shutdown hook");
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
		splash.setStatusText("Buoy version %s".formatted(Buoy.VERSION));
		System.out.printf("Starting Buoy version %s\n", Buoy.VERSION);
		splash.setStatusText("Parsing stored settings...");
		parseSettings();
		splash.setStatusText("Starting main window");
		window = new BuoyWindow();
		window.createAndShowUI();
	}

	/**
	 * On first run it writes a two-section default, then loads the file with ini4j. If the file
	 * cannot be created or read, the error is printed and settings keeps its previous value, which
	 * is null on the first call.
	 */
	static void parseSettings() {
		File settingsFile = new File(SETTINGS_FILE_PATH);
		try {
			if (!settingsFile.exists()) {
				Utils.consolePrintln("Writing default config file");
				if (!settingsFile.createNewFile()) throw new IOException();
				FileWriter fos = new FileWriter(settingsFile);
				fos.write("[main]\nlanguage = en\n\n");
				fos.write("[theme]\nactiveTheme = Dark");
				fos.close();
			}
			settings = new Ini(settingsFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Only a present language entry calls setLang, which stores the same value back to the
		// file.
		if (settings != null && settings.get("main", "language") != null) setLang(settings.get("main", "language"));
	}

	public static void setLang(String lang) {
		Utils.consolePrintln("Setting language to " + lang, 1);
		string = new Localizer(lang);
		putSetting("main", "language", lang);
	}

	/**
	 * Logs even when settings is null, but then stores nothing. A store failure is logged at level
	 * 99, and the value stays in memory only.
	 */
	static void putSetting(String sectionName, String optionName, String value) {
		Utils.consolePrintln(String.format("Storing %s, %s: %s", sectionName, optionName, value), 99);
		if (settings == null) return;
		settings.put(sectionName, optionName, value);
		try {
			settings.store();
		} catch (IOException e) {
			Utils.consolePrintln(e.getMessage(), 99);
		}
	}

	public static int getVerbosityLevel() {
		return verbosityLevel;
	}

	public static void setVerbosityLevel(int verbosityLevel) {
		Buoy.verbosityLevel = verbosityLevel;
	}

	/**
	 * Cleanup lives in start(), not run(), so it executes on the thread that starts the hook;
	 * super.start() only launches a thread with no work. It calls no exit, as the JVM is already
	 * shutting down with its own status.
	 */
	static class ShutdownThread extends Thread {
		public ShutdownThread() {
		}

		@Override
		public void start() {
			super.start();
			Utils.consolePrintln("Cleaning up...", 1);
			if (sConnection != null && sConnection.isConnected()) {
				try {
					sConnection.writeStringln("q");
					sConnection.port.closePort();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Utils.consolePrintln("Shutting down", 0);
		}
	}

	/**
	 * Does nothing before the first window exists. The connection timer is kept stopped while the
	 * replacement is built, and the old window is hidden, not disposed.
	 */
	static void restartGui() {
		if (window != null) {
			sConnection.conTimer.stop();
			window.setVisible(false);
			window = new BuoyWindow();
			window.createAndShowUI();
			sConnection.conTimer.start();
		}
	}

	/**
	 * Any miss, including a null settings, stores the default and returns it. With settings null,
	 * nothing is stored, so each later call takes this path again.
	 */
	static String getSetting(String sectionName, String optionName, String defaultValue) {
		try {
			return getSetting(sectionName, optionName);
		} catch (Exception e) {
			putSetting(sectionName, optionName, defaultValue);
			return defaultValue;
		}
	}

	static String getSetting(String sectionName, String optionName) throws NullPointerException {
		if (settings == null || settings.get(sectionName, optionName) == null)
			throw new NullPointerException("Option does not exist");
		return settings.get(sectionName, optionName);
	}

	/**
	 * window must already exist. It is hidden, not disposed, since disposing it ends the
	 * process. Deleting the file lets parseSettings write fresh defaults.
	 */
	static void resetSettings() {
		Utils.consolePrintln("Reset settings", 4);
		window.setVisible(false);
		File f = new File(SETTINGS_FILE_PATH);
		if (f.exists()) f.delete();
		parseSettings();
		window = new BuoyWindow();
		window.createAndShowUI();
	}

	static boolean doesSettingExist(String sectionName, String optionName) {
		return settings != null && settings.get(sectionName, optionName) != null;
	}

	public static void closeSplash() {
		if (splash != null) splash.dispose();
	}

	public static String getVersion() {
		return VERSION;
	}

	public Ini getSettingsIni() {
		return settings;
	}

	/**
	 * An instance method over the static localizer, so every Buoy object reads the same current
	 * language.
	 */
	String getString(String str) {
		return string.getString(str);
	}

	static class Splash extends JFrame {


		JLabel statusLabel = new JLabel() {{
			setForeground(new Color(255, 190, 255));
		}};

		public void setStatusText(String string) {
			statusLabel.setText(string);
		}

		public Splash() {
			setUndecorated(true);
			setIconImage(icon.getImage());
			setLayout(new BorderLayout());
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			this.add(new JPanel(new BorderLayout()) {{
				add(new JLabel("Starting Buoy...") {{
					setForeground(new Color(255, 190, 255));
					setFont(getFont().deriveFont(24f));
					setBorder(new EmptyBorder(50, 50, 50, 50));
				}}, BorderLayout.CENTER);
				add(statusLabel, BorderLayout.SOUTH);
				setBorder(new LineBorder(new Color(50, 50, 70), 15));
			}

				@Override
				public void paintComponent(Graphics g) {
					// The gradient fills the whole panel after super paints, running from the
					// top-left to the bottom-right corner. It replaces the normal background, and
					// the child labels paint over it afterwards.
					super.paintComponent(g);
					Graphics2D g2 = (Graphics2D) g;
					g2.setPaint(new GradientPaint(0, 0, new Color(80, 60, 180), getWidth(), getHeight(), new Color(50, 50, 70)));
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			}, BorderLayout.CENTER);
		}
	}
}
