/*
 * fromJson is the only way the fields are filled, and everything else here reads them. The
 * application id, the user and the name fields are always taken from the outer row. getPrimaryId
 * exposes the application id, not the job id. The avatar methods serve HasAvatar: avatarDefaulted
 * reports a missing avatar URL, and getInitials builds text from the first and last names.
 */
package global.ibuild.modules.jobs_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.Date;

import org.json.JSONObject;

/**
 * A worker's accepted job: an application row with its job joined in. The job fields come from a
 * nested "job" object when the row has one, else from the row itself.
 */
public class Approved_Jobs_Model extends AbstractModel implements DisplayableItem, HasAvatar {
    private ID.JobApplication id;
    private ID.Job job_id;
    private ID.User user_id;
    private String first_name;
    private String last_name;
    private String surname;
    private String avatar_url;
    private String title;
    private String description;
    private String business_name;
    private String project_name;
    private String skills;
    private ExperienceLevel experience;
    private String location_description;
    private Date start_date;
    private Date end_date;

    @Override
    public Long getPrimaryId() {
        // This is null when the row had no id.
        return id == null ? null : id.val();
    }

    public static Approved_Jobs_Model fromJson(JSONObject obj) {
        Approved_Jobs_Model model = new Approved_Jobs_Model();
        // optJSONObject gives null when "job" is missing or is not an object. The job fields are
        // then read from the row itself.
        JSONObject job = obj.optJSONObject("job") != null ? obj.optJSONObject("job") : obj;
        model.id = Utils.getJobApplicationID(obj, "id");
        model.job_id = Utils.getJobID(obj, "job_id");
        model.user_id = Utils.getUserID(obj, "user_id");
        model.first_name = Utils.getString(obj, "first_name");
        model.last_name = Utils.getString(obj, "last_name");
        // Surname, unlike the first and last names, defaults to an empty string.
        model.surname = Utils.getString(obj, "surname", "");
        model.avatar_url = Utils.getString(obj, "avatar_url");
        // The row's job_title wins over the job's title. For example, {job_title: "Mason", job:
        // {title: "Wall"}} gives "Mason", and without job_title it gives "Wall".
        model.title = Utils.getString(obj, "job_title", Utils.getString(job, "title"));
        model.description = Utils.getString(job, "description");
        model.business_name = Utils.getString(job, "business_name");
        model.project_name = Utils.getString(job, "project_name");
        model.skills = Utils.getString(job, "skill_name", "");
        // Both the level's code and its localized name are passed on, so the level can carry the
        // server's display text.
        model.experience = ExperienceLevel.get(Utils.getString(job, "skill_level"), Utils.getString(job, "skill_level_localized_name"));
        model.location_description = Utils.getString(job, "location_description");
        model.start_date = Utils.getDate(job, "start_date");
        model.end_date = Utils.getDate(job, "end_date");
        return model;
    }

    public ID.Job getJobId() {
        return job_id;
    }

    public ID.User getUserId() {
        return user_id;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public String getSurname() {
        return surname;
    }

    @Override
    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    @Override
    public boolean avatarDefaulted() {
        // This is true when Utils.present rejects avatar_url.
        return !Utils.present(avatar_url);
    }

    @Override
    public String getInitials() {
        return Utils.initials(first_name, last_name);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBusinessName() {
        return business_name;
    }

    public String getProjectName() {
        return project_name;
    }

    /**
     * Never null: a job without a skill gives "".
     */
    public String getSkills() {
        // The text "null", which a JSON null can turn into when it is read as a string, also
        // counts as no skill.
        return skills == null || skills.equals("null") ? "" : skills;
    }

    public ExperienceLevel getExperience() {
        return experience;
    }

    public String getLocationDescription() {
        return location_description;
    }

    public Date getStartDate() {
        return start_date;
    }

    public Date getEndDate() {
        return end_date;
    }
}
