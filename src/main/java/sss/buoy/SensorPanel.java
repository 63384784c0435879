package sss.buoy;

import com.sss.Sensor;
import com.sss.SensorMap;

import java.awt.BorderLayout;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * This will hold a DropDown Menu/Combo Box with sensors to be displayed based on available sensors
 *
 */
@SuppressWarnings("serial")
class SensorPanel extends JPanel {
	SensorComboBoxModel boxModel;
	JComboBox<Sensor> dd_sensors;
	String name;
	SensorPanel(String name, SensorMap sensorTreeMap) {
		super();
		this.name = name;
		boxModel = new SensorComboBoxModel(sensorTreeMap);
		dd_sensors = new JComboBox<>(boxModel);
		setLayout(new BorderLayout());
		setBorder(new TitledBorder(name));
		add(dd_sensors, BorderLayout.CENTER);
	}
	/**
	 * Matches the exact part number. On a miss it selects the first entry and returns false, and
	 * with an empty model setSelectedIndex(0) throws IllegalArgumentException.
	 */
	boolean setSelectedSensor(String partNumber) {
		Sensor tempsens;
		for(int i=0;i<dd_sensors.getItemCount();i++) {
			tempsens = dd_sensors.getItemAt(i);
			if(tempsens.getPartNumber().equals(partNumber)) {
				dd_sensors.setSelectedIndex(i);
				return true;
			}
		}
		Utils.consolePrintln(String.format("No such sensor exists for PN %s", partNumber));
		dd_sensors.setSelectedIndex(0);
		return false;
	}
	Sensor getSelectedSensor() {
		// Gives null when nothing is selected.
		return dd_sensors.getItemAt(dd_sensors.getSelectedIndex());
	}

	/**
	 * Sensor Drop-Down Combo Box Model - Sensor values come from the {@link SensorMap} lookup table
	 */
	static class SensorComboBoxModel extends DefaultComboBoxModel<Sensor> {
		public SensorComboBoxModel(TreeMap<String, Sensor> availableSensors) {
			// TreeMap values come in ascending key order, so the drop-down follows the sorted
			// keys.
			super.addAll(availableSensors.values());
		}
		public SensorComboBoxModel() {}
	}
}
