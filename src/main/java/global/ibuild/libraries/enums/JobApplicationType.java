/*
 * Lists job application filter modes; decontextualize turns each into its constant name, such as
 * "BYPROJECT".
 */
package global.ibuild.libraries.enums;

import global.ibuild.libraries.CanDecontextualize;

public enum JobApplicationType implements CanDecontextualize {
    ALL, BYJOB, BYPROJECT, BYUSER, BYBUSINESS, UNKNOWN;

    @Override
    public Object decontextualize() {
        return this.name();
    }
}
