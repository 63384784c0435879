/*
 * Tabbed pane that keeps a list of BuoyTab objects parallel to its own tabs and reads each tab's
 * tooltip, icon, disabled icon and enabled state from the tab itself. Selecting a tab deactivates
 * the previously selected one and activates the new one, with lastTab carrying the previous index
 * between calls. The list and the pane must stay index-aligned, so tabs are added through addBTab
 * and removed through removeTabAt.
 */
package sss.buoy;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * Tabbed pane holding {@link BuoyTab}s.
 * 
 * @see BuoyTab
 */
class STabs extends JTabbedPane {
	int lastTab = 0;
	/**
	 * Indexed directly by the getters below, so its order must match the pane's tab order.
	 */
	ArrayList<BuoyTab> tabs = new ArrayList<>();
	STabs() {
		super();
	}

	STabs(int tabPlacement) {
		super(tabPlacement);
	}

	STabs(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
	}

	void addBTab(BuoyTab tab) {
		tabs.add(tab);
		addTab(tab.getTitle(), tab.getIcon(), tab, tab.getTooltip());
	}

	@Override
	protected void validateTree() {
		super.validateTree();
	}

	@Override
	public String getToolTipTextAt(int index) {
		return tabs.get(index).getTooltip();
	}

	@Override
	public void removeTabAt(int index) {
		tabs.remove(index);
		super.removeTabAt(index);
		// The pane moves its selection without setSelectedIndex, so lastTab follows it here.
		lastTab = getSelectedIndex();
	}

	@Override
	public Icon getIconAt(int index) {
		return tabs.get(index).getIcon();
	}

	@Override
	public Icon getDisabledIconAt(int index) {
		return tabs.get(index).getDisabledIcon();
	}

	/**
	 * Deactivates the previously selected tab and activates the newly selected one.
	 * @param index
	 */
	@Override
	public void setSelectedIndex(int index) {
		super.setSelectedIndex(index);
		// After the last tab is removed, getSelectedIndex gives -1, so lastTab is -1 and no
		// deactivation is attempted.
		if(lastTab>-1) {
			deactivate(lastTab);
		}
		// An index at or past the tab count is not activated but is still stored as lastTab.
		if(index<getTabCount()) {
			activate(index);
		}
		lastTab = index;
	}

	void deactivate(int index) {
		if(getComponentAt(index)!=null) {
			// Any failure, including a component that is not a BuoyTab, is printed and swallowed
			// so that selection still proceeds.
			try {
				((BuoyTab)getComponentAt(index)).deactivate();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	void activate(int index) {
		try {
			((BuoyTab)getComponentAt(index)).activate();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isEnabledAt(int index) {
		try {
			// Falls back to the pane's own enabled flag when the component is not a BuoyTab.
			return ((BuoyTab)getComponentAt(index)).isTabEnabled();
		}
		catch(Exception e) {
			e.printStackTrace();
			return super.isEnabledAt(index);
		}
	}

	/**
	 * Reports a component that is not a BuoyTab with a NullPointerException that names the index.
	 */
	BuoyTab getBuoyTabAt(int index) throws NullPointerException {
		if(getComponentAt(index) instanceof BuoyTab) {
			return (BuoyTab)getComponentAt(index);
		}
		else {
			throw new NullPointerException("Tab not member of BuoyTab at index " + index);
		}
	}
}
