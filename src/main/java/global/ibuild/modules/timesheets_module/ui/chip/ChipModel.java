package global.ibuild.modules.timesheets_module.ui.chip;

/**
 * One filter chip: its position id, its text (a skill name, or "All") and whether it is selected.
 */
public class ChipModel {
    private final int id;
    private final String chipText;
    private boolean selected;

    public ChipModel(int id, String chipText, boolean selected) {
        this.id = id;
        this.chipText = chipText;
        this.selected = selected;
    }

    public String getChipText() {
        return chipText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
