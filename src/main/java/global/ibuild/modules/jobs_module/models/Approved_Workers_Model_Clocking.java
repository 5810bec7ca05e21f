package global.ibuild.modules.jobs_module.models;

import global.ibuild.libraries.enums.JobApplicationStatus;

/**
 * A hired worker row of the clock-in list, with its application status.
 */
public class Approved_Workers_Model_Clocking extends HiredWorkerModel<JobApplicationStatus> {
}
