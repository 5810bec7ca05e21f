package global.ibuild.libraries;

import androidx.annotation.NonNull;

public abstract class AbstractModel {
    @NonNull
    public String toString() {
        // Falls back to "Unknown" if the primary id cannot be obtained
        String something;
        try {
            // Concatenation prints a null id as "null"; only an exception gives "Unknown".
            something = "" + getPrimaryId();
        } catch (Exception e) {
            something = "Unknown";
        }
        return "#<" + getClass().getSimpleName() + ": " + something + " @" + Integer.toHexString(hashCode()) + ">";
    }

    public abstract Long getPrimaryId();
}
