/*
 * Common view of a project section or service: typed ids, featured image, display name.
 */
package global.ibuild.modules.main_files.forms.milestone_creation;

import global.ibuild.modules.shared_files.ID;

public interface ProjectSectionOrService {
  ID.ProjectSectionOrService getPrimaryID();

  ID.SectionOrService getSectionOrServiceId();

  String getFeatured_image_link();

  String getDisplayName();
}
