/*
 * Groups a titled list of quotation models under an optional quotation id so the group can be
 * shown as one displayable item. getPrimaryId returns null while no id is set, and the list is
 * read and written through getAds and setAds.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.ArrayList;

public class QuotationsGeneralModel extends AbstractModel implements DisplayableItem{
	private ID.Quotation id;
	private ArrayList<Quotations_Model> suggestions;
	private String title;

	@Override
	public Long getPrimaryId() {
		return (id == null)? null : id.val();
	}
	public QuotationsGeneralModel(){

	}

	/**
	 * The message argument is ignored; the result is the same as the no-argument constructor.
	 */
	public QuotationsGeneralModel(String topMessage){
	}

	public ID.Quotation getId() {
		return id;
	}

	public void setId(ID.Quotation id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<Quotations_Model> getAds() {
		return suggestions;
	}

	public void setAds(ArrayList<Quotations_Model> suggestions) {
		this.suggestions = suggestions;
	}
}
