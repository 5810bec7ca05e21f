/*
 * Raw-typed base for the section and service models; it adds no members.
 */
package global.ibuild.modules.users_locations.models;

public abstract class AbstractSectionOrServiceModel extends Names_Id_Model {
}
