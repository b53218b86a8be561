import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

// --- 右側：プロパティパネル ---
public class PropertiesPanel extends VBox {
    private TextField titleField;
    private ToggleGroup statusGroup;
    private RadioButton todoBtn, doingBtn, doneBtn;
    private RoadmapNode currentNode;
    private boolean isUpdatingProcess = false; // 選択変更時のループ防止用

    public PropertiesPanel() {
        setPadding(new Insets(10));
        setSpacing(10);
        setPrefWidth(250);
        setStyle("-fx-background-color: #f8f8f8; -fx-border-color: #ccc; -fx-border-width: 0 0 0 1;");

        Label header = new Label("プロパティ");
        header.setFont(Font.font("Segoe UI", 16));

        // タイトル編集
        Label tLabel = new Label("タイトル:");
        titleField = new TextField();
        // Fires on every keystroke, so the node's title follows the field character by character
        // rather than on commit.
        titleField.textProperty().addListener((obs, o, n) -> {
            if (currentNode != null && !isUpdatingProcess) currentNode.setTitle(n);
        });

        // 状態編集
        Label sLabel = new Label("状態:");
        statusGroup = new ToggleGroup();
        todoBtn = new RadioButton("未着手");
        doingBtn = new RadioButton("実行中");
        doneBtn = new RadioButton("完了");
        todoBtn.setToggleGroup(statusGroup);
        doingBtn.setToggleGroup(statusGroup);
        doneBtn.setToggleGroup(statusGroup);

        // A null toggle, as produced when the selection is cleared, matches no branch and leaves
        // the node's status unchanged.
        statusGroup.selectedToggleProperty().addListener((obs, old, newToggle) -> {
            if (currentNode != null && !isUpdatingProcess) {
                if (newToggle == todoBtn) currentNode.setStatus(RoadmapNode.Status.TODO);
                else if (newToggle == doingBtn) currentNode.setStatus(RoadmapNode.Status.DOING);
                else if (newToggle == doneBtn) currentNode.setStatus(RoadmapNode.Status.DONE);
            }
        });

        getChildren().addAll(header, new Separator(), tLabel, titleField, sLabel, todoBtn, doingBtn, doneBtn);
        setDisable(true); // 最初は選択なしなので無効
    }

    // 外部（RoadmapCanvas）からノード選択変更を通知する
    public void setTargetNode(RoadmapNode node) {
        this.currentNode = node;
        // currentNode is assigned before this point, so without the flag the setText and
        // selectToggle calls below would echo the node's own values back into it through both
        // listeners.
        isUpdatingProcess = true;
        if (node == null) {
            setDisable(true);
            titleField.setText("");
            statusGroup.selectToggle(null);
        } else {
            setDisable(false);
            titleField.setText(node.getTitle());
            // 状態を選択
            switch (node.getStatus()) {
                case TODO -> statusGroup.selectToggle(todoBtn);
                case DOING -> statusGroup.selectToggle(doingBtn);
                case DONE -> statusGroup.selectToggle(doneBtn);
            }
        }
        isUpdatingProcess = false;
    }
}
