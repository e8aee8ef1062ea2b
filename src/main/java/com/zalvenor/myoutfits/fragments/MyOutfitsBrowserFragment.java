/*
 * Shows the user's own outfit photos in a grid, filtered by the tags picked in the tag filter
 * dialog, by access type and optionally by hiding recently worn ones, then sorted by a saved
 * preference. loadFilteredPhotos is the single path that rebuilds the grid: it runs when the view
 * is created, after a sort option is picked, when the tag filter changes, and when the add or view
 * photo screens return OK. Photos are gathered first through the relations of each filtered tag,
 * then, if the untagged option is on, from all My Outfits photos with no relation at all. Each
 * rebuild reads filter and sort settings from preferences and gives the grid a fresh adapter over
 * the new list.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.AddPhotoActivity;
import com.zalvenor.myoutfits.activities.ViewPhotoActivity;
import com.zalvenor.myoutfits.adapters.SingleChoiceHighlightedAdapter;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements the tag filter listener so the TagFilterFragment opened from the filter button can
 * call onTagFilterChanged on this fragment.
 */
public class MyOutfitsBrowserFragment extends Fragment implements TagFilterFragment.TagFilterListener
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult reloads the grid for either
	 * one when the result is OK.
	 */
	private static final int REQUEST_ADD_PHOTO = 1;
	public static final int REQUEST_SHOW_PHOTO = 2;

	private OutfitPhotoListAdapter photoListAdapter;
	private GridView gridViewPhotos;

	public MyOutfitsBrowserFragment() {  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.fragment_my_outfits_browser, container, false);
		// initViews must run first, because loadFilteredPhotos sets its adapter on gridViewPhotos,
		// which is only assigned there.
		initViews( view ) ;
		loadFilteredPhotos();

		return view;
	}

	private void initViews( View rootView )
  {
		gridViewPhotos = (GridView)rootView.findViewById(R.id.gridViewPhotos);
		// The empty layout is shown instead of the grid whenever the adapter has zero items, for
		// example when the filters exclude every photo.
		gridViewPhotos.setEmptyView( rootView.findViewById(R.id.layoutEmptyPhotoList) );

	  // ==============================================================
	  // Floating Action Button: Add photo

	  FloatingActionButton fabAddPhoto = (FloatingActionButton) rootView.findViewById(R.id.fabAddPhoto);
	  fabAddPhoto.setOnClickListener(new View.OnClickListener()
	  {
		  @Override
		  public void onClick(View view)
		  {
			  Intent intent = new Intent(getActivity(), AddPhotoActivity.class );

			  // Started from the fragment rather than the activity, so the result is delivered to
			  // this fragment's onActivityResult.
			  startActivityForResult( intent, REQUEST_ADD_PHOTO );
		  }
	  });

	  // ==============================================================
	  // Sort

	  FloatingActionButton fabSortOutfits = (FloatingActionButton) rootView.findViewById(R.id.fabSortOutfits);
	  fabSortOutfits.setOnClickListener(new View.OnClickListener()
	  {
		  @Override
		  public void onClick(View view)
		  {
			  showSortByPopup();
		  }
	  });

	  // ==============================================================
	  // Filter Outfit

	  FloatingActionButton fabFilterPhoto = (FloatingActionButton) rootView.findViewById(R.id.fabFilterPhotos);
	  fabFilterPhoto.setOnClickListener(new View.OnClickListener()
	  {
		  @Override
		  public void onClick(View view)
		  {
			  // The dialog is given this fragment as its listener; commitAllowingStateLoss lets
			  // the transaction go through even after the activity's state was saved, where a
			  // plain commit would throw.
			  TagFilterFragment dialog = TagFilterFragment.newInstance(MyOutfitsBrowserFragment.this);
			  getActivity().getSupportFragmentManager().beginTransaction()
														 .add( dialog, TagFilterFragment.class.getSimpleName())
														 .commitAllowingStateLoss();
		  }
	  });
  }

	private void showSortByPopup()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // must be called before setContentView
		dialog.setContentView(R.layout.dialog_sort_outfits);

		SharedPreferences sharedPref = getActivity().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
		// When no sort option was ever saved, shuffle is the default, the same default
		// loadFilteredPhotos uses.
		String sortByPrefValue = sharedPref.getString( Constants.PREF_KEY_MY_OUTFITS_SORT_BY, getActivity().getString(R.string.pref_my_outfits_sort_by_option_shuffle) );


		// Extract current sort option selection's position and highlighted item in list
		String[] sortOptionValues = getResources().getStringArray(R.array.pref_my_outfits_sort_by_values);
		// indexOf returns -1 when the saved value is not among the values, and max clamps it to 0;
		// for example an unknown saved value gives -1, so the first option is highlighted.
		int position = Math.max(  Arrays.asList(sortOptionValues).indexOf(sortByPrefValue), 0  ); // Falls back to the first option

		// Titles are shown while values are stored, so the titles and values arrays must have the
		// same length and order; position from the values array is used to highlight a title.
		String[] sortOptionTitles = getResources().getStringArray(R.array.pref_my_outfits_sort_by_titles);
		List<String> sortOptionTitleList = Arrays.asList(sortOptionTitles);
		ListView listViewSortBy = (ListView)dialog.findViewById(R.id.listViewSortOutfitsBy);

		SingleChoiceHighlightedAdapter sortOptionsAdapter = new SingleChoiceHighlightedAdapter( sortOptionTitleList );

		listViewSortBy.setAdapter(sortOptionsAdapter);
		sortOptionsAdapter.setSelectedItem( position );
		listViewSortBy.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// The clicked row's position indexes the values array, which works only because it
				// lines up with the titles array shown in the list.
				String[] sortOptionValues = getResources().getStringArray(R.array.pref_my_outfits_sort_by_values);
				SharedPreferences sharedPref = getActivity().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);

				// set the new sort option preference value and save it to preferences file
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString( Constants.PREF_KEY_MY_OUTFITS_SORT_BY, sortOptionValues[position] );
				// apply updates the in-memory preferences at once and writes to disk later, so the
				// loadFilteredPhotos call below already reads the new sort value.
				editor.apply();

				loadFilteredPhotos();
				dialog.dismiss();
			}
		});

		dialog.show();
	}


  /********************************************************************************************************************************************
	 * LIFECYCLE																																				                  *
	 * *************/
  @Override
  public void onResume()
  {
	  super.onResume();
	  Analytics.reportScreenView("My Outfits");
  }

	/********************************************************************************************************************************************
	 * HELPER FUNCTIONS																																				    *
	 * *************/
	private void loadFilteredPhotos()
	{
		// Duplicates are kept out with contains, which relies on OutfitPhoto's equals, so a photo
		// reached through two filtered tags is added once.
		List<OutfitPhoto> listPhotos = new ArrayList<>();
		boolean shouldHideRecentlyWorn = PrefUtils.getShouldHideRecentlyWorn(getActivity());
		OutfitAccessType accessType = PrefUtils.getAccessTypeToFilterBy(getActivity());

		List<Tag> tagsInFilter = DbManager.getInstance().getTagRepo().getTagsInFilter();
		for ( Tag tag : tagsInFilter )
		{
			List<PhotoTagRelation> photoTagRelations = tag.getPhotoTagRelationList();

			for ( PhotoTagRelation ptr : photoTagRelations )
			{
				// Extract photo and apply the filters
				OutfitPhoto photo = ptr.getOutfitPhoto();
				// A photo passes when it is not yet listed, when hiding is off or it was not
				// recently worn, and when the access type is ALL or its value equals the photo's
				// access value.
				if ( listPhotos.contains( photo ) == false
						 && (  shouldHideRecentlyWorn == false || wasRecentlyWorn( photo ) == false )
						 && (  accessType == OutfitAccessType.ALL || accessType.getValue() == photo.getAccess().intValue() )
				   )
				{
					listPhotos.add( photo );
				}
			}
		}

		// Now add untagged photos as well
		boolean isUntaggedOptionChecked = PrefUtils.getIsUntaggedPhotosOptionChecked( getActivity() );
		// Untagged photos are appended after the tagged ones; their final position is set by the
		// sort that follows.
		if ( isUntaggedOptionChecked )
		{
			addUntaggedPhotosToList( listPhotos, shouldHideRecentlyWorn, accessType );
		}

		// Sort list by the saved sort preference
		SharedPreferences sharedPref = getActivity().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
		String sortByPrefValue = sharedPref.getString( Constants.PREF_KEY_MY_OUTFITS_SORT_BY, getActivity().getString(R.string.pref_my_outfits_sort_by_option_shuffle) );
		// The return value is not used, so the list is rearranged in place before the adapter
		// wraps it.
		OutfitPhoto.sortList( listPhotos, sortByPrefValue );

		// Update the adapter
		if ( photoListAdapter != null )
		{
			// The previous adapter is told its data is invalid before it is replaced by a new one
			// below.
			photoListAdapter.notifyDataSetInvalidated();
		}
		photoListAdapter = new OutfitPhotoListAdapter( listPhotos ); // Create new adapter
		gridViewPhotos.setAdapter( photoListAdapter );
	}

  /**
   * Helper function for adding all photos in "My Outfits" that have no tag. These are filtered out of above process.
   */
	private void addUntaggedPhotosToList(List<OutfitPhoto> listPhotos, boolean shouldHideRecentlyWorn, OutfitAccessType accessType )
	{
		// Get all photoTagRelations
		List<PhotoTagRelation> photoTagRelationList = DbManager.getInstance().getPhotoTagRelationRepo().getAllPhotoTagRelations();
		// Get all photos in My Outfits
		List<OutfitPhoto> allOutfitPhotos = DbManager.getInstance().getOutfitPhotoRepo().getAllMyOutfitPhotos();

		// Every photo is checked against every relation, so the cost grows with photos times
		// relations.
		for ( OutfitPhoto photo : allOutfitPhotos )
		{
			boolean isTagged = false;

			for ( PhotoTagRelation ptr : photoTagRelationList )
			{
				// If this ptr refers to the photo, the photo is tagged and it does not qualify
				if ( ptr.getPhotoId().equals( photo.getPhotoId() ) )
				{
					isTagged = true;
					break;
				}
			}

			// Add only if untagged, not currently in listPhotos and qualifies
			if ( isTagged == false && listPhotos.contains( photo ) == false
					 && (  shouldHideRecentlyWorn == false || wasRecentlyWorn( photo ) == false )
					 && (  accessType == OutfitAccessType.ALL || accessType.getValue() == photo.getAccess().intValue() )
				 )
			{
				listPhotos.add( photo );
			}
		}
	}

	/**
	 * Returns whether or not photo "was recently worn".
	 * <br/>RESULT:<br/>
	 * <code>
	 * TRUE      :  Last worn within the preferred duration set by user
	 * <br/>FALSE     :  Never worn, or last worn outside the preferred duration set by user
	 * </code>
	 */
	private boolean wasRecentlyWorn(OutfitPhoto photo)
	{
		boolean result = false;

		if ( photo.getLastWorn() != null )
		{
			long timeWorn = photo.getLastWorn();
			long currentTime =  System.currentTimeMillis();
			// Integer division truncates partial days: a photo worn 36 hours ago gives 1 day.
			int daysSinceLastWorn = (int)(( currentTime - timeWorn ) / DateUtils.DAY_IN_MILLIS);

			int maxPreferredDurationInDays = PrefUtils.getLastWornDurationPreference( getActivity() );
			// Strictly greater: with a preference of 7 days, 6 days since wearing is recent and 7
			// is not; a last worn time in the future gives negative days and counts as recent.
			if ( maxPreferredDurationInDays - daysSinceLastWorn > 0 ) // Is less than preferred time frame
			{
				result = true;
			}
		}

		return result;
	}

  /********************************************************************************************************************************************
	 * INTERFACE CALLBACKS																																		    *
	 * ********************/

	/** Callback from the tag filter Fragment, called whenever the tag filter changes */
	@Override
	public void onTagFilterChanged()
	{
		// Any filter change rebuilds the grid from scratch with the current tag selection.
		loadFilteredPhotos();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reload photos when an add or view photo request returned OK
		if ( resultCode == Activity.RESULT_OK && ( requestCode == REQUEST_ADD_PHOTO || requestCode == REQUEST_SHOW_PHOTO ) )
		{
			loadFilteredPhotos();
		}
	}

  /********************************************************************************************************************************************
   * INNER CLASS																																								  *
   * *************																																								  *
   * Adapter extension  ( ArrayAdapter<OutfitPhoto> )																															  *
   ********************************************************************************************************************************************/
  private class OutfitPhotoListAdapter extends ArrayAdapter<OutfitPhoto>
  {
	  OutfitPhotoListAdapter( List<OutfitPhoto> list )
	  {
		  // The layout id is given to the base class, but getView inflates grid_item_photo itself
		  // and never calls the base getView.
		  super( getActivity(), R.layout.grid_item_photo, list );
	  }

	  //==============================================================================================================================================
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  final OutfitPhoto outfitPhoto = getItem(position);
		  OutfitPhotoViewHolder holder;

		  // Only new rows inflate and look up their child views; recycled rows reuse the holder
		  // stored in their tag.
		  if (convertView == null)
		  {
			  // Inflate the layout for vh
			  convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.grid_item_photo, parent, false);

			  holder = new OutfitPhotoViewHolder();

			  holder.img = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
			  holder.layoutPhotoContainer = (ViewGroup)convertView.findViewById(R.id.layoutPhotoContainer);
			  holder.textViewLikes = (TextView)convertView.findViewById(R.id.textViewLikes);
			  holder.textViewComments = (TextView)convertView.findViewById(R.id.textViewComments);
			  holder.textViewViews    = (TextView)convertView.findViewById(R.id.textViewViews);
			  convertView.setTag(holder);
		  }
		  else
		  {
			  // Recycle existing view
			  holder = (OutfitPhotoViewHolder) convertView.getTag();
		  }

		  // Put photo url into the image
		  String url = outfitPhoto.getThumbnailUrl();
		  // Glide loads the thumbnail into the recycled image view, showing the placeholder while
		  // loading and the not-found image if the load fails.
		  Glide
				.with(getActivity())
				.load(url)
				.centerCrop()
				.placeholder( getActivity().getApplicationContext().getResources().getDrawable(R.drawable.default_empty_photo) )
				.error( getActivity().getApplicationContext().getResources().getDrawable(R.drawable.img_not_found) )
				.into( holder.img );

		  // The listener is set again on every bind, so a recycled row opens the photo it now
		  // shows rather than the one it showed before.
		  holder.layoutPhotoContainer.setOnClickListener( new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View v)
			  {
				  // Show the photo
					Intent intent = new Intent(getActivity(), ViewPhotoActivity.class );
				  // The photo travels as an intent extra, and the result returns under
				  // REQUEST_SHOW_PHOTO so a change there reloads the grid.
				  intent.putExtra( ViewPhotoActivity.EXTRA_OUTFIT_PHOTO, outfitPhoto);
				  startActivityForResult( intent, REQUEST_SHOW_PHOTO );
			  }
		  });

		  // With Locale.US the grouping flag uses commas, so 12345 views show as 12,345 whatever
		  // the device locale is.
		  holder.textViewViews.setText( String.format(Locale.US, "%,d", outfitPhoto.getViews() ) );
		  holder.textViewComments.setText( String.format(Locale.US, "%,d", outfitPhoto.getComments() ) );
		  holder.textViewLikes.setText( String.format(Locale.US, "%,d", outfitPhoto.getLikes() ) );

		  return convertView;
	  }

	  //==============================================================================================================================================
	  private class OutfitPhotoViewHolder
	  {
		  ImageView img;
		  ViewGroup layoutPhotoContainer;
		  TextView textViewLikes;
		  TextView textViewComments;
		  TextView textViewViews;
	  }
  }
}
