/*
 * Declares what a jobs form host must expose for its five pickers: user roles, countries,
 * counties, wards and skills. For each location and skill picker it provides the option list of
 * Names_Id_Model, the Spinner, a setter for the chosen id and name, and a getter and setter for
 * that picker's adapter.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.widget.Spinner;

import global.ibuild.modules.projects_module.adapters.ConstituencySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.CountySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.JobSkillsSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.UserRolesSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.WardSpinnerAdapterFile;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

public interface JobsModuleFragmentInterface {
    void setUserRolesSpinnerAdapter(UserRolesSpinnerAdapterFile adapter);
    UserRolesSpinnerAdapterFile getUserRolesSpinnerAdapter();

    ArrayList<Names_Id_Model> getListOfCountries();
    Spinner getCountrySpinner();
    void setCountry(ID.Country country, String country_name);
    /**
     * Countries use ConstituencySpinnerAdapterFile as their adapter type.
     */
    void setCountriesSpinnerAdapter(ConstituencySpinnerAdapterFile adapter);
    ConstituencySpinnerAdapterFile getCountriesSpinnerAdapter();

    ArrayList<Names_Id_Model> getListOfCounties();
    Spinner getCountySpinner();
    void setCounty(ID.County country, String country_name);
    void setCountiesSpinnerAdapter(CountySpinnerAdapterFile adapter);
    CountySpinnerAdapterFile getCountiesSpinnerAdapter();

    ArrayList<Names_Id_Model> getListOfWards();
    Spinner getWardSpinner();
    /**
     * A ward selection is stored with an ID.SubCounty id.
     */
    void setWard(ID.SubCounty ward, String ward_name);
    void setWardSpinnerAdapter(WardSpinnerAdapterFile adapter);
    WardSpinnerAdapterFile getWardSpinnerAdapter();

    public ArrayList<Names_Id_Model> getListOfSkills();
    public Spinner getJobSkillSpinner();
    public Spinner getExperienceLevelSpinner();
    void setSkill(ID.Skill skills, String skill_name);
    /**
     * Unlike the other selection setters, this one takes a plain Long id instead of an ID type.
     */
    void setSkillType(Long id, String name);
    void setJobSkillsSpinnerAdapter(JobSkillsSpinnerAdapterFile adapter);
    JobSkillsSpinnerAdapterFile getJobSkillsSpinnerAdapter();
}
