/*
 * Tests the canvas application on the JavaFX thread, with a fresh stage built before each test and
 * closed after it. Each test finds the canvas and zoom slider by id, then checks the window title
 * and size, the pixels painted at start, how the slider scales the canvas, how a click marks a
 * pixel, and how Save writes an image file. Pixel checks go through a snapshot taken at 100
 * percent zoom, so pixel coordinates match canvas coordinates.
 */
package canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fxtest.Fx;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

class CanvasAppTest {
    /**
     * Opaque ARGB values, in the form that both PixelReader.getArgb and BufferedImage.getRGB
     * return.
     */
    private static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, GRAY = 0xFF808080, RED = 0xFFFF0000;

    private Stage stage;
    private Canvas canvas;
    private Slider slider;

    @BeforeEach
    void start() throws Exception {
        Fx.run(() -> {
            stage = new Stage();
            new CanvasApp().start(stage);
            canvas = (Canvas) stage.getScene().lookup("#canvas");
            slider = (Slider) stage.getScene().lookup("#slider");
        });
    }

    @AfterEach
    void close() throws Exception {
        Fx.run(() -> stage.close());
    }

    private PixelReader pixels() {
        // The slider scales the canvas node, and a node's snapshot includes its own scale, so zoom
        // is reset first to keep snapshot pixels one-to-one with canvas pixels.
        slider.setValue(100);
        return canvas.snapshot(null, null).getPixelReader();
    }

    @Test
    void startPaintsTheFramedCanvasWithTheBoxTree() throws Exception {
        Fx.run(() -> {
            assertEquals("canvas", stage.getTitle());
            assertEquals(768, canvas.getWidth());
            assertEquals(1024, canvas.getHeight());
            PixelReader r = pixels();
            assertEquals(WHITE, r.getArgb(5, 5));
            // A pixel on the left edge that is not white shows the frame drawn around the canvas.
            assertNotEquals(WHITE, r.getArgb(0, 500));
            // gray box at (10,200) 100x100, holding the red 10x5 box at (50,240)
            assertEquals(GRAY, r.getArgb(10, 200));
            // 10 + 100 - 1 = 109 and 200 + 100 - 1 = 299 give the gray box's last pixel, and
            // 110,300 lies just outside it.
            assertEquals(GRAY, r.getArgb(109, 299));
            assertEquals(WHITE, r.getArgb(110, 300));
            assertEquals(RED, r.getArgb(50, 240));
            // 50 + 10 - 1 = 59 and 240 + 5 - 1 = 244 give the red box's last pixel; the next pixel
            // diagonally is gray again.
            assertEquals(RED, r.getArgb(59, 244));
            assertEquals(GRAY, r.getArgb(60, 245));
            assertEquals(BLACK, r.getArgb(60, 80));
            assertEquals(BLACK, r.getArgb(89, 99));
        });
    }

    @Test
    void sliderScalesTheCanvas() throws Exception {
        Fx.run(() -> {
            slider.setValue(50);
            assertEquals(384, canvas.getBoundsInParent().getWidth(), 1e-9);
            assertEquals(512, canvas.getBoundsInParent().getHeight(), 1e-9);
            slider.setValue(100);
            assertEquals(768, canvas.getBoundsInParent().getWidth(), 1e-9);
        });
    }

    @Test
    void clickMarksTheClickedPixelAtAnyZoom() throws Exception {
        Fx.run(() -> {
            slider.setValue(50);
            // Fx.mouse converts canvas-local coordinates to scene coordinates, so the click lands
            // on canvas pixel 300,400 even at half zoom.
            Fx.mouse(MouseEvent.MOUSE_CLICKED, canvas, 300, 400);
            PixelReader r = pixels();
            assertEquals(BLACK, r.getArgb(300, 400));
            // The mark covers 300..304 by 400..404, so 305,405 stays white.
            assertEquals(BLACK, r.getArgb(304, 404));
            assertEquals(WHITE, r.getArgb(305, 405));
        });
    }

    @Test
    void saveWritesTheCanvasAtNaturalSizeWhateverTheZoom() throws Exception {
        File shot = new File("shot.png");
        // A file left over from an earlier run is deleted so it cannot make the test pass.
        shot.delete();
        Fx.run(() -> {
            // An uneven zoom checks that the saved size does not depend on the scale.
            slider.setValue(47.3);
            Fx.mouse(MouseEvent.MOUSE_CLICKED, canvas, 300, 400);
            ((Button) stage.getScene().lookup("#save")).fire();
        });
        // The file is read after Fx.run returns, so the Save handler must finish writing during
        // fire().
        BufferedImage image = ImageIO.read(shot);
        shot.delete();
        assertEquals(768, image.getWidth());
        assertEquals(1024, image.getHeight());
        assertEquals(BLACK, image.getRGB(300, 400));
        assertEquals(RED, image.getRGB(50, 240));
    }
}
