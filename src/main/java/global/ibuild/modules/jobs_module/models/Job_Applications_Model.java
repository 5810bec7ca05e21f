/*
 * Builds an application from one JSON row through fromJson and exposes it read-only, except for
 * skillHoursWorked, which callers set after parsing. The title and employer getters prefer the
 * row's own columns and fall back to the linked job's values. How the job link is resolved also
 * decides job_id: a nested job can supply a missing job_id, while a row's own job_id drives the
 * lookup when there is no nested object.
 */
package global.ibuild.modules.jobs_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.AbstractInternableModel;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * One worker's application to a job. Lists ask for the job joined in (return_joined=Jobs): the job
 * comes from a nested "job" object when the row has one, else from the job already interned under
 * job_id, so job can stay null when neither is there.
 */
public class Job_Applications_Model extends AbstractModel implements DisplayableItem, HasAvatar, Serializable {

    private ID.JobApplication id;
    private ID.Job job_id;
    private ID.User user_id;
    private JobApplicationStatus status;
    private String first_name;
    private String last_name;
    private String avatar_url;
    private String job_title;
    private String business_name;
    private Date created_at;
    private Jobs_Model job;
    /**
     * The only field with a setter, so it is filled in by callers after parsing rather than read
     * from the row.
     */
    private String skillHoursWorked;

    @Override
    public Long getPrimaryId() {
        // Null for a row that came without an id.
        return id == null ? null : id.val();
    }

    public ID.JobApplication getId() {
        return id;
    }

    public ID.Job getJobId() {
        return job_id;
    }

    public ID.User getUserId() {
        return user_id;
    }

    public JobApplicationStatus getStatus() {
        return status;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    @Override
    public String getAvatar_url() {
        return avatar_url;
    }

    @Override
    public boolean avatarDefaulted() {
        return !Utils.present(avatar_url);
    }

    @Override
    public String getInitials() {
        return Utils.initials(first_name, last_name);
    }

    /**
     * The row's own job_title, else the joined job's title.
     */
    public String getJobTitle() {
        // Only null falls through: an empty job_title is returned as it is. Example: job_title
        // null and a joined job titled "Plastering" returns "Plastering"; with no job either, the
        // result is null.
        return job_title != null ? job_title : job != null ? job.getTitle() : null;
    }

    /**
     * The row's own business_name, else the joined job's employer.
     */
    public String getBusinessName() {
        // Same fallback as getJobTitle: only a null business_name defers to the job's business
        // name.
        return business_name != null ? business_name : job != null ? job.getBusinessName() : null;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public Jobs_Model getJob() {
        return job;
    }

    public String getSkillHoursWorked() {
        return skillHoursWorked;
    }

    public void setSkillHoursWorked(String skillHoursWorked) {
        this.skillHoursWorked = skillHoursWorked;
    }

    public static Job_Applications_Model fromJson(JSONObject obj) {
        Job_Applications_Model model = new Job_Applications_Model();
        model.id = Utils.getJobApplicationID(obj, "id");
        model.job_id = Utils.getJobID(obj, "job_id");
        model.user_id = Utils.getUserID(obj, "user_id");
        // The status is whatever JobApplicationStatus.get makes of the raw status string.
        model.status = JobApplicationStatus.get(Utils.getString(obj, "status"));
        model.first_name = Utils.getString(obj, "first_name");
        model.last_name = Utils.getString(obj, "last_name");
        model.avatar_url = Utils.getString(obj, "avatar_url");
        model.job_title = Utils.getString(obj, "job_title");
        model.business_name = Utils.getString(obj, "business_name");
        model.created_at = Utils.getDate(obj, "created_at");

        // The null check keeps optJSONObject from being called on a null obj.
        JSONObject jobJson = obj == null ? null : obj.optJSONObject("job");
        if (jobJson != null) {
            model.job = Jobs_Model.fromJson(jobJson);
            // A row that only carries the nested job still gets a job_id, taken from the parsed
            // job; a job_id already in the row is kept as it is.
            if (model.job_id == null) model.job_id = model.job.getId();
        } else if (model.job_id != null) {
            // The result depends on which jobs were interned earlier, so parsing the same row
            // before and after its job loads can give different job values.
            model.job = AbstractInternableModel.find(model.job_id, Jobs_Model.class);
        }
        return model;
    }
}
