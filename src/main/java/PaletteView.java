/*
 * Builds the left column of drag sources: a header and four rounded, coloured tiles, one for each
 * of the node types START, TOPIC, SUB_TOPIC and GOAL. Dragging a tile puts the enum constant's
 * name on the dragboard as plain text. The canvas's drop handler turns that text back into a node
 * type with valueOf, so the string written here must match the enum names exactly.
 */
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

// --- 左側：コンポーネントのパレット ---
public class PaletteView extends VBox {
    private RoadmapCanvas targetCanvas;

    public PaletteView(RoadmapCanvas targetCanvas) {
        this.targetCanvas = targetCanvas;
        setPadding(new Insets(10));
        setSpacing(15);
        setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #ccc; -fx-border-width: 0 1 0 0;");
        setPrefWidth(200);

        Label header = new Label("コンポーネント");
        header.setFont(Font.font("Segoe UI", 16));
        getChildren().add(header);

        // ドラッグ可能なアイテムを作成してレイアウトに追加
        addPaletteItem("スタート", RoadmapNode.NodeType.START, Color.CYAN);
        addPaletteItem("トピック", RoadmapNode.NodeType.TOPIC, Color.YELLOW);
        addPaletteItem("サブトピック", RoadmapNode.NodeType.SUB_TOPIC, Color.LIGHTYELLOW);
        addPaletteItem("ゴール", RoadmapNode.NodeType.GOAL, Color.LIGHTGREEN);
    }

    /**
     * Each call appends one tile below the earlier ones, so the order of the calls in the
     * constructor sets the order of the column.
     */
    private void addPaletteItem(String name, RoadmapNode.NodeType type, Color color) {
        // パレット用のビジュアルを作成
        StackPane pane = new StackPane();
        Rectangle rect = new Rectangle(140, 40);
        rect.setFill(color);
        rect.setStroke(Color.DARKGRAY);
        rect.setArcWidth(10);
        rect.setArcHeight(10);
        Label lbl = new Label(name);
        pane.getChildren().addAll(rect, lbl);

        // ===== JavaFX ドラッグ＆ドロップの核心 =====
        pane.setOnDragDetected(event -> {
            // TransferMode.ANY matches what the canvas accepts, and a drop there creates a new
            // node while the tile stays in the palette.
            Dragboard db = pane.startDragAndDrop(TransferMode.ANY);
            ClipboardContent content = new ClipboardContent();
            // ソースとして、このノードがどのタイプかの情報を送る
            content.putString(type.name());
            db.setContent(content);
            // Consuming the event stops the surrounding VBox from also reacting to this drag
            // gesture.
            event.consume();
        });
        // ===========================================

        getChildren().add(pane);
    }
}
