package global.ibuild.modules.jobs_module.models;

import java.util.Date;

/**
 * One past engagement in a worker's history: when, where, what was done and the skills used.
 */
public class ProjectHistory {
    private final Date date;
    private final String name;
    private final String description;
    private final String skills;

    public ProjectHistory(Date date, String name, String description, String skills) {
        this.date = date;
        this.name = name;
        this.description = description;
        this.skills = skills;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSkills() {
        return skills;
    }
}
