package global.ibuild.modules.jobs_module.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A job's required skill level, as a job row names it: the key (skill_level) and the text shown
 * for it (skill_level_localized_name). One shared instance per key.
 */
public class ExperienceLevel implements Serializable {
    private static final Map<String, ExperienceLevel> levels = new HashMap<>();

    private final String name;
    private String localizedName;

    private ExperienceLevel(String name, String localizedName) {
        this.name = name;
        this.localizedName = localizedName;
    }

    /**
     * Null for a missing or empty key. A later localized name replaces the one kept for the key.
     */
    public static ExperienceLevel get(String name, String localizedName) {
        if (name == null || name.isEmpty() || name.equals("null")) return null;
        synchronized (levels) {
            ExperienceLevel level = levels.get(name);
            if (level == null) {
                level = new ExperienceLevel(name, localizedName);
                levels.put(name, level);
            } else if (localizedName != null && !localizedName.isEmpty()) {
                level.localizedName = localizedName;
            }
            return level;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The localized name when there is one, else the key.
     */
    @Override
    public String toString() {
        return localizedName != null && !localizedName.isEmpty() ? localizedName : name;
    }
}
