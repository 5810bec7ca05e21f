package global.ibuild.modules.shared_files.models;

/**
 * State of a Resource: still loading, loaded, or failed.
 */
public enum Status {
    SUCCESS,
    ERROR,
    LOADING
}
