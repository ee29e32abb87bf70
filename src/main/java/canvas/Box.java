/*
 * Describes a fixed-size item that reports its width and height for layout and fills that
 * rectangle in its one colour at the inherited x and y position.
 */
package canvas;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * A rectangle filled with one colour, drawn at its own x and y in the current coordinates.
 */
public class Box extends Item {
    private final Color color;
    private final int width, height;

    public Box(Color color, int width, int height){
        this.color = color;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(GraphicsContext gc) {
        gc.setFill(color);
        // The position is read on every draw, not stored at construction.
        gc.fillRect(x.get(), y.get(), width, height);
    }
}
