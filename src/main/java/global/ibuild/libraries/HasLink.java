/*
 * Exposes a single link string through getLink.
 */
package global.ibuild.libraries;

public interface HasLink {
    String getLink();
}
