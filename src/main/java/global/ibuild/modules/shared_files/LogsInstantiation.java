/*
 * Reports where and when an object was created and which fields hold it.
 */
package global.ibuild.modules.shared_files;

import java.util.List;

public interface LogsInstantiation {
    List<String> getContainingFields();
    void setContainingFields(List<String> fields);
    long createdTime();
    String getInstantiationLocation();
}
