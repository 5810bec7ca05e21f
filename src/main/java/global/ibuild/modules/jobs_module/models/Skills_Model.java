/*
 * Models a skill with hours worked, an optional skill level, and who created it and when. fromJson
 * first passes the JSON, the id key and ID.Skill.class to the inherited init. It then overlays
 * this class's own keys, applying the optional ones only when they are present and of the expected
 * type. getPrimaryId exposes the skill id as a Long.
 */
package global.ibuild.modules.jobs_module.models;

import com.google.gson.annotations.SerializedName;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;

import java.util.Date;

import org.json.JSONObject;

public class Skills_Model extends AbstractSectionOrServiceModel implements DisplayableItem
{
    /**
     * Gson maps the JSON key id onto this field.
     */
    @SerializedName("id")
    private ID.Skill skill_id;

    private Double hoursWorked;
    private SkillLevel skillLevel;
    private ID.User created_by;
    private Date created_at;

    /**
     * Returns null when no skill id is set; otherwise returns the id's val() boxed as a Long.
     */
    @Override
    public Long getPrimaryId()
    {
        return skill_id == null ? null : Long.valueOf(skill_id.val());
    }

    public Skills_Model()
    {
        Utils.doNothing();
    }

    public ID.Skill getSkillId()
    {
        return skill_id;
    }

    public void setSkillId(ID.Skill skill_id)
    {
        this.skill_id = skill_id;
    }

    public Double getHoursWorked()
    {
        return hoursWorked;
    }

    public void setHoursWorked(Double hoursWorked)
    {
        this.hoursWorked = hoursWorked;
    }

    public SkillLevel getSkillLevel()
    {
        return skillLevel;
    }

    public void setSkillLevel(SkillLevel skillLevel)
    {
        this.skillLevel = skillLevel;
    }

    public ID.User getCreatedBy() {
        return created_by;
    }

    public void setCreatedBy(ID.User created_by) {
        this.created_by = created_by;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    public static Skills_Model fromJson(JSONObject jsonObject)
    {
        Skills_Model skillsModel = new Skills_Model();

        skillsModel.init(jsonObject, "id", ID.Skill.class);

        // Hours come from duration only when it parsed as a JSON number; a string or absent value
        // leaves hoursWorked null.
        Object durationJsonStr  = Utils.getObject(jsonObject, "duration");
        if(durationJsonStr instanceof Number )
        {
            skillsModel.setHoursWorked( Utils.toDouble(durationJsonStr) );
        }

        // Set after init, so whatever init did, the skill id ends up as what Utils.getSkillID
        // reads from the id key.
        skillsModel.setSkillId( Utils.getSkillID(jsonObject, "id") );

        // Name, localized name and localization tag are applied only when non-null, so a missing
        // key keeps whatever value the object already holds.
        String skill_name       = Utils.getString(jsonObject, "skill_name");
        if(skill_name != null)
            skillsModel.setName( skill_name );

        String skill_localized_name = Utils.getString(jsonObject, "skill_localized_name");
        if(skill_localized_name != null)
            skillsModel.setLocalized_name( skill_localized_name );

        Long skill_localization_tag_id = Utils.getLong(jsonObject, "skill_localization_tag_id");
        if(skill_localization_tag_id != null)
            skillsModel.setLocalization_tag_id( skill_localization_tag_id );



        // A skill_level that is not a JSON object, such as null or a string, leaves skillLevel
        // null.
        Object skillLevelObject = Utils.getObject(jsonObject, "skill_level");
        if(skillLevelObject instanceof JSONObject)
        {
            skillsModel.setSkillLevel( SkillLevel.fromJson((JSONObject) skillLevelObject) );
        }

        skillsModel.setCreatedAt( Utils.getDate(jsonObject, "created_at") );
        skillsModel.setCreatedBy( Utils.getUserID(jsonObject, "created_by") );

        return skillsModel;
    }
}
