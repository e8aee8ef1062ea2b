package com.zalvenor.myoutfits.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.customviews.SlidingTabLayout;
import com.zalvenor.myoutfits.utilities.ResourcesUtils;

public class HomeFragment extends Fragment
{
    /**
     * The tab position constants are shared by getItem and getPageTitle, and getCount must equal
     * the number of positions defined here.
     */
    private static final int MY_OUTFITS_TAB_POSITION = 0;
	private static final int PUBLIC_GALLERY_TAB_POSITION = 1;

	private SlidingTabLayout tabs;
	private OutfitBrowserAdapter mAdapter;

	public HomeFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		tabs = (SlidingTabLayout)view.findViewById(R.id.tabs);

		/** Set whether the tab strip should fill the screen */
		tabs.setDistributeEvenly(true);

		/** Sets the color to be applied to the selected tab indicator bar */
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
		{
			@Override
			public int getIndicatorColor(int tabIndex)
			{
				// Every tab gets the same indicator color, read from the activity theme's
				// appColorPrimaryDark attribute on each call.
				return ResourcesUtils.getAttributedColor(getActivity(), R.attr.appColorPrimaryDark);
			}
		});

		// Initialize the ViewPager and set an adapter
		resetViewPagerAndAdapter(view);

		return view;
	}

	/**
	 * Creates an OutfitBrowserAdapter for the outfit browser and sets up the ViewPager and the tab strip with it
	 * @param rootView the inflated root view holding the ViewPager
	 */
	private void resetViewPagerAndAdapter(View rootView)
	{
		// The tab fragments are added to this fragment's child manager, so they go and come back
		// with this fragment's view.
		mAdapter = new OutfitBrowserAdapter(getChildFragmentManager());

		final ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.viewPagerOutfitBrowser);
		viewPager.setAdapter(mAdapter);

		// Attach the ViewPager to the tab strip
		tabs.setViewPager(viewPager);
	}


	/*/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/********************************************************************************************************************************************
	 *  CUSTOM ADAPTER																																		*
	 *******************************************************************************************************************************************/

	/**
	 * Arrangement of browser tabs viewed when browsing outfits.
	 */
	public class OutfitBrowserAdapter extends FragmentPagerAdapter
	{
		private MyOutfitsBrowserFragment myOutfitsBrowserFragment;
		private PublicGalleryFragment publicGalleryFragment;

		OutfitBrowserAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int index)
		{
			// An index outside the two tab positions returns null.
			Fragment returnFragment = null;

			switch (index)
			{
				case MY_OUTFITS_TAB_POSITION :
					// Each tab fragment is created on its first request and then reused by this
					// adapter instance.
					if     ( myOutfitsBrowserFragment == null  )  { myOutfitsBrowserFragment = new MyOutfitsBrowserFragment(); }
					returnFragment = myOutfitsBrowserFragment;
					break;
				case PUBLIC_GALLERY_TAB_POSITION :
					if     ( publicGalleryFragment == null  )  { publicGalleryFragment = new PublicGalleryFragment(); }
					returnFragment = publicGalleryFragment;
					break;
			}

			return returnFragment;
		}

		/** There are two tabs: My Outfits and Public Gallery */
		@Override
		public int getCount()
		{
			// This must match the number of tab position constants handled in getItem and
			// getPageTitle.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// A position without a case gets a null title.
			String title = null;

			switch ( position )
			{
				case MY_OUTFITS_TAB_POSITION       :  title = getString(R.string.tab_outfit_browser_my_outfits) ;  break;
				case PUBLIC_GALLERY_TAB_POSITION   :  title = getString(R.string.tab_outfit_browser_public_gallery) ;  break;
			}

			return title;
		}
	}

}
