/*
 * Starts the editor: one 1200 by 800 window whose scene root is a RoadmapView.
 */
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class RoadmapApp extends Application {
    @Override
    public void start(Stage stage) {
        RoadmapView view = new RoadmapView();
        Scene scene = new Scene(view, 1200, 800);
        stage.setTitle("学習ロードマップ エディタ");
        stage.setScene(scene);
        stage.show();
    }
    public static void main(String[] args) { launch(args); }
}
