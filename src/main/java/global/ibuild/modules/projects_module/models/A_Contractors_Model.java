/*
 * Mutable data holder for one business record: an ID.Business key plus name, location, category,
 * phone, email and avatar URL strings, each read and written through its own accessor. It takes
 * part in AbstractModel and DisplayableItem by reporting the business id's value as its primary
 * id.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

public class A_Contractors_Model extends AbstractModel implements DisplayableItem{

    private ID.Business id;
    private String name;
    private String location;
    private String avatar_url;
    private String category;
    private String phoneNumber;
    private String email;

    public A_Contractors_Model(){
        // The avatar starts as null, and getAvatar_url is the only accessor for it in this class.
        this.avatar_url = null;
    }

    @Override
    public Long getPrimaryId() {
        // When the id is unset this returns null instead of throwing, so callers must accept a
        // null Long; otherwise it returns id.val().
        return (id == null ? null : id.val());
    }

 
    // Getters and Setters

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getlocation() {
        return this.location;
    }

    public void setlocation(String location) {
        this.location = location;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getphoneNumber() {
        return this.phoneNumber;
    }

    public void setphoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public ID.Business getId() {
        return this.id;
    }

    public void setId(ID.Business id) {
        this.id = id;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
