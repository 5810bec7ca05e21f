/*
 * Package-private holder for a worker's name, assigned job, site location and image link as
 * strings, each read and written through its own getter and setter with no validation.
 */
package global.ibuild.modules.jobs_module.models;

class Worker
{
    private String name , assignedJob, siteLocation , imageLink;

    /**
     * Leaves all four fields null until they are set.
     */
    public Worker()
    {

    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAssignedJob() {
        return assignedJob;
    }

    public void setAssignedJob(String assignedJob) {
        this.assignedJob = assignedJob;
    }

    public String getSiteLocation() {
        return siteLocation;
    }

    public void setSiteLocation(String siteLocation) {
        this.siteLocation = siteLocation;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }
}
