/*
 * Base panel for each tab, holding a title key, a tooltip key, an icon path and three tinted icons
 * that the tab bar reads through getTitle, getTooltip, getIcon and getTabComponent. The icons are
 * rebuilt from iconPath on each validateTree using the current TabbedPane colors, and activate or
 * deactivate switches which icon getIcon returns.
 */
package sss.buoy;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Main class for each tab. Used for polymorphism, and some other stuff.
 */
class BuoyTab extends JPanel {
    /**
     * title and tooltip are keys into Buoy.string, translated when read.
     */
    String
            title = "",
            iconPath, tooltip = "";

    boolean tabEnabled = true;

    /**
     * All icons
     */
    Icon
            activeIcon, disabledIcon, enabledIcon;

    /**
     * Keeps track of if this tabs corresponding jpanel is visible or not.
     */
    private boolean tabActive;

    BuoyTab() {

    }

    BuoyTab(String title, String tooltip) {
        this.title = title;
        this.tooltip = tooltip;
    }

    BuoyTab(String title, String iconPath, String tooltip) {
        this.title = title;
        this.iconPath = iconPath;
        this.tooltip = tooltip;
    }

    void activate() {
        tabActive = true;
        repaint();
    }

    void deactivate() {
        tabActive = false;
    }

    boolean isTabEnabled() {
        return tabEnabled;
    }

    void setTabEnabled(boolean tabEnabled) {
        this.tabEnabled = tabEnabled;
    }

    String getTooltip() {
        // An empty tooltip key falls back to the translated title.
        return tooltip.length() > 0 ? Buoy.string.getString(tooltip) : getTitle();
    }

    String getTitle() {
        return Buoy.string.getString(title);
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    Icon getIcon() {
        if (tabActive) {
            return activeIcon;
        }
        // The active icon wins over the enabled state; the choice reads the tabEnabled field, not
        // isTabEnabled(), so subclass overrides of that method do not change it.
        return tabEnabled ? enabledIcon : disabledIcon;
    }

    Icon getDisabledIcon() {
        return disabledIcon;
    }

    JPanel getTabComponent() {
        // Builds a fresh component on each call with the icon current at that moment, which is
        // null until validateTree has run with an icon path.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Alpha 0 lets the tab background show through.
        p.setBackground(new Color(0, 0, 0, 0));
        p.add(new JLabel(getIcon()));
        p.add(new JLabel(getTitle()) {
                  @Override
                  public Font getFont() {
                      return UIManager.getFont("TabbedPane.font");
                  }
              }
        );
        return p;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    protected void validateTree() {
        if (this.iconPath != null) {
            try {
                // Loads the image relative to Buoy's class; requireNonNull turns a missing
                // resource into a NullPointerException instead of passing null to ImageIO.
                BufferedImage image = ImageIO.read(Objects.requireNonNull(Buoy.class.getResource(this.iconPath)));
                // Each icon is the same image resized to 50x50 and tinted with one TabbedPane
                // color, read at validation time so a look-and-feel change is picked up.
                enabledIcon = new ImageIcon(Utils.colorizeAndResize(image, UIManager.getColor("TabbedPane.foreground"), 50, 50));
                disabledIcon = new ImageIcon(Utils.colorizeAndResize(image, UIManager.getColor("TabbedPane.disabledForeground"), 50, 50));
                activeIcon = new ImageIcon(Utils.colorizeAndResize(image, UIManager.getColor("TabbedPane.selectedForeground"), 50, 50));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.validateTree();
    }
}
