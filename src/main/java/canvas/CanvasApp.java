/*
 * Builds a small tree of Box items, paints them onto a 768 by 1024 canvas whose zoom follows a
 * slider, and saves the canvas as shot.png. The item tree is filled in start before initRootLayout
 * loads the view and calls drawItems once. The picture therefore shows the items as they stand at
 * that moment, and later changes to items are not repainted. Clicks add small squares straight
 * onto the canvas, and the save button snapshots whatever pixels the canvas holds.
 */
package canvas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class CanvasApp extends Application {

    private Stage primaryStage;
    private AnchorPane rootLayout;

    /**
     * Top-level items only; nested items live in each item's children list and are reached through
     * drawItems.
     */
    private List<Item> items;

    public CanvasApp(){
        items = new ArrayList<>();
    }

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("canvas");
        {
            // The red box is a child of the gray one, so when drawn its (40, 40) is offset by the
            // gray box's (10, 200).
            Box b = new Box(Color.GRAY, 100, 100);
            b.setPos(10, 200);
            Box b2 = new Box(Color.RED, 10, 5);
            b2.setPos(40, 40);
            b.children.add(b2);
            items.add(b);
        }
        {
            Box b = new Box(Color.BLACK, 30, 20);
            b.setPos(60, 80);
            items.add(b);
        }

        initRootLayout();
    }

    public void initRootLayout() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(CanvasApp.class.getResource("/view/canvas.fxml"));
            rootLayout = loader.load();
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);
            primaryStage.show();



            Canvas canvas = (Canvas) scene.lookup("#canvas");
            Slider slider = (Slider) scene.lookup("#slider");
            // The scale is the slider value divided by 100, so 100 shows the canvas at its own
            // size and 50 at half size.
            DoubleBinding binding = Bindings.divide(slider.valueProperty(), 100.0d);
            canvas.scaleXProperty().bind(binding);
            canvas.scaleYProperty().bind(binding);

            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.setFill(Color.WHITE);
            // Background and border are painted once at load, before the items, so items are drawn
            // over them.
            gc.fillRect(0, 0, 768, 1024);
            gc.setStroke(Color.BLACK);
            gc.strokeRect(0, 0, 768, 1024);

            drawItems(items, gc);

            // Event coordinates are in the canvas's own space, so a click marks the same canvas
            // pixel at any zoom; the square uses whatever fill the context last holds.
            canvas.setOnMouseClicked((event) -> {
                double x=event.getX();
                double y=event.getY();
                gc.fillRect(x, y, 5, 5);
            });




            Button save = (Button) scene.lookup("#save");

            save.onActionProperty().set((ActionEvent event) -> {
                SnapshotParameters parameters = new SnapshotParameters();
                // This undoes the zoom so the PNG is taken at scale 1; at slider 50 the scale is
                // 0.5 and this transform scales by 2. It scales about the canvas centre, as the zoom
                // does, and the viewport cuts out the canvas where it then stands, so the PNG is the
                // canvas's own pixels at any zoom.
                parameters.setTransform(Transform.scale(1.0d/canvas.scaleXProperty().get(), 1.0d/canvas.scaleYProperty().get(),
                        canvas.getBoundsInParent().getCenterX(), canvas.getBoundsInParent().getCenterY()));
                parameters.setViewport(new Rectangle2D(canvas.getLayoutX(), canvas.getLayoutY(), canvas.getWidth(), canvas.getHeight()));
                WritableImage wi = canvas.snapshot(parameters, null);

                try {
                    // Each save overwrites shot.png in the working directory; failures are only
                    // printed.
                    ImageIO.write(SwingFXUtils.fromFXImage(wi, null), "png", new File("shot.png"));
                } catch (Exception s) {
                    s.printStackTrace();
                }
            });






        } catch (IOException e) {
            // Exception gets thrown if the fxml file could not be loaded
            e.printStackTrace();
        }
    }

    /**
     * Draws depth-first: each item is drawn, then the context is shifted by its x and y for its
     * children and shifted back. Offsets therefore add up down the tree and siblings are
     * unaffected, and a parent is drawn before its children, which appear on top of it.
     */
    private void drawItems(List<Item> items, GraphicsContext gc){
        for (Item i : items){
            i.draw(gc);
            gc.translate(i.x.get(), i.y.get());
            drawItems(i.children, gc);
            gc.translate(-i.x.get(), -i.y.get());
        }
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }


    public static void main(String[] args) {
        launch(args);
    }
}
