/*
 * Holds a worker's profile fields as plain strings behind getters and setters, and fills the
 * HasAvatar contract from them. getAvatar_url relies on avatarDefaulted to choose between the
 * worker's own picture and the default one. getInitials uses first_name, then last_name or,
 * failing that, surname. No other method reads the fields.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.HasAvatar;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

/**
 * A worker (or any user shown on a worker-style profile card): names, contacts, avatar, country
 * and the rating line.
 */
public class Worker_Model implements DisplayableItem, HasAvatar {

    private ID.User workerId;
    /**
     * getInitials prefers last_name over surname; workerName plays no part in it.
     */
    private String first_name, surname, last_name, workerName;
    private String workerMobile, workerEmail, workerAvatar, avatar_default;
    /**
     * Rating, rater count and skills are kept as strings; no parsing or arithmetic is done on them
     * here.
     */
    private String workerRatersNumber, workerRating, workerSkills, countryName;

    public Worker_Model() {
    }

    public ID.User getWorkerId() { return workerId; }
    public void setWorkerId(ID.User workerId) { this.workerId = workerId; }

    public String getFirst_name() { return first_name; }
    public void setFirst_name(String first_name) { this.first_name = first_name; }

    public String getSurname() { return surname; }
    public void setSurname(String surname) { this.surname = surname; }

    public String getLast_name() { return last_name; }
    public void setLast_name(String last_name) { this.last_name = last_name; }

    public String getWorkerName() { return workerName; }
    public void setWorkerName(String workerName) { this.workerName = workerName; }

    public String getWorkerMobile() { return workerMobile; }
    public void setWorkerMobile(String workerMobile) { this.workerMobile = workerMobile; }

    public String getWorkerEmail() { return workerEmail; }
    public void setWorkerEmail(String workerEmail) { this.workerEmail = workerEmail; }

    public String getWorkerAvatar() { return workerAvatar; }
    public void setWorkerAvatar(String workerAvatar) { this.workerAvatar = workerAvatar; }

    public String getAvatar_default() { return avatar_default; }
    public void setAvatar_default(String avatar_default) { this.avatar_default = avatar_default; }

    public String getWorkerRatersNumber() { return workerRatersNumber; }
    public void setWorkerRatersNumber(String workerRatersNumber) { this.workerRatersNumber = workerRatersNumber; }

    public String getWorkerRating() { return workerRating; }
    public void setWorkerRating(String workerRating) { this.workerRating = workerRating; }

    public String getWorkerSkills() { return workerSkills; }
    public void setWorkerSkills(String workerSkills) { this.workerSkills = workerSkills; }

    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }

    /** The server's default picture stands in when the worker has set none. */
    @Override
    public boolean avatarDefaulted() {
        // True only when workerAvatar is not present by Utils.present and avatar_default is; when
        // both are absent it is false.
        return !Utils.present(workerAvatar) && Utils.present(avatar_default);
    }

    @Override
    public String getAvatar_url() {
        // Example: with workerAvatar absent and avatar_default "d.png", this returns "d.png"; when
        // both are absent, workerAvatar is returned as it is.
        return avatarDefaulted() ? avatar_default : workerAvatar;
    }

    /** First letters of the first name and the last name given, e.g. "Ann Lee Roe" gives "AR". */
    @Override
    public String getInitials() {
        // last_name wins when present; otherwise surname is used, and if that is absent too, only
        // the first initial is produced.
        String last = Utils.present(last_name) ? last_name : surname;
        StringBuilder initials = new StringBuilder();
        // Each letter is taken after trimming and upper-cased, so " ann" and "roe" give "AR"; with
        // neither name present the result is an empty string.
        if (Utils.present(first_name)) initials.append(Character.toUpperCase(first_name.trim().charAt(0)));
        if (Utils.present(last)) initials.append(Character.toUpperCase(last.trim().charAt(0)));
        return initials.toString();
    }
}
