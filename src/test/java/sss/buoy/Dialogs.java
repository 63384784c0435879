package sss.buoy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: closes every modal dialog the program opens, as a user clicking it away would,
 * and keeps the messages they showed.
 */
class Dialogs {

    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private static final Timer closer = new Timer(100, e -> closeAll());

    static void start() {
        closer.start();
    }

    /**
     * Runs a user's action on the event thread, as a click would, and waits for it.
     */
    static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static boolean shown(String message) {
        synchronized (messages) {
            return messages.stream().anyMatch(m -> m.startsWith(message));
        }
    }

    private static void closeAll() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && dialog.isShowing()) {
                JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
                if (pane != null) messages.add(String.valueOf(pane.getMessage()));
                dialog.dispose();
            }
        }
    }

    /**
     * The first component of that type inside container that matches.
     */
    static <T> T find(Container container, Class<T> type, Predicate<T> matches) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && matches.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container inner) {
                T found = find(inner, type, matches);
                if (found != null) return found;
            }
        }
        return null;
    }
}
