/*
 * Exposes a request's recent-request record and the stack frame that created it.
 */
package global.ibuild.libraries;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

public interface IbuildJsonRequestIF {
    public ExceptionHandler.RecentRequest getRecentRequest();
    public StackTraceElement getCallingstackFrame();
}
