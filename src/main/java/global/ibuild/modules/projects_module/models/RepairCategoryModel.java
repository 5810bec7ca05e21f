/*
 * Represents one repair option in a two-level category tree with two questions attached, each
 * level carried as an ID plus its text. fromJsonlist reads the array under "data" and hands each
 * element to fromJson, which copies every ID and text field through the shared Utils readers.
 * equals compares entries by the sub-category ID alone, and toString shows the sub-category text.
 * The sub-category is therefore what both distinguishes and labels an entry in lists.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairCategoryModel {
    private long category_id;
    /**
     * notes starts as an empty string rather than null, and fromJson never sets it, so parsed
     * entries keep that value until setNotes is called.
     */
    private String category, notes = "";


    private long sub_category_id;
    private String sub_category;

    private long second_question_id;
    private String second_question;


    private long second_sub_category_id;
    private String second_sub_category;


    private long first_question_id;
    private String first_question;

    /**
     * Row id of the entry itself, separate from the category, sub-category and question IDs.
     */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Builds one entry from a JSON object. Each setter writes its own field, so the order of the
     * calls has no effect on the result.
     */
    public static RepairCategoryModel fromJson(final JSONObject data) throws JSONException {
        RepairCategoryModel service = new RepairCategoryModel();
        service.setFirst_question_id(Utils.getLong(data, "first_question_id"));
        service.setSecond_question_id(Utils.getLong(data, "second_question_id"));

        service.setCategory_id(Utils.getLong(data, "category_id"));
        service.setSub_category_id(Utils.getLong(data, "sub_category_id"));
        service.setSecond_sub_category_id(Utils.getLong(data, "second_sub_category_id"));

        service.setId(Utils.getLong(data, "id"));
        service.setFirst_question(Utils.getString(data, "first_question"));
        service.setSecond_question(Utils.getString(data, "second_question"));

        service.setCategory(Utils.getString(data, "category"));
        service.setSub_category(Utils.getString(data, "sub_category"));
        service.setSecond_sub_category(Utils.getString(data, "second_sub_category"));

        return service;
    }

    public static List<RepairCategoryModel> fromJsonlist(final JSONObject data) throws JSONException {
        List<RepairCategoryModel> serviceList = new ArrayList<>();
        // org.json's getJSONArray throws JSONException when "data" is absent or is not an array,
        // so the whole call fails. An empty array gives an empty list.
        JSONArray guidesList = data.getJSONArray("data");

        for(int i = 0; i < guidesList.length(); i++){
            // Elements are parsed in array order, so list index i matches array index i. If any
            // element is not an object, getJSONObject throws and the whole list is lost.
            serviceList.add(RepairCategoryModel.fromJson(guidesList.getJSONObject(i)));
        }

        return serviceList;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public long getCategory_id() {
        return category_id;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getSub_category_id() {
        return sub_category_id;
    }

    public void setSub_category_id(long sub_category_id) {
        this.sub_category_id = sub_category_id;
    }

    public String getSub_category() {
        return sub_category;
    }

    public void setSub_category(String sub_category) {
        this.sub_category = sub_category;
    }

    public long getSecond_question_id() {
        return second_question_id;
    }

    public void setSecond_question_id(long second_question_id) {
        this.second_question_id = second_question_id;
    }

    public String getSecond_question() {
        return second_question;
    }

    public void setSecond_question(String second_question) {
        this.second_question = second_question;
    }

    public long getSecond_sub_category_id() {
        return second_sub_category_id;
    }

    public void setSecond_sub_category_id(long second_sub_category_id) {
        this.second_sub_category_id = second_sub_category_id;
    }

    public String getSecond_sub_category() {
        return second_sub_category;
    }

    public void setSecond_sub_category(String second_sub_category) {
        this.second_sub_category = second_sub_category;
    }

    public long getFirst_question_id() {
        return first_question_id;
    }

    public void setFirst_question_id(long first_question_id) {
        this.first_question_id = first_question_id;
    }

    public String getFirst_question() {
        return first_question;
    }

    public void setFirst_question(String first_question) {
        this.first_question = first_question;
    }

    @Override
    public String toString() {
        // Returns the sub-category text, so any code that renders entries by toString shows that
        // name.
        return getSub_category();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares sub_category_id only: two entries with sub-category 7 are equal even when their
        // category, questions or notes differ. This affects List.contains, indexOf and remove.
        return this.getSub_category_id() == ((RepairCategoryModel) obj).getSub_category_id();
    }

}
