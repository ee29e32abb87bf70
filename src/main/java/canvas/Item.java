/*
 * Base type for drawable items, each with an integer position, a size given by subclasses and its
 * own child items.
 */
package canvas;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.canvas.GraphicsContext;

public abstract class Item {
    public IntegerProperty x = new SimpleIntegerProperty(0),
            y = new SimpleIntegerProperty(0);
    public abstract int getWidth();
    public abstract int getHeight();

    public abstract void draw(GraphicsContext gc);

    /**
     * The drawing code shifts the context by this item's x and y before drawing these children.
     */
    public List<Item> children = new ArrayList<>();

    public void setPos(int x, int y){
        this.x.set(x);
        this.y.set(y);
    }
}
