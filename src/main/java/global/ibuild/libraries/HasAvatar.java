/*
 * Exposes an avatar URL, initials and whether the avatar was defaulted.
 */
package global.ibuild.libraries;

public interface HasAvatar {
    boolean avatarDefaulted();

    String getAvatar_url();

    String getInitials();
}
