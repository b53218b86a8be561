/*
 * Assembles the roadmap editor: a toolbar on top, the palette on the left, the scrollable canvas
 * in the centre and the properties panel on the right. The canvas is the shared model. The palette
 * receives it at construction, the properties panel follows its selected node through a listener,
 * and the toolbar's XP label is bound to its total XP. Toolbar buttons either pass a file chosen
 * in a dialog to the canvas for saving, loading or PNG export, or they clear the canvas or rebuild
 * it from a fixed preset roadmap.
 */
import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * 全体レイアウト管理
 */
public class RoadmapView extends BorderPane {
    
    /**
     * Created first because the palette, the selection listener and the XP binding all depend on
     * it.
     */
    private RoadmapCanvas roadmapCanvas;
    private ScrollPane canvasScroll;
    private PaletteView paletteView;
    private PropertiesPanel propertiesPanel;
    private MenuBar menuBar;
    private ToolBar toolBar;
    private Label xpLabel;
    
    public RoadmapView() {
        initializeComponents();
        layoutComponents();
    }
    
    /**
     * Order matters here: createToolBar is what creates xpLabel, so it must run before the XP
     * binding at the end, or that binding would dereference a null label.
     */
    private void initializeComponents() {
        // Canvas for main content
        roadmapCanvas = new RoadmapCanvas();
        canvasScroll = new ScrollPane(roadmapCanvas);
        // Lets the user drag the canvas to scroll, not only use the scroll bars.
        canvasScroll.setPannable(true);
        canvasScroll.setFitToWidth(true);
        canvasScroll.setFitToHeight(true);
        
        // Palette (left)
        paletteView = new PaletteView(roadmapCanvas);
        
        // Properties (right)
        propertiesPanel = new PropertiesPanel();

        // Toolbar (top)
        toolBar = createToolBar();
        
        // Selection binding
        roadmapCanvas.selectedNodeProperty().addListener((obs, oldNode, newNode) -> {
            // Runs on each selection change and hands the panel the new value, so the panel tracks
            // the canvas's latest selection.
            propertiesPanel.setTargetNode(newNode);
        });

        // XP label reactive bind
        xpLabel.textProperty().bind(roadmapCanvas.totalXPProperty().asString("合計 XP: %d"));
    }
    
    private void layoutComponents() {
        // Toolbar in Top
        VBox topBox = new VBox(toolBar);
        setTop(topBox);
        
        // Components
        setLeft(paletteView);
        setCenter(canvasScroll);
        setRight(propertiesPanel);
    }
    
    private ToolBar createToolBar() {
        ToolBar bar = new ToolBar();
        
        Button saveBtn = new Button("保存");
        saveBtn.setTooltip(new Tooltip("ロードマップを保存"));
        saveBtn.setOnAction(e -> handleSave());
        
        Button loadBtn = new Button("読み込み");
        loadBtn.setOnAction(e -> handleLoad());
        
        Button exportBtn = new Button("書き出し");
        exportBtn.setTooltip(new Tooltip("画像として書き出し"));
        exportBtn.setOnAction(e -> handleExport());
        
        Button clearBtn = new Button("クリア");
        clearBtn.setTooltip(new Tooltip("キャンバスをリセット"));
        clearBtn.setOnAction(e -> roadmapCanvas.clear());

        Button presetBtn = new Button("プリセット読込");
        presetBtn.setTooltip(new Tooltip("標準的なITロードマップを読み込む"));
        presetBtn.setOnAction(e -> loadPresetData());

        // Placeholder text only. initializeComponents later binds textProperty to the canvas
        // total, after which a total of 120 shows as 合計 XP: 120.
        xpLabel = new Label("合計 XP: 0");
        xpLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #2ecc71;");
        
        Region spacer = new Region();
        // The growing spacer pushes xpLabel to the right end of the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        bar.getItems().addAll(saveBtn, loadBtn, exportBtn, new Separator(), clearBtn, new Separator(), presetBtn, spacer, xpLabel);
        return bar;
    }
    
    private void handleSave() {
        FileChooser fc = new FileChooser();
        fc.setTitle("ロードマップを保存");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("ロードマップファイル", "*.rmap"));
        // Needs the view to be in a shown window. The dialog returns null on cancel, and the check
        // below then does nothing.
        File file = fc.showSaveDialog(getScene().getWindow());
        if (file != null) {
            roadmapCanvas.save(file);
        }
    }
    
    private void handleLoad() {
        FileChooser fc = new FileChooser();
        fc.setTitle("ロードマップを読み込み");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("ロードマップファイル", "*.rmap"));
        // As with saving, a null file means nothing is loaded and the canvas stays as it is.
        File file = fc.showOpenDialog(getScene().getWindow());
        if (file != null) {
            roadmapCanvas.load(file);
        }
    }
    
    private void handleExport() {
        FileChooser fc = new FileChooser();
        fc.setTitle("画像として書き出し");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG 画像", "*.png"));
        File file = fc.showSaveDialog(getScene().getWindow());
        if (file != null) {
            // Export is left entirely to the canvas. The filter only sets the .png pattern offered
            // in the dialog.
            roadmapCanvas.exportAsImage(file);
        }
    }

    private void loadPresetData() {
        // Clearing first makes the preset replace the current roadmap rather than add to it.
        roadmapCanvas.clear();
        // 座標(0,0)が左上なので、横方向の中央付近から上端に向けて配置する
        double startX = 600;
        double startY = 50;
        
        // createNode returns the node so its title can be set afterwards. The start node goes at
        // (600, 50) and topic1 150 below it, at y 200.
        RoadmapNode start = roadmapCanvas.createNode(RoadmapNode.NodeType.START, startX, startY);
        start.setTitle("スタート");
        
        RoadmapNode topic1 = roadmapCanvas.createNode(RoadmapNode.NodeType.TOPIC, startX, startY + 150);
        topic1.setTitle("Java基礎");

        // The three sub-topics sit 250 to the right of topic1 at y 140, 200 and 260, which puts
        // them 60 apart and centred on topic1's y.
        RoadmapNode sub1 = roadmapCanvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, startX + 250, startY + 90);
        sub1.setTitle("変数");
        
        RoadmapNode sub2 = roadmapCanvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, startX + 250, startY + 150);
        sub2.setTitle("ループ");
        
        RoadmapNode sub3 = roadmapCanvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, startX + 250, startY + 210);
        sub3.setTitle("オブジェクト指向");

        // topic2 and topic3 sit 200 either side of x 600 at y 450. Their sub-topics sit another
        // 200 further out and 10 lower, at y 460.
        RoadmapNode topic2 = roadmapCanvas.createNode(RoadmapNode.NodeType.TOPIC, startX - 200, startY + 400);
        topic2.setTitle("サーバーサイド");

        RoadmapNode topic3 = roadmapCanvas.createNode(RoadmapNode.NodeType.TOPIC, startX + 200, startY + 400);
        topic3.setTitle("GUIアプリ");

        RoadmapNode sub4 = roadmapCanvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, startX - 400, startY + 410);
        sub4.setTitle("SpringBoot");

        RoadmapNode sub5 = roadmapCanvas.createNode(RoadmapNode.NodeType.SUB_TOPIC, startX + 400, startY + 410);
        sub5.setTitle("JavaFX");

        RoadmapNode goal = roadmapCanvas.createNode(RoadmapNode.NodeType.GOAL, startX, startY + 600);
        goal.setTitle("Javaエンジニア");

        // 接続
        roadmapCanvas.connect(start, topic1);
        roadmapCanvas.connect(topic1, sub1);
        roadmapCanvas.connect(topic1, sub2);
        roadmapCanvas.connect(topic1, sub3);
        roadmapCanvas.connect(topic1, topic2);
        roadmapCanvas.connect(topic1, topic3);
        roadmapCanvas.connect(topic2, sub4);
        roadmapCanvas.connect(topic3, sub5);
        // goal is connected to both topic2 and topic3, so the two branches rejoin at the end.
        roadmapCanvas.connect(topic2, goal);
        roadmapCanvas.connect(topic3, goal);

        // 一部のノードを学習中の状態に
        topic3.setStatus(RoadmapNode.Status.DOING);
        sub5.setStatus(RoadmapNode.Status.DOING);
        // Runs last, after all nodes, links and statuses are in place, so it works on the finished
        // preset.
        roadmapCanvas.refreshSelection();
    }
}
