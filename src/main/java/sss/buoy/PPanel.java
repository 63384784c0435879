/*
 * Titled FlowLayout panel that collects components in a list and adds them to itself only when
 * create runs. Components added after create stay hidden until create is called again.
 */
package sss.buoy;

import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

class PPanel extends JPanel {
    /**
     * The list is held by reference: addComponent changes the caller's list, and it throws if that
     * list is unmodifiable.
     */
    private List<JComponent> components;
    private final LayoutManager layoutManager = new FlowLayout();
    private final String title;


    PPanel(List<JComponent> components) {
        // Without a title argument the border reads "Title".
        title = "Title";
        this.components = components;
    }

    PPanel(String title, List<JComponent> components) {
        this.title = title;
        this.components = components;
    }

    PPanel(String title) {
        components = new ArrayList<>();
        this.title = title;
    }

    void setComponents(List<JComponent> components) {
        this.components = components;
    }

    void addComponent(JComponent component) {
        this.components.add(component);
    }

    void create() {
        this.setLayout(layoutManager);
        setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        for(JComponent component : components) {
            // Each added component is also echoed to standard output.
            add(component); System.out.println("added "+component.toString());
        }
        // The outer TitledBorder has an empty title and only wraps the inner one made by
        // BorderFactory, which carries the text.
        setBorder(new TitledBorder(BorderFactory.createTitledBorder(title)));
    }

}
