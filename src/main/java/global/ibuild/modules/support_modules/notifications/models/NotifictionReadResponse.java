package global.ibuild.modules.support_modules.notifications.models;

/**
 * The answer to marking one notification read, as Gson reads it. The list only needs to know that
 * the request succeeded, so nothing of the body is kept.
 */
public class NotifictionReadResponse {
}
