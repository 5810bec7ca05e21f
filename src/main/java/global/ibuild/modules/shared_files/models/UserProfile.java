package global.ibuild.modules.shared_files.models;

/**
 * A member of a business's staff as the staff list shows it: first and last name, phone number
 * and email address.
 */
public class UserProfile implements DisplayableItem {
    private String name;
    private String lastName;
    private String phoneNumber;
    private String emailAddress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
