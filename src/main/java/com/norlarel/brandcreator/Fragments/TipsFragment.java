/*
 * Shows a four-page tips pager. Pages 0 to 2 are image slides loaded from assets, and page 3 is a
 * frame that hosts a child media-player fragment playing a bundled video while that page is
 * selected. The adapter creates the frame lazily and playVideo and removeVideoFrame share it,
 * while csMediaPlayerFragment tracks the one player currently added. The close icon and the end of
 * the video both remove the player and then call tipsScreenClosed on a listener, which comes from
 * the parent fragment or activity at attach time or from setPageInterface.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlarel.brandcreator.R;

import java.io.IOException;
import java.io.InputStream;

public class TipsFragment extends Fragment implements MyMediaPlayer.MyVideoListener{
	
	
	/************************************************************************************************************ 
	 *  NORMAL VARIABLES
	 ************************************************************************************************************/
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1 = null;
    private String mParam2 = null;

    // UI Elements
	private ImageView csCloseImg = null;
	private ImageView csLogoImg = null;
	/**
	 * Non-null only between playVideo assigning a player and removeVideoFrame removing it.
	 */
	private MyMediaPlayer csMediaPlayerFragment = null;
	
	// PageView
	private ViewPager csPager = null;
    
    // Other
    private View csMainView = null;
    /**
     * A value given through setPageInterface survives onAttach unless the parent fragment or the
     * activity implements the interface.
     */
    private TipsPageInterface csSelfListener = null;
    
    
    /**
     * 
     *  CALLBACKS FOR MEDIA PLAYER
     *  
     */
    @Override
    public void mediaPlayerViewCreated() {
    }
    
    @Override
    public void videoPrepared() {
    }
    
    @Override
    public void videoReachEnd() {
    	// Reaching the end of the video closes the tips screen, the player first, as the close icon does.
    	if(csSelfListener != null){
    		removeVideoFrame();
    		csSelfListener.tipsScreenClosed();
    	}
    }
    
	
    /** 
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 * 
	 * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TipsFragment.
	 */
    public static TipsFragment newInstance(String param1, String param2) {
        TipsFragment fragment = new TipsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    public TipsFragment() {
        // Required empty public constructor
    }
    
    

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        csMainView = inflater.inflate(R.layout.fragment_tips, container, false);
        csVideoFrame = null; // a frame kept from an earlier view is still a child of that view's pager
        getFragmentResources();
        return csMainView;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // Listener
        if(getParentFragment() != null && getParentFragment() instanceof TipsPageInterface){
        	csSelfListener = (TipsPageInterface)getParentFragment();
        }
        else if(getActivity() instanceof TipsPageInterface){
        	csSelfListener = (TipsPageInterface)getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    private void getFragmentResources(){
    	csCloseImg = (ImageView) csMainView.findViewById(R.id.Tips_cancelIcon);
    	csLogoImg = (ImageView) csMainView.findViewById(R.id.Tips_logoImg);
    	csPager = (ViewPager) csMainView.findViewById(R.id.Tips_pager);	
    	
    	csCloseImg.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				doPrint("listener callback inside coming");
				if(csSelfListener != null){
					removeVideoFrame();
					csSelfListener.tipsScreenClosed();
				}
			}
		});
    	// The adapter uses the activity as its context both for creating the page views and for
    	// reading assets.
    	csPager.setAdapter(new MyPagerAdapter(getActivity()));
    	csPager.addOnPageChangeListener(pageChangeListener);
    
    }
    
    private void doPrint(String sMessage){
		// A null message is replaced with a placeholder so the log call always gets text.
		if(sMessage == null) sMessage = "Sample message";
		
		System.out.print("----> "+sMessage);
		Log.v("---->", ""+sMessage);
	}
    
    /**
     * Can be called before attach. onAttach then replaces the listener only when it finds an
     * implementing parent or activity.
     */
    public void setPageInterface(TipsPageInterface listener){
    	csSelfListener = listener;
    }
    
    
    
    
    /**
     * Pager Change Listener
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int pagerPosition) {
			// Every page other than 3 shows the logo and removes any player, so swiping from page
			// 3 to page 2 stops the video. Page 3 hides the logo and starts the video.
			if(pagerPosition == 0){
				// First Page
				csLogoImg.setVisibility(View.VISIBLE);
				removeVideoFrame();
			}
			else if(pagerPosition == 3){
				// Start Video
				csLogoImg.setVisibility(View.GONE);
				// Does nothing when the adapter has not yet created the page 3 frame.
				playVideo();
			}
			else{
				csLogoImg.setVisibility(View.VISIBLE);
				removeVideoFrame();
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
	};
	
	
	
	
	
	/**
	 * 
	 * 
	 * Adapter
	 * 
	 */
	FrameLayout csVideoFrame = null;
	/**
	 * Has a fixed count of four pages. Position 3 is the video frame and positions 0 to 2 are
	 * image slides.
	 */
	private class MyPagerAdapter extends PagerAdapter {
	    private Context mContext;
	 
	    public MyPagerAdapter(Context context) {
	        mContext = context;
	    }

	    
	    @Override
	    public int getCount() {
	        return 4;
	    }
	 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup collection, int position) {
	        
	    	View viewToAdd = null;
	    	
	    	// Video Frame
	    	if(position == 3){
	    		// The frame is made once and reused. destroyItem only detaches it from the pager,
	    		// so the same frame, with the same id, is added again when page 3 returns.
	    		if(csVideoFrame == null){
	    			csVideoFrame = new FrameLayout(mContext);
	    			// A fixed id is needed because playVideo adds the player into this frame by
	    			// its id.
	    			csVideoFrame.setId(R.id.dynamic_player_fragment);
	    			
	    			// params
	    			ViewPager.LayoutParams p = new ViewPager.LayoutParams();
	    			p.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
	    			p.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
	    			csVideoFrame.setLayoutParams(p);
	    		}
	    		
	    		// Set View
	    		viewToAdd = csVideoFrame;
	    	}
	    	// Pager Image
	    	else{
	    		ImageView img = new ImageView(mContext);
	    		
	    		// params
	    		ViewPager.LayoutParams p = new ViewPager.LayoutParams();
	    		p.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
    			p.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
    			// Adds 100 px of padding at the top and 10 px at the bottom of each slide image.
    			img.setPadding(0, 100, 0, 10);
	    		img.setLayoutParams(p);
	    		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

	    		// Set Image
	    		Bitmap bitmap = getBitmapFromAsset("Tips/slide"+(position+1)+"_img.jpg");
	    		System.out.print("-=-=-= position : "+position);
	    		if(bitmap != null){
	    			System.out.print("-=-=-= bitmap setted");
	    			img.setImageBitmap(bitmap);
	    		}
	    		else{
	    			System.out.print("-=-=-= bitmap not setted");
	    		}
	    		
	    		// Set View
	    		viewToAdd = img;
	    	}
	        
	        // The same view is added and returned because isViewFromObject matches pages by
	        // identity.
	        collection.addView(viewToAdd);
	        return viewToAdd;
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup collection, int position, Object view) {
	        collection.removeView((View) view);
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	        return "";
	    }
	    
	    
	    
	    
	    private Bitmap getBitmapFromAsset(String strName){
	        AssetManager assetManager = mContext.getAssets();
	        Bitmap bitmap = null;
	        try {  
	        	InputStream istr = assetManager.open(strName);
	        	bitmap = BitmapFactory.decodeStream(istr);
	        	istr.close();
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        }
	        return bitmap;
		}
	}
	
	
	
	private void playVideo(){
		if(csVideoFrame != null){
			// Removing the current player first keeps at most one player in the frame, so
			// reselecting page 3 starts a fresh one.
			removeVideoFrame();
			
			try{
				csMediaPlayerFragment = MyMediaPlayer.newInstance("", "");
				// The player's controls are disabled.
				csMediaPlayerFragment.isDisableControls(true);
				
				// Set Video Id
				csMediaPlayerFragment.setVideoId(getActivity().getAssets().openFd("Video/bunchespromo_finaledit.mp4"));
				
				
				FragmentManager mng = getChildFragmentManager();
				FragmentTransaction trns = mng.beginTransaction();
				trns.add(csVideoFrame.getId(), csMediaPlayerFragment);
				trns.commit();
			}
			catch(Exception ex){
			}
		}
	}
	
	public void removeVideoFrame(){
 		// Does nothing when no player has been assigned.
 		if(csMediaPlayerFragment != null){
 			// Collapse Fragment
 			FragmentManager mng = getChildFragmentManager();
			FragmentTransaction trns = mng.beginTransaction();
			trns.remove(csMediaPlayerFragment);
			trns.commit();
			// Cleared so that later calls, for example from a page change after closing, do
			// nothing.
			csMediaPlayerFragment = null;
 		}
 	}
    
    
    
	
    
    /************************************************************************************************************
     * 8. CALLBACKS
     ************************************************************************************************************/
    public interface TipsPageInterface{
    	/**
    	 * Called after any player has been removed, both from the close icon and from
    	 * videoReachEnd.
    	 */
    	public void tipsScreenClosed();
    } 
    
}
