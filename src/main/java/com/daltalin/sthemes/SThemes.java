/*
 * Collects three pools of Swing look-and-feels and switches the running UI among them. The pools
 * are filled once, when the class loads: platform and JDK looks go into systemThemes,
 * properties-based FlatLaf themes into availableThemes, and JSON-based FlatLaf themes into
 * additionalThemes. A theme whose creation throws is printed and left out. setThemeByName searches
 * the pools in that order. The setTheme overloads install a look through UIManager, record its
 * name as this instance's activeTheme, then refresh the given component tree; themeMenu offers
 * availableThemes only.
 */
package com.daltalin.sthemes;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatPropertiesLaf;
import com.formdev.flatlaf.IntelliJTheme;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SThemes {

	public static final String version = "0.03.24";

	/**
	 * Filled in the initializer of an anonymous HashMap subclass. It adds at most one entry for
	 * the current OS, chosen by getOSName, then Nimbus, Metal and Motif. Each sits in its own try,
	 * so one unsupported look does not stop the rest; an OS name of "null" matches no case and
	 * adds nothing.
	 */
	private static final HashMap<String, LookAndFeel> systemThemes = new HashMap<>() {{
		try {
			switch (getOSName()) {
			case "Windows" -> put("Windows System Theme", UIManager.createLookAndFeel("Windows"));
			case "Linux" -> put("GTK", UIManager.createLookAndFeel("GTK+"));
			case "Mac OS X" -> put("Macrap", UIManager.createLookAndFeel("Mac OS X"));
			}
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		try {
			put("Nimbus", UIManager.createLookAndFeel("Nimbus"));
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		try {
			put("Metal", UIManager.createLookAndFeel("Metal"));
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		try {
			put("Motif", UIManager.createLookAndFeel("CDE/Motif"));
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
	}};
	/**
	 * All eight themes share one try, so an IOException from any of them skips every theme after
	 * it. The order here is the order themeMenu shows.
	 */
	private static final ArrayList<LAFItem> availableThemes = new ArrayList<>() {{
		try {
			add(new LAFItem("Dark", SThemes.class.getResourceAsStream("theme/Dark.properties")));
			add(new LAFItem("Dark Touch", SThemes.class.getResourceAsStream("theme/DarkTouch.properties")));
			add(new LAFItem("Light", SThemes.class.getResourceAsStream("theme/Light.properties")));
			add(new LAFItem("Windows Dark", SThemes.class.getResourceAsStream("theme/windowsdark.properties")));
			add(new LAFItem("Bubblegum", SThemes.class.getResourceAsStream("theme/bubblegum.properties")));
			add(new LAFItem("Terminal", SThemes.class.getResourceAsStream("theme/Terminal.properties")));
			add(new LAFItem("Vampire", SThemes.class.getResourceAsStream("theme/Vampire.properties")));
			add(new LAFItem("Foliage", SThemes.class.getResourceAsStream("theme/Foliage.properties")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}};

	/**
	 * Needs a prior successful setTheme, because activeTheme is null until then and toLowerCase
	 * would throw NullPointerException.
	 */
	public boolean isTouch() {
		return getActiveTheme().toLowerCase().contains("touch");
	}


	/**
	 * Each name maps to the resource theme/<name>.theme.json next to this class. addTheme, a
	 * method of this anonymous list, parses it and appends the FlatLaf. A missing resource fails
	 * requireNonNull, which is caught like a parse error, so that theme is printed and skipped.
	 */
	private static final ArrayList<FlatLaf> additionalThemes = new ArrayList<FlatLaf>() {{
		addTheme("Arc Dark");
		addTheme("Atom One Light");
		addTheme("Atom One Dark");
		addTheme("Carbon");
		addTheme("Cobalt_2");
		addTheme("Cyan");
		addTheme("DarkPurple");
		addTheme("Gradianto_dark_fuchsia");
		addTheme("Gradianto_Nature_Green");
		addTheme("gruvbox_dark_soft");
		addTheme("gruvbox_dark_medium");
		addTheme("gruvbox_dark_hard");
		addTheme("HighContrast");
		addTheme("Light Owl");
		addTheme("Material Deep Ocean");
		addTheme("Material Oceanic");
		addTheme("Material Palenight");
		addTheme("Moonlight");
		addTheme("Night Owl");
		addTheme("nord");
		addTheme("Solarized Light");
		addTheme("Solarized Dark");
		addTheme("Spacegray");
		addTheme("Xcode-Dark");
	}


		public void addTheme(String themeName) {
			try {
				add(IntelliJTheme.createLaf(Objects.requireNonNull(SThemes.class.getResourceAsStream("theme/" + themeName + ".theme.json"))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};


	/**
	 * A Mac gets "Mac OS X"; any other system gets the literal string "null", not a null
	 * reference, so a switch on this result cannot throw.
	 */
	public static String getOSName() {
		// Matching is on the lowercased prefix, so for example "Windows 10" gives "Windows".
		String osname = System.getProperty("os.name").toLowerCase();
		if (osname.startsWith("windows")) {
			return "Windows";
		} else if (osname.startsWith("linux")) {
			return "Linux";
		} else if (osname.startsWith("mac")) {
			return "Mac OS X";
		}
		return "null";
	}

	public static ArrayList<LAFItem> getAvailableThemes() {
		return availableThemes;
	}

	public void setThemeByName(String name, Component component) throws NullPointerException {
		if (availableThemes.isEmpty() && additionalThemes.isEmpty() && systemThemes.isEmpty()) throw new NullPointerException("No themes available");
		// The first exact, case-sensitive match wins, so a name present in two pools always
		// resolves to the earlier pool. The FlatLaf pool matches on getName.
		for (LAFItem item : availableThemes)
			if (item.getName().equals(name)) {
				setTheme(item, component);
				return;
			}
		for (FlatLaf theme : additionalThemes)
			if (theme.getName().equals(name)) {
				setTheme(theme, component);
				return;
			}
		// System themes match on their map key or on LookAndFeel.getName(), the name that
		// setTheme records as active.
		for (Map.Entry<String, LookAndFeel> entry : systemThemes.entrySet())
			if (entry.getKey().equals(name) || entry.getValue().getName().equals(name)) {
				setTheme(entry.getValue(), component);
				return;
			}
		throw new NullPointerException(String.format("Theme %s does not exist", name));
	}

	/**
	 * If UIManager rejects the look, activeTheme keeps its old value, but the component tree is
	 * still refreshed under the previous look.
	 */
	public void setTheme(LookAndFeel lookAndFeel, Component component) {
		try {
			UIManager.setLookAndFeel(lookAndFeel);
			setActiveTheme(lookAndFeel.getName());
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		SwingUtilities.updateComponentTreeUI(component);
	}

	/**
	 * For a LAFItem argument Java picks this overload as the most specific one. The recorded name
	 * is the lafname given at construction.
	 */
	public void setTheme(LAFItem lafItem, Component component) {
		try {
			UIManager.setLookAndFeel(lafItem);
			setActiveTheme(lafItem.getName());
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		SwingUtilities.updateComponentTreeUI(component);
	}

	public void setTheme(FlatLaf flatLaf, Component component) {
		try {
			UIManager.setLookAndFeel(flatLaf);
			setActiveTheme(flatLaf.getName());
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		SwingUtilities.updateComponentTreeUI(component);
	}


	/**
	 * The value is a look-and-feel class name that UIManager loads reflectively. The key, not the
	 * class's own name, becomes activeTheme.
	 */
	public void setTheme(Map.Entry<String, String> systemTheme, Component component) {
		try {
			UIManager.setLookAndFeel(systemTheme.getValue());
			setActiveTheme(systemTheme.getKey());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
				 UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		SwingUtilities.updateComponentTreeUI(component);

	}

	public String getActiveTheme() {
		return activeTheme;
	}

	public void setActiveTheme(String themeName) {
		activeTheme = themeName;
	}

	/**
	 * Per instance, unlike the static pools. It is null until a setTheme call succeeds.
	 */
	private String activeTheme;

	/**
	 * Returns the shared static list itself, so a caller's changes affect every SThemes instance.
	 */
	public ArrayList<FlatLaf> getAdditionalThemes() {
		return additionalThemes;
	}

	public HashMap<String, LookAndFeel> getSystemThemes() {
		return systemThemes;
	}

	/**
	 * Holds its own copy of the name and returns it from getName and toString. That way
	 * setThemeByName lookups and menu labels use exactly the string passed in.
	 */
	public static class LAFItem extends FlatPropertiesLaf {

		String lafname;

		public LAFItem(String name, File propertiesFile) throws IOException {
			super(name, propertiesFile);
			this.lafname = name;
		}

		public LAFItem(String name, InputStream in) throws IOException {
			super(name, in);
			this.lafname = name;
		}

		public LAFItem(String name, Properties properties) {
			super(name, properties);
			this.lafname = name;
		}

		@Override
		public String getName() {
			return lafname;
		}

		@Override
		public String toString() {
			return lafname;
		}
	}

	/**
	 * Each item installs its LAFItem directly through UIManager and refreshes parentComponent. No
	 * activeTheme is updated here, and a rejected look is only printed.
	 */
	public static JMenu themeMenu(Component parentComponent) {
		JMenu menu_theme = new JMenu("Theme");
		for (LAFItem lafItem : getAvailableThemes()) {
			JMenuItem themeitem = new JMenuItem(lafItem.getName());
			themeitem.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						UIManager.setLookAndFeel(lafItem);
						parentComponent.repaint();
						SwingUtilities.updateComponentTreeUI(parentComponent);
					} catch (UnsupportedLookAndFeelException ex) {
						ex.printStackTrace();
					}
				}
			});
			menu_theme.add(themeitem);
		}
		return menu_theme;
	}
}
