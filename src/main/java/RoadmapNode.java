/*
 * Builds one roadmap box as a rounded rectangle with a bold title label stacked on top. The
 * rectangle's size comes from the node type, and its fill and border come from the type and the
 * status. The constructor draws the box once, then a listener on the status property restyles it
 * on each change. setNodeType reruns sizing and styling itself, and the centre getters combine the
 * node's translation with the rectangle size.
 */
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * ロードマップのノードを表すGUIコンポーネント
 */
public class RoadmapNode extends StackPane {
    
    public enum NodeType {
        START, TOPIC, SUB_TOPIC, GOAL
    }

    public enum Status {
        TODO, DOING, DONE
    }

    private String title;
    private NodeType type;
    private ObjectProperty<Status> status = new SimpleObjectProperty<>(Status.TODO);
    
    private Rectangle bgRect;
    private Label titleLabel;
    
    public RoadmapNode(String title, NodeType type) {
        this.title = title;
        this.type = type;
        
        // Runs before the listener is added, so the first styling comes from the direct
        // updateStyle call inside initializeUI, not from the listener.
        initializeUI();
        
        // ステータス変化の監視
        status.addListener((obs, oldVal, newVal) -> updateStyle());
    }
    
    private void initializeUI() {
        bgRect = new Rectangle();
        bgRect.setArcWidth(10);
        bgRect.setArcHeight(10);
        bgRect.setStroke(Color.BLACK);
        bgRect.setStrokeWidth(1);
        
        // Called before titleLabel exists, which works because updateStyle only touches bgRect.
        updateStyle();
        
        titleLabel = new Label(title);
        titleLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
        titleLabel.setTextFill(Color.BLACK);
        
        // The rectangle is added first so the label draws over it, and StackPane centres both.
        getChildren().addAll(bgRect, titleLabel);
        
        // サイズを設定
        updateSize();
    }
    
    private void updateSize() {
        // START and GOAL both fall through to the last branch and get 100 by 50.
        if (type == NodeType.TOPIC) {
            bgRect.setWidth(150);
            bgRect.setHeight(60);
        } else if (type == NodeType.SUB_TOPIC) {
            bgRect.setWidth(120);
            bgRect.setHeight(40);
        } else {
            bgRect.setWidth(100);
            bgRect.setHeight(50);
        }
    }
    
    public void updateStyle() {
        // 色の設定
        switch (type) {
            case START:
                bgRect.setFill(Color.CYAN);
                // Only START widens the corner arcs, from the 10 set in initializeUI to 30.
                bgRect.setArcWidth(30);
                bgRect.setArcHeight(30);
                break;
            case TOPIC:
                bgRect.setFill(Color.YELLOW);
                break;
            case SUB_TOPIC:
                bgRect.setFill(Color.LIGHTYELLOW);
                break;
            case GOAL:
                bgRect.setFill(Color.LIGHTGREEN);
                break;
        }
        
        // ステータスに応じた枠線の色
        if (status.get() == Status.DONE) {
            bgRect.setStroke(Color.GOLD);
            bgRect.setStrokeWidth(3);
        } else if (status.get() == Status.DOING) {
            bgRect.setStroke(Color.BLUE);
            bgRect.setStrokeWidth(2);
        } else {
            bgRect.setStroke(Color.BLACK);
            bgRect.setStrokeWidth(1);
        }
    }
    
    // --- Getters and Setters ---
    
    public void setTitle(String title) {
        this.title = title;
        titleLabel.setText(title);
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setStatus(Status status) {
        this.status.set(status);
    }
    
    public Status getStatus() {
        return status.get();
    }
    
    public ObjectProperty<Status> statusProperty() {
        return status;
    }
    
    public void setNodeType(NodeType type) {
        // There is no listener on the type, so size and style are refreshed here by hand.
        this.type = type;
        updateSize();
        updateStyle();
    }
    
    public NodeType getNodeType() {
        return type;
    }
    
    public double getCenterX() {
        // For example, translateX 600 on a TOPIC of width 150 gives 675. layoutX is not added, so
        // this is the visual centre only when the node is placed by translation.
        return getTranslateX() + bgRect.getWidth() / 2;
    }
    
    public double getCenterY() {
        return getTranslateY() + bgRect.getHeight() / 2;
    }
}
