/*
 * Drives a real RoadmapApp window through JavaFX Robot mouse input and direct FX-thread calls,
 * then checks the outcome through the scene graph, canvas snapshots and the canvas's own save
 * output. The toolkit and Robot are started once for the class, and each test gets a fresh stage
 * whose view and canvas are cached in fields. Scene access and robot input are mostly wrapped in
 * fx, which runs work on the FX thread and waits for it. pause follows each robot step so the
 * events are delivered first. saved() is used as a readout of the whole canvas state, nodes first
 * and then connections.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 実際のウィンドウを RoadmapApp で開き、ユーザーと同じ操作（ツールバー、パレット、ノード、プロパティ）で動かすテスト。
 * ディスプレイが必要（ヘッドレスでは xvfb-run の下で実行する）。
 */
class RoadmapAppTest {
    /**
     * Shared by every test; it is created inside fx because the JavaFX Robot must be constructed
     * on the FX thread.
     */
    static Robot robot;
    Stage stage;
    RoadmapView view;
    RoadmapCanvas canvas;
    /**
     * A fresh directory for each test; saved() writes out.rmap here and the load and export tests
     * put their files here too.
     */
    @TempDir Path dir;

    @BeforeAll
    static void startFx() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Platform.startup may be called only once per JVM, which is why this runs in BeforeAll;
        // the future completes once the toolkit is ready.
        Platform.startup(() -> started.complete(null));
        started.get(10, TimeUnit.SECONDS);
        // Without this, hiding the last window in closeWindows would shut the toolkit down, and
        // later tests' runLater tasks would never run, so fx would time out.
        Platform.setImplicitExit(false);
        robot = fx(Robot::new);
    }

    @BeforeEach
    void openWindow() throws Exception {
        fx(() -> {
            stage = new Stage();
            new RoadmapApp().start(stage);
            view = (RoadmapView) stage.getScene().getRoot();
            canvas = (RoadmapCanvas) ((ScrollPane) view.getCenter()).getContent();
        });
        // Lets the window show and lay out before any test turns local coordinates into screen
        // points.
        pause();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The list is copied because hiding a window removes it from Window.getWindows(); this
        // also closes context menus left open by a test.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    // --- ジョブごとのテスト ---

    @Test
    void startOpensWindowWithToolbarPaletteCanvasAndDisabledPanel() throws Exception {
        assertEquals("学習ロードマップ エディタ", stage.getTitle());
        assertEquals(1200, stage.getScene().getWidth());
        assertEquals(800, stage.getScene().getHeight());
        List<String> texts = new ArrayList<>();
        // Items that are not Labeled are skipped, so the list holds only the button texts and the
        // XP label text.
        toolBar().getItems().stream().filter(n -> n instanceof Labeled).forEach(n -> texts.add(((Labeled) n).getText()));
        assertEquals(List.of("保存", "読み込み", "書き出し", "クリア", "プリセット読込", "合計 XP: 0"), texts);
        assertTrue(view.getLeft() instanceof PaletteView);
        assertTrue(view.getRight() instanceof PropertiesPanel && view.getRight().isDisabled());
        // キャンバスの空白を左ドラッグするとパンする
        ScrollPane scroll = (ScrollPane) view.getCenter();
        // Dragging the empty canvas up and left by 200 px in each direction must scroll the
        // content, so both scroll values rise above their starting value.
        drag(MouseButton.PRIMARY, screen(canvas, 500, 400), screen(canvas, 300, 200));
        assertTrue(fx(() -> scroll.getHvalue() > 0 && scroll.getVvalue() > 0));
    }

    @Test
    void dragFromPaletteAddsSelectedNodeAtDropPointAndRefusesUnknownKind() throws Exception {
        drag(MouseButton.PRIMARY, center(paletteItem("トピック")), screen(canvas, 300, 200));
        RoadmapNode node = nodes().get(0);
        assertEquals("新しい トピック", title(node));
        // A 2 px tolerance absorbs rounding in robot moves; the node's translation equals the drop
        // point.
        assertEquals(300, node.getTranslateX(), 2);
        assertEquals(200, node.getTranslateY(), 2);
        assertEquals(Color.YELLOW, rect(node).getFill());
        assertEquals(150, rect(node).getWidth());
        assertEquals("新しい トピック", titleField().getText());

        // 種類を名指さない文字列のドロップは拒否される
        Label foreign = fx(() -> {
            Label l = new Label("外部テキスト");
            l.setOnDragDetected(e -> {
                javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
                content.putString("UNKNOWN");
                l.startDragAndDrop(javafx.scene.input.TransferMode.ANY).setContent(content);
            });
            ((PaletteView) view.getLeft()).getChildren().add(l);
            return l;
        });
        // Gives the added label a layout pass so center() sees real bounds.
        pause();
        drag(MouseButton.PRIMARY, center(foreign), screen(canvas, 300, 400));
        assertEquals(1, nodes().size());
    }

    @Test
    void clickSelectsNodeAndEmptyCanvasDeselects() throws Exception {
        RoadmapNode first = fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        fx(() -> first.setStatus(RoadmapNode.Status.DOING));
        fx(() -> canvas.createNode(RoadmapNode.NodeType.GOAL, 400, 100));
        // The panel must reflect a node picked by a click, not just the last node created.
        click(MouseButton.PRIMARY, center(first));
        assertTrue(!panel().isDisabled());
        assertEquals("新しい トピック", titleField().getText());
        assertTrue(radio("実行中").isSelected());

        // Canvas point (300, 400) lies clear of both nodes, so the click lands on empty space.
        click(MouseButton.PRIMARY, screen(canvas, 300, 400));
        assertTrue(panel().isDisabled());
        assertEquals("", titleField().getText());
        assertTrue(!radio("実行中").isSelected());
    }

    @Test
    void editingTitleAndStatusChangesLabelAndBorder() throws Exception {
        RoadmapNode node = fx(() -> canvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, 100, 100));
        // No click is needed: the panel edits the node just created, as the following assertion
        // requires.
        fx(() -> titleField().setText("ラムダ式"));
        assertEquals("ラムダ式", title(node));
        fx(() -> radio("実行中").fire());
        assertEquals(Color.BLUE, rect(node).getStroke());
        fx(() -> radio("完了").fire());
        assertEquals(Color.GOLD, rect(node).getStroke());
        fx(() -> radio("未着手").fire());
        assertEquals(Color.BLACK, rect(node).getStroke());
    }

    @Test
    void totalXpCountsOnlyDoneNodesWithTopicWeightedDouble() throws Exception {
        fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        // The fire applies to the topic just created, giving 100 XP for a done topic.
        fx(() -> radio("完了").fire());
        assertEquals("合計 XP: 100", xpLabel().getText());
        RoadmapNode sub = fx(() -> canvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, 100, 300));
        RoadmapNode start = fx(() -> canvas.createNode(RoadmapNode.NodeType.START, 300, 100));
        RoadmapNode goal = fx(() -> canvas.createNode(RoadmapNode.NodeType.GOAL, 300, 300));
        fx(() -> {
            sub.setStatus(RoadmapNode.Status.DONE);
            start.setStatus(RoadmapNode.Status.DONE);
            goal.setStatus(RoadmapNode.Status.DOING);
        });
        assertEquals("合計 XP: 200", xpLabel().getText());
        fx(() -> start.setStatus(RoadmapNode.Status.TODO));
        assertEquals("合計 XP: 150", xpLabel().getText());
    }

    @Test
    void leftDragMovesNode() throws Exception {
        RoadmapNode node = fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        // The goal sits below the node, so the connection line runs downward from it.
        fx(() -> canvas.connect(node, canvas.createNode(RoadmapNode.NodeType.GOAL, 100, 400)));
        Point2D from = center(node);
        // A move of (150, 60) from (100, 100) should land at (250, 160).
        drag(MouseButton.PRIMARY, from, from.add(150, 60));
        assertEquals(250, node.getTranslateX(), 2);
        assertEquals(160, node.getTranslateY(), 2);
        // 接続線は移動先のノードの下から描き直される
        PixelReader shot = fx(() -> canvas.snapshot(null, null)).getPixelReader();
        // A pixel row 40 px below the moved node's centre must hold a darkish pixel within 5 px
        // either side, which the redrawn connection provides.
        int x = (int) node.getCenterX(), y = (int) node.getCenterY() + 40;
        assertTrue(IntStream.rangeClosed(x - 5, x + 5).anyMatch(i -> shot.getColor(i, y).getRed() < 0.6));
    }

    @Test
    void rightDragConnectsOnlyWhenReleasedOverAnotherNode() throws Exception {
        RoadmapNode a = fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        RoadmapNode b = fx(() -> canvas.createNode(RoadmapNode.NodeType.GOAL, 400, 300));
        // Releasing over empty canvas must not create a connection.
        drag(MouseButton.SECONDARY, center(a), screen(canvas, 300, 500));
        assertEquals(List.of(), connLines());
        drag(MouseButton.SECONDARY, center(a), center(b));
        // Indexes follow creation order, a being 0 and b being 1, written from the drag source to
        // the target.
        assertEquals(List.of("CONN|0|1"), connLines());
    }

    @Test
    void contextMenuDeleteRemovesNodeAndItsConnections() throws Exception {
        RoadmapNode topic = fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        fx(() -> canvas.connect(canvas.createNode(RoadmapNode.NodeType.START, 100, 300), topic));
        click(MouseButton.PRIMARY, center(topic));
        // The topic is marked done so its 100 XP must drop back to 0 when it is deleted.
        fx(() -> radio("完了").fire());
        click(MouseButton.SECONDARY, center(topic));
        // The context menu is its own window; its first item is fired as the delete action.
        fx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                .findFirst().map(w -> ((ContextMenu) w).getItems().get(0)).orElseThrow().fire());
        List<String> lines = saved();
        // Only the start node remains, and no CONN line survives, because the connection to the
        // topic went with it.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("NODE|新しい スタート|START|"));
        assertEquals("合計 XP: 0", xpLabel().getText());
        assertTrue(panel().isDisabled());
    }

    @Test
    void saveWritesNodeLinesThenConnectionLines() throws Exception {
        // A y of 20.5 checks that coordinates are written with two decimals.
        RoadmapNode start = fx(() -> canvas.createNode(RoadmapNode.NodeType.START, 10, 20.5));
        RoadmapNode goal = fx(() -> canvas.createNode(RoadmapNode.NodeType.GOAL, 300, 400));
        fx(() -> titleField().setText("Javaエンジニア"));
        fx(() -> radio("完了").fire());
        // Goal is index 1 and start index 0, so the expected line is CONN|1|0.
        fx(() -> canvas.connect(goal, start));
        Locale locale = Locale.getDefault();
        // Germany uses a decimal comma, so "20.50" proves the save format does not follow the
        // default locale; the finally block restores it for later tests.
        Locale.setDefault(Locale.GERMANY); // 小数点がカンマのロケールでも "." で書く
        try {
            assertEquals(List.of("NODE|新しい スタート|START|TODO|10.00|20.50",
                    "NODE|Javaエンジニア|GOAL|DONE|300.00|400.00",
                    "CONN|1|0"), saved());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void loadRebuildsWhatWasSavedAndSkipsConnectionPastTheNodes() throws Exception {
        RoadmapNode sub = fx(() -> canvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, 50, 60));
        fx(() -> radio("完了").fire());
        RoadmapNode topic = fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 200, 300));
        // The title contains the pipe used as the field separator, and the round trip must still
        // preserve it.
        fx(() -> titleField().setText("Java|基礎"));
        fx(() -> radio("実行中").fire());
        fx(() -> canvas.connect(topic, sub));
        List<String> lines = saved();
        File file = dir.resolve("in.rmap").toFile();
        List<String> withBadConn = new ArrayList<>(lines);
        // Only indexes 0 and 1 exist, so this connection points past the nodes and load must drop
        // it, leaving the output equal to the original lines.
        withBadConn.add("CONN|0|2");
        // The default charset matches the one saved() reads with.
        Files.write(file.toPath(), withBadConn, Charset.defaultCharset());

        fx(() -> canvas.clear());
        fx(() -> canvas.load(file));
        assertEquals(lines, saved());
        // Only the done sub-topic counts (50); the topic is in DOING.
        assertEquals("合計 XP: 50", xpLabel().getText());
        // パネルは選択中のノードの読み込んだタイトルと状態を表示する
        assertEquals("Java|基礎", titleField().getText());
        assertTrue(radio("実行中").isSelected());
    }

    @Test
    void exportWritesPngOfTheCanvas() throws Exception {
        RoadmapNode node = fx(() -> canvas.createNode(RoadmapNode.NodeType.GOAL, 100, 100));
        File png = dir.resolve("map.png").toFile();
        fx(() -> canvas.exportAsImage(png));
        BufferedImage image = ImageIO.read(png);
        assertEquals(2000, image.getWidth());
        assertEquals(2000, image.getHeight());
        // The mask drops the alpha byte so only the RGB value is compared.
        assertEquals(0xf4f4f4, image.getRGB(25, 25) & 0xffffff); // グリッドの背景
        // This point falls inside the goal node placed at (100, 100).
        assertEquals(0x90ee90, image.getRGB(150, 145) & 0xffffff); // ゴールの色
    }

    @Test
    void clearRemovesEverythingAndLeavesNothingSelected() throws Exception {
        RoadmapNode topic = fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        fx(() -> canvas.connect(topic, canvas.createNode(RoadmapNode.NodeType.GOAL, 100, 300)));
        fx(() -> radio("完了").fire());
        fx(() -> button("クリア").fire());
        assertEquals(List.of(), saved());
        assertEquals("合計 XP: 0", xpLabel().getText());
        assertTrue(panel().isDisabled());
        assertEquals("", titleField().getText());
    }

    @Test
    void presetLoadsJavaRoadmapAndPanelShowsSelectedNodesRealTitle() throws Exception {
        // An existing node must not survive the preset: exactly ten NODE lines are expected.
        fx(() -> canvas.createNode(RoadmapNode.NodeType.TOPIC, 100, 100));
        fx(() -> button("プリセット読込").fire());
        List<String> lines = saved();
        assertEquals(10, lines.stream().filter(l -> l.startsWith("NODE|")).count());
        assertEquals(10, lines.stream().filter(l -> l.startsWith("CONN|")).count());
        assertTrue(lines.get(0).startsWith("NODE|スタート|START|"));
        assertTrue(lines.get(9).startsWith("NODE|Javaエンジニア|GOAL|"));
        // split takes a regex, so the pipe is escaped; the DOING nodes are listed in save order.
        assertEquals(List.of("GUIアプリ", "JavaFX"), lines.stream()
                .filter(l -> l.contains("|DOING|")).map(l -> l.split("\\|")[1]).toList());
        assertEquals("Javaエンジニア", titleField().getText());
    }

    // --- 補助 ---

    static <T> T fx(Callable<T> task) throws Exception {
        // Any Throwable, including failed assertions, is passed to the future, so get rethrows it
        // wrapped in an ExecutionException. Calling fx from the FX thread would block that thread
        // on its own queued task and end in a TimeoutException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Java picks the Callable overload for lambdas that return a value and this one for void
     * bodies such as fire() or an empty block.
     */
    static void fx(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    // X サーバー経由のイベントが届くのを待つ
    static void pause() throws Exception {
        // The empty fx call afterwards flushes the FX queue, so events already delivered are
        // handled before the next step.
        Thread.sleep(100);
        fx(() -> {});
    }

    static Point2D screen(Node node, double x, double y) throws Exception {
        // Coordinates are in the node's local space; for the canvas these are content coordinates,
        // independent of scrolling.
        return fx(() -> node.localToScreen(x, y));
    }

    static Point2D center(Node node) throws Exception {
        // Uses the centre of the node's local bounds, converted to screen space.
        Bounds b = fx(() -> node.localToScreen(node.getBoundsInLocal()));
        return new Point2D(b.getCenterX(), b.getCenterY());
    }

    static void click(MouseButton button, Point2D at) throws Exception {
        fx(() -> {
            robot.mouseMove(at);
            robot.mouseClick(button);
        });
        pause();
    }

    static void drag(MouseButton button, Point2D from, Point2D to) throws Exception {
        fx(() -> {
            robot.mouseMove(from);
            robot.mousePress(button);
        });
        pause();
        // Ten steps each cover a tenth of the distance, for example (0, 0) to (100, 50) passes
        // (10, 5), (20, 10) and so on, so drag detection and drag-over events fire along the way
        // instead of after one jump.
        for (int i = 1; i <= 10; i++) {
            Point2D p = from.add(to.subtract(from).multiply(i / 10.0));
            fx(() -> robot.mouseMove(p));
            pause();
        }
        fx(() -> robot.mouseRelease(button));
        pause();
    }

    List<RoadmapNode> nodes() throws Exception {
        // Only RoadmapNode children are kept, so any other canvas children are left out.
        return fx(() -> canvas.getChildren().stream().filter(n -> n instanceof RoadmapNode).map(n -> (RoadmapNode) n).toList());
    }

    List<String> saved() throws Exception {
        // The same file is overwritten on each call.
        File file = dir.resolve("out.rmap").toFile();
        fx(() -> canvas.save(file));
        return Files.readAllLines(file.toPath(), Charset.defaultCharset());
    }

    List<String> connLines() throws Exception {
        return saved().stream().filter(l -> l.startsWith("CONN")).toList();
    }

    Node paletteItem(String name) {
        // lookupAll(".label") also matches the child itself when it is a Label, so an item made of
        // a single label is found too.
        return ((PaletteView) view.getLeft()).getChildren().stream()
                .filter(n -> n.lookupAll(".label").stream().anyMatch(l -> name.equals(((Label) l).getText())))
                .findFirst().orElseThrow();
    }

    static String title(RoadmapNode node) {
        // Relies on the node's child order: index 0 is the Rectangle and index 1 is the title
        // Label.
        return ((Label) node.getChildren().get(1)).getText();
    }

    static Rectangle rect(RoadmapNode node) {
        return (Rectangle) node.getChildren().get(0);
    }

    PropertiesPanel panel() {
        return (PropertiesPanel) view.getRight();
    }

    TextField titleField() {
        // lookup returns the first text field in the panel, which these tests treat as the title
        // field.
        return (TextField) panel().lookup(".text-field");
    }

    RadioButton radio(String text) {
        return (RadioButton) panel().getChildren().stream()
                .filter(n -> n instanceof RadioButton && text.equals(((RadioButton) n).getText())).findFirst().orElseThrow();
    }

    ToolBar toolBar() {
        // The top of the view is a VBox whose first child is the toolbar.
        return (ToolBar) ((VBox) view.getTop()).getChildren().get(0);
    }

    Button button(String text) {
        return (Button) toolBar().getItems().stream()
                .filter(n -> n instanceof Button && text.equals(((Button) n).getText())).findFirst().orElseThrow();
    }

    Label xpLabel() {
        List<Node> items = toolBar().getItems();
        // The XP label is the last toolbar item, as the expected text list in the first test
        // shows.
        return (Label) items.get(items.size() - 1);
    }
}
