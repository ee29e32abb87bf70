/*
 * Shows a zoomable pane of assembly steps built from DraggableNode panes and exports it as a PNG.
 * initRootLayout loads the view and stylesheets, hangs one root node on the canvas pane and fills
 * it with eight steps through generateForStep. Each step is a row holding a step number, a column
 * of part images and an assembly image. Buttons reset the zoom, save an image and toggle the
 * border stylesheet. The save and toggle handlers share the cssBorder string so that sheet can be
 * taken off and put back.
 */
package draggable;

import java.io.File;
import java.io.IOException;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class Draggable extends Application {

    private Stage primaryStage;
    private AnchorPane rootLayout;



    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("First Test");
        initRootLayout();
    }

    public void initRootLayout() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(Draggable.class.getResource("/view/draggable.fxml"));
            rootLayout = loader.load();
            // Kept as a string so the border sheet can later be removed and re-added by value.
            String cssBorder = Draggable.class.getResource("/view/borders.css").toString();
            rootLayout.getStylesheets().add(Draggable.class.getResource("/view/base.css").toString());
            rootLayout.getStylesheets().add(cssBorder);
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);
            primaryStage.show();



            Pane canvas = (Pane) scene.lookup("#canvas");
            Slider slider = (Slider) scene.lookup("#slider");
            // The zoom factor is the slider value over 100, applied to the whole canvas pane.
            DoubleBinding binding = Bindings.divide(slider.valueProperty(), 100.0d);
            canvas.scaleXProperty().bind(binding);
            canvas.scaleYProperty().bind(binding);

            DraggableNode node = DraggableNode.create();
            // The root pane sizes itself to its content.
            node.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
            canvas.getChildren().add(node);

            // Each call stacks a new step below the earlier ones; the second number is how many
            // part images the step loads, e.g. step 2 needs step2part0.png to step2part6.png under
            // /view.
            generateForStep(node, 1, 3);

            generateForStep(node, 2, 7);

            generateForStep(node, 3, 2);

            generateForStep(node, 4, 2);

            generateForStep(node, 5, 10);

            generateForStep(node, 6, 6);

            generateForStep(node, 7, 2);

            generateForStep(node, 8, 4);


            node.setLayoutX(0);
            node.setLayoutY(0);



            Button resetZoom = (Button) scene.lookup("#resetZoom");
            resetZoom.onActionProperty().set((ActionEvent event) -> {
                // Setting 100 returns the scale to 1, and positions are then rounded to the pixel
                // grid through every nested DraggableNode.
                slider.setValue(100);
                snapChildren(canvas.getChildren(), canvas);
            });

            Button save = (Button) scene.lookup("#save");
            save.onActionProperty().set((ActionEvent event) -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save File");
                fileChooser.getExtensionFilters().add( new FileChooser.ExtensionFilter( "PNG Files", "*.png"));
                // A null file means the dialog was cancelled, and nothing is saved.
                File selectedFile = fileChooser.showSaveDialog(primaryStage);
                if (selectedFile != null) {
                    // Borders are removed so they do not appear in the image, and put back after it.
                    boolean borders = rootLayout.getStylesheets().remove(cssBorder);
                    SnapshotParameters parameters = new SnapshotParameters();
                    // The zoom goes back to 1 and positions are pixel-snapped before the snapshot
                    // is taken.
                    slider.setValue(100.0d);
                    snapChildren(canvas.getChildren(), canvas);
                    WritableImage wi = canvas.snapshot(parameters, null);
                    // remove reported whether the sheet was present, so the borders come back only
                    // if they were shown before.
                    if (borders) {
                        rootLayout.getStylesheets().add(cssBorder);
                    }

                    try {
                        ImageIO.write(SwingFXUtils.fromFXImage(wi, null), "png", selectedFile);
                    } catch (Exception s) {
                        s.printStackTrace();
                    }
                }
            });

            ToggleButton borderToggle = (ToggleButton) scene.lookup("#borders");

            // Selected adds the border stylesheet and unselected removes it.
            borderToggle.onActionProperty().set((ActionEvent event) -> {
                ToggleButton button = (ToggleButton) event.getSource();
                if (button.isSelected()) {
                    rootLayout.getStylesheets().add(cssBorder);
                } else {
                    rootLayout.getStylesheets().remove(cssBorder);
                }
            });






        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one step under parent: a step pane stacked vertically, holding three panes placed
     * left to right (number label, part column, assembly image). The parts column stacks numParts
     * panes vertically, each holding /view/step{stepNum}part{i}.png with i from 0. A missing
     * resource makes getResource return null, and the toString call then throws.
     */
    private void generateForStep(DraggableNode parent, int stepNum, int numParts){
        DraggableNode dragStep = DraggableNode.create(parent, true);

        Label lab = new Label(stepNum+"");
        lab.getStyleClass().add("stepNum");
        DraggableNode box= DraggableNode.create(dragStep, false);
        box.add(lab, false);
        lab.applyCss();

        DraggableNode parts= DraggableNode.create(dragStep, false);
        parts.getStyleClass().add("partList");
        for (int i=0;i<numParts;i++){
            DraggableNode part= DraggableNode.create(parts, true);
            ImageView iv = new ImageView(new Image(getClass().getResource("/view/step" + stepNum + "part" + i + ".png").toString()));
            iv.setStyle("margin:20px");
            part.add(iv, true);
        }
        parts.applyCss();

        DraggableNode assembly = DraggableNode.create(dragStep, false);
        assembly.add(new ImageView(new Image(getClass().getResource("/view/step" + stepNum + "assembly.png").toString())), false);
    }

    /**
     * Only the given list's DraggableNode entries are called, and each of them recurses into its
     * own nested nodes.
     */
    private void snapChildren(ObservableList<Node> children, Pane canvas){
        for (Node node : children){
            if (node instanceof DraggableNode){
                ((DraggableNode) node).snapNodeToPixel();
            }
        }
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }


    public static void main(String[] args) {
        launch(args);
    }
}
