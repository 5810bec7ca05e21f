/*
 * Pairs one business with a project name so that the businesses tied to a quotation request can be
 * shown as DisplayableItem rows. Instances come from the public constructor, from fromList, which
 * pairs every business with the request's project name, or from fromJson, which parses the
 * business with the given project and request ids. Every other getter forwards to the wrapped
 * business.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class ProjectQuotationRequestModelInSitu extends AbstractModel implements DisplayableItem {
    private Businesses_Model business;
    private String projectName;

    /**
     * Used only by fromJson, which fills both fields right after.
     */
    private ProjectQuotationRequestModelInSitu() {
    }

    public ProjectQuotationRequestModelInSitu(Businesses_Model business, String projectName) {
        this.business = business;
        this.projectName = projectName;
    }

    @Override
    public Long getPrimaryId() {
        // The row has no id of its own, so this is always null.
        return null;
    }

    /**
     * Only the project name is read from pqr. businesses must be non-null; the result is a Vector
     * with one row per business, in the same order.
     */
    public static List<ProjectQuotationRequestModelInSitu> fromList(List<Businesses_Model> businesses, ProjectQuotationRequestModel pqr) {
        return fromList(businesses, pqr.getProjectName());
    }

    private static List<ProjectQuotationRequestModelInSitu> fromList(List<Businesses_Model> businesses, String projectName) {
        List<ProjectQuotationRequestModelInSitu> list = new Vector<>();

        for (Businesses_Model b : businesses) {
            list.add(new ProjectQuotationRequestModelInSitu(b, projectName));
        }

        return list;
    }

    public Businesses_Model getBusiness() {
        return business;
    }

    public String getProject_name() {
        return projectName;
    }

    /**
     * These overloads forward to the business, keyed either by project or by quotation request;
     * every forwarding getter needs business to be non-null.
     */
    public ExpressionOfInterestStatus getExpression_of_interest_status(ID.Project projectId) {
        return business.getExpression_of_interest_status(projectId);
    }

    public ExpressionOfInterestStatus getExpression_of_interest_status(ID.QuotationRequest quoteReqId) {
        return business.getExpression_of_interest_status(quoteReqId);
    }

    public Date getExpression_of_interest_time(ID.Project projectId) {
        return business.getExpression_of_interest_time(projectId);
    }

    public Date getExpression_of_interest_time(ID.QuotationRequest quotationRequestId) {
        return business.getExpression_of_interest_time(quotationRequestId);
    }

    public Date getCreated_at() {
        return business.getCreated_at();
    }

    public int getRatings_count() {
        return business.getRatings_count();
    }

    public Integer getContractorNumberOfProjects() {
        return business.getContractorNumberOfProjects();
    }

    public String getName() {
        return business.getName();
    }

    public Boolean isNca_verified() {
        return business.isNca_verified();
    }

    public ID.Business getId() {
        return business.getId();
    }

    public static ProjectQuotationRequestModelInSitu fromJson(JSONObject j, ID.Project projectId, ID.QuotationRequest quoteReqId){
        ProjectQuotationRequestModelInSitu situ = new ProjectQuotationRequestModelInSitu();
        situ.business = Businesses_Model.fromJson(j, projectId, quoteReqId);
        // project_name is read from the same object the business was parsed from.
        situ.projectName= Utils.getString(j,"project_name");
        return situ;
    }
}
