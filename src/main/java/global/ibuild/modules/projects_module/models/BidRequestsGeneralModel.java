/*
 * Pairs a section title with its bid request list. The fields are final, but the list is stored as
 * passed, so the caller's later changes to it show through.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.ArrayList;

/**
 * A titled group of bid requests shown as one dashboard section.
 */
public class BidRequestsGeneralModel implements DisplayableItem {
	private final String title;
	private final ArrayList<ProjectQuotationRequestModel> ads;

	public BidRequestsGeneralModel(String title, ArrayList<ProjectQuotationRequestModel> ads) {
		this.title = title;
		this.ads = ads;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<ProjectQuotationRequestModel> getAds() {
		return ads;
	}
}
