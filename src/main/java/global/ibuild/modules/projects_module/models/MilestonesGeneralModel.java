package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.ArrayList;

/**
 * A titled group of milestones shown as one section of a project dashboard.
 */
public class MilestonesGeneralModel implements DisplayableItem {
	private String title;
	private ArrayList<Milestones_Model> ads;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<Milestones_Model> getAds() {
		return ads;
	}

	public void setAds(ArrayList<Milestones_Model> ads) {
		this.ads = ads;
	}
}
