package global.ibuild.modules.jobs_module.models;

import java.util.List;

/**
 * A titled group of time sheets, shown as one section with a nested list.
 */
public class GeneralModel {
    private final String title;
    private final List<TimeSheet> timeSheets;

    public GeneralModel(String title, List<TimeSheet> timeSheets) {
        this.title = title;
        this.timeSheets = timeSheets;
    }

    public String getTitle() {
        return title;
    }

    public List<TimeSheet> getTimeSheets() {
        return timeSheets;
    }
}
