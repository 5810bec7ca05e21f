/*
 * Abstract base that carries audit metadata for plan models: when a record was created, updated
 * and archived, which user did each, and an integer archived flag. Subclasses such as the image
 * model inherit these fields through plain getters and setters that do no validation.
 */
package global.ibuild.modules.plans_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;

import java.util.Date;

public abstract class DateObject extends AbstractModel {
    /**
     * All three dates stay null until a setter is called, since nothing here initialises them.
     */
    private Date createdAt, updatedAt, archivedAt;
    /**
     * Stored as an int rather than a boolean. No code here ties its value to archivedAt or
     * archivedBy, so callers must set them together.
     */
    private int isArchived;
    private ID.User createdBy, updatedBy, archivedBy;

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public ID.User getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(final ID.User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public ID.User getUpdatedBy() {
        return this.updatedBy;
    }

    public void setUpdatedBy(final ID.User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getArchivedAt() {
        return this.archivedAt;
    }

    public void setArchivedAt(final Date archivedAt) {
        this.archivedAt = archivedAt;
    }

    public ID.User getArchivedBy() {
        return this.archivedBy;
    }

    public void setArchivedBy(final ID.User archivedBy) {
        this.archivedBy = archivedBy;
    }

    public int getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(int isArchived) {
        this.isArchived = isArchived;
    }
}
