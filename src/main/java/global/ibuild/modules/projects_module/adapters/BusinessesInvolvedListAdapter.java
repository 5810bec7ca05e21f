/*
 * Renders each involved business of a project as a card in a delegate-based RecyclerView list.
 * isForViewType claims Businesses_Involved_Model items, onCreateViewHolder inflates the shared row
 * layout into an itemViewHolder, and onBindViewHolder casts the item and hands it to bindData.
 * bindData fills in the title, avatar, skills, role and ratings, and tints the rating stars. It
 * then wires a row click that stores the contractor id in the SessionManager singleton and opens
 * ContractorProfileActivity with the id and name as extras. The adapter's context is shared by
 * binding, the holder's font setup and every launched intent.
 */
package global.ibuild.modules.projects_module.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.models.Businesses_Involved_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class BusinessesInvolvedListAdapter
										implements
										AdapterDelegate<List<DisplayableItem>>
{

	/**
	 * Used for strings, colors, the app font, image loading and starting activities, and kept for
	 * the adapter's whole lifetime.
	 */
	private Context _context;
	private SessionManager _sessionManager;

	BusinessesInvolvedListAdapter(
									ProjectsAppAdapter UserprojectsAppAdapter,
									Context mycontext)
	{
		this._context = mycontext;
		
		// Binding and row clicks both write the id of the business being viewed into this shared
		// session object.
		_sessionManager = SessionManager.session();
		
		DisplayImageOptions options =
										new DisplayImageOptions.Builder()
												.showImageOnLoading(R.drawable.ibuild_default)
												.showImageForEmptyUri(R.drawable.ibuild_default)
												.showImageOnFail(R.drawable.ibuild_default)
												.cacheInMemory(true)
												.cacheOnDisk(true)
												.considerExifParams(true)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.build();
	}

	@Override
	public boolean isForViewType(List<DisplayableItem> items, int position)
	{
		// Must be true only for items that onBindViewHolder can cast to Businesses_Involved_Model;
		// any other item would make that cast throw ClassCastException.
		return (items.get(position) instanceof Businesses_Involved_Model);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
																parent)
	{
		return onCreateSpineViewHolder(parent,
										1);
	}

	@Override
	public void onBindViewHolder(List<DisplayableItem> items,
			int position,
			RecyclerView.ViewHolder holder)
	{
		itemViewHolder _ItemViewHolder =
										((itemViewHolder) holder);
		// The model is stored on the holder as well as passed to bindData, so the holder keeps the
		// item it last showed.
		_ItemViewHolder.currentlySelectedItemOriginal =
										((Businesses_Involved_Model) items.get(position));

		Utils.LogI("SEARCH ADAPTER",
				"DATA BINDING: " + position);

		bindData(_ItemViewHolder,
					_ItemViewHolder.currentlySelectedItemOriginal,
					position);
	}

	private RecyclerView.ViewHolder onCreateSpineViewHolder(
			ViewGroup parent,
			int layout_id)
	{
		// attachToRoot is false because RecyclerView adds the row itself; parent is still passed
		// so the row's layout params are resolved against it.
		View view =
					LayoutInflater.from(parent.getContext())
							.inflate(R.layout.list_row_all_items_list,
										parent,
										false);
		
		RecyclerView.ViewHolder itemHolder =
					new itemViewHolder(view);
		return itemHolder;
	}

	private void bindData(
			RecyclerView.ViewHolder
						b,
			final
			Businesses_Involved_Model currentlySelectedItem,
			int pos)
	{
		itemViewHolder
						mViewHolder =
											(itemViewHolder) b;
		// A null or empty name hides the title entirely instead of leaving a blank line.
		if ((currentlySelectedItem.getContractorName() != null)
				&& (!TextUtils.isEmpty(currentlySelectedItem.getContractorName())))
		{
			mViewHolder.itemTitle.setText(Utils.cleanUpName(currentlySelectedItem.getContractorName()));
			mViewHolder.itemTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewHolder.itemTitle.setVisibility(View.GONE);
		}
		
		{
			// The info line is hidden for every item of this row type.
			mViewHolder.itemInfo.setVisibility(View.GONE);
		}

		{
			// The value from Utils.getRandom over {10, 20, 30} is wrapped in red font markup, e.g.
			// 20 gives "<font color=#F44336>20 Minutes</font>", which Html.fromHtml renders inside
			// the replies-in string; responseTime is set to GONE later in this method.
			String _randomMinutes =
										"<font color=#F44336>"
												+ Utils.getRandom(new int[] { 10,
														20,
														30 })
												+ " Minutes</font>";

			mViewHolder.responseTime.setText(Html.fromHtml(_context.getString(R.string.replies_in_about_time_with_arg,
					_randomMinutes)));
		}
		mViewHolder.itemImgLayout.setVisibility(View.VISIBLE);
		mViewHolder.itemImg.setVisibility(View.VISIBLE);
		// Business Image
		if (currentlySelectedItem.getContractorAvatar().length() > 0)
		{
			Utils.getPicasso(_context)
							.load(currentlySelectedItem.getContractorAvatar())
							.placeholder(R.drawable.ibuild_default)
							.into(mViewHolder.itemImg);

			mViewHolder.itemImgLayout.setVisibility(View.VISIBLE);
			mViewHolder.itemImg.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewHolder.itemImg.setImageResource(R.drawable.ibuild_default);
			mViewHolder.itemImgLayout.setVisibility(View.VISIBLE);
			mViewHolder.itemImg.setVisibility(View.VISIBLE);
		}
		
		{
			// An empty skills string sets a General contractor text but hides the view. Non-empty
			// skills are wrapped in dark-red font markup and passed through Utils.noAmpersands
			// before being shown.
			if (currentlySelectedItem.getContractorSkills().equals(""))
			{
				mViewHolder.description.setText(Utils.noAmpersands("<font color=#cc002b>General contractor</font>"));
				mViewHolder.description.setVisibility(View.GONE);
			}
			else
			{
				String _contrator_skills =
											"<font color=#cc002b>"
													+ (currentlySelectedItem.getContractorSkills())
													+ "</font>";
				mViewHolder.description.setText(Utils.noAmpersands(_contrator_skills));
				mViewHolder.description.setVisibility(View.VISIBLE);
			}
		}

		{
			// An empty role hides the field here, but the block below makes it visible again, so
			// the text set here is displayed for empty roles. A non-empty role is inserted into
			// involved_as_with_arg and rendered by Html.fromHtml.
			if (currentlySelectedItem.getRoleInProject().equals(""))
			{
				mViewHolder.involvementRoles.setText(Utils.noAmpersands("<font color=#cc002b>General Involvement</font>"));
				mViewHolder.involvementRoles.setVisibility(View.GONE);
			}
			else
			{
				String _roles =
								"<font color=#cc002b>"
										+ (currentlySelectedItem.getRoleInProject())
										+ "</font>";
				mViewHolder.involvementRoles.setText(Html.fromHtml(_context.getString(R.string.involved_as_with_arg,
						Utils.noAmpersands(_roles))));
				mViewHolder.involvementRoles.setVisibility(View.VISIBLE);
			}
		}

		{
			// Runs after both role branches, so involvementRoles is visible for every item
			// whichever branch ran above.
			mViewHolder.involvementRoles.setVisibility(View.VISIBLE);
		}
		
		// The contractor's rating and rater count are passed to Utils.setRatings together with
		// every rating-related view of the row.
		Utils.setRatings(_context,
						mViewHolder.ratingBar,
						mViewHolder.txtRatingValue,
						mViewHolder.ratingValueText,
						mViewHolder.ratingsCounterText,
						mViewHolder.ratingValueLayout,
						mViewHolder.ratingTextTagLayout,
						mViewHolder.ratingTextTag,
						currentlySelectedItem.getContractorRating(),
						currentlySelectedItem.getContractorRatersNumber());

		{
			// A RatingBar progress drawable is a LayerDrawable whose layers 0, 1 and 2 are
			// background, secondary progress and progress. Filled stars are tinted black,
			// secondary ones grey and empty ones color_whitescrapped. The cast and indices depend
			// on the row's RatingBar using such a three-layer drawable.
			LayerDrawable _stars =
									(LayerDrawable) mViewHolder.ratingBar.getProgressDrawable();
			setRatingStarColor(_stars.getDrawable(2),
					ContextCompat.getColor(_context,
							R.color.color_black));
			setRatingStarColor(_stars.getDrawable(1),
					ContextCompat.getColor(_context,
							R.color.color_grey));
			setRatingStarColor(_stars.getDrawable(0),
					ContextCompat.getColor(_context,
							R.color.color_whitescrapped));
		}
		mViewHolder.verificationBudge.setVisibility(View.GONE);
		// Labels are collected in order: index 0 goes to leftButton and index 1 to rightButton.
		// Both entries are always added, so the size checks take the two-button path: size 2 sets
		// both labels and shows the bottom layout.
		List<String> items =
							new ArrayList<String>();

		mViewHolder.responseTime.setVisibility(View.GONE);
		items.add(_context.getString(R.string.view_profile));

		items.add(_context.getString(R.string.request_quotation));

		if (items.size() == 0)
		{
			mViewHolder.bottomButtonsLayout.setVisibility(View.GONE);
		}
		else
		{
			mViewHolder.leftButton.setText(items.get(0));
			if (items.size() > 1)
			{
				mViewHolder.rightButton.setText(items.get(1));
				mViewHolder.rightButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mViewHolder.rightButton.setVisibility(View.GONE);
			}
			mViewHolder.bottomButtonsLayout.setVisibility(View.VISIBLE);
		}

		// Wires the whole-row click, and also records this contractor's id in the session while
		// binding.
		itemTitleClick(mViewHolder,
						currentlySelectedItem);
		
		mViewHolder.deliveryTimeInfo.setVisibility(View.GONE);
		// These run after the label setup, so both buttons end up hidden while bottomButtonsLayout
		// stays visible; without these lines the two labels set above would show.
		mViewHolder.leftButton.setVisibility(View.GONE);
		mViewHolder.rightButton.setVisibility(View.GONE);
	}

	private void setRatingStarColor(Drawable
															drawable,
			int color)
	{
		// On API 21 and up the star is tinted through DrawableCompat. Older versions use an SRC_IN
		// color filter, which keeps the star's alpha shape and replaces its color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			DrawableCompat.setTint(drawable,
									color);
		}
		else
		{
			drawable.setColorFilter(color,
									PorterDuff.Mode.SRC_IN);
		}
	}

	private void itemTitleClick(final itemViewHolder mViewHolder,
			final Businesses_Involved_Model _model)
	{

		setSessionData(_model);

		// A new listener is attached on every bind, replacing the one from the row's previous
		// item. It captures _model, so a click always acts on the item bound last.
		mViewHolder.itemsWholeLinearLayout.setOnClickListener(new IbuildClickListener(this,
				new Object[] { mViewHolder,
						_model })
		{

			@Override
			public void Click(View view)
			{
				// The id is stored in the session and its val() is sent as the business_id extra,
				// so it is available both from the session and from the intent.
				_sessionManager.setBusinessBeingViewedId(
						_model.getContractorId());
				
				
				Intent _intent = Utils.Intent(
															_context,
															ContractorProfileActivity.class);

				Utils.putIntentExtra(
											_intent,
											ExtrasTag.business_id,
											_model.getContractorId().val());
				Utils.putIntentExtra(
											_intent,
											ExtrasTag.business_name,
											_model.getContractorName());
				
				
				Utils.startActivity(	_context,
											_intent);
			}
		});
	}

	/**
	 * Non-static inner class: it reads the outer adapter's _context for the app font, so it can
	 * only be created through an adapter instance.
	 */
	class itemViewHolder
								extends
								RecyclerView.ViewHolder
	{
		
		
		ProgressDialog pDialog;
		
		/**
		 * Field initializers run after super(rowView) has set itemView, so these findViewById
		 * calls see the inflated row. The IDs must exist in list_row_all_items_list, or the
		 * setTypeface calls in the constructor hit null.
		 */
		iBUILDTextView	itemTitle =
										(iBUILDTextView) itemView.findViewById(R.id.item_title);
		iBUILDTextView responseTime =
										(iBUILDTextView) itemView.findViewById(R.id.reponse_time);
		
		iBUILDTextView				description =
										(iBUILDTextView) itemView.findViewById(R.id.item_details);
		iBUILDTextView				itemInfo =
										(iBUILDTextView) itemView.findViewById(R.id.item_info);
		iBUILDTextView				involvementRoles =
										(iBUILDTextView) itemView.findViewById(R.id.item_details_categories);
		iBUILDTextView				deliveryTimeInfo =
										(iBUILDTextView) itemView.findViewById(R.id.item_info_two);
		iBUILDTextView				itemStatus =
										(iBUILDTextView) itemView.findViewById(R.id.item_status);

		CardView				itemImgLayout;
		LinearLayout		itemsWholeLinearLayout;
		ImageView				itemImg,
												verificationBudge;

		iBUILDButton			leftButton,
												rightButton;
		LinearLayout		bottomButtonsLayout;

		private iBUILDTextView					txtRatingValue;
		private RatingBar				ratingBar;
		private RelativeLayout		ratingLayout;
		iBUILDTextView ratingValueText;
		iBUILDTextView ratingTextTag;
		iBUILDTextView ratingsCounterText;
		
		
		
		LinearLayout ratingValueLayout;
		
		LinearLayout ratingTextTagLayout;

		private Businesses_Involved_Model	currentlySelectedItemOriginal;

		itemViewHolder(View
								rowView)
		{
			super(rowView);
			
			// The image card, image and rating layout start hidden; bindData makes the card and
			// image visible again for each item.
			itemImgLayout = (CardView) itemView.findViewById(R.id.item_image_layout);
			itemImgLayout.setVisibility(View.GONE);

			itemsWholeLinearLayout = (LinearLayout) itemView.findViewById(R.id.items_whole_layout);
			
			itemImg = (ImageView) itemView.findViewById(R.id.item_image);
			verificationBudge = (ImageView) itemView.findViewById(R.id.verification_badge_image);
			leftButton = (iBUILDButton) itemView.findViewById(R.id.call_customer);
			rightButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
			bottomButtonsLayout = (LinearLayout) itemView.findViewById(R.id.bottom_buttons_layout);
			itemImg.setVisibility(View.GONE);

			txtRatingValue = (iBUILDTextView) itemView.findViewById(R.id.item_rating);
			ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
			ratingLayout = (RelativeLayout) itemView.findViewById(R.id.rating_lyt);
			ratingLayout.setVisibility(View.GONE);

            ratingValueText = (iBUILDTextView) itemView.findViewById(R.id.rating_value_text);
            ratingTextTag = (iBUILDTextView) itemView.findViewById(R.id.rating_text_tag);
            ratingsCounterText = (iBUILDTextView) itemView.findViewById(R.id.ratings_number_text);

			ratingValueLayout = (LinearLayout) itemView.findViewById(R.id.ratingvaluelayout);

			ratingTextTagLayout = (LinearLayout) itemView.findViewById(R.id.ratingtexttaglayout);

			// A single font lookup is applied to every text view and button in the row.
			Typeface mFont = AppConfig.getAppFont(_context);

			itemTitle.setTypeface(mFont);

			description.setTypeface(mFont);
			itemInfo.setTypeface(mFont);
			itemStatus.setTypeface(mFont);
			txtRatingValue.setTypeface(mFont);
			deliveryTimeInfo.setTypeface(mFont);

			ratingsCounterText.setTypeface(mFont);

			ratingTextTag.setTypeface(mFont);

			ratingValueText.setTypeface(mFont);

			leftButton.setTypeface(mFont);
			rightButton.setTypeface(mFont);
			
			responseTime.setTypeface(mFont);
			
			involvementRoles.setTypeface(mFont);
		}
	}

	/**
	 * Opens the shared main activity with the given name
	 */
	public void openActivity(String type)
	{
		// The type string is the only extra sent to SharedMainActivity, under ExtrasTag.name.
		Intent _intent = Utils.Intent(
				_context,
				SharedMainActivity.class);
		
		Utils.putIntentExtra(_intent,
				ExtrasTag.name,
				type);

		Utils.startActivity(_context,
				_intent);
	}

	public void resetItems(List<Businesses_Involved_Model> newRequestPlansDataSet)
	{
	}

	private void setSessionData(Businesses_Involved_Model model)
	{
		// Runs on every bind, so the session holds the most recently bound row's id until a click
		// overwrites it with the clicked row's id.
		_sessionManager.setBusinessBeingViewedId(model.getContractorId());
	}
}
