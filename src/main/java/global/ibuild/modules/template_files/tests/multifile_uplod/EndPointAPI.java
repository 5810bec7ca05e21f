/*
 * Image-upload URL, computed once at interface initialization from SessionManager's default base
 * URL.
 */
package global.ibuild.modules.template_files.tests.multifile_uplod;

import global.ibuild.modules.support_modules.helpers.SessionManager;

interface EndPointAPI {
    String PATH = SessionManager.defaultBaseUrl()+"fileuploads/?type=image";
}
