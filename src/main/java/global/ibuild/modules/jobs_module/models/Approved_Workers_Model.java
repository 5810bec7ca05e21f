package global.ibuild.modules.jobs_module.models;

import global.ibuild.libraries.enums.JobStatus;

/**
 * A worker hired on a job, as the hired-workers list fills it from an application row.
 */
public class Approved_Workers_Model extends HiredWorkerModel<JobStatus> {
}
