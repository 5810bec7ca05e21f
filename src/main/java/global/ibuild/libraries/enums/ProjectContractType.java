/*
 * Translates project contract types between hyphenated keys, localized labels and enum constants,
 * and accepts a few extra spellings when parsing.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum ProjectContractType implements HasKey {
    FULL_LABOR_AND_MATERIALS,
    LABOR_ONLY,
    MATERIALS_ONLY,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case FULL_LABOR_AND_MATERIALS:
                return "full-labor-and-materials";
            case LABOR_ONLY:
                return "labor-only";
            case MATERIALS_ONLY:
                return "materials-only";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Throws IllegalStateException on a null context; _OTHER falls to the shared _OTHER_ENUM
        // label.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case FULL_LABOR_AND_MATERIALS:
                return context.getString(R.string.project_contract_type_full_labor_and_materials);
            case LABOR_ONLY:
                return context.getString(R.string.project_contract_type_labor_only);
            case MATERIALS_ONLY:
                return context.getString(R.string.project_contract_type_materials_only);
            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }


    @Override
    public HasKey fromKey(String key) {
        // Null or empty keys give _OTHER. Besides the hyphenated keys, the title-cased "Full Labor
        // and Materials" and "Labor Only" are accepted, but MATERIALS_ONLY has no such form, so
        // "Materials Only" gives _OTHER; toKey emits only the hyphenated form for these constants.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "full-labor-and-materials":
            case "Full Labor and Materials":
                return FULL_LABOR_AND_MATERIALS;
            case "labor-only":
            case "Labor Only":
                return LABOR_ONLY;
            case "materials-only":
                return MATERIALS_ONLY;
            default:
                return _OTHER;
        }
    }

    /**
     * The receiver does not matter, since fromKey does not read this.
     */
    public static ProjectContractType get(String key) {
        return (ProjectContractType) FULL_LABOR_AND_MATERIALS.fromKey(key);
    }
}
