/*
 * Holds one expression-of-interest record: which business showed interest in which project or
 * quotation request, with what status and when. Records come from the two static parsers, which
 * read the same JSON fields but group the results differently. Businesses_Model also creates
 * records, keeping one per project, and fills only their status and time. The id setters are
 * private, so only the parsers here set ids.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressionOfInterestData {

    /**
     * Package-private, so only code in this package can create records.
     */
    ExpressionOfInterestData(){

    }
    private ID.Project project_id;
    private ID.QuotationRequest project_quotation_request_id;
    private ID.Business business_id;
    private ExpressionOfInterestStatus status;
    private Date event_time;

    public ID.Project getProject_id() {
        return project_id;
    }

    private void setProject_id(ID.Project project_id) {
        this.project_id = project_id;
    }

    public ID.QuotationRequest getProject_quotation_request_id() {
        return project_quotation_request_id;
    }

    private void setProject_quotation_request_id(ID.QuotationRequest project_quotation_request_id) {
        this.project_quotation_request_id = project_quotation_request_id;
    }

    public ID.Business getBusiness_id() {
        return business_id;
    }

    private void setBusiness_id(ID.Business business_id) {
        this.business_id = business_id;
    }

    public ExpressionOfInterestStatus getStatus() {
        return status;
    }

    void setStatus(ExpressionOfInterestStatus status) {
        this.status = status;
    }

    public Date getEvent_time() {
        return event_time;
    }

    public void setEvent_time(Date event_time) {
        this.event_time = event_time;
    }

    /**
     * Groups every array element as project id, then business id, then a list, appending
     * duplicates instead of replacing them. LinkedHashMap keeps first-seen order at both levels,
     * and a null id from Utils is kept as a null key, which LinkedHashMap allows. Example:
     * elements (P1,B1), (P1,B1), (P2,B3) give {P1:{B1:[first, second]}, P2:{B3:[third]}}. A null
     * array yields an empty map.
     */
    public static Map<ID.Project, Map<ID.Business, List<ExpressionOfInterestData>>> fromJsonByProject(JSONArray jsonArray) {
        Map<ID.Project, Map<ID.Business, List<ExpressionOfInterestData>>> ret = new LinkedHashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject json = Utils.getJSONObject(jsonArray, i);
                ExpressionOfInterestData expressionOfInterestData = new ExpressionOfInterestData();
                expressionOfInterestData.setProject_id(Utils.getProjectID(json, "project_id"));
                expressionOfInterestData.setProject_quotation_request_id(Utils.getQuotationRequestID(json, "project_quotation_request_id"));
                expressionOfInterestData.setBusiness_id(Utils.getBusinessID(json, "business_id"));
                expressionOfInterestData.setStatus(ExpressionOfInterestStatus.get(Utils.getString(json, "status")));
                expressionOfInterestData.setEvent_time(Utils.getDate(json, "event_time"));

                // --- build tree: project-id -> business-id -> expression-of-interest...

                Map<ID.Business, List<ExpressionOfInterestData>> businessToInterestMap = ret.get(expressionOfInterestData.getProject_id());
                // The first record for a project creates its inner map; later records for that
                // project reuse it.
                if (businessToInterestMap == null) {
                    businessToInterestMap = new LinkedHashMap<>();
                    ret.put(expressionOfInterestData.getProject_id(), businessToInterestMap);
                }

                List<ExpressionOfInterestData> interestList = businessToInterestMap.get(expressionOfInterestData.getBusiness_id());
                if (interestList == null) {
                    interestList = new Vector<>();
                    businessToInterestMap.put(expressionOfInterestData.getBusiness_id(), interestList);
                }

                interestList.add(expressionOfInterestData);
            }
        }
        return ret;
    }


    /**
     * Groups by quotation-request id, then business id, keeping one record per pair. A later
     * element for the same pair replaces the earlier one, while the key keeps its original
     * position in the LinkedHashMap. Example: (Q1,B1,status A) followed by (Q1,B1,status B) leaves
     * only the B record under Q1 then B1. A null array yields an empty map.
     */
    public static Map<ID.QuotationRequest, Map<ID.Business, ExpressionOfInterestData>> fromJson(JSONArray jsonArray) {
        Map<ID.QuotationRequest, Map<ID.Business, ExpressionOfInterestData>> ret = new LinkedHashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject json = Utils.getJSONObject(jsonArray, i);
                ExpressionOfInterestData expressionOfInterestData = new ExpressionOfInterestData();
                expressionOfInterestData.setProject_id(Utils.getProjectID(json, "project_id"));
                expressionOfInterestData.setProject_quotation_request_id(Utils.getQuotationRequestID(json, "project_quotation_request_id"));
                expressionOfInterestData.setBusiness_id(Utils.getBusinessID(json, "business_id"));
                expressionOfInterestData.setStatus(ExpressionOfInterestStatus.get(Utils.getString(json, "status")));
                expressionOfInterestData.setEvent_time(Utils.getDate(json, "event_time"));

                // --- build tree: project-quotation-request-id -> business-id -> expression-of-interest...

                Map<ID.Business, ExpressionOfInterestData> businessToInterestMap = ret.get(expressionOfInterestData.getProject_quotation_request_id());
                if (businessToInterestMap == null) {
                    businessToInterestMap = new LinkedHashMap<>();
                    ret.put(expressionOfInterestData.getProject_quotation_request_id(), businessToInterestMap);
                }

                // put overwrites, so the last element for a given request and business wins.
                businessToInterestMap.put(expressionOfInterestData.getBusiness_id(), expressionOfInterestData);
            }
        }
        return ret;
    }
}
