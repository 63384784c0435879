/*
 * Holds every graphed series together with a shared timestamp list. addData takes one row of
 * readings and resizes the series list to the row's width. It creates the input-sensor series at
 * index 0, the IAT series at index 1 and generic "Unknown Input" series beyond that, then appends
 * each value to the series at the same index. Timestamps are added separately through addTime, so
 * keeping times and samples aligned is up to the caller.
 */
package sss.buoy;

import com.sss.Sensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.UIManager;

class SGraphSet {
    private ArrayList<Long> time = new ArrayList<>();
    private ArrayList<SGraphParam> data_sets = new ArrayList<>();
    private int activeParams = 0;


    SGraphSet() {
    }

    SGraphSet(SGraphParam... params) {
        this.data_sets.addAll(Arrays.asList(params));
    }

    void addData(List<Float> data) {
        // activeParams records the width of the latest row.
        activeParams = data.size();
        if (data.size() > data_sets.size()) {
            for (int i = data_sets.size(); i < data.size(); i++) {
                if (i == 1) {
                    // Index 1 takes the inverted color of series 0, so series 0 must already
                    // exist. When growing from empty this holds, because index 0 is created
                    // earlier in the same loop.
                    data_sets.add(new SGraphParam(Buoy.sssick.getIatSensor(), Utils.invertColor(data_sets.get(0).getColor())));
                } else if (i == 0) {
                    data_sets.add(new SGraphParam(Buoy.sssick.inputSensor.getSensor(), UIManager.getColor("Label.foreground")));
                } else {
                    // Extra inputs get a custom sensor with equation "x*.1", so a raw 250 is
                    // plotted as 25.
                    data_sets.add(new SGraphParam(new Sensor("Unknown Input", Sensor.Type.CUS, "x*.1"), Utils.generateRandomColor()));
                }
            }
        } else if (data.size() < data_sets.size()) {
            // Shrinks from the end. For example, a row of width 2 against 4 series removes indices
            // 3 and then 2, keeping the first two series and their history.
            for (int i = data_sets.size(); i > data.size(); i--) {
                data_sets.remove(i - 1);
            }
        }
        for (int i = 0; i < data.size(); i++) {
            data_sets.get(i).addData(data.get(i));
        }
    }

    void addDataSet(SGraphParam sgp) {
        data_sets.add(sgp);
    }

    void setDataSet(int index, SGraphParam sgp) {
        this.data_sets.set(index, sgp);
    }

    void removeDataSet(int i) {
        // An index at or past the end is ignored. A negative index throws from remove, and that
        // exception is rethrown wrapped in a RuntimeException.
        if (i >= data_sets.size()) {
            return;
        }
        try {
            data_sets.remove(i);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int removeDataSet(String name) {
        // Matches on getName, which is the sensor's units. Only the first match is removed, and
        // the method returns 0 if one was removed or 1 if none matched.
        for (int i = 0; i < data_sets.size(); i++) {
            if (name.equals(data_sets.get(i).getName())) {
                data_sets.remove(i);
                return 0;
            }
        }
        return 1;
    }

    ArrayList<Long> getTime() {
        return this.time;
    }

    void setTime(ArrayList<Long> time) {
        this.time = time;
    }

    void addTime(Long tm) {
        this.time.add(tm);
    }

    List<SGraphParam> getData_sets() {
        return this.data_sets;
    }

    void setData_sets(ArrayList<SGraphParam> data_sets) {
        this.data_sets = data_sets;
    }

    SGraphParam getDataSet(int i) throws IndexOutOfBoundsException {
        if (i > data_sets.size()) {
            throw new IndexOutOfBoundsException();
        }
        return data_sets.get(i);
    }

    void addDataToSet(int index, Float value) throws IndexOutOfBoundsException {
        // An index at or past the end appends a single placeholder series. An index more than one
        // past the end therefore still fails in get.
        if (index >= size()) {
            data_sets.add(new SGraphParam());
            Utils.consolePrintln("adding new set", 99);
        }
        data_sets.get(index).addData(value);
    }

    int size() {
        return data_sets.size();
    }

    Long getLastTime() {
        // Throws IndexOutOfBoundsException when no time has been added.
        return time.get(time.size() - 1);
    }

    String getLastData() {
        // Joins the last value of each series with commas in series order, for example
        // "12.5,30.0". An empty series makes getLastData throw.
        StringBuilder stb = new StringBuilder();
        int i = 0;
        for (SGraphParam sgp : data_sets) {
            if (i > 0) {
                stb.append(",");
            }
            stb.append(sgp.getLastData());
            i++;
        }
        return stb.toString();
    }

    JButton[] getButtons() {
        JButton[] buttons = new JButton[data_sets.size()];
        // Returns one button per series, in series order.
        for (int i = 0; i < data_sets.size(); i++) {
            try {
                buttons[i] = getDataSet(i).getButton();
            } catch (IndexOutOfBoundsException e) {
                Utils.consolePrint("Could not get button: %s".formatted(i));
            }
        }
        return buttons;
    }

    public int getActiveParams() {
        return activeParams;
    }

    public void setActiveParams(int activeParams) {
        this.activeParams = activeParams;
    }
}
