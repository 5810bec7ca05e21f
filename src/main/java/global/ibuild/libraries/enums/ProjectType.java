/*
 * Maps project types to snake_case keys, localized labels and wizard identifiers. fromKey parses
 * stored keys back, folding the "continuing" key into RENOVATION, and decontextualize hands out
 * the key so the type can be kept as a plain string. getWizardKey and getWizardId resolve through
 * Wizard constants and return null for types that have no wizard case.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.CanDecontextualize;

public enum ProjectType implements HasKey, CanDecontextualize {
    NEW,
    RENOVATION,
    REPAIR,
    DEVELOPMENT,
    INSTALLATION,
    COMMERCIAL,
    SMALL_PROJECT,
    INCREMENTAL,
    CIVIL_WORKS,
    MULTI_UNIT,
    _OTHER;

    @Override
    public Object decontextualize() {
        return toKey();
    }

    @Override
    public String toKey() {
        switch (this) {
            case NEW: return "new";
            case RENOVATION: return "renovation";
            case REPAIR: return "repair";
            case DEVELOPMENT: return "development";
            case INSTALLATION: return "installation";
            case COMMERCIAL: return "commercial";
            case SMALL_PROJECT: return "small_project";
            case INCREMENTAL: return "incremental";
            case CIVIL_WORKS: return "civil_works";
            case MULTI_UNIT: return "multi_unit";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context throws IllegalStateException; each named type has its own resource and
        // _OTHER uses the shared _OTHER_ENUM string.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case NEW: return context.getString(R.string.project_type_new);
            case RENOVATION: return context.getString(R.string.project_type_renovation);
            case REPAIR: return context.getString(R.string.project_type_repair);
            case DEVELOPMENT: return context.getString(R.string.project_type_development);
            case INSTALLATION: return context.getString(R.string.project_type_installation);
            case COMMERCIAL: return context.getString(R.string.project_type_commercial);
            case SMALL_PROJECT: return context.getString(R.string.project_type_small_project);
            case INCREMENTAL: return context.getString(R.string.project_type_incremental);
            case CIVIL_WORKS: return context.getString(R.string.project_type_civil_works);
            case MULTI_UNIT: return context.getString(R.string.project_type_multi_unit);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null or empty keys return _OTHER before the switch.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "new": return NEW;
            case "renovation":
            // "continuing" parses to RENOVATION, but RENOVATION.toKey() gives "renovation", so
            // parsing and saving again rewrites "continuing" as "renovation".
            case "continuing":
                return RENOVATION;
            case "repair": return REPAIR;
            case "development": return DEVELOPMENT;
            case "commercial": return COMMERCIAL;
            case "installation": return INSTALLATION;
            case "small_project" : return SMALL_PROJECT;
            case "incremental" : return INCREMENTAL;
            case "civil_works" : return CIVIL_WORKS;
            case "multi_unit" : return MULTI_UNIT;
            default: return _OTHER;
        }
    }

    public static ProjectType get(String key) {
        // NEW is only the instance used to call fromKey.
        return (ProjectType) NEW.fromKey(key);
    }

    /**
     * Returns the key of the matching Wizard constant; NEW maps to Wizard.NEW_PROJECT rather than
     * a same-named constant. DEVELOPMENT and _OTHER have no case and return null, so callers must
     * check for null.
     */
    public String getWizardKey() {
        switch (this) {
            case NEW: return Wizard.NEW_PROJECT.toKey();
            case RENOVATION: return Wizard.RENOVATION.toKey();
            case REPAIR: return Wizard.REPAIR.toKey();
            case INSTALLATION: return Wizard.INSTALLATION.toKey();
            case COMMERCIAL: return Wizard.COMMERCIAL.toKey();
            case SMALL_PROJECT: return Wizard.SMALL_PROJECT.toKey();
            case INCREMENTAL: return Wizard.INCREMENTAL.toKey();
            case CIVIL_WORKS: return Wizard.CIVIL_WORKS.toKey();
            case MULTI_UNIT: return Wizard.MULTI_UNIT.toKey();
            default: return null;
        }
    }

    /**
     * Same mapping as getWizardKey but returns getID(); keep both switches in step, since
     * DEVELOPMENT and _OTHER again give null.
     */
    public String getWizardId() {
        switch (this) {
            case NEW: return Wizard.NEW_PROJECT.getID();
            case RENOVATION: return Wizard.RENOVATION.getID();
            case REPAIR: return Wizard.REPAIR.getID();
            case INSTALLATION: return Wizard.INSTALLATION.getID();
            case COMMERCIAL: return Wizard.COMMERCIAL.getID();
            case SMALL_PROJECT: return Wizard.SMALL_PROJECT.getID();
            case INCREMENTAL: return Wizard.INCREMENTAL.getID();
            case CIVIL_WORKS: return Wizard.CIVIL_WORKS.getID();
            case MULTI_UNIT: return Wizard.MULTI_UNIT.getID();
            default: return null;
        }
    }

}
