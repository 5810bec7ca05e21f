/*
 * Lets a view accept a text string to draw over its image.
 */
package global.ibuild.libraries;

public interface HasIbuildImageViewTextOverlay {
    void setText(String text);
}
