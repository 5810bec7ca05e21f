/*
 * Lets an object return a context-free representation of itself.
 */
package global.ibuild.libraries;

public interface CanDecontextualize {
    Object decontextualize();
}
