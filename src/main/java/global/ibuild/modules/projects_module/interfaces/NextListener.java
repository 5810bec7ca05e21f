/*
 * Single-method callback that hands an integer id to whatever object implements it.
 */
package global.ibuild.modules.projects_module.interfaces;

public interface NextListener {

    void computeNextScreen(int id);
}
