/*
 * Holds one skill level (its name, localized name, sort position and required hours) and builds it
 * from a JSON object in fromJson, which reads each key with the shared Utils getters and fills the
 * fields through the setters.
 */
package global.ibuild.modules.jobs_module.models;

import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public class SkillLevel
{
    private double requireHours;
    private String localizedName, name;
    private int sortOrder;

    /**
     * Private, so code outside the class gets instances through fromJson instead of constructing
     * empty ones.
     */
    private SkillLevel()
    {
    }

    public double getRequireHours()
    {
        return requireHours;
    }

    public void setRequireHours(double requireHours)
    {
        this.requireHours = requireHours;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLocalizedName()
    {
        return localizedName;
    }

    public void setLocalizedName(String localizedName)
    {
        this.localizedName = localizedName;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public static SkillLevel fromJson(JSONObject jsonObject)
    {
        SkillLevel skillLevel = new SkillLevel();

        skillLevel.setLocalizedName(Utils.getString(jsonObject, "localized_name"));
        skillLevel.setName(Utils.getString(jsonObject, "name"));
        skillLevel.setSortOrder(Utils.getInteger(jsonObject, "sort_order"));
        // The JSON key is required_hours, while the field and its accessors are named
        // requireHours.
        skillLevel.setRequireHours(Utils.getDouble(jsonObject, "required_hours"));
        
        return skillLevel;
    }
}
