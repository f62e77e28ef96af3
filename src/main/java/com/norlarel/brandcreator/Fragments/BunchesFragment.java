/*
 * Shows the bunches fetched from a web API and lets the user open one or start creating a new one.
 * onViewCreated triggers getFragmentResources, which wires the views, picks a grid or a horizontal
 * layout and starts the fetch. parserResponse stores the JSON array on the host MainActivity, and
 * the inner adapter reads rows and the item count straight from that shared array. Tapping a row
 * records its id on the activity and asks it to add the convo fragment. The right button swaps the
 * list for a NewBunchFragment child, whose callbacks close it and, on success, fetch the list
 * again.
 */
package com.norlarel.brandcreator.Fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.MainActivity;
import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.LazyLoader.ImageLoader;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link BunchesFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class BunchesFragment extends Fragment implements Parser.parserCallback, MainActivity.MainActivityDelegate,
		NewBunchFragment.NewBunchCreateInterface {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private RecyclerView csRecyclerView = null;
	private RelativeLayout csMainLayout = null;
	private FrameLayout csFrameLayout = null;

	private MainActivity csActivity = null;
	private MySingleton csSingleton = null;

	private BunchesRecyclerAdapter csAdapter = null;

	public BunchesFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * @param param2
	 *            Parameter 2.
	 * @return A new instance of fragment BunchesFragment.
	 */
	public static BunchesFragment newInstance(String param1, String param2) {
		BunchesFragment fragment = new BunchesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_bunches, container, false);
	}

	/**
	 * Setup waits until now because getFragmentResources looks views up through getView(), which
	 * is null before onCreateView has returned.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getFragmentResources();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Restores the shared top-bar title when this fragment becomes menu-visible; before
		// getFragmentResources has run, csActivity is null and only the menu state changes.
		if (menuVisible) {
			if (csActivity != null) {
				if (csActivity.csTopBarTitle != null) {
					csActivity.csTopBarTitle.setText("my bunches");
				}
			}
		}
	}

	private RelativeLayout csButtonLeftLay = null;
	private TextView csButtonLeftText = null;
	private ImageView csButtonLeftIcon = null;

	private RelativeLayout csButtonRightLay = null;
	private TextView csButtonRightText = null;
	private ImageView csButtonRightIcon = null;

	private TextView csEmptyTextView = null;

	/**
	 * Must run after the view exists, and it casts the host to MainActivity, so any other host
	 * activity throws a ClassCastException. The fetch is started last, so the adapter already
	 * exists when parserResponse calls notifyDataSetChanged.
	 */
	private void getFragmentResources() {
		csActivity = (MainActivity) getActivity();
		csSingleton = MySingleton.getSelf();
		csActivity.csTopBarTitle.setText("my bunches");

		// The screen size is measured once and kept on the singleton; later calls reuse the stored
		// Point.
		if (csSingleton.csPoint == null) {
			csSingleton.csPoint = new Point();
			csActivity.getWindowManager().getDefaultDisplay().getSize(csSingleton.csPoint);
		}

		csRecyclerView = (RecyclerView) getView().findViewById(R.id.Bunches_recyclerView);
		csMainLayout = (RelativeLayout) getView().findViewById(R.id.Bunches_MainLay);
		csFrameLayout = (FrameLayout) getView().findViewById(R.id.Bunches_frameLay);

		csButtonLeftLay = (RelativeLayout) getView().findViewById(R.id.button_leftLay);
		csButtonLeftText = (TextView) getView().findViewById(R.id.button_leftTxt);
		csButtonLeftIcon = (ImageView) getView().findViewById(R.id.button_leftIcon);

		csButtonRightLay = (RelativeLayout) getView().findViewById(R.id.button_rightLay);
		csButtonRightText = (TextView) getView().findViewById(R.id.button_rightTxt);
		csButtonRightIcon = (ImageView) getView().findViewById(R.id.button_rightIcon);

		csEmptyTextView = (TextView) getView().findViewById(R.id.Bunches_emptyText);

		// The left button is hidden and the right one is relabelled as the new-bunch action; the
		// left one still gets the listener, whose switch ignores its id.
		csButtonLeftLay.setVisibility(View.GONE);
		csButtonRightText.setText("new bunch");
		csButtonRightIcon.setImageResource(R.drawable.plus_white);

		csButtonLeftLay.setOnClickListener(buttonClickedListener);
		csButtonRightLay.setOnClickListener(buttonClickedListener);

		csImageLoader = new ImageLoader(csActivity, null);
		LinearLayoutManager csLayMng = null;
		GridLayoutManager csGridLayMng = null;

		// Tablets get a three-column grid and phones a single horizontal row; MyHolder sizes items
		// to match, fixing their height on tablets and their width on phones.
		if (csActivity.bIsTablet) {
			csGridLayMng = new GridLayoutManager(csActivity, 3);
			csRecyclerView.setLayoutManager(csGridLayMng);
		} else {

			csLayMng = new LinearLayoutManager(csActivity, OrientationHelper.HORIZONTAL, false);
			csRecyclerView.setLayoutManager(csLayMng);
		}

		// The adapter takes no data; it reads csActivity.csBunchesArray on every bind and every
		// count.
		csAdapter = new BunchesRecyclerAdapter();
		csRecyclerView.setAdapter(csAdapter);

		parseBunchesDetails();
	}

	@Override
	public boolean onBackClicked() {
		// Returns true only when the new-bunch form was open and has just been closed, so the back
		// press counts as handled here; otherwise it returns false.
		boolean isReturn = false;
		if (csNewBunchFragment != null) {
			isReturn = true;
			removeNewBunchFragment();
		}
		Mprint.doPrint("bunches back clicked");
		return isReturn;
	}

	private View.OnClickListener buttonClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any of the right button's ids opens the form; other ids, including the hidden left
			// button's, do nothing.
			switch (v.getId()) {
			case R.id.button_rightLay:
			case R.id.button_rightTxt:
			case R.id.button_rightIcon:
				addNewBunchFragment();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Holds the form between addNewBunchFragment and removeNewBunchFragment and is null otherwise,
	 * which onBackClicked uses to tell whether the form is open.
	 */
	private NewBunchFragment csNewBunchFragment = null;

	private void removeNewBunchFragment() {
		// The visibility is swapped back even when no form is held, so a second call only repeats
		// the swap; the reference is cleared so the next open builds a fresh form.
		csFrameLayout.setVisibility(View.GONE);
		csMainLayout.setVisibility(View.VISIBLE);
		if (csNewBunchFragment != null) {
			FragmentManager mng = getChildFragmentManager();
			FragmentTransaction trs = mng.beginTransaction();
			trs.remove(csNewBunchFragment);
			trs.commit();
			csNewBunchFragment = null;
		}
	}

	private void addNewBunchFragment() {
		csFrameLayout.setVisibility(View.VISIBLE);
		csMainLayout.setVisibility(View.GONE);

		// An existing form is reused rather than rebuilt, and its delegate is set every time so
		// that callbacks reach this fragment.
		if (csNewBunchFragment == null) {
			csNewBunchFragment = NewBunchFragment.newInstance("", "");
		}
		csNewBunchFragment.csDelegate = this;
		FragmentManager mng = getChildFragmentManager();
		FragmentTransaction trs = mng.beginTransaction();
		trs.replace(csFrameLayout.getId(), csNewBunchFragment);
		trs.commit();
	}

	private void parseBunchesDetails() {
		// The progress dialog opened here is closed in parserResponse.
		Mprint.showProgressDialog("Please wait...", csActivity);
		Parser csParser = new Parser(this, csActivity);
		StringBuilder builder = new StringBuilder();
		builder.append("https://app.brandtool.example/").append("manage/api/brands.php?agent=bctool");
		csParser.parseDatas(builder.toString(), "Bunches");
	}

	@Override
	public void parserResponse(String string, String jsonIdentifier) {
		if (csActivity != null) {
			if (string != null && jsonIdentifier != null) {
				Mprint.doPrint("Bunches : " + string);
				// Only a reply that starts with "[" replaces the array. Any other body, or a parse
				// failure thrown by the JSONArray constructor before the assignment, keeps the
				// previous list on screen.
				if (string.startsWith("[")) {
					try {
						csActivity.csBunchesArray = new JSONArray(string);
						csAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			}
			// The dialog is closed whatever the reply held, including a null one.
			Mprint.dismissProgressDialog();
		}
	}

	// Create New bunch method
	@Override
	public void newBunchCreateClosed(boolean isSuccess) {
		// The form is always removed; a fresh fetch runs only after a successful create, so that
		// the new bunch shows up in the list.
		removeNewBunchFragment();
		if (isSuccess) {
			parseBunchesDetails();
		}
	}

	@Override
	public void newBunchCreateDoPrint(String string) {
		// These delegate callbacks do nothing until getFragmentResources has set csActivity.
		if (csActivity != null) {
			Mprint.doPrint(string);
		}
	}

	@Override
	public void newBunchCreateShowAlert(String string) {
		if (csActivity != null) {
			Mprint.showAlert(string, csActivity);
		}
	}

	@Override
	public void newBunchCreateShowProgress(String string, boolean isShow) {
		if (csActivity != null) {
			if (isShow) {
				Mprint.showProgressDialog(string, csActivity);
			} else {
				Mprint.dismissProgressDialog();
			}
		}
	}

	/**
	 * Binds each entry of the activity's bunch array to a card with three remote images, a label
	 * and a convo count; its item count also decides whether the empty-state text shows.
	 */
	private class BunchesRecyclerAdapter extends RecyclerView.Adapter<BunchesRecyclerAdapter.MyHolder> {

		/**
		 * ratio16_9 (about 1.778) sets the card's aspect ratio, and ratio1024_72 (about 14.22)
		 * makes the top strips 72/1024 of the card width.
		 */
		double ratio16_9 = 16.0 / 9.0;
		double ratio1024_72 = 1024.0 / 72.0;

		public BunchesRecyclerAdapter() {
			// Resets the fragment-level csImgDoneObj each time an adapter is built.
			csImgDoneObj = new JSONObject();
		}

		@Override
		public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bunches_item_design, parent, false);

			csSingleton.iContentHeight = parent.getMeasuredHeight();
			return new MyHolder(itemView, parent.getMeasuredWidth(), parent.getMeasuredHeight());
		}

		@Override
		public void onBindViewHolder(MyHolder myHolder, int pos) {
			if (csActivity != null) {
				// The position is stored in the tag so the row click handler can look the entry up
				// again.
				myHolder.csItemMainLay.setTag(pos);
				// Inside the adapter, this name resolves to the adapter's own clickListener, not
				// to the fragment's empty one.
				myHolder.csItemMainLay.setOnClickListener(clickListener);

				try {
					JSONObject obj = csActivity.csBunchesArray.getJSONObject(pos);
					String name = null;
					// Entries without a name load no images and keep blank texts below.
					if (obj.has("name")) {
						if (csImgDoneObj == null) {
							csImgDoneObj = new JSONObject();
						}

						name = obj.getString("name");
						// Each of the three image addresses places the name into a fixed host
						// pattern, one for each image slot in the holder.
						if (name != null && name.length() > 0 && csImageLoader != null) {
							StringBuilder bg_url = new StringBuilder();
							bg_url.append("http://").append(name)
									.append(".brandassets.example/img/player_background.png");

							StringBuilder top_url = new StringBuilder();
							top_url.append("http://").append(name)
									.append(".brandassets.example/img/BG-Logo.png");

							StringBuilder top1_url = new StringBuilder();
							top1_url.append("http://").append(name)
									.append(".brandassets.example/img/BG-ConvoTitle.png");

							if (!csImgDoneObj.has(bg_url.toString())) {
								csImageLoader.DisplayImage(bg_url.toString(), myHolder.csBgImg);
							}

							if (!csImgDoneObj.has(top_url.toString())) {
								csImageLoader.DisplayImage(top_url.toString(), myHolder.csTopImg);
							}

							if (!csImgDoneObj.has(top1_url.toString())) {
								csImageLoader.DisplayImage(top1_url.toString(), myHolder.csTop1Img);
							}

							csImgDoneObj.put("done", bg_url.toString());
							csImgDoneObj.put("done", top_url.toString());
							csImgDoneObj.put("done", top1_url.toString());
						}
					}

					// Both texts are cleared first because holders are recycled; without this
					// step, a row could keep the text of the bunch it showed last.
					myHolder.csNameText.setText("");
					myHolder.csNumConvo.setText("");
					if (name != null) {
						// A description, when present, is shown in place of the name.
						if (obj.has("description")) {
							myHolder.csNameText.setText(obj.getString("description"));
						} else {
							myHolder.csNameText.setText(name);
						}

						if (obj.has("num_convos")) {
							myHolder.csNumConvo.setText(obj.getString("num_convos"));
						}
					}
				} catch (Exception e) {
					Mprint.doPrint("Bunches holder : exception : " + e.toString());
				}
			}
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.BunchesItem_mainView: {
					// The tag is the Integer set in onBindViewHolder, unboxed here.
					int pos = (int) v.getTag();

					if (csActivity != null) {
						try {
							JSONObject obj = csActivity.csBunchesArray.getJSONObject(pos);
							// An entry without an id leaves the activity's previous csClickedBunch
							// in place, and the convo fragment is still added.
							if (obj.has("id")) {
								csActivity.csClickedBunch = obj.getString("id");
							}
							csActivity.addConvoFragment();
						} catch (Exception e) {
							Mprint.doPrint("Bunches Exception : " + e.toString());
						}
					}
				}
					break;
				default:
					break;
				}
			}
		};

		@Override
		public int getItemCount() {
			// Also drives the empty state: each time the RecyclerView asks for the count, the
			// empty text shows for zero entries, including before the first reply, and is hidden
			// otherwise.
			int i = 0;
			if (csActivity.csBunchesArray != null) {
				i = csActivity.csBunchesArray.length();
			}

			if (i == 0) {
				csEmptyTextView.setVisibility(View.VISIBLE);
			} else {
				csEmptyTextView.setVisibility(View.GONE);
			}
			return i;
		}

		protected class MyHolder extends RecyclerView.ViewHolder {

			ImageView csBgImg = null;
			ImageView csTopImg = null;
			ImageView csTop1Img = null;
			ImageView csLogoImg = null;

			TextView csNameText = null;
			TextView csNumConvo = null;

			RelativeLayout csItemMainLay = null;

			public MyHolder(View itemView, int iWidth, int iHeight) {
				super(itemView);
				csItemMainLay = (RelativeLayout) itemView.findViewById(R.id.BunchesItem_mainView);

				csBgImg = (ImageView) itemView.findViewById(R.id.BunchesItem_bgImg);
				csTopImg = (ImageView) itemView.findViewById(R.id.BunchesItem_topFrameImage);
				csTop1Img = (ImageView) itemView.findViewById(R.id.BunchesItem_top1FrameImage);
				csLogoImg = (ImageView) itemView.findViewById(R.id.BunchesItem_logoImg);
				csNameText = (TextView) itemView.findViewById(R.id.BunchesItem_nameTxt);
				csNumConvo = (TextView) itemView.findViewById(R.id.BunchesItem_numConvoText);

				// Sizing example: on a tablet with a list 1200 px wide, iImgWidth = 1200/3 - 10 =
				// 390 and the card height is (390 - 20)/1.778 = 208. On a phone with a list 300 px
				// high, the card width is (300 - 20) * 1.778 = 497.
				int iImgWidth = 0;
				if (csActivity.bIsTablet) {
					iImgWidth = iWidth / 3 - 10;
					int iImageHeight = (int) ((iImgWidth - 20) / ratio16_9);
					itemView.getLayoutParams().height = iImageHeight;
				} else {
					iImgWidth = (int) ((iHeight - 20) * ratio16_9);
					itemView.getLayoutParams().width = iImgWidth;
				}

				RelativeLayout.LayoutParams csTopP = (RelativeLayout.LayoutParams) csTopImg.getLayoutParams();
				// The top strip height follows the card width: 390 / 14.22 gives 27 px, the second
				// strip matches it, and the logo is 4 px shorter at 23.
				csTopP.height = (int) (iImgWidth / ratio1024_72);
				csTopImg.setLayoutParams(csTopP);

				RelativeLayout.LayoutParams csTop1P = (RelativeLayout.LayoutParams) csTop1Img.getLayoutParams();
				csTop1P.height = csTopP.height;
				csTop1Img.setLayoutParams(csTop1P);

				RelativeLayout.LayoutParams csLogoP = (RelativeLayout.LayoutParams) csLogoImg.getLayoutParams();
				csLogoP.height = csTopP.height - 4;
				csLogoImg.setLayoutParams(csLogoP);
			}
		}
	}

	/**
	 * Set in getFragmentResources and used by the adapter to fetch row images.
	 */
	private ImageLoader csImageLoader = null;
	private JSONObject csImgDoneObj = null;
	private ImageLoader.callbackLoaderComplete csLoader = new ImageLoader.callbackLoaderComplete() {

		@Override
		public void imageDownloaded() {
			if (csAdapter != null) {
				csAdapter.notifyDataSetChanged();
			}
		}
	};
}
