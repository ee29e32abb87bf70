/*
 * Tests the draggable-panes application, building a fresh stage before each test on the JavaFX
 * thread and closing it after. It checks the starting tree of nested DraggableNode panes (eight
 * steps, each with a label, a column of parts and an image), and that dragging moves only the
 * dragged pane in whole pixels, stops at the parent's top-left corner and snaps to sibling edges.
 * It also checks that Reset Zoom rounds every layout position, that the borders toggle adds and
 * removes the border stylesheet, and that Save writes the canvas image. The save test drives the
 * native file dialog with the external xdotool program.
 */
package draggable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fxtest.Fx;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

class DraggableTest {
    /**
     * Expected number of parts in each of the eight steps, in order.
     */
    private static final int[] PARTS = {3, 7, 2, 2, 10, 6, 2, 4};

    private Stage stage;
    private Pane canvas;
    private Slider slider;
    private DraggableNode root;
    private String borders;

    @BeforeEach
    void start() throws Exception {
        Fx.run(() -> {
            stage = new Stage();
            new Draggable().start(stage);
            canvas = (Pane) stage.getScene().lookup("#canvas");
            slider = (Slider) stage.getScene().lookup("#slider");
            root = (DraggableNode) canvas.getChildren().get(0);
            // The stylesheet URL in the same string form the stylesheets list holds, so contains
            // and equals can compare it.
            borders = Draggable.class.getResource("/view/borders.css").toString();
            // Layout is forced so that bounds and sizes are valid before any test reads them.
            stage.getScene().getRoot().layout();
        });
    }

    @AfterEach
    void close() throws Exception {
        Fx.run(() -> stage.close());
    }

    private static DraggableNode child(Parent parent, int index) {
        return (DraggableNode) parent.getChildrenUnmodifiable().get(index);
    }

    private static void drag(DraggableNode node, double dx, double dy) {
        // Pressing at 5,5 and dragging to 5+dx,5+dy in the node's own coordinates moves the
        // pointer by dx,dy.
        Fx.mouse(MouseEvent.MOUSE_PRESSED, node, 5, 5);
        Fx.mouse(MouseEvent.MOUSE_DRAGGED, node, 5 + dx, 5 + dy);
    }

    private static void assertStacked(List<Node> nodes, boolean vertical) {
        // Each node must start at or after the previous one's far edge, so gaps are allowed but
        // overlaps fail; lists of zero or one node pass.
        for (int i = 1; i < nodes.size(); i++) {
            Bounds before = nodes.get(i - 1).getBoundsInParent(), after = nodes.get(i).getBoundsInParent();
            assertTrue(vertical ? after.getMinY() >= before.getMaxY() : after.getMinX() >= before.getMaxX());
        }
    }

    @Test
    void startLaysOutTheEightStepsOneUnderAnother() throws Exception {
        Fx.run(() -> {
            assertEquals("First Test", stage.getTitle());
            assertTrue(stage.getScene().getRoot().getStylesheets().contains(borders));
            assertEquals(8, root.getChildren().size());
            assertStacked(root.getChildren(), true);
            for (int n = 1; n <= 8; n++) {
                DraggableNode step = child(root, n - 1);
                assertStacked(step.getChildren(), false);
                // The label inside the first pane of step n carries the text of n.
                assertEquals(n + "", ((Label) child(step, 0).getChildren().get(0)).getText());
                DraggableNode parts = child(step, 1);
                assertEquals(PARTS[n - 1], parts.getChildren().size());
                assertStacked(parts.getChildren(), true);
                assertTrue(child(parts, 0).getChildren().get(0) instanceof ImageView);
                assertTrue(child(step, 2).getChildren().get(0) instanceof ImageView);
            }
        });
    }

    @Test
    void draggingMovesOnlyThatPaneToWholePixelsAndToTheFront() throws Exception {
        Fx.run(() -> {
            DraggableNode parts = child(child(root, 0), 1), part = child(parts, 0);
            double partsX = parts.getLayoutX(), partsY = parts.getLayoutY();
            // The fractional offsets 100.7 and 200.6 must still end on the whole positions 105 and
            // 205.
            drag(part, 100.7, 200.6);
            assertEquals(105, part.getLayoutX());
            assertEquals(205, part.getLayoutY());
            assertEquals(partsX, parts.getLayoutX());
            assertEquals(partsY, parts.getLayoutY());
            // The pressed pane is moved to the end of its parent's child list, and JavaFX paints
            // that child last, on top of its siblings.
            assertSame(part, parts.getChildren().get(parts.getChildren().size() - 1));
        });
    }

    @Test
    void dragStopsAtTheParentsTopLeftAndSnapsToSiblingEdges() throws Exception {
        Fx.run(() -> {
            DraggableNode parts = child(child(root, 0), 1), part = child(parts, 0), last = child(parts, 2);
            // A drag far up and left clamps at 0,0 instead of going negative.
            drag(part, -1000, -1000);
            assertEquals(0, part.getLayoutX());
            assertEquals(0, part.getLayoutY());
            // 3 px right of the siblings' right edge and 4 px under the last one's bottom: both snap
            double right = last.getLayoutX() + last.getWidth(), bottom = last.getLayoutY() + last.getHeight();
            // The part is at 0,0 after the clamp, so this drag puts it 3 px right of and 4 px
            // under the last sibling's corner.
            drag(part, right + 3, bottom + 4);
            assertEquals(right, part.getLayoutX());
            assertEquals(bottom, part.getLayoutY());
            // 5 px away is out of reach
            drag(part, 5, 5);
            // That drag starts from right,bottom, so a 5 px move gives right + 5 and bottom + 5,
            // with no snap.
            assertEquals(right + 5, part.getLayoutX());
            assertEquals(bottom + 5, part.getLayoutY());
        });
    }

    @Test
    void resetZoomGoesBackTo100AndRoundsEveryPosition() throws Exception {
        Fx.run(() -> {
            slider.setValue(50);
            assertEquals(0.5, canvas.getScaleX());
            assertEquals(0.5, canvas.getScaleY());
            DraggableNode step = child(root, 0), part = child(child(step, 1), 0);
            // Fractional positions are set directly to check the rounding: 10.6 must become 11 and
            // 7.4 must become 7.
            step.setLayoutX(10.6);
            part.setLayoutY(7.4);
            ((Button) stage.getScene().lookup("#resetZoom")).fire();
            assertEquals(100, slider.getValue());
            assertEquals(1, canvas.getScaleX());
            assertEquals(11, step.getLayoutX());
            assertEquals(7, part.getLayoutY());
        });
    }

    @Test
    void bordersToggleRemovesAndRestoresTheBorderSheet() throws Exception {
        Fx.run(() -> {
            ToggleButton toggle = (ToggleButton) stage.getScene().lookup("#borders");
            List<String> sheets = stage.getScene().getRoot().getStylesheets();
            // Borders start switched on.
            assertTrue(toggle.isSelected());
            toggle.fire();
            assertFalse(sheets.contains(borders));
            toggle.fire();
            // Exactly one copy after switching back on, so restoring the sheet does not add it
            // twice.
            assertEquals(1, sheets.stream().filter(borders::equals).count());
        });
    }

    /** Presses Save and answers the native save dialog with xdotool commands, as a user would. */
    private void answerSaveDialog(String... commands) throws Exception {
        // fire is queued with runLater and not waited for, because the save dialog keeps the
        // handler from returning until it closes.
        Platform.runLater(((Button) stage.getScene().lookup("#save"))::fire);
        // xdotool waits for the window titled Save File, focuses it and pauses half a second, then
        // runs the given commands.
        List<String> line = new ArrayList<>(List.of("xdotool", "search", "--sync", "--name", "^Save File$",
                "windowfocus", "--sync", "%1", "sleep", "0.5"));
        line.addAll(List.of(commands));
        Process xdotool = new ProcessBuilder(line).inheritIO().start();
        assertTrue(xdotool.waitFor(30, TimeUnit.SECONDS));
        // An empty task on the FX thread makes the test wait until the JavaFX queue has reached it
        // before checking results.
        Fx.run(() -> { });
    }

    @Test
    void saveWritesTheCanvasAt100PercentWithoutBordersAndCancelWritesNothing() throws Exception {
        // Absolute, because the path is typed into the native dialog's name field.
        File file = new File("draggable-save.png").getAbsoluteFile();
        file.delete();
        Fx.run(() -> slider.setValue(50));
        // Types the file path into the dialog and confirms with Return.
        answerSaveDialog("type", "--args", "1", file.getPath(), "sleep", "0.5", "key", "Return");
        Fx.run(() -> {
            // Saving leaves zoom at 100 percent and the border sheet switched on.
            assertEquals(100, slider.getValue());
            assertTrue(stage.getScene().getRoot().getStylesheets().contains(borders));
            // sizes are compared with the canvas as saved, without borders
            ((ToggleButton) stage.getScene().lookup("#borders")).fire();
            // Borders off, then CSS and layout run again so the bounds measured match the canvas
            // as it was saved.
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
            BufferedImage image = ImageIO.read(file);
            // The image size is the canvas bounds rounded up to whole pixels.
            assertEquals(Math.ceil(canvas.getBoundsInParent().getWidth()), image.getWidth());
            assertEquals(Math.ceil(canvas.getBoundsInParent().getHeight()), image.getHeight());
            // the root pane's left edge, where borders.css would draw black
            assertEquals(0xFFFFFFFF, image.getRGB(0, image.getHeight() / 2));
        });
        // The delete must succeed, which also proves the first save wrote the file.
        assertTrue(file.delete());
        // Escape cancels the dialog, and no file may appear.
        answerSaveDialog("key", "Escape");
        assertFalse(file.exists());
    }
}
