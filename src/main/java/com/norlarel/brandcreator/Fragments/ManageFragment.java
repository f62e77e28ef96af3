/*
 * Lets the user organize the content of the conversation selected in the hosting activity into
 * named threads. Three lists share the screen: threads in a horizontal row, the selected thread's
 * content in a list with drag handles and swipe, and the approved content in a plain list. The
 * arrows link or unlink the highlighted item, and the thread icons and the plus/tick icon create,
 * rename or delete threads. Every request goes through Parser with an identifier string, and
 * parserResponse branches on it to refresh csThreadsArr, the adapters and the selection, often
 * chaining another request. iUpdateThreadIndex carries the target thread from each action to the
 * reply that reselects it.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.MainActivity;
import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.CustomView.CustomEditText;
import com.norlarel.brandcreator.CustomView.CustomTextView;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;
import com.norlarel.brandcreator.helper.ItemTouchHelperAdapter;
import com.norlarel.brandcreator.helper.ItemTouchHelperViewHolder;
import com.norlarel.brandcreator.helper.OnStartDragListener;
import com.norlarel.brandcreator.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: MainActivityDelegate receives the activity's back press,
 * OnStartDragListener is handed to both content adapters, and Parser.parserCallback receives every
 * API reply through parserResponse.
 */
public class ManageFragment extends Fragment implements MainActivity.MainActivityDelegate, OnStartDragListener, Parser.parserCallback {

    /**
     * Built over the in-thread adapter, which implements ItemTouchHelperAdapter, so a drag or
     * swipe on that list reaches onItemMove or onItemDismiss there.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Set to true at the start of every parserResponse. A branch that chains another request sets
     * it back to false, so the progress dialog stays up until that request's reply arrives.
     */
    private boolean isRemoveDialog = false;

    //=== Private class vars ===//
    private MainActivity csActivity                         = null;
    private MySingleton csSingleton                         = null;
    /**
     * Index into csActivity.csConvosArray. At -1 or out of range, getEid returns null, so
     * parseManageDetails sends nothing and the lists stay empty. The caller has to set it on the
     * instance before onViewCreated runs, because newInstance passes no arguments.
     */
    public int iSelectedConvoItem                           = -1;
    /**
     * Index in csThreadsArr of the thread that the pending operation targets; -1 means none, which
     * threadEditDone reads as "create a new thread". The Manages and newThread reply branches
     * reselect this index when it is still in range.
     */
    private int iUpdateThreadIndex                          = -1;
    /**
     * Replaced on every Manages or newThread reply. It is null until the first reply, and in that
     * case the threads adapter reports zero items.
     */
    private JSONArray csThreadsArr                          = null;
    private ThreadRecyclerAdapter csThreadsAdapter          = null;
    /**
     * Holds the selected thread's content. It is the only adapter with visible drag handles and an
     * ItemTouchHelper.
     */
    private ContentInThreadAdapter csContentInThreadAdapter = null;
    private ContentInThreadAdapter csAvailableContentAdapter = null;    // Available content items
    private RecyclerView csAvailableContentList             = null;     // Available content items
    private RecyclerView csContentInThreadList              = null;     // Content in thread items
    private RecyclerView csThreadsRecycler                  = null;     // threads List
    /**
     * Shares the thread row's space: openThreadEditor shows it and hides csThreadsRecycler, and
     * closeThreadEditor does the reverse.
     */
    private CustomEditText csThreadEditText                 = null;
    /**
     * Shows the plus drawable while the editor is closed and the tick while it is open. The click
     * listener decides what a press means from the editor's visibility, not from the drawable.
     */
    private ImageView csPlusIcon                            = null;
    private ImageView csLeftArrow                           = null;
    private ImageView csRightArrow                          = null;

    //-- Edittext listner --//
    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        // Runs when the keyboard's Done key is pressed.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false leaves the event unconsumed, so the platform's default handling of
            // the Done action still runs after the submit.
            if(actionId == EditorInfo.IME_ACTION_DONE) threadEditDone();
            return false;
        }
    };

    /**
     * A back press while the keyboard is open cancels the edit. Resetting iUpdateThreadIndex here
     * stops a later tick from renaming a thread that the edit icon marked earlier.
     */
    private CustomEditText.EditTextImeBackListener editTextImeBackListener = new CustomEditText.EditTextImeBackListener() {
        @Override
        public void onImeBack(CustomEditText ctrl, String text) {
            iUpdateThreadIndex = -1;                                                // hide/remove edit controls due to back click
            closeThreadEditor();                                                    // close editor
        }
    };
    //--------------------//

    //-- Click listener --//
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // One listener serves the plus icon, the main layout and both arrows, all registered in
        // getFragmentResources, and it dispatches on the view id.
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.manage_threadPlusIcon) {                           // + icon / tick icon
                if(csThreadEditText != null && csThreadEditText.getVisibility() == View.VISIBLE) threadEditDone();       // opens -> done processes
                else { iUpdateThreadIndex = -1; openThreadEditor(null); }           // closes -> open editor for a new thread, whatever an edit, remove or add marked last
            } else if(v.getId() == R.id.manage_mainLay) closeThreadEditor();        // close thread editor on outside focus lost
            else if(v.getId() == R.id.manage_leftArrow) removeContent();            // remove content from thread
            else if(v.getId() == R.id.manage_rightArrow) addContent();              // add content to thread

        }
    };
    //--------------------//

    //=== Class Constructor ===//
    public static ManageFragment newInstance() {
        // Takes no arguments; iSelectedConvoItem must be assigned on the returned instance before
        // its view is created.
        return new ManageFragment();
    }

    //=== Default class constructor ===//
    public ManageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_manage, container, false);
    }

    //-- On fragment view created --//
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // getFragmentResources looks views up through getView(), which returns null before
        // onCreateView has returned, so the setup runs here.
        super.onViewCreated(view, savedInstanceState);

        getFragmentResources();
    }


    //-- Get & allocate resource vars --//
    private void getFragmentResources() {

        csSingleton = MySingleton.getSelf();            // get global singleton obj
        // Every later use of the activity depends on this cast: csConvosArray, csTopBarTitle,
        // playVideoAtCenterView and removeManageFragment. A host that is not a MainActivity throws
        // ClassCastException here.
        csActivity = (MainActivity) getActivity();      // -- get activity instance

        // csActivity is assigned just above, so this call can set the title. An earlier call from
        // setMenuVisibility would have found it null and done nothing.
        setTitle();

        // recyclerViewDrag holds the available content and recyclerViewDrag1 holds the content in
        // the thread, even though only the second one supports dragging.
        csAvailableContentList = (RecyclerView) getView().findViewById(R.id.manage_recyclerViewDrag);
        csContentInThreadList =  (RecyclerView) getView().findViewById(R.id.manage_recyclerViewDrag1);
        csThreadsRecycler =  (RecyclerView) getView().findViewById(R.id.manage_threadsRecycler);
        // A tap on the background closes the thread editor. closeThreadEditor is harmless when the
        // editor is already closed.
        getView().findViewById(R.id.manage_mainLay).setOnClickListener(onClickListener);

        csThreadEditText = (CustomEditText) getView().findViewById(R.id.manage_threadEditor);
        csPlusIcon = (ImageView) getView().findViewById(R.id.manage_threadPlusIcon);
        csLeftArrow = (ImageView) getView().findViewById(R.id.manage_leftArrow);
        csRightArrow = (ImageView) getView().findViewById(R.id.manage_rightArrow);

        // -- Content list allocation -- //
        csContentInThreadAdapter = new ContentInThreadAdapter(getActivity(), this, true);
        // Set before the adapter because the row size does not depend on content changes, which
        // lets the list skip a full relayout on item updates.
        csContentInThreadList.setHasFixedSize(true);
        csContentInThreadList.setAdapter(csContentInThreadAdapter);
        csContentInThreadList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Swipe and move callbacks go only to the in-thread adapter. The available-content list
        // gets no touch helper, so it can only be tapped.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(csContentInThreadAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(csContentInThreadList);
        //---------------------------//

        csAvailableContentAdapter = new ContentInThreadAdapter(getActivity(), this, false);
        // The second adapter instance is built with false, so its rows hide the drag handle. Its
        // selection is what addContent sends to the server.
        csAvailableContentList.setHasFixedSize(true);
        csAvailableContentList.setAdapter(csAvailableContentAdapter);
        csAvailableContentList.setLayoutManager(new LinearLayoutManager(getActivity()));

        csThreadsAdapter = new ThreadRecyclerAdapter();
        LinearLayoutManager threadsMng = new LinearLayoutManager(getActivity());
        // The threads appear as a single horizontal row of named chips.
        threadsMng.setOrientation(LinearLayoutManager.HORIZONTAL);           // set orientation
        csThreadsRecycler.setLayoutManager(threadsMng);
        csThreadsRecycler.setAdapter(csThreadsAdapter);

        // Twenty matches the length recommended in threadEditDone's empty-name alert.
        csThreadEditText.setLimit(20);

        csPlusIcon.setOnClickListener(onClickListener);
        csLeftArrow.setOnClickListener(onClickListener);
        csRightArrow.setOnClickListener(onClickListener);

        // Setting IME_ACTION_DONE makes the keyboard offer a Done key that reaches editorListener.
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract editor from covering the layout in
        // landscape.
        csThreadEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // A single-line field makes Enter fire the IME action instead of inserting a newline.
        csThreadEditText.setSingleLine();
        csThreadEditText.setOnEditTextImeBackListener(editTextImeBackListener);
        csThreadEditText.setOnEditorActionListener(editorListener);

        // Apply fonts in the texts
        ((CustomTextView) getView().findViewById(R.id.manage_manageThreadsTxt)).condensedBlackFont(csActivity);
        ((CustomTextView) getView().findViewById(R.id.manage_availableContentText)).condensedBlackFont(csActivity);
        ((CustomTextView) getView().findViewById(R.id.manage_contentInThreadsText)).condensedBlackFont(csActivity);

        // Runs last because its reply handler uses csThreadsAdapter, csAvailableContentAdapter and
        // csContentInThreadAdapter, which must already exist.
        parseManageDetails();
    }


    //--------------------------------------//
    //          IMPLEMENTATION              //
    //--------------------------------------//

    //-- MainActivityDelegate - delegate calls --//
    @Override
    public boolean onBackClicked() {

        // remove instance
        ((MainActivity) getActivity()).removeManageFragment();
        // Always reports the back press as handled after asking the activity to drop this
        // fragment.
        return true;
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        // The menu-visibility signal is used as a "page now shown" hook to refresh the shared
        // top-bar title.
        super.setMenuVisibility(menuVisible);

        // if your fragment is visible to user
        if(menuVisible) {

            // This can run before onViewCreated. setTitle then finds csActivity null and does
            // nothing.
            setTitle();

        }
    }

    //-- Set text --//
    private void setTitle() {

        // The title is written only when the activity and its title view exist. The landing title
        // goes on a second line only when the selected conversation has one: "Spring" gives
        // "organize content\nSpring", and a missing field or bad index gives "organize content".
        if(csActivity != null && csActivity.csTopBarTitle != null) {
            String title = null;
            if(csActivity != null && csActivity.csConvosArray != null && csActivity.csConvosArray.length() > iSelectedConvoItem && iSelectedConvoItem >= 0) {
                try {
                    JSONObject obj = csActivity.csConvosArray.getJSONObject(iSelectedConvoItem);
                    if (obj.has("landing_title")) title = obj.getString("landing_title");
                } catch (Exception e) {

                }
            }
            csActivity.csTopBarTitle.setText("organize content" + ((title != null) ? "\n" + title : ""));
        }
    }


    //-- Edit text functions --//

    private void threadEditDone() {
        // Trimming makes a name of only spaces count as empty.
        String newThreadName = csThreadEditText.getText().toString().trim();

        if(newThreadName.length() > 0) {                                // valid name
            closeThreadEditor();                                        // close the editor
            if(iUpdateThreadIndex == -1) createThread(newThreadName);   // create new thread
            else updateThreadName(newThreadName, "rename");

        } else {                                                        // empty name
            // The editor closes but iUpdateThreadIndex keeps its value. Opening the editor again
            // through plus or edit sets it fresh.
            Mprint.showAlert("You must enter a valid thread name.\nWe recommend you limit the name to a length of 20 characters.", csActivity);
            closeThreadEditor();                                        // close the editor
        }
    }

    /**
     * Hides the keyboard and returns the thread row. iUpdateThreadIndex is left alone, so each
     * caller decides whether the pending target survives.
     */
    private void closeThreadEditor() {
        InputMethodManager mng = (InputMethodManager)csActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mng.hideSoftInputFromWindow(csThreadEditText.getWindowToken(), 0);

        csPlusIcon.setImageResource(R.drawable.plus_purple);
        csThreadsRecycler.setVisibility(View.VISIBLE);
        csThreadEditText.setVisibility(View.GONE);


    }

    /**
     * A null or empty name opens a blank editor for a new thread. Otherwise the field is filled
     * with the thread's current name for renaming.
     */
    private void openThreadEditor(String name) {

        // ---- Edit thread editor controls ----//
        csPlusIcon.setImageResource(R.drawable.tick_purple);
        csThreadsRecycler.setVisibility(View.GONE);                     // hide thread recycler

        // open editor
        csThreadEditText.setVisibility(View.VISIBLE);
        csThreadEditText.requestFocus();
        InputMethodManager mng = (InputMethodManager)csActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the focus change came from code and not from
        // a tap.
        mng.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Clearing first stops text from a previous edit from staying in the field when a new or
        // different thread is edited.
        csThreadEditText.setText("");
        if(name != null && name.length() > 0) csThreadEditText.append(name);

    }

    //================================================================//
    //     CONTENT TO DISPLAY IN THE RECYCLERVIEW IN HORIZONTAL/VERTICAL CONTROL BOXES   //
    //================================================================//

    private class ContentInThreadAdapter extends RecyclerView.Adapter<ContentInThreadAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

        /**
         * Replaced as a whole by refreshData and read directly by removeContent, addContent and
         * reOrderContent. Positions in it are what the row tags hold.
         */
        public ArrayList<JSONObject> mItems = new ArrayList<>();
        private boolean bIsContentInThread = false;
        /**
         * Position of the highlighted row, or -1. The arrow actions refuse to act while it is -1,
         * and refreshData resets it because an old position would point at a different item in the
         * new list.
         */
        public int iSelectedItem = -1;

        //=== Touch Event handler for the handle icon ====//
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the press is handled. Returning false leaves the event unconsumed by this
                // listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v.getTag() != null) {
                        Mprint.doLogd("clicked handle and dragging enabled");
                        // Tags hold the adapter position set in onBindViewHolder (and onItemMove).
                        iSelectedItem = Integer.parseInt(v.getTag().toString());      // Get selected item tag index
                        // The fragment's onStartDrag is empty, so in effect this touch only
                        // records iSelectedItem; the list is always csContentInThreadList because
                        // only the adapter built with true shows the handle.
                        mDragStartListener.onStartDrag(csContentInThreadList.findViewHolderForAdapterPosition(iSelectedItem));

                    }
                }

                return false;
            }
        };
        //=================================================//

        //=== Click listener - items click events ====//
        private View.OnClickListener contentClick = new View.OnClickListener() {
            // Shared by the title text and the play icon of every row in both lists. The row's tag
            // gives the position.
            @Override
            public void onClick(View v) {
                if(v.getTag() != null) {
                    iSelectedItem = Integer.parseInt(v.getTag().toString());                // get index

                    // A full rebind moves the grey highlight: onBindViewHolder paints only the row
                    // whose position equals iSelectedItem.
                    if(v.getId() == R.id.manage_recyclerText) notifyDataSetChanged();       // update list items

                    else if(v.getId() == R.id.manage_playFromRecycler){                     // play icon click

                        try {
                            // A play tap also selects the row but does not redraw it. An item
                            // without "src" throws inside the try, and nothing plays.
                            String url = mItems.get(iSelectedItem).getString("src");
                            csActivity.playVideoAtCenterView(url);
                        } catch (Exception e) {

                        }
                    }

                }
            }
        };

        /**
         * The fragment itself, whose onStartDrag is empty.
         */
        private final OnStartDragListener mDragStartListener;

        public ContentInThreadAdapter(Context context, ManageFragment dragStartListener, boolean isContentInThread) {
            bIsContentInThread = isContentInThread;
            mDragStartListener = dragStartListener;
        }

        //-- set data to this adapter --//
        public void refreshData(ArrayList<JSONObject> list) {
            // The list is assigned, not copied, so the adapter and the reply handler that built it
            // hold the same ArrayList.
            iSelectedItem = -1;
            mItems = list;
            notifyDataSetChanged();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_scrollable_list_item_design, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {

            // Positions are stored as tags so the shared listeners can find the item with
            // Integer.parseInt(tag.toString()).
            holder.textView.setTag(position);           // set tags
            holder.playButton.setTag(position);
            holder.handleView.setTag(position);

            try {
                JSONObject obj = mItems.get(position);

                if (obj.has("title")) holder.textView.setText(obj.getString("title"));  // title

            } catch (Exception e) {

            }

            // BG colour change - Current selected item
            if(iSelectedItem == position) holder.itemView.setBackgroundColor(Color.LTGRAY);
            else holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemDismiss(int position) {           // This function is called when a item is swiped. Remove this item

            // A swipe unlinks the swiped item from the selected thread. Setting iSelectedItem lets
            // removeContent read the right row, and the list is rebuilt when the removelink reply
            // reloads the data.
            iUpdateThreadIndex = csThreadsAdapter.iSelectedThread;      // Remove item from this thread.
            iSelectedItem = position;                                   // setting this so it'll access this postion in removeContent().
            removeContent();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps the two items in place. For [A, B, C] with a move from 0 to 1, the list
            // becomes [B, A, C], and a selection at 0 follows A to 1.
            Collections.swap(mItems, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // notifyItemMoved binds no row again, so the rows' tags and the selection take their new
            // positions here.
            if (iSelectedItem == fromPosition) iSelectedItem = toPosition;
            else if (iSelectedItem == toPosition) iSelectedItem = fromPosition;
            // getAdapterPosition already reflects the move, so every row currently on screen gets
            // a tag that matches its new place.
            for (int i = 0; i < csContentInThreadList.getChildCount(); i++) {
                ItemViewHolder holder = (ItemViewHolder) csContentInThreadList.getChildViewHolder(csContentInThreadList.getChildAt(i));
                holder.textView.setTag(holder.getAdapterPosition());
                holder.playButton.setTag(holder.getAdapterPosition());
                holder.handleView.setTag(holder.getAdapterPosition());
            }
            // Each call sends the whole new order, so a drag that produces several moves sends one
            // neworder request per move.
            reOrderContent();

            return true;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }


        // Implement ItemTouchHelperViewHolder and define fields for callbacks.
        public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public final TextView textView;
            public final ImageView handleView;
            public final ImageView playButton;

            /**
             * The listeners are attached once per holder. Binding then only changes tags and text.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.manage_recyclerText);
                handleView = (ImageView) itemView.findViewById(R.id.manage_recyclerHandle);
                playButton = (ImageView) itemView.findViewById(R.id.manage_playFromRecycler);
                textView.setOnClickListener(contentClick);
                playButton.setOnClickListener(contentClick);
                handleView.setOnTouchListener(touchListener);

                // Only the adapter built with true, the one in csContentInThreadList with the
                // ItemTouchHelper, shows the drag handle.
                if(!bIsContentInThread) handleView.setVisibility(View.GONE);

            }

            /**
             * Greys the row while the touch helper drags or swipes it.
             */
            @Override
            public void onItemSelected() {

                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {

                // Clears to transparent even if the row is the selected one, until the next bind
                // repaints the highlight.
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    //================================================================//
    //     ITEMS TO DISPLAY IN THE RECYCLERVIEW HORIZONTALLY   - THREADS        //
    //================================================================//

    private class ThreadRecyclerAdapter extends RecyclerView.Adapter<ThreadRecyclerAdapter.ItemViewHolder> {

        /**
         * Index in csThreadsArr of the highlighted thread; -1 until the first threads reply.
         * removeContent and addContent take the thread id from this index.
         */
        int iSelectedThread = -1;

        //=== Click listener - items click events ====//
        private View.OnClickListener threadsClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = -1;
                // A view without a tag gives -1, which fails the getJSONObject lookups below
                // inside their try blocks.
                if(v.getTag() != null) tag = Integer.parseInt(v.getTag().toString());

                switch(v.getId()) {

                    case R.id.thread_nameText:                  // name text

                        // Tapping the thread that is already selected sends no request.
                        if(iSelectedThread != tag) {            // update if only changed

                            iSelectedThread = tag;
                            notifyDataSetChanged();

                            //--- Get details of this thread ----//
                            try {
                                // Loads the newly selected thread's content into the in-thread
                                // list through a Content request.
                                JSONObject obj = csThreadsArr.getJSONObject(iSelectedThread);
                                if (obj.has("id")) parseContentInThread(obj.getString("id"));

                            } catch (Exception e) {

                            }
                            //-----------------------------------//
                        }
                        break;

                    case R.id.thread_editIcon:

                        // Marks this thread for rename; the tick then calls updateThreadName with
                        // this index, and the reply selects it.
                        iUpdateThreadIndex = tag;
                        try {
                            JSONObject obj = csThreadsArr.getJSONObject(iUpdateThreadIndex);
                            // A thread without a "name" never opens the editor, yet
                            // iUpdateThreadIndex stays set to it.
                            if(obj.has("name")) openThreadEditor(obj.getString("name"));
                        } catch (Exception e) {

                        }

                        break;

                    case R.id.thread_removeIcon:
                        // Removal starts by asking the server for the thread's content. The
                        // check_content reply decides whether to offer deletion.
                        iUpdateThreadIndex = tag;

                        try {
                            JSONObject obj = csThreadsArr.getJSONObject(iUpdateThreadIndex);
                            if (obj.has("id"))
                                checkRemovingThreadIsEmpty(obj.getString("id"));

                        } catch (Exception e) {

                        }
                        break;

                }

            }
        };


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final TextView textView;
            public final ImageView editIcon;
            public final ImageView removeIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.thread_nameText);
                editIcon = (ImageView) itemView.findViewById(R.id.thread_editIcon);
                removeIcon = (ImageView) itemView.findViewById(R.id.thread_removeIcon);

                textView.setOnClickListener(threadsClicked);
                editIcon.setOnClickListener(threadsClicked);
                removeIcon.setOnClickListener(threadsClicked);
            }

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_threads_item_design, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {

            try {
                JSONObject obj = csThreadsArr.getJSONObject(position);
                if (obj.has("name")) holder.textView.setText(obj.getString("name"));
                // The dark background marks the selected thread, and every other thread gets the
                // light one.
                holder.itemView.setBackgroundResource((position == iSelectedThread) ? R.drawable.thread_dark_bg : R.drawable.thread_light_bg);  //-- set Background colour change - Current selected item

                // The three views carry the position so threadsClicked can find the thread and
                // tell the actions apart by view id.
                holder.textView.setTag(position);
                holder.editIcon.setTag(position);
                holder.removeIcon.setTag(position);

            } catch (Exception e) {

            }

        }

        @Override
        public int getItemCount() {
            // Zero before the first threads reply, because csThreadsArr is still null.
            return (csThreadsArr != null) ? csThreadsArr.length(): 0;
        }

    }

    //=================================//
    //          LOCAL FUNCTIONS        //
    //=================================//

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // not used: dragging is managed by the 'onTouchListener' attached to the handle image
    }

    //-- Get operations id (eid) --//
    private String getEid() {

        // Every API call in this fragment is keyed on this eid. The result is null when no valid
        // conversation index is set, or when the selected entry has no "eid".
        String eid = null;
        if(csActivity != null && csActivity.csConvosArray != null && csActivity.csConvosArray.length() > iSelectedConvoItem && iSelectedConvoItem >= 0) {

            try {
                JSONObject obj = csActivity.csConvosArray.getJSONObject(iSelectedConvoItem);
                if (obj.has("eid")) eid = obj.getString("eid");

            } catch (Exception e) {

            }
        }

        return eid;
    }

    // -- updated thread name (rename) or delete thread --//
    private void updateThreadName(String name, String method) {

        String eid = getEid();

        // Serves both rename ("rename") and delete ("del"). Both send the same body and use the
        // newThread identifier, so the reply is handled like a creation. Failing any check shows
        // an alert and sends nothing.
        if((eid != null && eid.length() > 0) && (name != null && name.length() > 0) && (method != null && method.length () > 0) && (iUpdateThreadIndex >= 0 && iUpdateThreadIndex < csThreadsArr.length())) {

            try {
                JSONObject obj = new JSONObject();
                obj.put("eid", eid);
                obj.put("name", name);
                obj.put("method", method);
                // The target is found from the current csThreadsArr at iUpdateThreadIndex, so that
                // index must still match the list the user acted on.
                obj.put("id", csThreadsArr.getJSONObject(iUpdateThreadIndex).getString("id"));

                String url = "https://app.videobrand.example/manage/api/threads.php?eid=" + eid + "&agent=bctool";

                Mprint.showProgressDialog("Please wait...", csActivity);
                Parser csParser = new Parser(this, csActivity);
                // The newThread reply is expected to be the full threads list as a JSON array,
                // which parserResponse parses directly.
                csParser.uploadAny(url, "newThread", obj, null, false);
            } catch (Exception e) {

            }

        } else Mprint.showAlert("Oops! We are unable to create a new thread now.  Please try later.", csActivity);

    }

    //-- Create thread - API --//
    private void createThread(String name) {

        // A create sends no thread id. iUpdateThreadIndex is -1 on this path, so the reply handler
        // selects the last thread in the returned list.
        String eid = getEid();
        if((eid != null && eid.length() > 0) && (name != null && name.length() > 0)) {

            try {
                JSONObject obj = new JSONObject();
                obj.put("eid", eid);
                obj.put("name", name);
                obj.put("method", "add");

                String url = "https://app.videobrand.example/manage/api/threads.php?eid=" + eid + "&agent=bctool";

                Mprint.showProgressDialog("Please wait...", csActivity);
                Parser csParser = new Parser(this, csActivity);
                csParser.uploadAny(url, "newThread", obj, null, false);
            } catch (Exception e) {

            }

        } else Mprint.showAlert("Oops! We are unable to create a new thread now.  Please try later.", csActivity);

    }

    //-- Check thread is empty or not - API (check_content) --//
    private void checkRemovingThreadIsEmpty(String tid) {

        String eid = getEid();          // get operations id

        if((eid != null && eid.length() > 0) && (tid !=  null && tid.length() > 0)) {

            Mprint.showProgressDialog("Please wait...", csActivity);
            // Unlike parseManageDetails, this request carries the thread id, so the reply lists
            // only that thread's content.
            String url = "https://app.videobrand.example/manage/api/content.php?eid=" + eid + "&tid=" + tid + "&agent=bctool";
            Parser csParser = new Parser(this, csActivity);
            csParser.parseDatas(url, "check_content");

        } else Mprint.showAlert("Oops! We are unable to remove the thread now. Try later!", csActivity);
    }

    //------------------------------------------//
    //            API functions                 //
    //------------------------------------------//

    //---- Parse thread details and content list ----//

    private void parseManageDetails() {
        // Without an eid this returns silently, with no dialog and no alert, and every list stays
        // empty.
        String eid = getEid();
        if(eid != null && eid.length() > 0) {

            Mprint.showProgressDialog("Please wait...", csActivity);
            Parser csParser = new Parser(this, csActivity);
            String url = "https://app.videobrand.example/manage/api/content.php?eid=" + eid + "&agent=bctool";
            // The Manages reply carries both the threads array and the approved content list.
            csParser.parseDatas(url, "Manages");
        }
    }

    //-- Remove content from the thread --//
    private void removeContent() {
        // Needs a highlighted row in the in-thread list. If no thread is selected,
        // getJSONObject(-1) throws and the catch shows the failure alert instead of sending.
        if(csContentInThreadAdapter.iSelectedItem >= 0) {             // there's a selected item

            String eid = getEid();
            try {
                JSONObject obj = new JSONObject();
                obj.put("eid", eid);
                obj.put("method", "removelink");
                obj.put("tid", csThreadsArr.getJSONObject(csThreadsAdapter.iSelectedThread).getString("id"));
                // The link id, not the content id, identifies the item's place in the thread.
                obj.put("lid", csContentInThreadAdapter.mItems.get(csContentInThreadAdapter.iSelectedItem).getString("linkid"));

                String url = "https://app.videobrand.example/manage/api/content.php?eid=" + eid + "&agent=bctool";
                // Marks the current thread so that the Manages reload, which the removelink reply
                // triggers, reselects it instead of moving to the last thread.
                iUpdateThreadIndex = csThreadsAdapter.iSelectedThread;
                // The dialog is shown only after the body is built, so a missing field fails into
                // the alert without leaving a dialog open.
                Mprint.showProgressDialog("Please wait...", csActivity);
                Parser csParser = new Parser(this, csActivity);
                csParser.uploadAny(url, "removelink", obj, null, false);
            } catch (Exception e) {
                Mprint.showAlert("Oops! We are unable to remove content now. Try later!", csActivity);
            }

        } else Mprint.showAlert("Please select an item to remove from content.", csActivity);

    }

    //-- Add content to a thread --//
    private void addContent() {

        // Needs a highlighted row in the available list. The item's "cid" is linked to the
        // currently selected thread.
        if(csAvailableContentAdapter.iSelectedItem >= 0) {         // there're a selected item

            String eid = getEid();
            try {
                JSONObject obj = new JSONObject();
                obj.put("eid", eid);
                obj.put("method", "addlink");
                obj.put("tid", csThreadsArr.getJSONObject(csThreadsAdapter.iSelectedThread).getString("id"));
                obj.put("cid", csAvailableContentAdapter.mItems.get(csAvailableContentAdapter.iSelectedItem).getString("cid"));

                String url = "https://app.videobrand.example/manage/api/content.php?eid=" + eid + "&agent=bctool";
                // As in removeContent, the reload that the addlink reply triggers reselects this
                // thread.
                iUpdateThreadIndex = csThreadsAdapter.iSelectedThread;
                Mprint.showProgressDialog("Please wait...", csActivity);
                Parser csParser = new Parser(this, csActivity);
                csParser.uploadAny(url, "addlink", obj, null, false);

            } catch (Exception e) {
                Mprint.showAlert("Oops! We are unable to add content now. Try later!", csActivity);
            }

        } else Mprint.showAlert("Please select an item to add content.", csActivity);
    }

    //-- Reoorder content list --//
    private void reOrderContent() {
        // Sends the in-thread list's link ids joined by commas in their current order. [L1, L2,
        // L3] gives "L1,L2,L3", and an empty list gives "". No thread id is sent, and no
        // parserResponse branch handles neworder, so its reply only dismisses the dialog.
        String eid = getEid();
        try {

            String orderStr = "";
            for (int loop = 0; loop < csContentInThreadAdapter.mItems.size(); loop++) {
                String linkid = csContentInThreadAdapter.mItems.get(loop).getString("linkid");
                if (loop == 0) orderStr = linkid;
                else orderStr += "," + linkid;
            }

            JSONObject obj = new JSONObject();
            obj.put("eid", eid);
            obj.put("method", "neworder");
            obj.put("order", orderStr);

            String url = "https://app.videobrand.example/manage/api/content.php?eid=" + eid + "&agent=bctool";
            Mprint.showProgressDialog("Please wait...", csActivity);
            Parser csParser = new Parser(this, csActivity);
            csParser.uploadAny(url, "neworder", obj, null, false);

        } catch (Exception e) {
            Mprint.showAlert("Oops! We are unable to add content now. Try later!", csActivity);
        }
    }

    //-- Parse threads content list -> (EID - thread ID) - API --//
    private void parseContentInThread(String tid) {

        // Reads the eid from the conversation directly with the same index checks as getEid. A
        // null tid or an entry without an eid sends nothing.
        if(tid != null && csActivity != null && csActivity.csConvosArray != null && csActivity.csConvosArray.length() > iSelectedConvoItem && iSelectedConvoItem >= 0) {

            try {

                JSONObject obj = csActivity.csConvosArray.getJSONObject(iSelectedConvoItem);
                if (obj.has("eid")) {
                    Mprint.showProgressDialog("Please wait...", csActivity);
                    Parser csParser = new Parser(this, csActivity);
                    String url = "https://app.videobrand.example/manage/api/content.php?eid=" + obj.getString("eid") + "&tid=" + tid + "&agent=bctool";
                    csParser.parseDatas(url, "Content");
                }

            } catch (Exception e) {

            }

        }
    }



    //--------------------------------------//
    //        API PARSER RESPONSE           //
    //--------------------------------------//

    @Override
    public void parserResponse(String response, String identifier) {

        // Replies that arrive while csActivity is null are ignored, and the dialog is not
        // dismissed.
        if(csActivity != null) {
            isRemoveDialog = true;
            // A null response or identifier skips every branch, and the dialog is dismissed below.
            if(response != null && identifier != null) {

                if(identifier.equalsIgnoreCase("Manages")) {

                    //--- Parse main controls threads and it's content list ---//

                    try {
                        Mprint.doPrint("Manage datas : " + response);
                        JSONObject mainObj = new JSONObject(response);

                        //-- Thread list --//
                        if(mainObj != null && mainObj.has("threads")) {

                            // A reply without a "threads" key keeps the previous array.
                            csThreadsArr = mainObj.getJSONArray("threads");
                            if(csThreadsArr != null && csThreadsArr.length() > 0) {

                                // Selection rule, for example with five threads: a pending target
                                // of 2 selects 2; no target and no selection selects 0; otherwise
                                // the last thread, index 4, is chosen. iUpdateThreadIndex is not
                                // reset here, so it keeps its target until another handler changes
                                // it.
                                if(iUpdateThreadIndex != -1 && csThreadsArr.length() > iUpdateThreadIndex) csThreadsAdapter.iSelectedThread = iUpdateThreadIndex;       // last updated thread name -> select last updated thread
                                else if(csThreadsAdapter.iSelectedThread == -1) csThreadsAdapter.iSelectedThread = 0;                               // nothing selected -> select first thread
                                else csThreadsAdapter.iSelectedThread = csThreadsArr.length() - 1;                                                                // select last added thread

                                JSONObject obj = csThreadsArr.getJSONObject(csThreadsAdapter.iSelectedThread);

                                if(obj.has("id")) {
                                    // The dialog stays up for the Content request that follows. If
                                    // the selected thread has no "id", nothing is chained and the
                                    // dialog is dismissed.
                                    isRemoveDialog = false;
                                    parseContentInThread(obj.getString("id"));
                                }
                            }
                        }
                        //---------------//

                        //-- Available thread content --//
                        if(mainObj != null && mainObj.has("approved_content_list")) {
                            ArrayList<JSONObject> list = new ArrayList<>();
                            JSONArray array = mainObj.getJSONArray("approved_content_list");
                            // Each array entry becomes one row, in server order. refreshData then
                            // clears the available list's selection.
                            if(array != null) for(int loop=0; loop<array.length(); loop++) list.add(array.getJSONObject(loop));

                            csAvailableContentAdapter.refreshData(list);
                        }


                    } catch (Exception e) {

                    }
                    // Called even after a parse failure so the thread row shows whatever
                    // csThreadsArr now holds.
                    csThreadsAdapter.notifyDataSetChanged();


                } else if(identifier.equalsIgnoreCase("Content")) {

                    //--------- Parse content list in this thread --------//
                    ArrayList<JSONObject> list = new ArrayList<>();
                    try {
                        Mprint.doPrint("Thread content datas : " + response);
                        JSONObject contentObj = new JSONObject(response);
                        if(contentObj.has("content_list")) {

                            JSONArray array = contentObj.getJSONArray("content_list");
                            if(array != null) for(int loop=0; loop<array.length(); loop++) list.add(array.getJSONObject(loop));
                        }

                    } catch (Exception e) {

                    }

                    // Any failure leaves the list empty, so a bad reply clears the in-thread list
                    // rather than keeping stale rows.
                    csContentInThreadAdapter.refreshData(list);

                } else if(identifier.equalsIgnoreCase("newThread")) {       // Thread created, renamed or deleted

                    try {
                        // Creation, rename and delete all return the whole threads list as a bare
                        // JSON array.
                        csThreadsArr = new JSONArray(response);
                        if (csThreadsArr != null && csThreadsArr.length() > 0) {

                            // After a rename, the same index is reselected. After a delete, that
                            // index holds the next thread, and if the deleted thread was last the
                            // check fails and the new last is chosen: deleting index 4 of 5 leaves
                            // 4 threads and selects 3. An empty array leaves the selection and the
                            // in-thread list unchanged.
                            if(iUpdateThreadIndex >= 0 && csThreadsArr.length() > iUpdateThreadIndex) csThreadsAdapter.iSelectedThread = iUpdateThreadIndex;   // open last updated thread name
                            else              csThreadsAdapter.iSelectedThread = csThreadsArr.length() - 1;        // select last added thread

                            JSONObject obj = csThreadsArr.getJSONObject(csThreadsAdapter.iSelectedThread);

                            if(obj.has("id")) {
                                isRemoveDialog = false;
                                parseContentInThread(obj.getString("id"));
                            }
                        }
                    } catch (Exception e) {

                    }
                    // The pending target is spent once its reply is handled.
                    iUpdateThreadIndex = -1;
                    csThreadsAdapter.notifyDataSetChanged();

                } else if(identifier.equalsIgnoreCase("check_content")) {

                    //--------- Delete Confirm dialog for thread -------//
                    try {
                        Mprint.doPrint(response);
                        JSONObject obj = new JSONObject(response);

                        // A thread is only offered for deletion when the server lists no content
                        // for it.
                        if(obj.has("content_list") && obj.getJSONArray("content_list").length() > 0) Mprint.showAlert("You must remove all videos in this thread before deleting it.", csActivity);
                        else {

                            // iUpdateThreadIndex was set by the remove icon before check_content
                            // was sent. The check guards against the threads list having changed
                            // in the meantime.
                            if(csThreadsArr != null && csThreadsArr.length() > iUpdateThreadIndex && iUpdateThreadIndex >= 0) {

                                final JSONObject removeObj = csThreadsArr.getJSONObject(iUpdateThreadIndex);
                                if(removeObj.has("name")) {

                                    // Deletion happens only on the positive answer, which sends a
                                    // "del" through updateThreadName using the thread's name.
                                    Mprint.showResponseAlert("Are you sure you want to delete the videobook thread : " + removeObj.getString("name"), csActivity, new Mprint.OnAlertResponseListener() {
                                        @Override
                                        public void positiveClicked() {

                                            try {
                                                isRemoveDialog = false;
                                                updateThreadName(removeObj.getString("name"), "del");
                                            } catch (Exception e) {

                                            }
                                        }

                                        @Override
                                        public void negativeClicked() {

                                        }
                                    });
                                }
                            } else Mprint.showAlert("Oops! We are unable to remove the thread now. Try later!", csActivity);
                        }

                    } catch (Exception e) {

                    }
                    //-------------------------------------------------//

                } else if(identifier.equalsIgnoreCase("removelink") || identifier.equalsIgnoreCase("addlink")) {        // Content removed from / added to thread

                    // The link change is made visible by reloading all data. The Manages branch
                    // then reselects iUpdateThreadIndex and chains the Content request, so the
                    // dialog is kept open.
                    isRemoveDialog = false;
                    parseManageDetails();         // Parse this manage again in the selected thread to update this thread content
                }
            }

            // Dismisses the dialog only when no branch chained another request.
            if(isRemoveDialog) Mprint.dismissProgressDialog();
        }
    }


}
