/*
 * Lets the user name a new bunch, type a URL prefix and pick one of six template themes in a
 * three-column grid, then sends a "newbrand" JSON request through Parser and handles the reply.
 * The grid adapter holds the selected index in iSelectedTemplate, and createBunch reads it to
 * choose the template key, so nothing is sent until a cell is tapped. The reply arrives in
 * parserResponse. A reply with code 1 and a bid copies that bid into the user details stored by
 * the singleton. Progress, log text and the final success flag all go to the host through
 * csDelegate.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewBunchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewBunchFragment extends Fragment implements Parser.parserCallback{
	
	
	/************************************************************************************************************ 
	 *  NORMAL VARIABLES
	 ************************************************************************************************************/
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
	/**
	 * Maximum length of both text fields, enforced by the LengthFilter added after each character
	 * filter.
	 */
	private final int iLimitChar = 20;
	/**
	 * Template keys in grid order: position N shows templates[N], builds the asset name
	 * "template_<key>_active.png" or "template_<key>_inactive.png", and is sent as the request's
	 * "template" value. Its length also sets the grid's item count of six.
	 */
	private final String templates[] = {"anniversary", "birthday", "green", "orange", "violet","white"};

    private String mParam1 = null;
    private String mParam2 = null;

	// UI Elements
	private LinearLayout csUrlLayout = null;
	private EditText csBunchName = null;
	private EditText csUrlPrefix = null;
	
	private RelativeLayout csButtonView = null;
	private TextView csButtonTxt = null;
	private ImageView csButtonIcon = null;
	
	private RelativeLayout csTemplateLayout = null;
	private RecyclerView csPager = null;
	private MyRecyclerAdapter csAdapter = null;
	
	// Other Variables
	private View csMainView = null;
	
	/**
	 * Assigned by the host. When it is null, parserResponse ignores the reply entirely, including
	 * storing the bid. createBunch still sends the request but shows no progress, and with no
	 * template picked it shows no alert.
	 */
	public NewBunchCreateInterface csDelegate = null;
	/**
	 * Fetched in getFragmentResources, so it is only usable after onCreateView.
	 */
	private MySingleton csSingleton = null;
	
	
	
	/** 
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewBunchFragment.
	 */
    public static NewBunchFragment newInstance(String param1, String param2) {
        NewBunchFragment fragment = new NewBunchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    
    
    // *************************************************************************************
    // 7. SYSTEM FRAGMENT INTERNAL CALLBACKS
    // * @**********************************************************************************
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
	}

	@Override
	public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		csMainView = inflater.inflate(R.layout.fragment_new_bunch, container, false);
		// Must run after inflation because every lookup goes through csMainView. The adapter it
		// builds also calls getActivity, so the fragment must be attached.
		getFragmentResources();
		
		return csMainView;
	}
    
    
    
    // *************************************************************************************
    // 7. PARSER LISTENER
    // *************************************************************************************
    @Override
	public void parserResponse(String sResponse, String sIdentifier) {
    	if(csDelegate != null){
    		// Hide Progress
    		csDelegate.newBunchCreateShowProgress(null, false);
    		
    		// Process Response
			boolean closeFragment = false;
			// closeFragment stays false on a null reply, unparsable JSON, missing keys or any code
			// other than 1. For example {"code":0,"bid":5} still ends with
			// newBunchCreateClosed(false).
			if(sResponse != null){
				csDelegate.newBunchCreateDoPrint(sResponse);
	    		try{
	    			JSONObject responseData = new JSONObject(sResponse);
	    			// The has checks run first, so getInt is never reached for a missing "code".
	    			// For example {"code":1,"bid":42} passes and 42 is stored.
	    			if(responseData.has("bid") && responseData.has("code") && responseData.getInt("code") == 1){
	    				// Store the new brand id in the user details
	    				String sUserData = csSingleton.getUserDetails(getActivity());
		    			JSONObject data = new JSONObject(sUserData);
		    			data.put("bid", responseData.get("bid"));
		    			
		    			csSingleton.storeUserDetails(getActivity(), data.toString());

		    			closeFragment = true;
	    			}
	    			
	    		}
	    		catch(Exception ex){
	    			// JSON errors are handed to the delegate as text instead of propagating, so
	    			// the close call below still runs.
	    			csDelegate.newBunchCreateDoPrint(ex.toString());
	    		}
			}
    		
	    	// Close Fragment
    		csDelegate.newBunchCreateClosed(closeFragment);
    	}
	}
    
    
    
    // *************************************************************************************
    // 7. ONCLICK LISTENERS
    // *************************************************************************************
    private View.OnClickListener clickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View view) {
			// Only the bottom button view is given this listener in getFragmentResources.
			if(view.getId() == R.id.NewBunch_buttonView){
				// Create Bunch
				nextButtonClicked();
			}
		}
	};
    
    
	
    // ***********************************************************************************************************
    // 6. GET UI RESOURCES
    // ***********************************************************************************************************
    private void getFragmentResources(){
    	csSingleton = MySingleton.getSelf();
    	
    	// Button
    	csButtonTxt = (TextView) csMainView.findViewById(R.id.NewBunch_buttonTxt);
    	csButtonView = (RelativeLayout) csMainView.findViewById(R.id.NewBunch_buttonView);
    	csButtonIcon = (ImageView) csMainView.findViewById(R.id.NewBunch_buttonIcon);
    	
    	// Name
    	csBunchName = (EditText) csMainView.findViewById(R.id.NewBunch_nameEditTxt);
    	csUrlPrefix = (EditText) csMainView.findViewById(R.id.NewBunch_urlEditTxt);
    	csUrlLayout = (LinearLayout) csMainView.findViewById(R.id.NewBunch_UrlLay);
    	
    	// Templates
    	csTemplateLayout = (RelativeLayout) csMainView.findViewById(R.id.NewBunch_templateView);
    	// Initialize Pager
    	csPager = (RecyclerView) csMainView.findViewById(R.id.NewBunch_pager);
    	// Three columns, so the six templates form two rows.
    	GridLayoutManager mng = new GridLayoutManager(getActivity(), 3);
    	csAdapter = new MyRecyclerAdapter();
    	csPager.setLayoutManager(mng);
    	csPager.setAdapter(csAdapter);
    	
    	// On Clicks
    	csButtonView.setOnClickListener(clickListener);
    	
    	// Set Filters
    	InputFilter urlFilter = new InputFilter() {   
    	    @Override
    	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {             
    	    	// Returning a CharSequence replaces the inserted text. Letters are lowercased
    	    	// ("AbC" becomes "abc"), and any other character empties the whole insertion
    	    	// ("ab1" inserts nothing). The regex is checked against the whole source.
    	    	if(!source.equals("")){
	    	    	if(source.toString().matches("[a-zA-Z]*")){
	    	    		source = source.toString().toLowerCase();
	    	    	}
	    	    	else{
	    	    		source = "";
	    	    	}	
    	    	}
    	        return source;
    	    }
    	}; 
    	InputFilter nameFilter = new InputFilter() {   
    	    @Override
    	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {             
    	    	if(!source.equals("")){
	    	    	// Letters, digits and spaces pass unchanged. Any other character drops the
	    	    	// whole insertion, so pasting "hi!" inserts nothing.
	    	    	if(source.toString().matches("[a-zA-Z0-9 ]*")){
	    	    		source = source.toString();
	    	    	}
	    	    	else{
	    	    		source = "";
	    	    	}
    	    	}
    	    	return source;
    	    }
    	}; 
    	// The character filter runs first, then LengthFilter caps the total at iLimitChar (20)
    	// characters.
    	csUrlPrefix.setFilters(new InputFilter[]{ urlFilter, new InputFilter.LengthFilter(iLimitChar)});
    	csBunchName.setFilters(new InputFilter[]{ nameFilter, new InputFilter.LengthFilter(iLimitChar)});
    	
    	
    	// Changes
    	csButtonTxt.setText("done");
    }
    
    
    
    // *************************************************************************************
    // ********************** CLICK HANDLERS **********************************
    // *************************************************************************************
    private void nextButtonClicked(){
    	createBunch();
    }
    
    private void createBunch(){
    	// iSelectedTemplate starts at -1, so until a cell is tapped this fails and the alert
    	// branch runs. The upper bound keeps templates[...] below from going out of range.
    	if(csAdapter.iSelectedTemplate >= 0 && templates.length > csAdapter.iSelectedTemplate){
    		if(csDelegate != null){
    			// Shown before the request, and hidden again in parserResponse.
    			csDelegate.newBunchCreateShowProgress("Please wait...", true);
    		}
    		
    		// Get Values
    		String sApiUrl = "https://app.bunchmaker.example/" + "manage/api/brands.php";
        	// The URL prefix text is sent as "name" and the bunch-name text as "description".
        	String sUrlPrefix = csUrlPrefix.getText().toString();
        	String sBunchName = csBunchName.getText().toString();
        	
        	// Build Request
    		JSONObject mainRequest = null;
    		try{
    			mainRequest = new JSONObject();
    			mainRequest.put("template", templates[csAdapter.iSelectedTemplate]);
    			mainRequest.put("name", sUrlPrefix);
    			mainRequest.put("description", sBunchName);
    			mainRequest.put("method", "newbrand");
    			mainRequest.put("agent", "bctool");
    		}
    		catch(Exception ex){
    			// Only printed: the request is still sent with whatever fields were added before
    			// the failure.
    			Mprint.doPrint(ex.toString());
    		}
    		
    		// Passes this fragment as the callback. The "new_brand" identifier is not inspected in
    		// parserResponse.
    		Parser csParser = new Parser(this, getActivity());
    		csParser.uploadAny(sApiUrl, "new_brand", mainRequest, null, false);
    	}
    	else if(csDelegate != null){
    		// Show Alert
    		Mprint.showAlert("You must be select a template theme to create the bunch.", getActivity());
    	}
    }
    
    
    
    
    
    // *************************************************************************************
    // 6. RECYCLER ADAPTER
    // * @**********************************************************************************
    private class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {
		
		LayoutInflater inflater = null;
		/**
		 * Index of the tapped template, or -1 for none. It is written by itemClicked and read by
		 * createBunch.
		 */
		int iSelectedTemplate = -1;
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView csImg = null;
		    public ViewHolder(View itemView) {
		        super(itemView);
		        
		    	// View Image
		    	csImg = (ImageView) itemView.findViewById(R.id.template_image);
		    }
		}

		public MyRecyclerAdapter() {
			// Calls getActivity, so the adapter can only be built while the fragment is attached.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent,
		                                               int viewType) {
			// create a new view
		    View itemView = inflater.inflate(R.layout.template_design, parent, false);
		    // Each cell is at least half the grid's measured height, so two rows fill it. If the
		    // parent has not been measured yet, the minimum is 0.
		    itemView.setMinimumHeight(parent.getMeasuredHeight()/2);
		    
		    return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Pick the active or inactive image of the template
			String sImageActive = (position == iSelectedTemplate) ? "active.png" : "inactive.png";
			// For example, with position 1 selected it loads "template_birthday_active.png", and
			// the other cells load their "_inactive.png" image.
			String sImgName = "template_"+templates[position]+"_"+sImageActive;
			
			// Image
			Bitmap bitmap = getBitmapFromAsset(sImgName);
			// If the asset is missing, the recycled holder keeps whatever image it showed before.
			if(bitmap != null){
				holder.csImg.setImageBitmap(bitmap);
			}
			
			// Set Only Tag and On Click
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(itemClicked);
		}
		
		private View.OnClickListener itemClicked = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(view.getTag() != null){
					iSelectedTemplate = (Integer)view.getTag();
					// Rebinds every cell, so the old selection switches to its inactive image and
					// the new one to active.
					notifyDataSetChanged();
				}
			}
		};


		@Override
		public int getItemCount() {		
			return templates.length;
		}
		
		/**
		 * Returns null when the asset cannot be opened. BitmapFactory also yields null for data it
		 * cannot decode.
		 */
		private Bitmap getBitmapFromAsset(String strName){
	        AssetManager assetManager = getActivity().getAssets();
	        Bitmap bitmap = null;
	        try {  
	        	java.io.InputStream istr = assetManager.open(strName);
	        	bitmap = BitmapFactory.decodeStream(istr);
	        	istr.close();
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        }
	        return bitmap;
		}
    }
	
	
    
    /************************************************************************************************************
     * 8. CALLBACKS
     ************************************************************************************************************/
    public interface NewBunchCreateInterface{
    	/**
    	 * Receives true only when a bid was found and stored, and false for every other reply.
    	 */
    	public void newBunchCreateClosed(boolean isSuccess);
    	/**
    	 * Called with a title and true before a request, and with null and false when a reply
    	 * arrives.
    	 */
    	public void newBunchCreateShowProgress(String sTitle, boolean showDialog);
    	public void newBunchCreateShowAlert(String sMessage);
    	/**
    	 * Receives each raw reply and any exception text raised while handling it.
    	 */
    	public void newBunchCreateDoPrint(String sMessage);
    } 
    
}
