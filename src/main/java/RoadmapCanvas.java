/*
 * Holds the roadmap and draws it. Nodes are child panes positioned by translateX/Y. Connections
 * are drawn as curves on a single 2000 by 2000 Canvas underneath them, and redraw repaints that
 * canvas from scratch after each move, connect or delete. A palette drop creates a node, a
 * left-drag moves it, and a right-drag from one node onto another records a connection; releasing
 * a right-drag over the same node opens its delete menu. The selection and the XP total are
 * exposed as observable properties, and XP is recounted from node statuses. save and load use a
 * line-based text format in which connections point to nodes by their index in the nodes list.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

public class RoadmapCanvas extends Pane {
    /**
     * Order matters: save writes nodes in this order and CONN lines store indices into it, so load
     * rebuilds the list in the same order.
     */
    private List<RoadmapNode> nodes = new ArrayList<>();
    /**
     * Pairs are stored as added, so the same pair can appear more than once, and each copy is
     * drawn and saved.
     */
    private List<Connection> connections = new ArrayList<>();
    
    /**
     * Added as the first child, so every node added later is drawn above the grid and curves.
     */
    private Canvas connectionLayer;
    private RoadmapNode connectionStartNode; // 線を引き始めたノード
    /**
     * Endpoint of the dashed preview line, read by redraw only while isConnecting is true.
     */
    private double tempLineX, tempLineY;     // ドラッグ中の線の終点
    private boolean isConnecting = false;

    /**
     * Listeners fire only when the value changes, which is why refreshSelection sets null before
     * setting the same node again.
     */
    private final ObjectProperty<RoadmapNode> selectedNode = new SimpleObjectProperty<>();
    /**
     * Sum over DONE nodes, always recomputed in full by calculateXP or reset to zero by clear,
     * never adjusted incrementally.
     */
    private final IntegerProperty totalXP = new SimpleIntegerProperty(0);

    public RoadmapCanvas() {
        setPrefSize(2000, 2000); // 十分なサイズ
        setMinSize(USE_PREF_SIZE, USE_PREF_SIZE); // スクロールペインの fitToWidth/Height で画面より小さく縮めない
        setStyle("-fx-background-color: white;"); // 余白（白）
        
        connectionLayer = new Canvas(2000, 2000);
        connectionLayer.setMouseTransparent(true); // マウスイベントは下のPaneに透過
        getChildren().add(connectionLayer);

        // Paints the grid immediately so the pane is not blank before the first redraw.
        drawGrid();
        setupDragHandlers();
        
        // 選択解除
        setOnMouseClicked(e -> {
            // Only clicks on empty background clear the selection, because node click handlers
            // consume their events before they bubble up here.
            if (e.getTarget() == this || e.getTarget() == connectionLayer) {
                selectedNode.set(null);
            }
        });

        // 線を引くドラッグ処理 (右クリックドラッグ)
        setOnMouseDragged(e -> {
            if (isConnecting) {
                tempLineX = e.getX();
                tempLineY = e.getY();
                redraw();
            }
        });

        // Ends a connection drag whose release was not consumed by a node handler, so no leftover
        // preview line stays on screen.
        setOnMouseReleased(e -> {
            if (isConnecting) {
                isConnecting = false;
                connectionStartNode = null;
                redraw();
            }
        });
    }

    private void drawGrid() {
        GraphicsContext gc = connectionLayer.getGraphicsContext2D();
        // 背景を塗りつぶす
        gc.setStroke(Color.WHITE);
        gc.setFill(Color.web("#f4f4f4"));
        gc.fillRect(0, 0, 2000, 2000);
        
        // グリッドを描く（アイデアマップ風）
        gc.setStroke(Color.LIGHTGRAY);
        gc.setLineWidth(0.5);
        // Each step draws one vertical and one horizontal line, so there are 40 lines per axis at
        // x and y = 0, 50, ... 1950.
        for (int i = 0; i < 2000; i += 50) {
            gc.strokeLine(i, 0, i, 2000);
            gc.strokeLine(0, i, 2000, i);
        }
    }

    /**
     * The steps run in order (clear, grid, curves, preview line) so later strokes sit on top. The
     * width and grey stroke set below carry into every drawCurve call.
     */
    public void redraw() {
        GraphicsContext gc = connectionLayer.getGraphicsContext2D();
        gc.clearRect(0, 0, 2000, 2000);
        drawGrid(); // グリッドも再描画

        gc.setLineWidth(2.0);
        gc.setStroke(Color.GRAY);

        // 既存の接続を描く
        for (Connection c : connections) {
            drawCurve(gc, c.start, c.end);
        }

        // 接続中の線を描く
        if (isConnecting && connectionStartNode != null) {
            gc.setStroke(Color.CORNFLOWERBLUE);
            gc.setLineDashes(5); // 点線
            gc.strokeLine(connectionStartNode.getCenterX(), connectionStartNode.getCenterY(), tempLineX, tempLineY);
            // Dashes are reset so the grid and curves of the next redraw are drawn solid.
            gc.setLineDashes(null);
        }
    }

    /**
     * Each control point mixes one coordinate from each end. For start (100,100) and end (300,200)
     * the controls are (100,200) and (300,100), which gives an S-shaped curve between the two node
     * centers.
     */
    private void drawCurve(GraphicsContext gc, RoadmapNode start, RoadmapNode end) {
        double startX = start.getCenterX();
        double startY = start.getCenterY();
        double endX = end.getCenterX();
        double endY = end.getCenterY();

        // ベジェ曲線（上下に伸ばしてS字を作る）
        gc.beginPath();
        gc.moveTo(startX, startY);
        gc.bezierCurveTo(startX, endY, endX, startY, endX, endY);
        gc.stroke();
    }

    private void setupDragHandlers() {
        // JavaFX DnD: パレットから中身を受け取る
        setOnDragOver(e -> {
            // Only drags carrying text are accepted; anything else is not offered a drop here.
            if (e.getDragboard().hasString()) e.acceptTransferModes(TransferMode.ANY);
            e.consume();
        });

        setOnDragDropped(e -> {
            if (e.getDragboard().hasString()) {
                try {
                    // The text is expected to be an enum name as written by PaletteView; any other
                    // text makes valueOf throw, and the drop is reported as failed.
                    RoadmapNode.NodeType type = RoadmapNode.NodeType.valueOf(e.getDragboard().getString());
                    // Drop coordinates are local to this pane, so the node's origin lands under
                    // the pointer.
                    createNode(type, e.getX(), e.getY());
                    e.setDropCompleted(true);
                } catch (IllegalArgumentException ex) {
                    e.setDropCompleted(false);
                }
            }
            e.consume();
        });
    }

    /**
     * Every new node passes through here, whether dropped, loaded or created by a caller, so its
     * handlers, list entry, selection and status listener are set up in one place. The listener
     * means that during load the setStatus call after creation recounts XP.
     */
    public RoadmapNode createNode(RoadmapNode.NodeType type, double x, double y) {
        String title = "新しい ";
        switch (type) {
            case START: title += "スタート"; break;
            case TOPIC: title += "トピック"; break;
            case SUB_TOPIC: title += "サブトピック"; break;
            case GOAL: title += "ゴール"; break;
        }

        RoadmapNode node = new RoadmapNode(title, type);
        node.setTranslateX(x);
        node.setTranslateY(y);
        
        setupNodeInteraction(node);
        nodes.add(node);
        getChildren().add(node); // ノードを配置
        
        // During load each created node is selected in turn, so the node from the last NODE line
        // ends up selected.
        selectedNode.set(node); // 作成時に選択状態にする
        
        // XP更新のリスナー
        node.statusProperty().addListener((obs, old, n) -> calculateXP());
        
        return node;
    }

    /**
     * Full recount on every call. For example, two DONE topics and one DONE goal give 100 + 100 +
     * 50 = 250.
     */
    private void calculateXP() {
        int xp = 0;
        for (RoadmapNode n : nodes) {
            if (n.getStatus() == RoadmapNode.Status.DONE) {
                // トピックは100、それ以外は50で重み付け
                xp += (n.getNodeType() == RoadmapNode.NodeType.TOPIC ? 100 : 50);
            }
        }
        totalXP.set(xp);
    }

    // ノード個別の操作を設定
    private void setupNodeInteraction(RoadmapNode node) {
        // クリック選択
        node.setOnMouseClicked(e -> {
            // Consumed so that the pane's background click handler does not immediately clear this
            // selection.
            selectedNode.set(node);
            e.consume();
        });

        // ===========================================
        // 右クリックメニュー（削除機能）
        // ===========================================
        ContextMenu menu = new ContextMenu();
        MenuItem deleteItem = new MenuItem("削除");
        deleteItem.setOnAction(e -> {
            deleteNode(node);
        });
        menu.getItems().add(deleteItem);
        // Linux では右ボタンを押した時点で要求が来て、開いたメニューが線を引くドラッグを奪うため、離した時に表示する（下記）

        // 移動ドラッグと、線を引くドラッグのハンドル
        Delta dragDelta = new Delta();

        // The Delta created above is captured by both the press and the drag handler and carries
        // the pointer-to-node offset between them.
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                // 右クリックなら線を引く開始準備
                isConnecting = true;
                connectionStartNode = node;
                tempLineX = e.getSceneX();
                tempLineY = e.getSceneY(); // 簡易化のため一旦シーン座標を取得
                e.consume();
            } else {
                // 左クリックなら移動開始
                dragDelta.x = node.getTranslateX() - e.getSceneX();
                dragDelta.y = node.getTranslateY() - e.getSceneY();
                selectedNode.set(node);
                node.toFront(); // 重なり順を最前面へ
                e.consume();
            }
        });

        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                // 線を引く追従
                Point2D local = sceneToLocal(e.getSceneX(), e.getSceneY());
                tempLineX = local.getX();
                tempLineY = local.getY();
                redraw();
                e.consume();
            } else {
                node.setTranslateX(e.getSceneX() + dragDelta.x);
                node.setTranslateY(e.getSceneY() + dragDelta.y);
                // 移動中も接続線を毎回更新
                redraw(); 
                e.consume();
            }
        });

        node.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            // isConnecting is set only by a secondary-button press, so left-button releases after
            // a move fall through untouched.
            if (isConnecting) {
                // 接続終了処理
                Point2D local = sceneToLocal(e.getSceneX(), e.getSceneY());
                RoadmapNode target = getHitNode(local.getX(), local.getY(), node);
                // The start node is excluded from the hit test. Releasing over it therefore finds
                // no target and falls to the bounds check, which treats the gesture as a plain
                // right-click.
                if (target != null) {
                    connections.add(new Connection(connectionStartNode, target));
                } else if (node.getBoundsInParent().contains(local)) {
                    menu.show(node, e.getScreenX(), e.getScreenY()); // 同じノード上で離した（右クリック）
                }
                isConnecting = false;
                connectionStartNode = null;
                redraw();
                e.consume();
            }
        });
    }

    // ノード削除ロジック
    private void deleteNode(RoadmapNode node) {
        // Removes the node from the scene, the model and every connection touching it before
        // redrawing, so no curve remains attached to it.
        getChildren().remove(node);
        nodes.remove(node);
        connections.removeIf(c -> c.start == node || c.end == node);
        redraw(); // 接続線を更新
        calculateXP(); // XPを再計算
        if (selectedNode.get() == node) {
            selectedNode.set(null); // 選択を解除
        }
    }

    /**
     * Returns the first node in list order whose parent bounds contain the point. That is the
     * earliest created match, not necessarily the one drawn on top, and the result is null if
     * nothing other than exclude matches.
     */
    private RoadmapNode getHitNode(double x, double y, RoadmapNode exclude) {
        // 簡単なヒットテスト
        for (RoadmapNode n : nodes) {
            if (n != exclude && n.getBoundsInParent().contains(x, y)) {
                return n;
            }
        }
        return null;
    }

    // PNG出力機能
    public void exportAsImage(File file) {
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT); // 透明背景
        
        // Passing null lets snapshot allocate an image sized to the pane's bounds.
        WritableImage image = this.snapshot(params, null);
        
        // JavaFX Image -> BufferedImage -> PNG
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
        } catch (IOException e) {
            // Write failures are only printed; the caller gets no signal that the export failed.
            e.printStackTrace();
        }
    }

    /**
     * Writes one NODE line for each node in list order, then one CONN line for each connection,
     * such as NODE|Java|TOPIC|DONE|120.00|80.00 followed by CONN|0|1. Locale.ROOT keeps '.' as the
     * decimal separator so Double.parseDouble can read the coordinates back.
     */
    public void save(File file) {
        try (PrintWriter writer = new PrintWriter(file)) {
            // ノード保存
            for (int i = 0; i < nodes.size(); i++) {
                RoadmapNode n = nodes.get(i);
                // 座標、タイプ、タイトル、状態を保存
                // 形式: NODE|title|type|status|x|y
                writer.println(String.format(Locale.ROOT, "NODE|%s|%s|%s|%.2f|%.2f", 
                    n.getTitle(), n.getNodeType(), n.getStatus(), n.getTranslateX(), n.getTranslateY()));
            }
            // 接続保存
            for (Connection c : connections) {
                // indexOf scans the node list, so each connection costs one linear search per
                // endpoint.
                int startIdx = nodes.indexOf(c.start);
                int endIdx = nodes.indexOf(c.end);
                writer.println(String.format(Locale.ROOT, "CONN|%d|%d", startIdx, endIdx));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current roadmap. clear runs before the file is opened, so a file that cannot be
     * opened leaves an empty canvas.
     */
    public void load(File file) {
        clear(); // 一旦クリア
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split("\\|");
                if (parts[0].equals("NODE")) {
                    int t = parts.length - 4; // タイトルに "|" があっても読めるよう、タイプ以降は末尾から数える
                    RoadmapNode node = createNode(
                        RoadmapNode.NodeType.valueOf(parts[t]), // Type
                        Double.parseDouble(parts[t + 2]), // X
                        Double.parseDouble(parts[t + 3])  // Y
                    );
                    // Title and status are set after createNode, replacing its default title and
                    // its initial status.
                    node.setTitle(String.join("|", Arrays.copyOfRange(parts, 1, t)));
                    node.setStatus(RoadmapNode.Status.valueOf(parts[t + 1]));
                } else if (parts[0].equals("CONN")) {
                    int sIdx = Integer.parseInt(parts[1]);
                    int eIdx = Integer.parseInt(parts[2]);
                    // Indices at or beyond the number of nodes loaded so far are skipped, so CONN
                    // lines must follow the NODE lines they refer to, as save writes them.
                    if (sIdx < nodes.size() && eIdx < nodes.size()) {
                        connections.add(new Connection(nodes.get(sIdx), nodes.get(eIdx)));
                    }
                }
            }
            refreshSelection(); // 読み込んだタイトル・状態をパネルに反映
            redraw();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes only node panes, so connectionLayer stays as the bottom child. XP and selection are
     * reset directly rather than recounted.
     */
    public void clear(){
        nodes.clear();
        connections.clear();
        // Pane内のRoadmapNodeだけ削除
        getChildren().removeIf(n -> n instanceof RoadmapNode);
        redraw();
        totalXP.set(0);
        selectedNode.set(null); // 選択を解除
    }

    // 作成後に設定したタイトル・状態をプロパティパネルに反映するため、選択を通知し直す
    public void refreshSelection() {
        RoadmapNode node = selectedNode.get();
        // Setting the same node again would raise no change event, so null is set first, producing
        // two notifications that reach listeners with the node's current values.
        selectedNode.set(null);
        selectedNode.set(node);
    }


    // ゲッター
    public IntegerProperty totalXPProperty() { return totalXP; }
    /**
     * Programmatic counterpart of a right-drag: adds the pair as given and redraws at once.
     */
    public void connect(RoadmapNode start, RoadmapNode end) { connections.add(new Connection(start, end)); redraw(); }
    
    /**
     * Mutable holder, because the handler lambdas can capture only effectively final locals but
     * still need to update the drag offset.
     */
    class Delta { double x, y; }
    public ObjectProperty<RoadmapNode> selectedNodeProperty() { return selectedNode; }

    // 内部クラス：接続情報
    static class Connection {
        /**
         * Holds node references rather than indices; save converts them to indices when writing.
         */
        RoadmapNode start, end;
        public Connection(RoadmapNode s, RoadmapNode e) { this.start = s; this.end = e; }
    }
}
