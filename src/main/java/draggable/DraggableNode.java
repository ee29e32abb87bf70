/*
 * A Pane that the user can drag inside its parent, snapping its edges to those of sibling
 * DraggableNodes. A press records the grab point and computes snap targets from the siblings'
 * current positions and sizes. Each drag event then moves the node so the grab point follows the
 * mouse. add places new children one after another, and snapNodeToPixel snaps positions down the
 * nested tree.
 */
package draggable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public class DraggableNode extends Pane {

    /**
     * The comparison is strict: a gap of 4.9 snaps, a gap of 5 does not.
     */
    private static final double SNAP_DISTANCE = 5;

    /**
     * The new node goes through add, so it lands after the parent's existing children.
     */
    public static DraggableNode create(DraggableNode parent, boolean vertical) {
        DraggableNode d =  new DraggableNode();
        parent.add(d, vertical);
        return d;
    }

    public static DraggableNode create(){
        return new DraggableNode();
    }

    private DraggableNode(){
        init();
    }

    private void init(){
        getStyleClass().add("base");
        snapToPixelProperty().set(true);
        onMousePressedProperty().set((MouseEvent event) -> {
            // offset is the grab point in this node's own space; consuming the press keeps
            // enclosing DraggableNodes from reacting to it as well.
            offset = new Point2D(event.getX(), event.getY());
            mouse = getLocalToParentTransform().transform(event.getX(), event.getY());
            this.toFront();
            event.consume();
            calculateSnapX();
            calculateSnapY();
        });

        onMouseDraggedProperty().set((MouseEvent event) -> {
            mouse = getLocalToParentTransform().transform(event.getX(), event.getY());

            // The new top-left is the mouse in parent space minus the grab point: grabbed at (10,
            // 4) with the mouse at (110, 54) gives (100, 50). Negative values are clamped to 0.
            Point2D off = mouse.subtract(offset);
            double x = Math.max(off.getX(), 0);
            double y = Math.max(off.getY(), 0);
            // Targets are scanned in ascending order, and each one within SNAP_DISTANCE of the
            // current value replaces it, e.g. an x of 102.3 with a target at 100 becomes 100.
            for (int i=0;i<snapX.length;i++){
                if (Math.abs(x-snapX[i]) < SNAP_DISTANCE) x=snapX[i];
            }
            for (int i=0;i<snapY.length;i++){
                if (Math.abs(y-snapY[i]) < SNAP_DISTANCE) y=snapY[i];
            }
            setLayoutX((int) x);
            setLayoutY((int) y);
            event.consume();
        });

        onMouseClickedProperty().set((MouseEvent event) -> {
            event.consume();
        });
    }

    /**
     * Each sibling gives four targets: left edges aligned, this right edge on its left edge, this
     * left edge on its right edge, and right edges aligned. A sibling at 50 with width 100, with
     * this node 30 wide, gives 50, 20, 150 and 120. The set drops duplicates.
     */
    private void calculateSnapX(){
        Set<Double> d = new HashSet<>();
        Parent p = getParent();
        for (Node n : p.getChildrenUnmodifiable()){
            if (n != this && n instanceof DraggableNode){
                d.add(n.getLayoutX());
                d.add(n.getLayoutX()-getWidth());
                d.add(n.getLayoutX()+((Region)n).getWidth());
                d.add(n.getLayoutX()+((Region)n).getWidth()-getWidth());
            }
        }
        snapX=new double[d.size()];
        Iterator<Double> it = d.iterator();
        for (int i=0;i<snapX.length;i++){
            snapX[i] = it.next();
        }
        Arrays.sort(snapX);
    }

    /**
     * Same four alignments as calculateSnapX, using tops, bottoms and heights.
     */
    private void calculateSnapY(){
        Set<Double> d = new HashSet<>();
        Parent p = getParent();
        for (Node n : p.getChildrenUnmodifiable()){
            if (n != this && n instanceof DraggableNode){
                d.add(n.getLayoutY());
                d.add(n.getLayoutY()-getHeight());
                d.add(n.getLayoutY()+((Region)n).getHeight());
                d.add(n.getLayoutY()+((Region)n).getHeight()-getHeight());
            }
        }
        snapY=new double[d.size()];
        Iterator<Double> it = d.iterator();
        for (int i=0;i<snapY.length;i++){
            snapY[i] = it.next();
        }
        Arrays.sort(snapY);
    }

    public void add(Node node, boolean vertical){
        // CSS and a layout pass size the children now, before the next pulse would.
        applyCss();
        layout();
        if (vertical){
            // Starting at 5 puts the first child at (5, 5); later ones start where the lowest
            // bottom edge ends, with no gap. For example, children at y 5 with height 40 and y 45
            // with height 30 put the next one at 75. Non-Region children count only their layoutY.
            double start = 5;
            for (Node n : getChildren()){
                double y = n.getLayoutY() + (n instanceof Region ? ((Region) n).getHeight() : 0);
                if (start< y){
                    start=y;
                }
            }
            getChildren().add(node);
            node.setLayoutY(start);
            node.setLayoutX(5);
        } else {
            double start = 5;
            for (Node n : getChildren()){
                double x = n.getLayoutX() + (n instanceof Region ? ((Region) n).getWidth() : 0);
                if (start< x){
                    start=x;
                }
            }
            getChildren().add(node);
            node.setLayoutX(start);
            node.setLayoutY(5);
        }
    }

    /**
     * snapPosition rounds to the pixel grid for the current render scale; only DraggableNode
     * children are followed.
     */
    public void snapNodeToPixel(){
        setLayoutX(snapPosition(getLayoutX()));
        setLayoutY(snapPosition(getLayoutY()));
        for (Node node : getChildren()){
            if (node instanceof DraggableNode){
                ((DraggableNode) node).snapNodeToPixel();
            }
        }
    }

    private Point2D offset, mouse;
    private double[] snapX, snapY;
}
