/*
 * Parses a worker's job count and worked-duration object from JSON into a small holder.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public class WorkerProfile {

    JSONObject duration_worked;
    int jobs_worked;

    public JSONObject getDuration_worked() {
        return duration_worked;
    }

    public void setDuration_worked(JSONObject duration_worked) {
        this.duration_worked = duration_worked;
    }

    public int getJobs_worked() {
        return jobs_worked;
    }

    public void setJobs_worked(int jobs_worked) {
        this.jobs_worked = jobs_worked;
    }


    public static WorkerProfile fromJson(JSONObject jo){

        WorkerProfile workerProfile = new WorkerProfile();

        if(jo != null){

            // org.json's isNull is true for a missing key as well as for JSON null, so both cases
            // give 0 jobs. A null input leaves both fields at their defaults, 0 and null.
            if(jo.isNull("jobs_worked")){
                workerProfile.setJobs_worked(0);
            } else {
                workerProfile.setJobs_worked(Utils.getInteger(jo, "jobs_worked"));
            }

            workerProfile.setDuration_worked(Utils.getJSONObject(jo, "duration_worked"));

        }

        return workerProfile;
    }


}
