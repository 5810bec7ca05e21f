/*
 * Memberless marker interface that Businesses_Model implements to tag itself as displayable.
 */
package global.ibuild.modules.shared_files.models;

public interface DisplayableItem {

}
