/*
 * Starts the JavaFX toolkit once per JVM and gives tests a blocking way to run code on its thread
 * and to fire synthetic mouse events. The static block must run before any Fx method is used, and
 * run then hands each body to the FX thread and waits for it.
 */
package fxtest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Starts the JavaFX toolkit once and runs test code on its thread.
 */
public final class Fx {
    public interface Body {
        void run() throws Exception;
    }

    static {
        // Platform.startup may be called only once per JVM; class initialisation runs this block
        // just once.
        Platform.startup(() -> {});
        // Closing a test's last stage must not shut the toolkit down before the next test.
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** Runs the body on the JavaFX thread, waits for it and rethrows what it threw. */
    public static void run(Body body) throws Exception {
        FutureTask<Void> task = new FutureTask<>(() -> {
            body.run();
            return null;
        });
        Platform.runLater(task);
        try {
            // A body that runs past 30 seconds ends the wait with a TimeoutException.
            task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            // Body.run throws only Exception, so a cause that is not an Error is a checked or
            // runtime Exception and the cast holds.
            throw (Exception) e.getCause();
        }
    }

    /** Fires a primary-button mouse event at the node, at the given point of the node's own coordinates. */
    public static void mouse(EventType<MouseEvent> type, Node node, double x, double y) {
        Point2D p = node.localToScene(x, y);
        // The event is synthesized with the primary button down and a click count of 1, and fired
        // straight at the node, so no hit test picks a target.
        Event.fireEvent(node, new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }
}
