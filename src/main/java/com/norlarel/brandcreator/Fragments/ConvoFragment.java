/*
 * Shows the current bunch's videobooks as a list and lets the user open, share, edit, organize or
 * delete each one, or create a new one. Once the view exists, getFragmentResources wires up the
 * views and parseConvoDetails fetches the list; the Parser calls back into parserResponse, which
 * stores the JSON array on the activity for the adapter to read. Creating and editing happen in a
 * child NewConvoFragment that is swapped into a frame layout, and newConvoClosed swaps it back
 * out. Deletion asks for confirmation, posts a request, and then reloads the whole list.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ConvoFragment extends Fragment implements Parser.parserCallback, MainActivity.MainActivityDelegate, NewConvoFragment.NewConvoInterface {

    /**
     * The view fields stay null until getFragmentResources runs after onViewCreated, so anything
     * that touches them assumes the view has been built.
     */
    private RecyclerView csRecyclerView = null;
    private RelativeLayout csMainLayout = null;
    private FrameLayout csFrameLayout = null;
    private MainActivity csActivity = null;
    private MySingleton csSingleton = null;
    private ConvoRecyclerAdapter csAdapter = null;
    private ImageLoader csImageLoader = null;
    /**
     * Holds the create or edit form while it is shown, and is null otherwise; onBackClicked and
     * newConvoClosed use it to tell whether the form is open.
     */
    private NewConvoFragment csNewConvoFragment = null;

    private RelativeLayout csButtonLeftLay = null, csButtonRightLay = null;
    private TextView csButtonLeftText = null, csButtonRightText = null, csEmptyTextView = null;
    private ImageView csButtonLeftIcon = null, csButtonRightIcon = null;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * When any thumbnail finishes downloading, the whole list is rebound, so the finished images
     * appear in their rows.
     */
    private ImageLoader.callbackLoaderComplete csLoader = new ImageLoader.callbackLoaderComplete() {
        @Override
        public void imageDownloaded() {
            if (csAdapter != null)
                csAdapter.notifyDataSetChanged();
        }
    };


    public ConvoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConvoFragment.
     */
    public static ConvoFragment newInstance(String param1, String param2) {
        // Puts both strings into the arguments bundle so the system can rebuild the fragment with
        // them; onCreate reads them back.
        ConvoFragment fragment = new ConvoFragment();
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

    /**
     * Only inflates the layout here; finding the child views waits for onViewCreated, because
     * getFragmentResources reads them through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bunches, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getFragmentResources();
    }

    /**
     * Returns true when this fragment has handled back. If the form is open, back cancels an
     * upload that is in progress, or otherwise closes the form. With no form open, a user whose
     * stored email matches one fixed address is sent to the bunches screen, and any other user
     * gets false. If the user details fail to parse, the result stays true and nothing else
     * happens. Returns false if the activity is not set yet.
     */
    @Override
    public boolean onBackClicked() {
        boolean isReturn = false;
        if (csActivity != null) {
            isReturn = true;

            if (csNewConvoFragment != null && csNewConvoFragment.csDelegate != null) {
                if (csNewConvoFragment.bIsUploadStarted) {
                    csNewConvoFragment.csOkCall.cancel();
                }
                else {
                    newConvoClosed();
                }
            }
            else {
                String userData = csSingleton.getUserDetails(csActivity);
                try {
                    JSONObject obj = new JSONObject(userData);
                    if (obj.has("email") && obj.getString("email").equalsIgnoreCase("content@studio.example")) {
                        csActivity.addBunchesFragment();
                    }
                    else {
                        isReturn = false;
                    }
                }
                catch (Exception e) {

                }
            }
        }
        return isReturn;
    }

    /**
     * Resets the top bar title each time this fragment becomes visible again, because another
     * screen may have changed the shared title.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            setTitle();
        }
    }

    public void setTitle() {
        if (csActivity != null && csActivity.csTopBarTitle != null) {
            csActivity.csTopBarTitle.setText("my videobooks");
        }
    }

    /**
     * Runs once the view exists. It caches the activity and the singleton, measures the screen
     * once into the shared csPoint, binds the buttons and the empty-state text, chooses a layout
     * manager, attaches the adapter, and starts the first fetch. The order matters: the adapter
     * reads csActivity and csEmptyTextView, so both must be set before the fetch triggers a
     * rebind.
     */
    private void getFragmentResources() {
        csActivity = (MainActivity) getActivity();
        csSingleton = MySingleton.getSelf();

        csActivity.csTopBarTitle.setText("my videobooks");

        // The display size is measured only the first time; after that every screen reuses the
        // value cached in the singleton.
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

        // Only the right button is used here, labelled as a new-videobook action; the left one is
        // hidden.
        csButtonLeftLay.setVisibility(View.GONE);
        csButtonRightText.setText("new videobook");
        csButtonRightIcon.setImageResource(R.drawable.plus_white);

        csButtonLeftLay.setOnClickListener(buttonClickedListener);
        csButtonRightLay.setOnClickListener(buttonClickedListener);

        csImageLoader = new ImageLoader(csActivity, csLoader);

        // Tablets get a three-column grid, and phones get one horizontal row. MyHolder sizes each
        // item to match whichever layout is chosen here.
        if (csActivity.bIsTablet) {
            GridLayoutManager csGrid = new GridLayoutManager(csActivity, 3);
            csRecyclerView.setLayoutManager(csGrid);
        }
        else {
            LinearLayoutManager csLayMng = new LinearLayoutManager(csActivity, LinearLayoutManager.HORIZONTAL, false);
            csRecyclerView.setLayoutManager(csLayMng);
        }

        csAdapter = new ConvoRecyclerAdapter();
        csRecyclerView.setAdapter(csAdapter);

        parseConvoDetails();
    }

    /**
     * A click on the right button layout, its text or its icon opens an empty create form. Any
     * other id does nothing.
     */
    private View.OnClickListener buttonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int iClicked = view.getId();

            switch (iClicked) {
                case R.id.button_rightLay:
                case R.id.button_rightTxt:
                case R.id.button_rightIcon:
                    openNewConvoFragment(null);
                    break;

                default: {
                    break;
                }
            }
        }
    };

    /**
     * iTag is an index into csConvosArray, not an adapter position. Out-of-range indices are
     * ignored. The request is sent only after the user confirms, and only if the item has an eid.
     * The user's uid is added when the stored details contain it. The reply comes back in
     * parserResponse under the identifier "del_convo".
     */
    private void deleteConvo(int iTag) {
        if (iTag >= 0 && iTag < csActivity.csConvosArray.length()) {
            try {
                final JSONObject convoObject = csActivity.csConvosArray.getJSONObject(iTag);
                Mprint.showResponseAlert("Are you sure want to delete this videobook?", csActivity, new Mprint.OnAlertResponseListener() {
                    @Override
                    public void positiveClicked() {
                        try {
                            if (convoObject.has("eid")) {
                                JSONObject userObject = new JSONObject(csSingleton.getUserDetails(csActivity));
                                Mprint.showProgressDialog("Please wait...", csActivity);
                                Parser csParser = new Parser(ConvoFragment.this, csActivity);
                                JSONObject obj = new JSONObject();
                                obj.put("method", "delconvo");
                                obj.put("eid", convoObject.getString("eid"));
                                obj.put("agent", "bctool");
                                obj.put("bctool", "1");

                                if (userObject.has("uid")) {
                                    obj.put("user", userObject.getString("uid"));
                                }

                                String url = "https://app.studio.example/" + "manage/api/convos.php";
                                csParser.uploadAny(url, "del_convo", obj, null, false);
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void negativeClicked() {

                    }
                });
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Fetches the videobooks for the bunch id stored on the activity, tagged "Convos" so that
     * parserResponse can tell it apart from delete replies. Without a bunch id it only shows an
     * alert, and no progress dialog is left open.
     */
    private void parseConvoDetails() {
        if (csActivity.csClickedBunch != null) {
            Mprint.showProgressDialog("Please wait...", csActivity);
            Parser csParser = new Parser(this, csActivity);
            String url = "https://app.studio.example/" + "manage/api/convos.php?bid=" + csActivity.csClickedBunch + "&agent=bctool";
            csParser.parseDatas(url, "Convos");
        }
        else {
            Mprint.showAlert("Branch id not found...", csActivity);
        }
    }

    /**
     * Handles both kinds of request. A "del_convo" reply counts as a success only when its JSON
     * has code equal to 1, which triggers a full reload; anything else shows a failure alert.
     * Every other identifier is treated as the list. That list is accepted only when the text
     * starts with "[", and it then replaces the activity's array and closes any open popup. An
     * empty list opens the create form at once. The progress dialog is dismissed whenever the
     * activity is set, even when the response is null.
     */
    @Override
    public void parserResponse(String response, String identifier) {
        if (csActivity != null) {
            if (response != null && identifier != null) {
                if (identifier.equalsIgnoreCase("del_convo")) {
                    boolean isOk = false;
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("code") && obj.getInt("code") == 1) {
                            isOk = true;
                        }
                    }
                    catch (Exception e) {

                    }

                    if (isOk) {
                        parseConvoDetails();
                    }
                    else {
                        Mprint.showAlert("Oops! We are unable to delete videobook. Please send email to videobooks@studio.example", csActivity);
                    }
                }
                else {
                    Mprint.doPrint("Convos : " + response);
                    if (response.startsWith("[")) {
                        try {
                            csActivity.csConvosArray = new JSONArray(response);
                            // Popup indices point into the old array, so they are cleared before
                            // the new data is bound.
                            csAdapter.iOpenPopup = -1;
                            csAdapter.notifyDataSetChanged();

                            if (csActivity.csConvosArray == null || csActivity.csConvosArray.length() == 0) {
                                openNewConvoFragment(null);
                            }
                        }
                        catch (Exception e) {

                        }
                    }
                }


            }
            Mprint.dismissProgressDialog();
        }
    }

    /**
     * An existing form instance is reused, so the object is used as initial data only when a new
     * instance is created here. The delegate is set on every call so that closing the form reaches
     * newConvoClosed. The list is hidden while the frame is shown.
     */
    private void openNewConvoFragment(JSONObject object) {
        if (csNewConvoFragment == null) {
            csNewConvoFragment = NewConvoFragment.newInstance(object != null ? object.toString() : "");
        }

        csNewConvoFragment.csDelegate = this;

        FragmentManager mng = getChildFragmentManager();
        FragmentTransaction trs = mng.beginTransaction();
        trs.replace(csFrameLayout.getId(), csNewConvoFragment);
        trs.commit();

        csFrameLayout.setVisibility(View.VISIBLE);
        csMainLayout.setVisibility(View.GONE);
    }

    /**
     * Reverses openNewConvoFragment. It shows the list again, removes the child fragment, and
     * clears both the delegate and the field, so that the next back press follows the no-form
     * branch. If the list is still empty, it is fetched again.
     */
    @Override
    public void newConvoClosed() {
        if (csNewConvoFragment != null) {
            csFrameLayout.setVisibility(View.GONE);
            csMainLayout.setVisibility(View.VISIBLE);

            FragmentManager mng = getChildFragmentManager();
            FragmentTransaction trs = mng.beginTransaction();
            trs.remove(csNewConvoFragment);
            trs.commit();

            csNewConvoFragment.csDelegate = null;
            csNewConvoFragment = null;
            setTitle();

            if (csActivity.csConvosArray == null || csActivity.csConvosArray.length() == 0) {
                parseConvoDetails();
            }
        }
    }

    /**
     * Binds csActivity.csConvosArray in reverse order. iOpenPopup holds the array index of the
     * item whose action popup is open, or -1 if none is open.
     */
    private class ConvoRecyclerAdapter extends RecyclerView.Adapter<ConvoRecyclerAdapter.MyHolder> {
        int iOpenPopup = -1;
        double ratio16_9 = 16.0 / 9.0;

        /**
         * Records the parent's measured height in the singleton's iContentHeight and passes the
         * parent's size to the holder, which uses it to size the item.
         */
        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.convo_item_design, parent, false);
            csSingleton.iContentHeight = parent.getMeasuredHeight();
            return new MyHolder(itemView, parent.getMeasuredHeight(), parent.getMeasuredWidth());
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            if (csActivity != null) {
                // Items are shown newest first
                position = getItemCount() - position - 1;
                holder.csEllipses.setTag(position);
                holder.csItemMainLay.setTag(position);
                holder.csManageLay.setTag(position);
                holder.csShareLay.setTag(position);
                holder.csDeleteLay.setTag(position);
                holder.csEditLay.setTag(position);

                // Rows are recycled, so the popup visibility has to be set both ways on every
                // bind.
                if (position == iOpenPopup) {
                    holder.csPopupLay.setVisibility(View.VISIBLE);
                    holder.csUpArrow.setVisibility(View.VISIBLE);
                }
                else {
                    holder.csPopupLay.setVisibility(View.GONE);
                    holder.csUpArrow.setVisibility(View.GONE);
                }

                try {
                    JSONObject obj = csActivity.csConvosArray.getJSONObject(position);

                    // Missing fields clear the text and the image, so a recycled row does not keep
                    // the previous item's values.
                    if (obj.has("landing_title")) {
                        String name = obj.getString("landing_title");
                        holder.csNameText.setText(name);
                    }
                    else {
                        holder.csNameText.setText("");
                    }

                    if (obj.has("stvid_thumbnail")) {
                        String image = obj.getString("stvid_thumbnail");
                        csImageLoader.DisplayImage("http://app.studio.example/" + image, holder.csBgImg);
                    }
                    else {
                        holder.csBgImg.setImageDrawable(null);
                    }
                }
                catch (Exception e) {
                    Mprint.doPrint("Bunches holder : exception : " + e.toString());
                }
            }
        }

        /**
         * Also called during binding and layout; as a side effect, it shows the empty-state text
         * when the count is 0 and hides it otherwise. A null array counts as 0.
         */
        @Override
        public int getItemCount() {
            int count = csActivity.csConvosArray != null ? csActivity.csConvosArray.length() : 0;

            if (count == 0) {
                csEmptyTextView.setVisibility(View.VISIBLE);
            }
            else {
                csEmptyTextView.setVisibility(View.GONE);
            }

            return count;
        }

        /**
         * Shared by all six clickable views in every row. The view's tag is the array index, and
         * the view's id selects the action. A view with no tag is ignored, and any failure is only
         * logged.
         */
        private View.OnClickListener adapterClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mprint.doPrint("some lay clicked in conversations item");
                if (view.getTag() != null) {
                    try {
                        int iClickedTag = (Integer) view.getTag();

                        if (view.getId() == R.id.ConvoItem_mainLay) {
                            Mprint.doPrint("main lay clicked in manage");
                            // Tapping the body of a row whose popup is open only closes the popup;
                            // otherwise the tap opens the item's url, if it has one.
                            if (iOpenPopup == iClickedTag) {
                                iOpenPopup = -1;
                                csAdapter.notifyDataSetChanged();
                            }
                            else {
                                try {
                                    JSONObject obj = csActivity.csConvosArray.getJSONObject(iClickedTag);
                                    if (obj.has("url")) {
                                        csActivity.openWebViewActivity(obj.getString("url"));
                                    }
                                }
                                catch (Exception e) {

                                }
                            }
                        }
                        else if (view.getId() == R.id.ConvoItem_ellipsesImage) {
                            // The ellipsis toggles this item's popup. Opening it moves the single
                            // open popup here from any other row, and tapping it again closes it
                            // (-1).
                            if (iOpenPopup != iClickedTag) {
                                iOpenPopup = iClickedTag;
                            }
                            else {
                                iOpenPopup = -1;
                            }
                            csAdapter.notifyDataSetChanged();
                        }
                        else if (view.getId() == R.id.ConvoItem_editLay) {
                            try {
                                JSONObject obj = csActivity.csConvosArray.getJSONObject(iClickedTag);
                                // Opens the form with this item's JSON, but that data is used only
                                // when no form instance exists yet.
                                openNewConvoFragment(obj);
                            }
                            catch (Exception e) {

                            }
                        }
                        else if (view.getId() == R.id.ConvoItem_shareLay) {
                            try {
                                JSONObject obj = csActivity.csConvosArray.getJSONObject(iClickedTag);
                                if (obj.has("url")) {
                                    // Builds a mail-type send intent that carries the item's url
                                    // in the body. If no app can handle the chooser, an alert is
                                    // shown instead.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("message/rfc822");
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Invitation to a Bunches videobook");
                                    intent.putExtra(Intent.EXTRA_TEXT, "Your invited to view or add videos to my Bunches videobook at: " + obj.getString("url"));
                                    try {
                                        startActivity(Intent.createChooser(intent, "Send mail..."));
                                    }
                                    catch (Exception e) {
                                        Mprint.showAlert("Oops! We are unable to send email now. Please check the email settings and try again.", csActivity);
                                    }
                                }
                            }
                            catch (Exception e) {

                            }
                        }
                        else if (view.getId() == R.id.ConvoItem_organizeLay) {
                            // Hands the array index, not the adapter position, to the activity's
                            // organize screen.
                            csActivity.addManageFragment(iClickedTag);
                        }
                        else if (view.getId() == R.id.ConvoItem_deleteLay) {
                            deleteConvo(iClickedTag);
                        }
                    }
                    catch (Exception e) {
                        Mprint.doPrint(e.toString());
                    }
                }
            }
        };

        /**
         * Holds one row's views and sizes each item to a 16:9 shape. On a tablet, the height is
         * derived from one third of the parent's width: for a width of 900, 900/3 = 300 and 300 /
         * 1.777… ≈ 168.75, which truncates to a height of 168. On a phone, the width is derived
         * from the parent's height less 20: for a height of 200, 180 × 1.777… = 320. Every
         * clickable view gets the shared adapterClickListener.
         */
        protected class MyHolder extends RecyclerView.ViewHolder {
            ImageView csBgImg = null, csEllipses = null;
            TextView csNameText = null;
            LinearLayout csEditLay = null, csManageLay = null, csShareLay = null, csDeleteLay = null, csPopupLay = null;
            ImageView csUpArrow = null;
            RelativeLayout csItemMainLay = null;

            public MyHolder(View itemView, int iHeight, int iWidth) {
                super(itemView);
                csItemMainLay = (RelativeLayout) itemView.findViewById(R.id.ConvoItem_mainLay);
                csBgImg = (ImageView) itemView.findViewById(R.id.ConvoItem_bgImg);
                csEllipses = (ImageView) itemView.findViewById(R.id.ConvoItem_ellipsesImage);
                csNameText = (TextView) itemView.findViewById(R.id.ConvoItem_nameTxt);
                csUpArrow = (ImageView) itemView.findViewById(R.id.ConvoItem_upArrowImage);
                csPopupLay = (LinearLayout) itemView.findViewById(R.id.ConvoItem_popupLay);
                csEditLay = (LinearLayout) itemView.findViewById(R.id.ConvoItem_editLay);
                csManageLay = (LinearLayout) itemView.findViewById(R.id.ConvoItem_organizeLay);
                csShareLay = (LinearLayout) itemView.findViewById(R.id.ConvoItem_shareLay);
                csDeleteLay = (LinearLayout) itemView.findViewById(R.id.ConvoItem_deleteLay);

                if (csActivity.bIsTablet) {
                    itemView.getLayoutParams().height = (int) ((iWidth / 3) / ratio16_9);
                }
                else {
                    itemView.getLayoutParams().width = (int) ((iHeight - 20) * ratio16_9);
                }

                csItemMainLay.setOnClickListener(adapterClickListener);
                csEllipses.setOnClickListener(adapterClickListener);
                csManageLay.setOnClickListener(adapterClickListener);
                csEditLay.setOnClickListener(adapterClickListener);
                csShareLay.setOnClickListener(adapterClickListener);
                csDeleteLay.setOnClickListener(adapterClickListener);
            }
        }
    }


}
