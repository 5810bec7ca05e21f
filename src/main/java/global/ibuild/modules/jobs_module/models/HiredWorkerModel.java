/*
 * Holds one hired worker's identity, job, name, status and avatar fields, filled through setters,
 * and serves them to lists as a displayable item with an avatar. getPrimaryId unwraps the
 * application id, so a row is keyed by its application and not by user_id. The avatar methods work
 * from avatar_url and the first and last names, and subclasses only fix what type the status has.
 */
package global.ibuild.modules.jobs_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.Date;

/**
 * A worker hired on a job, as the hired-workers lists fill it from an application row; S is the
 * kind of status the list shows.
 */
public abstract class HiredWorkerModel<S> extends AbstractModel implements DisplayableItem, HasAvatar {
    private ID.JobApplication id;
    private ID.User user_id;
    private ID.Job job_id;
    private String first_name;
    private String last_name;
    /**
     * Kept apart from first and last name; getInitials does not use it.
     */
    private String surname;
    private String job_title;
    private Date created_at;
    /**
     * Typed by S; Approved_Workers_Model_Clocking, for example, stores a JobApplicationStatus
     * here.
     */
    private S status;
    private String avatar_url;
    private String avatar_default;

    @Override
    public Long getPrimaryId() {
        // Null until setId has been called; after that, the numeric value of the application id.
        return id == null ? null : id.val();
    }

    public ID.JobApplication getId() {
        return id;
    }

    public void setId(ID.JobApplication id) {
        this.id = id;
    }

    public ID.User getUserId() {
        return user_id;
    }

    public void setUserId(ID.User user_id) {
        this.user_id = user_id;
    }

    public void setJobId(ID.Job job_id) {
        this.job_id = job_id;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getJobTitle() {
        return job_title;
    }

    public void setJobTitle(String job_title) {
        this.job_title = job_title;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    public S getStatus() {
        return status;
    }

    public void setStatus(S status) {
        this.status = status;
    }

    @Override
    public String getAvatar_url() {
        return avatar_url;
    }

    @Override
    public boolean avatarDefaulted() {
        // Defaulted whenever Utils.present rejects avatar_url; the value stored through
        // setAvatar_default plays no part in it.
        return !Utils.present(avatar_url);
    }

    @Override
    public String getInitials() {
        // Built from the first and last names only, so surname never shows in the initials.
        return Utils.initials(first_name, last_name);
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setAvatar_default(String avatar_default) {
        this.avatar_default = avatar_default;
    }
}
