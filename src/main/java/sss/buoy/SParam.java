/*
 * Builds a Swing panel of device parameters from one XML element. Each child element is turned, by
 * its tag, into a ParamBase subclass that reads its memory location, byte width, range, conversion
 * factor and units from attributes, and its raw integer values from its text. Widgets show raw ×
 * conversion and store edits back as raw integers into each parameter's values list, which every
 * widget reads from. SParam keeps the parameters in subParams, whose order fixes the flat layout
 * of getAllValues and setAllValues, and writeData sends a parameter's values to a connection at
 * its location. Two further child tags add a MAP sensor curve generator and a TPS calibration
 * window that reads numbers from the serial connection on a SwingWorker.
 */
package sss.buoy;

import com.sss.Sensor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One titled group of parameters; the constructor parses every child element, then lays out the
 * ones marked for display from left to right.
 */
class SParam extends JPanel {

    /**
     * All parsed parameters in document order, hidden ones included. A Table2DParam adds its axis
     * table here during its own constructor, so the axis lands just before the table it belongs
     * to.
     */
    final ArrayList<ParamBase> subParams = new ArrayList<>();
    final Color color = Color.PINK;
    int type = 0;
    String panelName = "";
    String description;
    boolean display = true;
    boolean advanced = false;

    // constructor
    SParam(final Node node) {
        // The title is the name attribute or, without one, the element's tag name, passed through
        // the Buoy.string lookup before use.
        panelName = Buoy.string.getString(node.getAttributes().getNamedItem("name") != null ? node.getAttributes().getNamedItem("name").getTextContent() : node.getNodeName());
        // A type attribute must be a decimal integer, or Integer.parseInt throws and the panel is
        // not built; without the attribute the type is 0.
        type = node.getAttributes().getNamedItem("type") != null ? Integer.parseInt(node.getAttributes().getNamedItem("type").getTextContent()) : 0;
        // The description becomes the tooltip; a literal backslash followed by n in the attribute,
        // as in a\nb, is turned into a real line break.
        if (node.getAttributes().getNamedItem("description") != null)
            setToolTipText(node.getAttributes().getNamedItem("description").getTextContent().replaceAll("\\\\n", "\n"));
        // A missing display attribute means shown; any text other than exactly "true", even
        // "True", hides the panel.
        display = node.getAttributes().getNamedItem("display") == null || node.getAttributes().getNamedItem("display").getTextContent().equals("true");
        // Unlike display, advanced defaults to false and is set only by the exact text "true".
        advanced = node.getAttributes().getNamedItem("advanced") != null && node.getAttributes().getNamedItem("advanced").getTextContent().equals("true");

        Utils.consolePrintln("sparam name: " + panelName);
        setBorder(new TitledBorder(panelName));
        setLayout(new FlowLayout(FlowLayout.LEFT));
        NodeList nodeList = node.getChildNodes();
        // Only element children are parsed, so whitespace text and comments between them are
        // skipped.
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Utils.consolePrintln(i + ": " + nodeList.item(i).getNodeName());
                parseNode(nodeList.item(i));
            }
        }
        // Widgets are added only after every child is parsed. Components for learntps and mapPanel
        // children were added straight to the panel inside parseNode, so they sit ahead of all
        // parameters. Hidden parameters stay in subParams and still carry values.
        for (ParamBase pb : subParams) {
            if (pb.isDisplay()) {
                add(pb);
                // FlowLayout ignores the constraint, so each separator simply follows its
                // parameter in the row.
                add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.BEFORE_LINE_BEGINS);
            }
        }
    }

    /**
     * Maps one child element to a widget by tag name; slider8 and slider16 differ only in the byte
     * width passed on. Unknown tags fall through the switch and add nothing. The learntps and
     * mapPanel tags add a component that holds no values and is not in subParams.
     */
    void parseNode(final Node n) {
        Utils.consolePrintln("n attr: " + n.getAttributes().item(0), 99);
        String nodeName = n.getNodeName();
        switch (nodeName) {
            case "table2d" -> subParams.add(new Table2DParam(n));
            case "table3d" -> subParams.add(new Table3DParam(n));
            case "slider8" -> subParams.add(new SliderParam(n, 1));
            case "slider16" -> subParams.add(new SliderParam(n, 2));
            case "num8" -> subParams.add(new Num8Param(n));
            case "num16" -> subParams.add(new Num16Param(n));
            case "spn8" -> subParams.add(new Spinner8(n));
            case "spn16" -> subParams.add(new Spinner16(n));
            case "bool" -> subParams.add(new BoolParam(n));
            case "combo" -> subParams.add(new ComboParam(n));
            case "m42mode" -> subParams.add(new M42Param(n));
            case "learntps" -> add(new learnTPSbutton());
            case "mapPanel" -> add(new MapPanel());
        }
        this.revalidate();
        this.repaint();
        this.updateUI();
    }

    /**
     * Collects the option children of a combo element in document order. Each one needs a decimal
     * val and a description attribute; non-option children such as whitespace text are passed
     * over.
     */
    private static ArrayList<NumberedOption> getOptions(Node n) {
        NodeList nm = n.getChildNodes();
        ArrayList<NumberedOption> list = new ArrayList<>();
        for (int i = 0; i < nm.getLength(); i++) {
            Node n1 = nm.item(i);
            Utils.consolePrintln("n1: " + n1.toString());
            if (n1.getNodeName().equals("option")) {
                list.add(new NumberedOption(Integer.parseInt(n1.getAttributes().getNamedItem("val").getNodeValue()), n1.getAttributes().getNamedItem("description").getNodeValue()));
            }
        }
        Utils.consolePrintln(Arrays.toString(list.toArray()));
        return list;
    }

    ArrayList<ParamBase> getSubParams() {
        return subParams;
    }

    @Override
    public String getName() {
        return panelName;
    }

    /**
     * Concatenates every parameter's raw values in subParams order. For example, a bool holding
     * one value followed by a table of four gives five entries, with the table at indices 1 to 4.
     */
    ArrayList<Integer> getAllValues() {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (ParamBase pb : subParams) {
            arrayList.addAll(pb.getValues());
        }
        return arrayList;
    }

    /**
     * Takes a list laid out as getAllValues returns it: each parameter, in subParams order, takes
     * as many entries as its values list currently holds. With sizes 1 and 4, ints[0] goes to the
     * first and ints[1] to ints[4] to the second, each through setValueAt so widgets update.
     */
    void setAllValues(ArrayList<Integer> ints) {
        int i = 0;
        while (i < ints.size()) {
            for (ParamBase pb : subParams) {
                for (int b = 0; b < pb.getValues().size(); b++) {
                    pb.setValueAt(b, ints.get(i));
                    i++;
                }
            }
        }
    }

    Color getColor() {
        return color;
    }

    /**
     * Matches against the name as stored by setName, that is, after the Buoy.string lookup. The
     * first match wins, and null means none.
     */
    ParamBase getNamedSubParam(String name) {
        for (ParamBase pb : subParams) {
            if (pb.getName().equals(name)) return pb;
        }
        return null;
    }

    /**
     * One parameter stored in device memory. values holds raw integers, widgets show raw ×
     * conversion formatted to decimal places, and min and max are in shown units. Subclasses build
     * their widgets after this constructor and override updateComponents to redraw them when
     * values change.
     */
    static class ParamBase extends JPanel {

        ArrayList<Integer> values;
        String name = "";
        double min = 0;
        double max = 255;
        int decimal = 0;
        double conversion = 1;
        /**
         * Memory address of the first value; it is required, and parseNode throws without it.
         */
        int location;
        /**
         * Number of entries the parameter spans: the length attribute, or else the count of parsed
         * values.
         */
        int length = 0;
        /**
         * Width of each value, 1 or 2; writeData sends nothing for any other width.
         */
        int bytes = 1;
        String units = "";
        String description = "";
        boolean display = true;
        boolean toWrite = true;

        /**
         * parseNode runs before any subclass field initializer. Widgets declared as fields, such
         * as an STF bound to index 0, are therefore built only after values is filled, and parsing
         * must not touch them.
         */
        ParamBase(final Node n) {
            values = new ArrayList<>();
            BorderLayout bl = new BorderLayout();
            bl.setHgap(5); bl.setVgap(1);
            setLayout(bl);
            parseNode(n);
        }

        void parseNode(final Node n) {
            NamedNodeMap nnm = n.getAttributes();
            if (nnm.getNamedItem("name") != null) {
                Utils.consolePrintln("nnm: " + nnm.getNamedItem("name").getTextContent(), 99);
                // setName is overridden to store into name, so the looked-up text becomes this
                // parameter's name rather than the component name.
                setName(Buoy.string.getString(nnm.getNamedItem("name").getTextContent()));
            } else setName("value");
            if (nnm.getNamedItem("location") != null) {
                // Without a location the RuntimeException aborts the whole SParam constructor, not
                // just this parameter.
                location = Utils.parseInt(nnm.getNamedItem("location").getTextContent());
            } else throw new RuntimeException("Parameter " + name + " has no memory address, cannot add");
            // The bytes attribute sets the write width; Num16Param, Spinner16 and SliderParam
            // overwrite it after parsing.
            bytes = nnm.getNamedItem("bytes") != null ? Integer.parseInt(n.getAttributes().getNamedItem("bytes").getTextContent()) : 1;
            min = nnm.getNamedItem("min") != null ? Double.parseDouble(n.getAttributes().getNamedItem("min").getTextContent()) : 0;
            max = nnm.getNamedItem("max") != null ? Double.parseDouble(n.getAttributes().getNamedItem("max").getTextContent()) : 255;
            decimal = nnm.getNamedItem("decimal") != null ? Integer.parseInt(n.getAttributes().getNamedItem("decimal").getTextContent()) : 0;
            conversion = nnm.getNamedItem("conversion") != null ? Double.parseDouble(n.getAttributes().getNamedItem("conversion").getTextContent()) : 1;
            // display and write follow the same rule as the panel: missing means true, and any
            // text other than exactly "true" means false.
            display = nnm.getNamedItem("display") == null || n.getAttributes().getNamedItem("display").getTextContent().equals("true");
            toWrite = nnm.getNamedItem("write") == null || n.getAttributes().getNamedItem("write").getTextContent().equals("true");
            // units stays null without an attribute; subclasses check for null before adding a
            // units label.
            units = nnm.getNamedItem("units") != null ? n.getAttributes().getNamedItem("units").getTextContent() : null;

            // add values
            if (n.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE) {
                // Values come from the first child when it is text, one integer per line; for
                // example, "10\n20\n30" gives [10, 20, 30].
                Utils.consolePrintln("addData: " + n.getChildNodes().item(0).getTextContent());
                addData(n.getChildNodes().item(0).getTextContent().trim());
            }
            // With no length attribute the length is the value count just parsed, which is 3 in
            // the example above.
            length = nnm.getNamedItem("length") != null ? Integer.parseInt(n.getAttributes().getNamedItem("length").getTextContent()) : values.size();
            if (nnm.getNamedItem("description") != null) {
                description += nnm.getNamedItem("description").getTextContent().replaceAll("\\\\n", "\n");
                description += "\n";
            }
            // The tooltip ends with the range formatted to the parameter's decimal places, after
            // any description text and its line break.
            description += String.format("Minimum: %s\nMaximum: %s\nUnits: %s", Utils.numberFormat(decimal).format(min), Utils.numberFormat(decimal).format(max), units);
            setToolTipText(description.trim());
        }

        /**
         * Replaces values with a new list parsed from the text. Splitting is on \n and each piece
         * is trimmed, so \r\n line ends still parse, but a blank line between values makes
         * parseInt throw.
         */
        void addData(final String string) {
            values = new ArrayList<>();
            String[] str = string.trim().split("\\n");
            Utils.consolePrintln("spm153: " + Arrays.toString(str));
            for (String s : str) {
                values.add(Integer.parseInt(s.trim()));
            }
            Utils.consolePrintln("spm154: " + values.toString());
        }

        boolean isDisplay() {
            return display;
        }

        void setDisplay(boolean display) {
            this.display = display;
        }

        double getMin() {
            return min;
        }

        double getMax() {
            return max;
        }

        int getDecimal() {
            return decimal;
        }

        double getConversion() {
            return conversion;
        }

        /**
         * Shown units to raw ones. The quotient is rounded to float first, so a value the
         * parameter can show stores as itself (0.7 / 0.1 is 6.999... as a double); a value
         * between two steps still truncates.
         */
        int toRaw(final double shown) {
            return (int) (float) (shown / conversion);
        }

        int getParamLocation() {
            return location;
        }

        int getDataLength() {
            return length;
        }

        ArrayList<Integer> getValues() {
            return values;
        }

        /**
         * The list is replaced by reference. STF and SPN read the values field on each access, so
         * they pick up the new list, and updateComponents redraws them.
         */
        void setValues(final ArrayList<Integer> values) {
            Utils.consolePrintln("Setting values: " + values.toString());
            this.values = values;
            updateComponents();
        }

        /**
         * Hook for subclasses; the base class has no widget to refresh.
         */
        void updateComponents() {
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return String.format("name: %s, location: %s \nvalues: %s", name, location, values.toString());
        }

        void setValue(Integer integer) {
            setValueAt(0, integer);
        }

        /**
         * An index equal to the current size appends the value, and the set that follows rewrites
         * that same slot; lower indices are overwritten in place. updateComponents then redraws.
         */
        void setValueAt(int b, final Integer integer) {
            if (b > values.size() - 1) values.add(integer);
            values.set(b, integer);
            updateComponents();
            Utils.consolePrintln("new values: " + values);
        }

        /**
         * A parameter with write set to false reports success without sending anything. Otherwise
         * the width picks the 8-bit or 16-bit connection call, which gets the whole list and the
         * start location, and that call's result is returned.
         */
        boolean writeData(final SConnection connection) throws Exception {
            Utils.consolePrintln("Values to write: " + values);
            if (!toWrite) return true;
            return switch (bytes) {
                case 1 -> connection.writeIntToEep(values, location);
                case 2 -> connection.writeInt16ToEep(values, location);
                default -> false;
            };
        }

        /**
         * Text field bound to one index of the enclosing parameter's values. It shows raw ×
         * conversion and stores edits back as raw through toRaw.
         */
        class STF extends JTextField {

            final int bound_index;
            boolean isAxis = false;

            STF(final int bound_index) {
                this.bound_index = bound_index;
                // bound_index must already exist in values, which is why STFs are built only after
                // parseNode.
                setText(Utils.numberFormat(decimal).format(values.get(bound_index) * conversion));
                setHorizontalAlignment(SwingConstants.CENTER);
                setToolTipText(description);
                addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyReleased(KeyEvent e) {
                        // Plus and minus step the shown value by one conversion unit: with
                        // conversion 0.5 and raw 10, the shown 5.0 becomes 5.5 and is stored as
                        // raw 11. These steps are not clamped; the range check runs on focus loss.
                        char c = e.getKeyChar();
                        if (e.getKeyCode() == KeyEvent.VK_PLUS || c == '+') {
                            double f = getParamValue() * conversion + conversion;
                            setDisplayValue(toRaw(f));
                        } else if (e.getKeyCode() == KeyEvent.VK_MINUS) {
                            double f = getParamValue() * conversion - conversion;
                            setDisplayValue(toRaw(f));
                        }
                        super.keyTyped(e);
                    }

                    /**
                     * Only digits, backspace and '.' are typed into the field, so it always parses;
                     * consuming the key on release, after it was typed, would not stop it.
                     */
                    @Override
                    public void keyTyped(KeyEvent e) {
                        char c = e.getKeyChar();
                        if (!(Character.isDigit(c) || c == KeyEvent.VK_BACK_SPACE || c == '.')) {
                            e.consume();
                        }
                    }
                });
                // Selecting all on focus lets typing replace the whole value.
                addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        super.focusGained(e);
                        selectAll();
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        super.focusLost(e);
                        // An emptied field falls back to the current value instead of failing to
                        // parse.
                        if (getText().isEmpty()) setText(String.valueOf(getParamValue() * conversion));
                        // The typed value is clamped in shown units before conversion: with min 0,
                        // max 100 and conversion 0.5, typing 120 gives 100 and stores raw 200.
                        double f = Double.parseDouble(getText());
                        f = Math.max(min, f);
                        f = Math.min(max, f);
                        Utils.consolePrintln("getText: " + f);
                        setDisplayValue(toRaw(f));
                    }
                });
            }

            int getParamValue() {
                return values.get(bound_index);
            }

            /**
             * Stores raw i and redraws the text from it, so the field shows the stored value
             * rounded to decimal places; it does not call updateComponents.
             */
            private void setDisplayValue(final int i) {
                values.set(bound_index, i);
                setText(Utils.numberFormat(decimal).format(values.get(bound_index) * conversion));
                Utils.consolePrintln(String.format("%s value set to %d at %d", name, i, bound_index));
            }

            boolean isAxis() {
                return isAxis;
            }

            void setAxis(boolean axis) {
                isAxis = axis;
            }

            /**
             * Axis cells swap the look and feel's text-area foreground and background, and the
             * selection colors swap likewise, so an axis row reads as inverted against the data
             * row.
             */
            @Override
            public Color getForeground() {
                if (isAxis) return UIManager.getColor("TextArea.background");
                return UIManager.getColor("TextArea.foreground");
            }

            @Override
            public Color getBackground() {
                if (isAxis) return UIManager.getColor("TextArea.foreground");
                return UIManager.getColor("TextArea.background");
            }

            @Override
            public Color getSelectionColor() {
                if (isAxis) return UIManager.getColor("TextArea.background");
                else return UIManager.getColor("TextArea.foreground");
            }

            @Override
            public Color getSelectedTextColor() {
                if (isAxis) return UIManager.getColor("TextArea.foreground");
                else return UIManager.getColor("TextArea.background");
            }
        }

        /**
         * Spinner bound to one index. The model works in shown units with a step of one conversion
         * unit, while values keeps the raw number.
         */
        class SPN extends JSpinner {

            final int bound_index;
            final SpinnerNumberModel model;

            public SPN(final int bound_index) {
                this.bound_index = bound_index;
                // The model's own bounds are taken once here from getMin and getMax. The clamp in
                // setValue reads min and max on every call, so a subclass that changes them later
                // changes the clamp.
                model = new SpinnerNumberModel(values.get(bound_index) * conversion, getMin(), getMax(), conversion) {
                    @Override
                    public void setValue(Object value) {
                        // A null value restores the current stored value. Above max or below min
                        // the call repeats with that bound, so setting 2.5 with max 2 and
                        // conversion 0.1 ends as 2.0 and raw 20.
                        if (value == null) {
                            setValue(getParamValue() * conversion);
                        } else {
                            // The model was built from doubles, so its values arrive as Double and
                            // the cast holds.
                            double d = (double) value;
                            if (d > max) {
                                setValue(max);
                            } else if (d < min) {
                                setValue(min);
                            } else {
                                setParamValue(toRaw(d));
                                super.setValue(value);
                            }
                        }
                    }
                };
                setModel(model);
                addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        super.focusGained(e);
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        super.focusLost(e);
                        // Re-setting the current value on focus loss runs it through the clamp and
                        // stores it as raw.
                        setValue(getValue());
                    }
                });
            }

            /**
             * Same clamp as the model's, for values set on the spinner directly, such as from
             * updateComponents.
             */
            @Override
            public void setValue(Object value) {
                if (value == null) {
                    setValue(getParamValue() * conversion);
                } else {
                    double d = (double) value;
                    if (d > max) {
                        setValue(max);
                    } else if (d < min) {
                        setValue(min);
                    } else {
                        setParamValue(toRaw(d));
                        super.setValue(value);
                    }
                }
            }

            public int getParamValue() {
                return values.get(bound_index);
            }

            private void setParamValue(final int i) {
                values.set(bound_index, i);
                Utils.consolePrintln(String.format("%s value set to %d at %d", name, i, bound_index), 99);
            }
        }
    }

    /**
     * Single 8-bit value edited in an STF, with its title above and, when units are given, an
     * italic units label to the right.
     */
    private static class Num8Param extends ParamBase {

        /**
         * Built after super(n) returns, so index 0 of the parsed values is available.
         */
        final STF jtf = new STF(0);

        Num8Param(final Node n) {
            super(n);
            add(titleLabel(name), BorderLayout.NORTH);
            add(jtf, BorderLayout.CENTER);
            NamedNodeMap nnm = n.getAttributes();
            min = nnm.getNamedItem("min") != null ? Double.parseDouble(n.getAttributes().getNamedItem("min").getTextContent()) : 0;
            max = nnm.getNamedItem("max") != null ? Double.parseDouble(n.getAttributes().getNamedItem("max").getTextContent()) : 255;

            if (units != null) {
                JLabel jl1 = new JLabel(units);
                jl1.setFont(new Font(getFont().getFontName(), Font.ITALIC, (int) (getFont().getSize() * 0.8)));
                add(jl1, BorderLayout.EAST);
            }
        }

        @Override
        void updateComponents() {
            super.updateComponents();
            // Shows the first value; the field's own store writes the same number back.
            jtf.setDisplayValue(values.get(0));
        }

        @Override
        void setValue(final Integer integer) {
            setValueAt(0, integer);
        }

        @Override
        void setValueAt(int b, final Integer integer) {
            // Only index 0 has a field, so only that index redraws before the value is stored.
            if (b == 0) jtf.setDisplayValue(integer);
            super.setValueAt(b, integer);
        }
    }

    /**
     * Single value written two bytes wide. min and max are parsed here as integers, so those
     * attributes must be whole numbers, and max defaults to 65535.
     */
    private static class Num16Param extends ParamBase {

        final STF jtf;

        Num16Param(final Node n) {
            super(n);
            NamedNodeMap nnm = n.getAttributes();
            min = nnm.getNamedItem("min") != null ? Integer.parseInt(n.getAttributes().getNamedItem("min").getTextContent()) : 0;
            max = nnm.getNamedItem("max") != null ? Integer.parseInt(n.getAttributes().getNamedItem("max").getTextContent()) : 65535;
            // Set after parsing, so it overrides any bytes attribute.
            bytes = 2;
            jtf = new STF(0);
            add(titleLabel(name), BorderLayout.NORTH);
            add(jtf, BorderLayout.CENTER);
            if (units != null) {
                JLabel jl1 = new JLabel(units);
                jl1.setFont(new Font(getFont().getFontName(), Font.ITALIC, (int) (getFont().getSize() * 0.8)));
                add(jl1, BorderLayout.EAST);
            }
        }

        @Override
        ArrayList<Integer> getValues() {
            return values;
        }

        @Override
        void updateComponents() {
            super.updateComponents();
            jtf.setDisplayValue(values.get(0));
        }
    }

    /**
     * Single value edited in an SPN. When max is absent it becomes 2 here, after the spinner model
     * was built with the parsed default of 255, and the clamp uses the 2.
     */
    private static class Spinner8 extends ParamBase {

        final SPN spinner = new SPN(0);

        Spinner8(final Node n) {
            super(n);
            add(titleLabel(name), BorderLayout.NORTH);
            add(spinner, BorderLayout.CENTER);
            NamedNodeMap nnm = n.getAttributes();
            min = nnm.getNamedItem("min") != null ? Double.parseDouble(n.getAttributes().getNamedItem("min").getTextContent()) : 0;
            max = nnm.getNamedItem("max") != null ? Double.parseDouble(n.getAttributes().getNamedItem("max").getTextContent()) : 2;
            if (units != null) {
                JLabel jl1 = new JLabel(units);
                jl1.setFont(new Font(getFont().getFontName(), Font.ITALIC, (int) (getFont().getSize() * 0.8)));
                add(jl1, BorderLayout.EAST);
            }
        }

        @Override
        void updateComponents() {
            // Goes through SPN.setValue, so the shown value is clamped and stored back as raw.
            spinner.setValue(values.get(0) * conversion);
        }
    }

    /**
     * Same spinner, written two bytes wide; bytes is set after construction, overriding any bytes
     * attribute.
     */
    private static class Spinner16 extends Spinner8 {

        public Spinner16(final Node n) {
            super(n);
            bytes = 2;
        }
    }

    /**
     * One checkbox for a value that is 1 when checked and 0 when not; a stored value other than 1
     * shows unchecked.
     */
    private static class BoolParam extends ParamBase {

        final JCheckBox checkBox = new JCheckBox();

        BoolParam(final Node n) {
            super(n);
            checkBox.setText(name);
            // Reads the parsed value before the range is forced to 0..1 with conversion 1.
            checkBox.setSelected(values.get(0) == 1);
            max = 1; min = 0; decimal = 0; conversion = 1;
            checkBox.addActionListener(e -> {
                setValue(checkBox.isSelected() ? 1 : 0);
            });
            add(checkBox, BorderLayout.CENTER);
        }

        /**
         * Keeps the existing list and takes only the first entry of the given one.
         */
        @Override
        void setValues(ArrayList<Integer> values) {
            setValueAt(0, values.get(0));
        }

        @Override
        void setValue(Integer integer) {
            setValueAt(0, integer);
        }

        @Override
        void setValueAt(int b, final Integer integer) {
            // The Integer unboxes for the comparison, so any stored 1 checks the box.
            checkBox.setSelected(integer == 1);
            super.setValueAt(b, integer);
        }

        @Override
        boolean writeData(final SConnection connection) throws Exception {
            // Sends only the first value at location through writeIntToEep, without consulting
            // write or bytes.
            return connection.writeIntToEep(values.get(0), location);
        }
    }

    /**
     * Row of STF cells, one per value, with the name on the left and units on the right. It is an
     * inner class so it can add its axis, itself a Table2DParam, to the enclosing SParam's
     * subParams.
     */
    private class Table2DParam extends ParamBase {

        final JPanel innerPanel = new JPanel();
        final JPanel dataPanel = new JPanel();
        final JPanel namePanel = new JPanel();
        final ArrayList<STF> cells = new ArrayList<>();
        Table2DParam axisPanel;
        boolean isLinear = false;

        Table2DParam(final Node n) {
            super(n);
            // linear is on only for the exact text "true".
            isLinear = n.getAttributes().getNamedItem("linear") != null && n.getAttributes().getNamedItem("linear").getTextContent().equals("true");
            innerPanel.setLayout(new BorderLayout(5, 0));
            namePanel.setLayout(new BorderLayout());
            namePanel.setPreferredSize(new Dimension(namePanel.getFont().getSize() * 10, 10));
            namePanel.add(new JLabel(Buoy.string.getString(name)), BorderLayout.EAST);
            dataPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

            // Only the first axis child is used; the loop stops there.
            if (n.hasChildNodes()) {
                NodeList an = n.getChildNodes();
                for (int a = 0; a < an.getLength(); a++) {
                    Node tn = an.item(a);
                    if (tn.getNodeName().equals("axis")) {
                        Utils.consolePrintln("adding axis to: " + name, 99);
                        // The axis parses its own location, values and range as a full table. It
                        // enters subParams now, before SParam.parseNode adds this table after the
                        // constructor returns, so getAllValues lists the axis values first.
                        axisPanel = new Table2DParam(tn);
                        // Hidden from SParam's own layout, the axis is shown only inside this
                        // table, above the data row.
                        axisPanel.setDisplay(false);
                        axisPanel.setTableIsAxis(true);
                        subParams.add(axisPanel);
                        innerPanel.add(axisPanel, BorderLayout.NORTH);
                        break;
                    }
                }
            }
            // One cell per parsed value, each bound to its index.
            for (int i = 0; i < values.size(); i++) {
                STF s = new STF(i);
                s.setBorder(new LineBorder(UIManager.getColor("CheckBox.icon.borderColor")));
                cells.add(s);
            }
            for (int a = 0; a < cells.size(); a++) {
                final int finalA = a;
                final STF s = cells.get(a);
                // In a linear table, a cell that loses focus is pulled back between its
                // neighbours' raw values: with neighbours 10 and 30, a value of 35 becomes 30 and
                // 5 becomes 10. The first and last cells check only the neighbour they have.
                if (isLinear)
                    s.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                            super.focusLost(e);
                            if (finalA > 0 && s.getParamValue() < cells.get(finalA -1).getParamValue())
                                s.setDisplayValue(cells.get(finalA -1).getParamValue());
                            if (finalA +1 < values.size() && s.getParamValue() > cells.get(finalA +1).getParamValue())
                                s.setDisplayValue(cells.get(finalA +1).getParamValue());
                        }
                    });
                dataPanel.add(s);
            }
            // The units label is added only when units are present and not empty.
            if (units != null && !units.isEmpty()) {
                JLabel jl = new JLabel(units);
                jl.setFont(new Font(getFont().getFontName(), Font.ITALIC, (int) (getFont().getSize() * 0.8)));
                innerPanel.add(jl, BorderLayout.EAST);
            }
            innerPanel.add(namePanel, BorderLayout.WEST);
            innerPanel.add(dataPanel, BorderLayout.CENTER);
            add(innerPanel, BorderLayout.CENTER);
        }

        void setTableIsAxis(boolean is_axis) {
            for (STF stf : cells) {
                stf.setAxis(is_axis);
            }
        }

        void setTableBackground(final Color color) {
            for (Component c : dataPanel.getComponents())
                c.setBackground(color);
        }

        void setTableFontColor(final Color color) {
            for (Component c : dataPanel.getComponents())
                c.setForeground(color);
        }

        /**
         * Redraws each cell from values. The cell count is fixed at construction, so values must
         * keep at least that many entries.
         */
        @Override
        void updateComponents() {
            for (int i = 0; i < cells.size(); i++)
                cells.get(i).setText(Utils.numberFormat(decimal).format(values.get(i) * conversion));
        }

        @Override
        boolean writeData(final SConnection connection) throws Exception {
            // Reinstalls the same list, which redraws every cell, before sending the values.
            setValues(getValues());
            return super.writeData(connection);
        }

        /**
         * Builds a fresh list from each cell's raw value in cell order and installs it, which
         * redraws the cells.
         */
        void updateValues() {
            ArrayList<Integer> ar = new ArrayList<>();
            for (STF s : cells) {
                ar.add(s.getParamValue());
            }
            super.setValues(ar);
        }
    }

    /**
     * Grid edited in a JTable whose model reads and writes values directly, row by row, in shown
     * units.
     */
    private static class Table3DParam extends ParamBase {

        final JTable table = new JTable();

        Table3DParam(final Node n) {
            super(n);
            JScrollPane jScrollPane = new JScrollPane(table);
            STableModel stm = new STableModel();
            // x_length and y_length are required and give the columns and rows; values must hold
            // at least their product.
            stm.x_size = Integer.parseInt(n.getAttributes().getNamedItem("x_length").getTextContent());
            stm.y_size = Integer.parseInt(n.getAttributes().getNamedItem("y_length").getTextContent());
            // Row b holds x_size cells, so cell (b, a) is value a + b * x_size, set in shown units.
            for (int a = 0; a < stm.x_size; a++) {
                for (int b = 0; b < stm.y_size; b++) {
                    // Goes through the model's setValueAt, so each raw value makes a round trip to
                    // shown units and back: with conversion 0.5, raw 9 becomes 4.5 and is stored
                    // as 9 again.
                    stm.setValueAt(values.get(a + b * stm.x_size) * conversion, b, a);
                }
            }
            table.setModel(stm);
            table.setTableHeader(null);
            table.setCellSelectionEnabled(true);
            add(jScrollPane, BorderLayout.CENTER);
        }

        /**
         * Sizes start at 1 and are set by the Table3DParam constructor before the model is
         * installed on the table.
         */
        private class STableModel extends AbstractTableModel {

            int x_size = 1;
            int y_size = 1;

            @Override
            public int getRowCount() {
                return y_size;
            }

            @Override
            public int getColumnCount() {
                return x_size;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                // Row-major index: with x_size 4, row 2, column 1 reads values[9], scaled to shown
                // units.
                return values.get(columnIndex + rowIndex * x_size) * conversion;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return true;
            }

            /**
             * Edits arrive in shown units, as strings from the editor or numbers, and are stored
             * as raw values through toRaw.
             */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                values.set(columnIndex + rowIndex * x_size, toRaw(Double.parseDouble(String.valueOf(aValue))));
            }
        }
    }

    /**
     * Three fixed modes whose combo index is the stored value; choosing one stores its index.
     */
    private static class M42Param extends ParamBase {

        final ArrayList<M42Mode> m42modes;
        final JComboBox<M42Mode> jComboBox = new JComboBox<>();

        M42Param(final Node n) {
            super(n);
            m42modes = new ArrayList<>();
            m42modes.add(new M42Mode(0 , "Default"));
            m42modes.add(new M42Mode(1, "Sweep"));
            m42modes.add(new M42Mode(2, "Inverse"));
            for (M42Mode m : m42modes) jComboBox.addItem(m);
            jComboBox.addActionListener(e -> setValue(jComboBox.getSelectedIndex()));
            add(new JLabel("Mode"));
            add(jComboBox);
        }

        @Override
        void setValueAt(int b, final Integer integer) {
             super.setValueAt(b, integer);
        }

        @Override
        void updateComponents() {
            // Selects the entry whose index is values[0], so the value must be 0, 1 or 2.
            jComboBox.setSelectedIndex(values.get(0));
        }
    }

    /**
     * Generates a 256-entry MAP sensor curve from a displacement and a rated PSI; it holds no
     * device values and is not in subParams.
     */
    private static class MapPanel extends JPanel {

        JSpinner jsp_disp, jsp_psi;
        JButton jb_calculate = new JButton(Buoy.string.getString("Generate Sensor Curve")) {
            {
                // Clicking replaces the current input sensor with the curve built by toSensor.
                addActionListener(e -> Buoy.sssick.inputSensor.setSensor(toSensor()));
                setToolTipText(Buoy.string.getString("map_calc_tooltip"));
            }
        };

        public MapPanel() {
            // Displacement is restored from the map settings, 2500 when unset, and saved back on
            // each change; its range is 1000 to 8000 in steps of 1.
            int displacement = Integer.parseInt(Buoy.getSetting("map", "displacement", "2500"));
            jsp_disp = new JSpinner(new SpinnerNumberModel(displacement, 1000, 8000, 1)) {{
                addChangeListener(e -> Buoy.putSetting("map", "displacement", jsp_disp.getValue().toString()));
                setBorder(new TitledBorder(Buoy.string.getString("Displacement")));
            }};
            // Rated PSI starts from the current input sensor and is written back to it on each
            // change. The 0.01 step selects SpinnerNumberModel's double constructor, so its values
            // are Doubles and the casts below hold.
            jsp_psi = new JSpinner(new SpinnerNumberModel(Buoy.sssick.inputSensor.getSensor().getMapPSI(), 10, 150, 0.01)) {{
                addChangeListener(e -> Buoy.sssick.inputSensor.getSensor().setMapPSI((Double) jsp_psi.getValue()));
                setBorder(new TitledBorder(Buoy.string.getString("Rated PSI")));
            }};
            setLayout(new FlowLayout());
            add(jb_calculate);
            add(new JPanel() {{ add(jsp_disp); setToolTipText(Buoy.string.getString("map_disp_tooltip")); }});
            add(new JPanel() {{ add(jsp_psi); setToolTipText(Buoy.string.getString("map_psi_tooltip")); }});
        }

        public Sensor toSensor() {
            // The sensor is named from the PSI to two decimal places and the displacement.
            final Sensor s = new Sensor(String.format("MAP %s %s", Utils.formatter_2dp.format(jsp_psi.getValue()), jsp_disp.getValue()), "Configured MAP Sensor", (double) jsp_psi.getValue());
            int[] sensorData = new int[256];
            for (int i = 0; i < 256; i++) {
                // Entry i scales linearly with pressure p = psi / 255 × i, running from 0 at i = 0
                // to the rated PSI at i = 255, and the result is truncated. With displacement 2500
                // and PSI 14.7, entry 255 is 2500 × 0.000012018 × 1 × 150000 = 4506.75, stored as
                // 4506.
                double p = s.getMapPSI() / 255 * i;
                // The displacement model holds Integers, so it is read through its text as a
                // double.
                double d = Double.parseDouble(String.valueOf(jsp_disp.getValue()));
                double a = d * 0.000012018 * (p / 14.7) * 150000;
                sensorData[i] = (int) a;
            }
            s.setValues(sensorData);
            // An alert is shown each time a curve is built.
            Utils.showAlert("MAP sensor curve generated.");
            return s;
        }
    }

    /**
     * Combo of named options from option child elements; the stored value is the chosen option's
     * val, not its index.
     */
    private static class ComboParam extends ParamBase {

        JComboBox<NumberedOption> comboBox = new JComboBox<>();

        ComboParam(final Node n) {
            super(n);
            // Replaces the combo from the field initializer; only this one is shown and gets a
            // listener.
            comboBox = new JComboBox<>(new DefaultComboBoxModel<>(SParam.getOptions(n).toArray(new NumberedOption[0])));
            comboBox.setBorder(new TitledBorder(name));
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                // val is an int, so the comparison unboxes; when no option matches, the model's
                // default selection stays.
                if (comboBox.getItemAt(i).value() == values.get(0)) comboBox.setSelectedIndex(i);
            }
            // The range is forced to 0..255 with conversion 1 after the tooltip text was already
            // built from the attributes.
            max = 255; min = 0; decimal = 0; conversion = 1;
            comboBox.addActionListener(e -> {
                setValue(comboBox.getItemAt(comboBox.getSelectedIndex()).value());
            });
            add(comboBox, BorderLayout.CENTER);
        }

        @Override
        void setValues(ArrayList<Integer> values) {
            setValueAt(0, values.get(0));
        }

        @Override
        void setValue(Integer integer) {
            setValueAt(0, integer);
        }

        @Override
        void setValueAt(int b, final Integer integer) {
            // Selects the option holding that value, as the constructor does.
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                // A value with no matching option leaves the selection as it was but is stored
                // anyway.
                if (comboBox.getItemAt(i).value() == integer) comboBox.setSelectedIndex(i);
            }
            super.setValueAt(b, integer);
        }

        @Override
        boolean writeData(final SConnection connection) throws Exception {
            // Like BoolParam, sends only the first value through writeIntToEep.
            return connection.writeIntToEep(values.get(0), location);
        }
    }

    /**
     * Slider in raw units beside a spinner in shown units, kept in step. The tag decides the write
     * width: 1 for slider8 and 2 for slider16.
     */
    static class SliderParam extends ParamBase {

        final JSlider slider;
        final SPN spinner;

        SliderParam(final Node n, int bytes) {
            super(n);
            this.bytes = bytes;
            setBorder(new TitledBorder(name));
            spinner = new SPN(0);
            // Slider bounds are min and max converted to raw and truncated: max 127.5 with
            // conversion 0.5 gives 255.
            slider = new JSlider((int) (min / conversion), (int) (max / conversion));
            slider.setValue(values.get(0));
            slider.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            // Moving the slider stores the value and updates both widgets. Setting the slider to
            // its current value fires no further change, which ends the round trip.
            slider.addChangeListener(e -> {
                setValue(slider.getValue());
            });
            spinner.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // On focus loss the spinner's shown value is stored as raw.
                    setValue(toRaw((double) spinner.getValue()));
                }
            });
            spinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // A spinner change only moves the slider; the slider's listener then stores
                    // the value.
                    slider.setValue(toRaw((double) spinner.getValue()));
                }
            });
            add(slider, BorderLayout.WEST);
            add(spinner, BorderLayout.CENTER);
            if (units != null) {
                JLabel jl = new JLabel(units);
                jl.setFont(new Font(getFont().getFontName(), Font.ITALIC, (int) (getFont().getSize() * 0.8)));
                add(jl, BorderLayout.EAST);
            }
        }

        @Override
        void updateComponents() {
            super.updateComponents();
            spinner.setValue(values.get(0) * conversion);
            slider.setValue(values.get(0));
        }

        /**
         * Stores the value, then redraws both widgets from it.
         */
        @Override
        void setValue(Integer integer) {
            setValueAt(0, integer);
            spinner.setValue(values.get(0) * conversion);
            slider.setValue(values.get(0));
        }

        @Override
        void setValueAt(int b, final Integer integer) {
            super.setValueAt(b, integer);
        }
    }

    /**
     * Option of a ComboParam; the combo shows the description.
     */
    private record NumberedOption(int value, String description) {

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Button that opens a TPS calibration window; Save copies the captured readings into the
     * enclosing group's parameters named Closed and Open.
     */
    private class learnTPSbutton extends JPanel {

        final JButton thisbutton = new JButton(Buoy.string.getString("Calibrate TPS"));
        final JButton setclosed = new JButton(Buoy.string.getString("Set Closed Value"));
        final JButton setopen = new JButton(Buoy.string.getString("Set Open Value"));
        final JButton savesettings = new JButton(Buoy.string.getString("Save"));
        final JPanel mainPanel = new JPanel(new BorderLayout());
        final JPanel buttonPanel = new JPanel(new FlowLayout());
        final JPanel gaugePanel = new JPanel(new BorderLayout());
        final JLabel tpsvalue = new JLabel("null", SwingConstants.CENTER);
        final JLabel currentclosed = new JLabel("0");
        final JLabel currentopen = new JLabel("1023");
        final JPanel currentvalues = new JPanel(new FlowLayout());
        /**
         * Captured readings: index 0 is closed and index 1 is open, both 0 until set.
         */
        final int[] v = new int[2];

        learnTPSbutton() {
            add(thisbutton);
            thisbutton.addActionListener(e -> {
                learnTPS();
            });
            // Names are compared after the Buoy.string lookup, so only parameters whose looked-up
            // names are exactly Closed and Open receive the readings, through setValue so their
            // widgets update.
            savesettings.addActionListener(e -> {
                for (ParamBase pb : subParams) {
                    if (pb.getName().equals("Closed")) {
                        pb.setValue(v[0]);
                    } else if (pb.getName().equals("Open")) {
                        pb.setValue(v[1]);
                    }
                }
            });
        }

        /**
         * Builds and shows the window, stops the connection timer and starts a TPSworker that
         * streams readings into tpsvalue until the window closes.
         */
        private void learnTPS() {
            JFrame tpsframe = new JFrame("Learn TPS");
            tpsframe.setMinimumSize(new Dimension(450, 250));
            tpsframe.setIconImage(Buoy.icon.getImage());
            // The live reading is shown at four times the panel's font size.
            tpsvalue.setFont(new Font(getFont().getFontName(), Font.BOLD, getFont().getSize() * 4));
            buttonPanel.add(setclosed);
            buttonPanel.add(setopen);
            // Before the first reading the label holds no number, and a click takes nothing.
            setclosed.addActionListener(e -> {
                if (!tpsvalue.getText().matches("\\d+")) return;
                v[0] = Integer.parseInt(tpsvalue.getText());
                currentclosed.setText(String.valueOf(v[0]));
            });
            setopen.addActionListener(e -> {
                if (!tpsvalue.getText().matches("\\d+")) return;
                v[1] = Integer.parseInt(tpsvalue.getText());
                currentopen.setText(String.valueOf(v[1]));
            });
            mainPanel.add(savesettings, BorderLayout.SOUTH);
            currentclosed.setBorder(new TitledBorder("Closed Value"));
            currentopen.setBorder(new TitledBorder("Open Value"));
            currentopen.setPreferredSize(new Dimension(100, 50));
            currentclosed.setPreferredSize(new Dimension(100, 50));
            currentvalues.add(currentclosed);
            currentvalues.add(currentopen);
            gaugePanel.add(currentvalues, BorderLayout.CENTER);
            gaugePanel.add(tpsvalue, BorderLayout.NORTH);
            gaugePanel.add(buttonPanel, BorderLayout.SOUTH);
            mainPanel.add(gaugePanel, BorderLayout.CENTER);
            tpsframe.add(mainPanel);
            tpsframe.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            tpsframe.setLocationRelativeTo(this);
            tpsframe.setVisible(true);
            // As in SPReader, the connection timer stays stopped while the window uses the port.
            final boolean timerWasRunning = Buoy.sConnection.conTimer.isRunning();
            Buoy.sConnection.conTimer.stop();
            TPSworker worker = new TPSworker();
            // Closing writes g then q to the connection, stops the worker loop, cancels the worker
            // and restarts the timer only if it was running before.
            tpsframe.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    super.windowClosing(e);
                    try {
                        Buoy.sConnection.writeStringln("g");
                        Buoy.sConnection.writeStringln("q");
                    } catch (Exception r) {
                        r.printStackTrace();
                    }
                    // The flag ends the loop after the current line; cancel(true) also interrupts
                    // the worker thread.
                    worker.setReading(false);
                    worker.cancel(true);
                    if (timerWasRunning) Buoy.sConnection.conTimer.start();
                }
            });
            worker.execute();
        }
        /**
         * Background reader: after writing L and g, it reads lines until reading is cleared and
         * publishes the first number of each.
         */
        private class TPSworker extends SwingWorker<Integer, Integer> {

            /**
             * volatile because it is cleared on the event thread and read on the worker thread.
             */
            volatile boolean reading = true;

            TPSworker() {

            }

            @Override
            protected Integer doInBackground() throws Exception {
                Buoy.sConnection.writeStringln("L");
                Buoy.sConnection.writeStringln("g");
                while (reading) {
                    String str = Buoy.sConnection.readStringLine();
                    // Empty lines are skipped, and so is a line with a non-numeric field.
                    if (str.length() > 0) {
                        // A line such as "512, 3" splits into [512, 3] and publishes 512.
                        String[] st = str.trim().split(",");
                        Utils.consolePrintln("st  = " + Arrays.toString(st));
                        List<Integer> db = new ArrayList<>();
                        try {
                            for (String s : st) {
                                db.add(Integer.parseInt(s.trim()));
                            }
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // The label is set on the event thread, through process.
                        publish(db.get(0));
                    }
                }
                return 0;
            }

            @Override
            protected void process(final List<Integer> chunks) {
                // Readings published together show the latest.
                tpsvalue.setText(String.valueOf(chunks.get(chunks.size() - 1)));
                super.process(chunks);
            }

            boolean isReading() {
                return reading;
            }

            void setReading(boolean reading) {
                this.reading = reading;
            }
        }
    }

    /**
     * Titled border with the title above the top edge. The component's minimum width is set to
     * title length × font size, which is 60 for a five-letter title at size 12.
     */
    private static TitledBorder generateTitledBorder(final String title, final Component component) {
        TitledBorder tb = BorderFactory.createTitledBorder(title);
        tb.setTitlePosition(TitledBorder.ABOVE_TOP);
        component.setMinimumSize(new Dimension(title.length() * component.getFont().getSize(), -1));
        return tb;
    }

    /**
     * Wraps the label in a FlowLayout panel so it sits centered at its preferred size when placed
     * in a BorderLayout region.
     */
    private static JPanel titleLabel(final String title) {
        return new JPanel(new FlowLayout()) {{ add(new JLabel(title)); }};
    }
}
