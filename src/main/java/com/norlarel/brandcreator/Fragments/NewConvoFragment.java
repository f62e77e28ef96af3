/*
 * Runs a multi-screen flow for creating a new videobook or editing an existing one, then sends the
 * result to the server as a multipart form. Four layouts (name, starter video, thumbnail picker
 * and an expandable edit list) share one view, and only one is visible at a time; the back and
 * next buttons decide what to do from whichever is visible. Edit mode starts when the fragment
 * argument parses as a JSON object. Edits are then kept in that object as "_update" keys beside
 * the original values, and the upload reads them back. A picked or recorded video is played in a
 * child player fragment. Its prepared callback starts thumbnail extraction from the local file, or
 * a server request when there is no local file. The chosen frame time or thumbnail URL goes into
 * an OkHttp upload whose progress and result are shown through Mprint dialogs.
 */
package com.norlarel.brandcreator.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.MainActivity;
import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.CustomView.CustomEditText;
import com.norlarel.brandcreator.CustomView.CustomTextView;
import com.norlarel.brandcreator.LazyLoader.ImageLoader;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewConvoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewConvoFragment extends Fragment implements MyMediaPlayer.MyVideoListener, MyTimePicker.MyTimeSetListener, Parser.parserCallback {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    /**
     * Request code for the camera intent; onActivityResult compares against it to tell a recorded
     * video from a gallery pick, which uses 100.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * Only this type makes getOutputMediaFile return a file; any other value gives null.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Raw argument string: a JSON object of an existing videobook, or empty for a new one.
     */
    private String mParam1;

    /**
     * Where the camera was told to write its video; onActivityResult falls back to it when the
     * camera returns no uri.
     */
    private Uri fileUri;
    /**
     * Length reported by the player once the video is prepared; getVideoThumbnail treats it as
     * milliseconds when it spaces out frame times.
     */
    private int iVideoDuration = 0;
    /**
     * Response time limit is kept split into minutes and seconds; the default is 2 minutes and 0
     * seconds, which updateTimeLimitText labels as "Default".
     */
    private int iVideoLimitSec = 0;
    private int iVideoLimitMin = 2;
    /**
     * True once csConvoDict is present; it switches back, next, button labels and upload between
     * the edit and create paths.
     */
    public boolean bIsEditing = false;
    private String strSelectedVideoUrl = null;  // local video path, from the gallery or the camera

//    csContentViews
    private JSONObject csConvoDict = null;  // null for new convo && filled for editing convo

    /**
     * The next four layouts are toggled by the open...Screen methods so that exactly one is
     * visible, and backPressed and nextPressed read that visibility as the current step.
     */
    private LinearLayout csVideoNameLay = null;
    private EditText csVideoNameEdit = null;
    private TextView csVideoTimeLimitTxt = null;

    private LinearLayout csStarterVideoLay = null;
    private EditText csStarterTitleEdit = null;
    private TextView csSelectVideoTxt = null;
    private TextView csShootVideoTxt = null;

    //    csBottomViews
    private RelativeLayout csButtonLeftLay = null;
    private TextView csButtonLeftText = null;
    private ImageView csButtonLeftIcon = null;

    private RelativeLayout csButtonRightLay = null;
    private TextView csButtonRightText = null;
    private ImageView csButtonRightIcon = null;

    private RelativeLayout csSelectThumbLay= null;
    private RecyclerView csSelectThumbGrid = null;
    private FrameLayout csVideoFrame  = null;
    /**
     * Child player fragment; it is created lazily in playVideoPlayer and destroyed and nulled by
     * removeVideoPlayer on every screen change.
     */
    private MyMediaPlayer csMediaPlayer = null;
    private ProgressBar csThumbProgressBar = null;

    /**
     * Running extraction task, or null. getVideoThumbnail polls it to stop early, and
     * refreshNewList clears it when the task finishes.
     */
    private FetchingThumbnails csFetchThumbAsync = null;
    /**
     * Frame times in seconds, as doubles, one per extracted frame and in the same order as
     * csThumbImages; it is only filled for a local video.
     */
    private JSONArray csThumbTimes  = null;
    /**
     * Holds Bitmaps for a local video, or thumbnail URL strings from the server;
     * MyThumbnailAdapter.bIsNotLocalVideo says which.
     */
    private JSONArray csThumbImages = null;

    //    edit convo views
    private LinearLayout csExpandableLay = null;
    private ExpandableListView csExpandableList = null;
    private MyExpandableAdapter csExpandAdapter = null;

    /**
     * Non-null only after a video was picked or recorded in this session; upload uses it to choose
     * between sending a frame time with a new file and sending a server thumbnail URL.
     */
    private Uri csSelectedVideoStream = null;

    MyThumbnailAdapter csSelectThumbAdapter = null;
    /**
     * Told when the flow should close: on back from the first screen or edit list, and after the
     * user dismisses the upload result alert.
     */
    public NewConvoInterface csDelegate = null;

    private MainActivity csActivity = null;
    private MySingleton csSingleton = null;
    private ImageLoader csImageLoader = null;
    /**
     * Called by ImageLoader when a server thumbnail finishes downloading; redrawing the grid makes
     * the loaded image appear in its cell.
     */
    private ImageLoader.callbackLoaderComplete csLoader = new ImageLoader.callbackLoaderComplete() {
        @Override
        public void imageDownloaded() {
            if(csActivity != null) {
                Mprint.doPrint("csloader calling from new convo screen");
            }
            if(csSelectThumbAdapter != null) {
                csSelectThumbAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The layout, icon and text of each bottom button all map to the same action, so a tap
     * anywhere on the button behaves the same.
     */
    private View.OnClickListener buttonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_leftLay:
                case R.id.button_leftIcon:
                case R.id.button_leftTxt:
                    backPressed();
                    break;

                case R.id.button_rightLay:
                case R.id.button_rightTxt:
                case R.id.button_rightIcon:
                    nextPressed();
                    break;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Gallery needs both storage permissions. If either is missing, this listener only
            // requests them and does not open the picker.
            if(v.getId() == R.id.NewConvo_selectVideoTxt) {
                int permissionCheck = ContextCompat.checkSelfPermission(csActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int permissionCheck2 = ContextCompat.checkSelfPermission(csActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    // 100 is the request code passed with the permission request.
                    ActivityCompat.requestPermissions(csActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                }
            } else if(v.getId() == R.id.NewConvo_shootVideoTxt) {
                int permissionCheck = ContextCompat.checkSelfPermission(csActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int permissionCheck2 = ContextCompat.checkSelfPermission(csActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionCheck3 = ContextCompat.checkSelfPermission(csActivity, android.Manifest.permission.RECORD_AUDIO);
                int permissionCheck4 = ContextCompat.checkSelfPermission(csActivity, Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED &&
                        permissionCheck3 == PackageManager.PERMISSION_GRANTED && (permissionCheck4 == PackageManager.PERMISSION_GRANTED)) {

                    // create new Intent
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // The output file is created before launching so the camera writes to a known
                    // path; fileUri is read again in onActivityResult.
                    fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);  // create a file to save the video
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);  // set the image file name
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // set the video image quality to high
                    // Started from the fragment rather than the activity so the result comes back
                    // to this fragment's onActivityResult.
                    NewConvoFragment.this.startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);      // start the Video Capture Intent
                } else {
                    ActivityCompat.requestPermissions(csActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, 100);
                }
            } else if(v.getId() == R.id.NewConvo_videoFrameLay) {
                // clicks on the video frame are ignored
            } else if(v.getId() == R.id.NewConvo_timeLimitTxt) {
                // show time picker.
                openTimePicker();
            }
        }
    };

    /**
     * Maps rows of the edit list to screens: group 0 child 1 is the time limit, group 1 child 0
     * the starter video screen, and group 1 child 1 the thumbnail screen. Group 0 child 0 holds an
     * inline name editor and needs no action.
     */
    private ExpandableListView.OnChildClickListener childClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Mprint.doPrint("clicked group : "+groupPosition+" child : "+childPosition);
            if(groupPosition == 0 && childPosition == 1) {
                // open time picker
                openTimePicker();
            } else if(groupPosition == 1) {
                if (childPosition == 0) {
                    // open video screen
                    openStarterVideoScreen();
                } else {
                    // open select thumbnail
                    openSelectThumbScreen();
                }
            }
            // Returning false leaves the click unconsumed, so the list's default handling still
            // runs.
            return false;
        }
    };


    public NewConvoFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment NewConvoFragment.
     */
    public static NewConvoFragment newInstance(String param1) {
        // The convo JSON travels as a string argument, so a re-created fragment parses it again in
        // onCreate.
        NewConvoFragment fragment = new NewConvoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);

            // An empty string means a new videobook, and csConvoDict stays null.
            if(mParam1.length() > 0) {

                try {
                    // Unparsable text falls back to null and therefore to create mode, with no
                    // error shown.
                    csConvoDict = new JSONObject(mParam1);
                } catch (Exception e) {

                    csConvoDict = null;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_convo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getFragmentResources();
    }

    /**
     * Casts the host to MainActivity, whose title bar, convo list and selected bunch the rest of
     * the fragment reads and writes, then binds every view and listener.
     */
    private void getFragmentResources() {
        csActivity = (MainActivity)getActivity();
        csSingleton = MySingleton.getSelf();
        csImageLoader = new ImageLoader(csActivity, csLoader);

        // get all resources on this screen
        // contentResources
        csExpandableLay = (LinearLayout)getView().findViewById(R.id.NewConvo_ExpandableLay);
        csExpandableList = (ExpandableListView)getView().findViewById(R.id.NewConvo_ExpandableList);
        csExpandAdapter = new MyExpandableAdapter();
        csExpandableList.setAdapter(csExpandAdapter);

        csExpandableList.setGroupIndicator(null);
        csExpandableList.setOnChildClickListener(childClick);

        // On tablets in edit mode both edit groups start expanded; on phones they start collapsed.
        if(csConvoDict != null) {
            if(csActivity.bIsTablet) {
                csExpandableList.expandGroup(0);
                csExpandableList.expandGroup(1);
            }
        }

        csVideoNameLay = (LinearLayout)getView().findViewById(R.id.NewConvo_videoNameLay);
        csVideoNameEdit = (EditText)getView().findViewById(R.id.NewConvo_videoNameEdit);
        csVideoTimeLimitTxt = (TextView)getView().findViewById(R.id.NewConvo_timeLimitTxt);

        ((CustomTextView)getView().findViewById(R.id.NewConvo_videoNameTitle)).condensedBlackFont(csActivity);
        ((CustomTextView)getView().findViewById(R.id.NewConvo_starterTitle)).condensedBlackFont(csActivity);
        ((CustomTextView)getView().findViewById(R.id.NewConvo_videoPreviewTitle)).condensedBlackFont(csActivity);
        ((CustomTextView)getView().findViewById(R.id.NewConvo_thumbnailTitle)).condensedBlackFont(csActivity);

        csStarterVideoLay = (LinearLayout)getView().findViewById(R.id.NewConvo_starterVideoLay);
        csStarterTitleEdit = (EditText)getView().findViewById(R.id.NewConvo_starterTitleEdit);
        csSelectVideoTxt = (TextView)getView().findViewById(R.id.NewConvo_selectVideoTxt);
        csShootVideoTxt = (TextView)getView().findViewById(R.id.NewConvo_shootVideoTxt);

        csButtonLeftLay = (RelativeLayout)getView().findViewById(R.id.button_leftLay);
        csButtonLeftText = (TextView)getView().findViewById(R.id.button_leftTxt);
        csButtonLeftIcon = (ImageView)getView().findViewById(R.id.button_leftIcon);

        csButtonRightLay = (RelativeLayout)getView().findViewById(R.id.button_rightLay);
        csButtonRightText = (TextView)getView().findViewById(R.id.button_rightTxt);
        csButtonRightIcon = (ImageView)getView().findViewById(R.id.button_rightIcon);

        csSelectThumbLay = (RelativeLayout)getView().findViewById(R.id.NewConvo_selectThumbnailLay);
        csSelectThumbGrid = (RecyclerView)getView().findViewById(R.id.NewConvo_selectThumbGridView);
        csVideoFrame = (FrameLayout)getView().findViewById(R.id.NewConvo_videoFrameLay);
        csThumbProgressBar = (ProgressBar)getView().findViewById(R.id.NewConvo_thumbProgress);

        csButtonLeftLay.setOnClickListener(buttonClickedListener);
        csButtonRightLay.setOnClickListener(buttonClickedListener);
        csVideoTimeLimitTxt.setOnClickListener(clickListener);

        csSelectVideoTxt.setOnClickListener(clickListener);
        csShootVideoTxt.setOnClickListener(clickListener);
        csVideoFrame.setOnClickListener(clickListener);

        // Both titles are capped at 30 characters at input time.
        csVideoNameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        csStarterTitleEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        // Runs before fillDatasFromJson, so the label first shows the default 2:00 limit.
        updateTimeLimitText();

        fillDatasFromJson();
    }

    /**
     * Decides the starting screen and title. With a convo it enters edit mode and shows the edit
     * list; otherwise the name screen from the layout stays, titled "first videobook" when
     * MainActivity has no convos yet and "new videobook" when it has some.
     */
    private void fillDatasFromJson() {
        if(csConvoDict != null) {
            bIsEditing = true;
            openEditableScreen();
        }

        if(bIsEditing) {
            csActivity.csTopBarTitle.setText("edit videobook");
        } else {
            if(csActivity.csConvosArray == null || csActivity.csConvosArray.length() == 0) {
                csActivity.csTopBarTitle.setText("first videobook");
            } else {
                csActivity.csTopBarTitle.setText("new videobook");
            }
        }
    }

    /**
     * Re-applies the same title rule each time the fragment becomes visible, since other screens
     * share and overwrite the activity's title bar.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if(menuVisible && csActivity != null && csActivity.csTopBarTitle != null) {
            if(bIsEditing) {
                csActivity.csTopBarTitle.setText("edit videobook");
            } else {
                if(csActivity.csConvosArray == null || csActivity.csConvosArray.length() == 0) {
                    csActivity.csTopBarTitle.setText("first videobook");
                } else {
                    csActivity.csTopBarTitle.setText("new videobook");
                }
            }
        }
    }

    /**
     * In create mode back walks the steps in reverse (thumbnail to starter to name) and closes
     * from the name screen. In edit mode any sub-screen returns to the edit list, and back from
     * the list closes.
     */
    public void backPressed() {

        if(!bIsEditing) {
            if(csSelectThumbLay.getVisibility() == View.VISIBLE) {
                // Open Starter video view
                openStarterVideoScreen();
            } else if(csStarterVideoLay.getVisibility() == View.VISIBLE) {
                // open video name screen
                openVideoNameScreen();
            } else if(csVideoNameLay.getVisibility() == View.VISIBLE) {
                // close back screen
                if(csDelegate != null) {
                    csDelegate.newConvoClosed();
                }
            }
        } else {
            // In edit mode the name and starter screens are reached only from the list, so any
            // screen other than the list goes back to it.
            if(csExpandableLay.getVisibility() != View.VISIBLE) {
                openEditableScreen();
            } else {
                // close back screen
                if(csDelegate != null) {
                    csDelegate.newConvoClosed();
                }
            }
        }
    }

    /**
     * Advances from the visible step after checking its required input. The name screen needs a
     * title; the starter screen needs a title and, when creating, a video. The thumbnail screen
     * uploads when creating and returns to the list when editing, and the list itself uploads the
     * edits.
     */
    private void nextPressed() {

        if(csVideoNameLay.getVisibility() == View.VISIBLE) {
            if(csVideoNameEdit.getText() != null && csVideoNameEdit.getText().toString().length() > 0) {
                // if valid project title found then open starter video screen.
                openStarterVideoScreen();
            } else {
                Mprint.showAlert("Before continuing, you must enter the title for your conversation.", csActivity);
            }

        } else if(csStarterVideoLay.getVisibility() == View.VISIBLE) {
            //starter video screen

            if(csStarterTitleEdit.getText() == null || csStarterTitleEdit.getText().length() == 0) {
                Mprint.showAlert("Before continuing, you must enter the title for your starter video.", csActivity);
            } else {
                // With no new video chosen, editing keeps the existing starter video and returns
                // to the list, while creating cannot continue.
                if( strSelectedVideoUrl == null) {
                    if(bIsEditing) {
                        // open edit screen
                        openEditableScreen();
                    } else {
                        Mprint.showAlert("Before continuing, you must select your starter video.", csActivity);
                    }
                } else {
                    // open video screen
                    openSelectThumbScreen();
                }
            }
        } else if(csSelectThumbLay.getVisibility() == View.VISIBLE) {
            // video thumbnail selected screen
            if(bIsEditing) {
                openEditableScreen();
            } else {
                uploadVideo();
            }
        } else if(csExpandableLay.getVisibility() == View.VISIBLE) {
            // upload editing video
            uploadVideo();
        }
    }

    /**
     * The picker opens at the current limit and reports back through timeSelected.
     */
    private void openTimePicker() {
        MyTimePicker picker = new MyTimePicker(csActivity);
        picker.setMinutesAndSeconds(iVideoLimitMin, iVideoLimitSec, this);
        picker.show();
    }

    /**
     * Keeps only the seconds part of a total: 125 gives 5, and 45 stays 45.
     */
    private int getSecondsFromTotalTime(int iTime) {

        if(iTime >= 60) {
            iTime = (iTime % 60);
        }
        return iTime;
    }

    /**
     * Whole minutes of a total: 125 gives 2, and anything under 60 gives 0.
     */
    private int getMinuteFromTotalTime(int iTime) {
        int iMin = 0;
        if(iTime >= 60) {
            iMin = (iTime / 60);
        }
        return iMin;
    }


    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
        // Wraps the file from getOutputMediaFile as a file: uri for the camera's EXTRA_OUTPUT.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "MyCameraVideo");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // When the folder cannot be created no file is returned, and the failure is only
            // logged.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is VID_ plus the current date and time to the second, with .mp4, under
        // Pictures/MyCameraVideo; two captures in the same second would get the same name.
        File mediaFile = null;
        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }


    /**
     * Stores the picked limit. In edit mode it records resp_time_update only when the new total
     * differs from the saved resp_time, so the upload sends just real changes.
     */
    @Override
    public void timeSelected(int min, int sec) {

        Mprint.doPrint("time picked : "+min+" sec : "+sec);
        iVideoLimitMin = min;
        iVideoLimitSec = sec;
        if(csConvoDict != null) {
            try {
                int iPrevTime = -1;
                int iCurTime = getSecondsFrom(iVideoLimitMin, iVideoLimitSec);
                if(csConvoDict.has("resp_time")) {
                    iPrevTime = csConvoDict.getInt("resp_time");
                }

                // Example: saved resp_time 120 and 2:00 picked give 120, so any earlier update key
                // is removed; 2:30 gives 150, which is stored as the update.
                if(iPrevTime != iCurTime) {
                    csConvoDict.put("resp_time_update", iCurTime);
                } else {
                    if(csConvoDict.has("resp_time_update")) {
                        csConvoDict.remove("resp_time_update");
                    }
                }
            } catch (Exception e) {
            }
        }

        updateTimeLimitText();

        if(bIsEditing && csExpandAdapter != null) {
            csExpandAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both branches share getTimeStringFromMinSeconds; only the exact default of 2:00 gets the
     * "(Default ...)" suffix.
     */
    private void updateTimeLimitText() {

        if(iVideoLimitMin == 2 && iVideoLimitSec == 0) {
            csVideoTimeLimitTxt.setText("Set video time limit : (Default "+getTimeStringFromMinSeconds(iVideoLimitMin, iVideoLimitSec)+")");
        } else {
            csVideoTimeLimitTxt.setText("Set video time limit : "+getTimeStringFromMinSeconds(iVideoLimitMin, iVideoLimitSec));
        }
    }

    /**
     * Minutes and seconds to a total: 2 and 5 give 125.
     */
    private int getSecondsFrom(int min, int sec) {
        return (min * 60) + sec;
    }

    /**
     * Pads each part to two digits, so 2 and 5 give "02 : 05"; any negative part gives "00 : 00".
     */
    private String getTimeStringFromMinSeconds(int min, int sec) {
        String str = "00 : 00";
        if(sec >= 0 && min >= 0) {
            str = ""+(min < 10 ? "0"+min : min)+" : "+(sec < 10 ? "0"+sec : sec);
        }
        return str;
    }

    /**
     * Returns null when there is no convo, the key is absent or the value cannot be read as a
     * string, so callers can fall back to another key.
     */
    private String getNameFromDict(String strKey) {
        String newName = null;
        if(csConvoDict != null) {

            if(csConvoDict.has(strKey)) {

                try {
                    newName = csConvoDict.getString(strKey);
                } catch (Exception e) {
                }
            }
        }
        return newName;
    }

    /******* get all other screens ********/

    private void openStarterVideoScreen() {
        // Stops any playing preview before switching screens, since the player is only shown on
        // the thumbnail screen.
        removeVideoPlayer();
        csButtonRightText.setText("next");

        String tstr = csVideoNameEdit.getText().toString();
        // The title prefers the clicked convo's updated landing title, then its original one, and
        // otherwise uses whatever the user typed on the name screen.
        if(csActivity.csClickedConvo != null) {
            try {

                if(csActivity.csClickedConvo.has("landing_title_update")) {
                    tstr = csActivity.csClickedConvo.getString("landing_title_update");
                } else if(csActivity.csClickedConvo.has("landing_title")) {
                    tstr = csActivity.csClickedConvo.getString("landing_title");
                }

            } catch (Exception e) {
            }
        }
        csActivity.csTopBarTitle.setText(tstr);

        removeVideoPlayer();

        csVideoNameLay.setVisibility(View.GONE);
        csStarterVideoLay.setVisibility(View.VISIBLE);
        csSelectThumbLay.setVisibility(View.GONE);
        csExpandableLay.setVisibility(View.GONE);

        // The starter title field is filled from the updated starter title, then the original;
        // with neither, whatever was typed stays.
        tstr = getNameFromDict("stvid_title_update");
        if(tstr == null)
            tstr = getNameFromDict("stvid_title");

        if(tstr != null) {
            csStarterTitleEdit.setText(tstr);
        }

    }

    /**
     * Shows the name step with a title chosen by the same rule as fillDatasFromJson, fills in the
     * stored name, and reloads the time limit from the convo.
     */
    private void openVideoNameScreen() {
        removeVideoPlayer();
        csButtonRightText.setText("next");
        if(bIsEditing) {
            csActivity.csTopBarTitle.setText("edit videobook");
        } else {
            if(csActivity.csConvosArray == null || csActivity.csConvosArray.length() == 0) {
                csActivity.csTopBarTitle.setText("first videobook");
            } else {
                csActivity.csTopBarTitle.setText("new videobook");
            }
        }
        removeVideoPlayer();

        csVideoNameLay.setVisibility(View.VISIBLE);
        csStarterVideoLay.setVisibility(View.GONE);
        csSelectThumbLay.setVisibility(View.GONE);
        csExpandableLay.setVisibility(View.GONE);

        String tstr = getNameFromDict("landing_title_update");
        if(tstr == null)
            tstr = getNameFromDict("landing_title");

        if(tstr != null) {
            csVideoNameEdit.setText(tstr);
        }

        // Starts from the current limit. With no convo the has() call throws inside the try, so
        // the current limit is kept; with one, the updated time wins over the saved one.
        int iTotalTime = getSecondsFrom(iVideoLimitMin, iVideoLimitSec);
        try {
            if(csConvoDict.has("resp_time_update")) {
                iTotalTime = csConvoDict.getInt("resp_time_update");
            } else if(csConvoDict.has("resp_time")) {
                iTotalTime = csConvoDict.getInt("resp_time");
            }

        } catch (Exception e) {
        }

        iVideoLimitMin = getMinuteFromTotalTime(iTotalTime);
        iVideoLimitSec = getSecondsFromTotalTime(iTotalTime);
    }

    /**
     * Shows the expandable edit list and copies the stored names and time limit back into the
     * fields and limit variables the list and upload read.
     */
    private void openEditableScreen() {
        removeVideoPlayer();
        // 1. name changes
        csButtonRightText.setText("done");
        csActivity.csTopBarTitle.setText("edit videobook");
        removeVideoPlayer();

        csVideoNameLay.setVisibility(View.GONE);
        csStarterVideoLay.setVisibility(View.GONE);
        csSelectThumbLay.setVisibility(View.GONE);
        csExpandableLay.setVisibility(View.VISIBLE);

        // starter video name
        String str = getNameFromDict("stvid_title");
        // The original starter title is copied only into an empty field, so text the user already
        // changed is kept.
        if(str != null && csStarterTitleEdit.getText().toString().length() == 0) {
            csStarterTitleEdit.setText(str);
        }
        // convo video name
        str = getNameFromDict("landing_title_update");
        if(str == null)
            str = getNameFromDict("landing_title");

        if(str != null) {
            csVideoNameEdit.setText(str);
        }

        // Starts at 0, so a convo with neither time key shows a 00 : 00 limit.
        int iTotalTime = 0;
        try {
            if(csConvoDict.has("resp_time_update")) {
                iTotalTime = csConvoDict.getInt("resp_time_update");
            } else if(csConvoDict.has("resp_time")) {
                iTotalTime = csConvoDict.getInt("resp_time");
            }

        } catch (Exception e) {
        }
        // video limit changes
        iVideoLimitMin = getMinuteFromTotalTime(iTotalTime);
        iVideoLimitSec = getSecondsFromTotalTime(iTotalTime);

        csExpandAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the thumbnail step and starts playback. The player's prepared callback then triggers
     * thumbnail loading, so the grid fills only after the video has loaded.
     */
    private void openSelectThumbScreen() {

        removeVideoPlayer();
        // open video screen from here
        csButtonRightText.setText( bIsEditing ? "next" : "done");
        csActivity.csTopBarTitle.setText("select thumbnail");

        csVideoNameLay.setVisibility(View.GONE);
        csStarterVideoLay.setVisibility(View.GONE);
        csExpandableLay.setVisibility(View.GONE);
        csSelectThumbLay.setVisibility(View.VISIBLE);

        playVideoPlayer();
    }

    /******* end all other screens ********/

    private void openGallery() {
        // Request code 100 marks a gallery result in onActivityResult, as opposed to 200 for the
        // camera.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("video/*");
        startActivityForResult(photoPickerIntent, 100);
    }

    /**
     * Turns a uri into a filesystem path. file: or scheme-less uris give their path, and content:
     * uris are queried for the media DATA column; any other scheme, or a row without that column,
     * gives null.
     */
    public static String getRealFilePath(final Context context, final Uri uri ) {
        String realFilePath = null;

        if( uri == null ) {
            return null;
        }

        final String scheme = uri.getScheme();
        realFilePath = null;

        if ( scheme == null ) {
            realFilePath = uri.getPath();
        } else if ( "file".equals( scheme ) ) {
            realFilePath = uri.getPath();
        } else if ( "content".equals( scheme ) ) {

            // The cursor is closed whenever the query returns one, whether or not a row was found.
            final Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    final int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        realFilePath = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }

        return realFilePath;
    }

    /**
     * Stores the chosen video as both the stream uri and a local path, then marks which source was
     * used with a finish icon.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A camera given EXTRA_OUTPUT often returns no uri: the video is then at fileUri.
            if (resultCode == Activity.RESULT_OK && requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE && (data == null || data.getData() == null)) {
                // The substitute intent lets the common branch below handle a camera result the
                // same way as a gallery one.
                data = new Intent().setData(fileUri);
            }
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                csSelectedVideoStream = data.getData();
                strSelectedVideoUrl = getRealFilePath(csActivity, csSelectedVideoStream);
                Mprint.doPrint("real file path :" + strSelectedVideoUrl);

                // Both icons are cleared first, so only the most recently used source shows the
                // tick.
                csShootVideoTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                csSelectVideoTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

                if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                    csShootVideoTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.finish, 0);
                } else {
                    csSelectVideoTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.finish, 0);
                }
            }
        } catch (Exception e) {

            if(csActivity != null) {
                Mprint.doPrint("register : exception : " + e.toString());
            }
        }
    }


    /**** Code for video Play ******/

    private void playVideoPlayer() {

        // The player is created once and reused until removeVideoPlayer clears it.
        if(csMediaPlayer == null) {
            csMediaPlayer = MyMediaPlayer.newInstance("", "");
        }

        // A local file chosen in this session takes precedence; otherwise the existing starter
        // video's server media value is played.
        if (strSelectedVideoUrl != null) {
            csMediaPlayer.setUrl(strSelectedVideoUrl);
        } else {
            // show video from server url
            String ts = getNameFromDict("stvid_media");
            if (ts != null) {
                csMediaPlayer.setUrl(ts);
            } else {
                Mprint.doPrint("video url is not found");
            }
        }

        // replace swaps the player into the video frame, so repeated calls do not stack several
        // players.
        FragmentManager mng = getChildFragmentManager();
        FragmentTransaction transaction = mng.beginTransaction();
        transaction.replace(csVideoFrame.getId(), csMediaPlayer);
        transaction.commit();
    }

    /**
     * Destroys and detaches the player and sets the field to null, so the next playVideoPlayer
     * builds a fresh one.
     */
    private void removeVideoPlayer() {

        if(csMediaPlayer != null) {
            csMediaPlayer.destroyVideo();

            FragmentManager mng = getChildFragmentManager();
            FragmentTransaction transaction = mng.beginTransaction();
            transaction.remove(csMediaPlayer);
            transaction.commit();
        }
        csMediaPlayer = null;
    }


    @Override
    public void mediaPlayerViewCreated() {
    }

    /**
     * Touches views, so the work is posted to the UI thread. It reads the duration first because
     * getVideoThumbnail spaces frames from it.
     */
    @Override
    public void videoPrepared() {
        csActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Mprint.doPrint("Video prepared calling");
                if(csMediaPlayer != null) {
                    iVideoDuration = csMediaPlayer.getVideoDuration();
                    showThumbnailView();
                }
            }
        });
    }

    @Override
    public void videoReachEnd() {
    }

    /****** start getting thumbnails ********/
    public void getVideoThumbnail() {
        // Runs on the background task's thread. It grabs up to 8 frames, evenly spaced from 1
        // second in, and then hands both arrays to the grid on the UI thread.
        int imageCount = 8;     // thumbnails are shown in a 4*2 grid

        // The duration is divided as ints before becoming a float: 40000 gives a step of 5000, and
        // frames are taken at 1000, 6000, ... 36000, eight in all.
        float fIncremental = (iVideoDuration/ imageCount);
        // Filled here, off the main thread; the grid gets them on the main thread when they are done.
        final JSONArray csTimes = new JSONArray();
        final JSONArray csImages = new JSONArray();

        // Frame times are kept in milliseconds; getFrameAtTime takes microseconds, so each one is
        // multiplied by 1000 there.
        long i=1000;
        Mprint.doPrint("dur "+iVideoDuration+"   : "+i+" variation : "+fIncremental);
        int count = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(strSelectedVideoUrl);
        // The loop stops at 8 frames, when the task is cancelled or nulled, or when the time
        // passes the duration; a video of 1000 or less yields no frames.
        while (count < imageCount && csFetchThumbAsync != null && !csFetchThumbAsync.isCancelled() &&
                i < iVideoDuration) {

            Mprint.doPrint(" frame at start time : "+i);
            Bitmap frame = retriever.getFrameAtTime(i*1000);

            Mprint.doPrint("frame at end fetching");
            try {
                csImages.put(frame);
                // Times are saved in seconds, for example 6000 becomes 6.0; this is the value
                // later sent as tn_time.
                csTimes.put((double)i/1000);
                Mprint.doPrint("thumb time added : "+(double)i/1000);
            } catch (Exception e) {

            }

            Mprint.doPrint("frame at end adding : "+count);

            i += fIncremental;
            count++;
        }
        // The retriever is released after the loop even if the task was cancelled.
        try { retriever.release(); } catch (Exception e) { }

        // The arrays are swapped in on the UI thread. Because this runnable is queued before
        // doInBackground returns, they are already set when onPostExecute refreshes the grid.
        csActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                csThumbTimes = csTimes;
                csThumbImages = csImages;
                if(csSelectThumbAdapter != null) csSelectThumbAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the two-column grid the first time, then loads thumbnails from the server for an
     * existing video or from the local file for a new one.
     */
    private void showThumbnailView() {

        if(csSelectThumbAdapter == null) {

            GridLayoutManager mng = new GridLayoutManager(csActivity, 2);
            csSelectThumbGrid.setLayoutManager(mng);
            csSelectThumbAdapter = new MyThumbnailAdapter();
            csSelectThumbGrid.setAdapter(csSelectThumbAdapter);
        }

        if(strSelectedVideoUrl == null) {
            fetchingThumbnailsFromServer();
        } else {

            // A running extraction is cancelled and replaced, so only the newest task fills the
            // grid.
            if(csFetchThumbAsync != null) {
                csFetchThumbAsync.cancel(true);
                csFetchThumbAsync  = null;
            }

            csFetchThumbAsync = new FetchingThumbnails();
            csFetchThumbAsync.execute("");
        }
    }

    /**
     * Runs the frame extraction off the main thread and shows a progress bar around it.
     */
    private class FetchingThumbnails extends AsyncTask<String, Void, Void> {

        public FetchingThumbnails() {
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts.
            csThumbProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... params) {
            getVideoThumbnail();
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            csThumbProgressBar.setVisibility(View.GONE);
            // Local-video mode: the bitmaps are bound directly, and refreshNewList also clears
            // csFetchThumbAsync.
            if(csSelectThumbAdapter != null)
                csSelectThumbAdapter.refreshNewList(false);
        }
    }
    /****** end getting thumbnails ********/

    private class MyThumbnailAdapter extends RecyclerView.Adapter<MyThumbnailAdapter.MyHolder> {

        /**
         * True when csThumbImages holds server URLs rather than Bitmaps.
         */
        boolean bIsNotLocalVideo = false;
        /**
         * Position of the tapped thumbnail, or -1 when none is selected; both upload paths index
         * the thumbnail arrays with it.
         */
        int iSelectedThumb = -1;
        /**
         * Switches the bind mode and redraws; clearing csFetchThumbAsync marks extraction as
         * finished.
         */
        public void refreshNewList(boolean bIsFromServer) {
            if(csFetchThumbAsync != null) {
                csFetchThumbAsync  = null;
            }

            bIsNotLocalVideo = bIsFromServer;
            notifyDataSetChanged();
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.thumb_grid_lay, parent, false);
            // The parent's measured width sizes every cell's height.
            return new MyHolder(v, parent.getMeasuredWidth());
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            try {

                // A wrong element type or an out-of-range position throws and is only logged,
                // leaving the cell's previous image.
                if(bIsNotLocalVideo) {
                    csImageLoader.DisplayImage(csThumbImages.getString(position), holder.csMainImage);
                } else {
                    holder.csMainImage.setImageBitmap((Bitmap) csThumbImages.get(position));
                }
            } catch (Exception e) {
                Mprint.doPrint("<----------------------------------> exception");
            }
            // The position is stored in the image's tag so the shared click listener knows which
            // cell was tapped.
            holder.csMainImage.setTag(position);

            if(iSelectedThumb == position) {
                // show selected image tick
                holder.csSelectedImage.setVisibility(View.VISIBLE);
            } else {
                holder.csSelectedImage.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return csThumbImages != null ? csThumbImages.length() : 0;
        }

        protected class MyHolder extends RecyclerView.ViewHolder {

            ImageView csMainImage = null;
            ImageView csSelectedImage = null;

            public MyHolder(View itemView, int width) {
                super(itemView);

                csMainImage = (ImageView)itemView.findViewById(R.id.SelectThumb_mainImg);
                csSelectedImage = (ImageView)itemView.findViewById(R.id.SelectThumb_selectedImg);

                // Height is half the grid width divided by 1.77, matching one column at about
                // 16:9; width 1080 gives 540 / 1.77, which is 305.
                double height = (width/2)/1.77;
                Mprint.doPrint("width  : "+width+"  height : "+(int)height);
                itemView.getLayoutParams().height = (int) height;

                csMainImage.setOnClickListener(itemClick);

            }
        }

        private View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Untagged views are ignored; a tagged one becomes the single selection, and a
                // full redraw moves the tick.
                if(v.getTag() != null) {
                    // mark the tapped thumbnail as selected
                    iSelectedThumb = (int) v.getTag();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Backs the edit list with 2 groups of 2 fixed rows, and none without a convo; row content is
     * built directly from csConvoDict rather than from item objects.
     */
    private class MyExpandableAdapter extends BaseExpandableListAdapter {

        LayoutInflater csInflater = null;
        /**
         * One watcher is shared by every row's EditText. It keeps landing_title_update only while
         * the text differs from the saved landing_title.
         */
        TextWatcher csTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Mprint.doPrint(s.toString());

                // When there is no convo or no landing_title, getString throws and the change is
                // ignored.
                try {
                    // check video name.
                    String strName = csConvoDict.getString("landing_title");
                    // Typing back the original name removes the update key, so the upload sees no
                    // name change.
                    if (strName != null && strName.contentEquals(s.toString())) {
                        csConvoDict.remove("landing_title_update");
                    } else {
                        csConvoDict.put("landing_title_update", s.toString());
                    }

                } catch (Exception e) {
                }
            }
        };

        public MyExpandableAdapter() {
            csInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            // With no convo the list is empty, as in create mode.
            return csConvoDict != null ? 2 : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return csConvoDict != null ? 2 : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            ViewHolderItem csHolder;
            if (convertView == null) {
                convertView = csInflater.inflate(R.layout.edit_view_list_design, parent, false);
                csHolder = new ViewHolderItem(convertView);
                convertView.setTag(csHolder);
            } else {
                csHolder = (ViewHolderItem) convertView.getTag();
            }

            csHolder.csText.setBackgroundColor(Color.GRAY);
            if(groupPosition == 0) {

                csHolder.csText.setText("Change videobook details");
            } else {

                csHolder.csText.setText("Change starter video details");
            }

            if (isExpanded) {
                csHolder.csArrowIcon.setImageResource( R.drawable.arrow_up);
            } else {
                csHolder.csArrowIcon.setImageResource( R.drawable.arrow_down);
            }
            return convertView;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolderItem csHolder;
            if (convertView == null) {
                convertView = csInflater.inflate(R.layout.edit_view_list_design, parent, false);
                // Child rows are indented; the padding is set only when the view is inflated and
                // stays with it when recycled.
                convertView.setPadding(20, 0, 200, 0);
                csHolder = new ViewHolderItem(convertView);
                convertView.setTag(csHolder);
            } else {
                csHolder = (ViewHolderItem) convertView.getTag();
            }

            csHolder.csText.setBackgroundColor(Color.DKGRAY);
            csHolder.csEditText.setBackgroundColor(Color.DKGRAY);
            csHolder.csArrowIcon.setImageResource( R.drawable.arrow_right_gray);

            csHolder.csText.setVisibility(View.VISIBLE);
            csHolder.csArrowIcon.setVisibility(View.VISIBLE);
            csHolder.csArrowIcon.setPadding(4, 4, 4, 4);

            csHolder.csEditText.setVisibility(View.GONE);
            // Each child row resets all three widgets' visibility first, because a recycled view
            // may come from a different row type.
            if(groupPosition == 0) {
                if(childPosition == 0) {

                    String strName = "";
                    try {

                        if(csConvoDict.has("landing_title_update")) {
                            strName = csConvoDict.getString("landing_title_update");
                        } else if(csConvoDict.has("landing_title")) {
                            strName = csConvoDict.getString("landing_title");
                        }

                    } catch (Exception e) {
                    }

                    csHolder.csEditText.setText(strName);

                    csHolder.csArrowIcon.setVisibility(View.GONE);
                    csHolder.csText.setVisibility(View.GONE);
                    csHolder.csEditText.setVisibility(View.VISIBLE);
                } else {
                    int iTotalTime = 0;
                    try {
                        if (csConvoDict.has("resp_time_update")) {
                            iTotalTime = csConvoDict.getInt("resp_time_update");
                        } else if (csConvoDict.has("resp_time")) {
                            iTotalTime = csConvoDict.getInt("resp_time");
                        }
                    } catch (Exception e) {
                    }
                    Mprint.doPrint("resp time  : "+iTotalTime);

                    // Binding this row also overwrites the fragment's limit fields from the convo,
                    // so what the time picker opens with matches what is displayed.
                    iVideoLimitMin = getMinuteFromTotalTime(iTotalTime);
                    iVideoLimitSec = getSecondsFromTotalTime(iTotalTime);

                    if(iVideoLimitMin == 2 && iVideoLimitSec == 0) {
                        csHolder.csText.setText("Set video time limit : (Default "+getTimeStringFromMinSeconds(iVideoLimitMin, iVideoLimitSec)+")");
                    } else {
                        csHolder.csText.setText("Set video time limit : "+getTimeStringFromMinSeconds(iVideoLimitMin, iVideoLimitSec));
                    }
                }
            } else {
                if(childPosition == 0) {
                    csHolder.csText.setText("Starter video details");
                } else {
                    csHolder.csText.setText("Starter video thumbnail");
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        /**
         * Caches a row's three widgets in the view's tag; the watcher is attached once per
         * inflated row, not on every bind.
         */
        private class ViewHolderItem {
            CustomEditText csEditText = null;
            TextView csText = null;
            ImageView csArrowIcon = null;

            public ViewHolderItem(View convertView) {

                csEditText = (CustomEditText)convertView.findViewById(R.id.editConvo_listEditText);
                csArrowIcon = (ImageView)convertView.findViewById(R.id.editconvo_listArrowIcon);
                csText = (TextView)convertView.findViewById(R.id.editConvo_listText);

                // setText on this field during binding also triggers the watcher.
                csEditText.addTextChangedListener(csTextWatcher);
            }
        }
    }

    /**
     * Receives Parser results. A null response or identifier is shown as a connection error, and
     * the progress dialog is dismissed in every case.
     */
    @Override
    public void parserResponse(String response, String identifier) {

        if(response == null || identifier == null) {
            Mprint.showAlert("Unable to connect to server. Please check your internet connection.", csActivity);
        } else {
            if(identifier.equalsIgnoreCase("genThumb")) {

                try {
                    // The server answers with a JSON array of thumbnail URLs, so the grid switches
                    // to URL mode.
                    csThumbImages = new JSONArray(response);
                    csSelectThumbAdapter.refreshNewList(true);
                } catch (Exception e) {
                }
            } else if(identifier.equalsIgnoreCase("uploadVideo")) {
                // The failure message is the default, and it is replaced only when the response
                // parses and has code 1.
                String msg = bIsEditing ? "\"Oops! We are unable to update your chenges. Please send email to content@videobook.example\"" :
                        "Oops! We are unable to upload your video. Please send email to content@videobook.example";

                try {
                    JSONObject csResponse = new JSONObject(response);
                    // On success the activity's convo list is cleared and the convo screen is
                    // added again.
                    if(csResponse != null && csResponse.has("code") && csResponse.getInt("code") == 1) {
                        msg = bIsEditing ? "Congratulations! You have successfully edited your videobook." :
                                "Congratulations! You have just created a new videobook." ;
                        csActivity.csConvosArray = null;
                        csActivity.addConvoFragment();
                    }
                } catch (Exception e) {
                }

                Mprint.showAlert(msg, csActivity);
                Mprint.doPrint(" video uploaded : "+response);
            }
        }
        Mprint.dismissProgressDialog();
    }

    /**
     * Asks the server to generate thumbnails for the existing starter video; without both
     * stvid_cid and eid in the convo it does nothing and shows no dialog.
     */
    private void fetchingThumbnailsFromServer() {

        Parser parser = new Parser(this, csActivity);

        String strCat = getNameFromDict("stvid_cid");
        String strEid = getNameFromDict("eid");

        // The progress dialog shown here is dismissed in parserResponse.
        if(strCat != null && strEid != null) {

            Mprint.showProgressDialog("Please wait until fetching thumbnails...", csActivity);

            try {
                JSONObject object = new JSONObject();

                object.put("eid", strEid);
                object.put("cid", strCat);
                object.put("method", "genthumb");
                object.put("agent", "bctool");

                // eid and agent go both in the query string and in the posted JSON.
                String strUrl = "https://app.videobook.example/manage/api/content.php?eid=" + strEid + "&agent=bctool";

                parser.uploadAny(strUrl, "genThumb", object, null, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns the stored cookie text into a Cookie header value, for example "[a=1, b=2]" becomes
     * "a=1; b=2".
     */
    private String getCookie() {
        String cookieStr = csSingleton.getStoredCookies(csActivity);

        if(cookieStr != null) {
            if(cookieStr.contains("[")) {
                cookieStr = cookieStr.replace("[", "");
            }
            if(cookieStr.contains("]")) {
                cookieStr = cookieStr.replace("]", "");
            }
            if(cookieStr.contains(",")) {
                cookieStr = cookieStr.replace(",", ";");
            }
        }

        return cookieStr;
    }

    /**
     * Builds the form fields for an edit or a new videobook and hands them to uploadVideoUsingOk;
     * missing input is reported with an alert, and parse errors are only logged.
     */
    private void uploadVideo() {
        if(csMediaPlayer != null) {
            csMediaPlayer.pauseVideo();
        }
        // send create or edit convo param to server
        Mprint.doPrint("upload video is called");

        try {

            if(bIsEditing) {
                Mprint.doPrint("upload edited video is called");

                String strStarterVideoName = null;      // starter video name
                String strClipTime = null;  // video max length
                String strConvoName = null; // convo video name
                Object strThumb = null;        // thumbnail time for a new video, thumbnail URL otherwise
                String strEid = null;

                // The starter title is sent only when it differs from the saved stvid_title.
                if(csStarterTitleEdit.getText().toString().length() > 0) {
                    String tstr = csStarterTitleEdit.getText().toString();
                    if(!tstr.contentEquals(csConvoDict.getString("stvid_title"))) {
                        strStarterVideoName = csStarterTitleEdit.getText().toString();
                    }
                }

                // A thumbnail counts only if the grid was built during this edit.
                if(csSelectThumbAdapter != null && csThumbImages != null) {
                    // With a new video, a frame time is required, since the server must cut the
                    // thumbnail from the uploaded file; without one the upload stops here.
                    if(csSelectedVideoStream != null) {
                        // send thumbnail time
                        if(csThumbTimes != null && csSelectThumbAdapter.iSelectedThumb >= 0 && csThumbTimes.length() > csSelectThumbAdapter.iSelectedThumb) {
                            strThumb = csThumbTimes.get(csSelectThumbAdapter.iSelectedThumb);
                        } else {
                            Mprint.showAlert("Please select a thumbnail to upload a new video!", csActivity);
                            return;
                        }
                    } else {
                        // check thumbnail selected on not
                        if (csSelectThumbAdapter.iSelectedThumb >= 0 && csThumbImages.length() > csSelectThumbAdapter.iSelectedThumb) {
                            // get selected thumbnail
                             strThumb = csThumbImages.get(csSelectThumbAdapter.iSelectedThumb);
                        }
                    }
                    // The arrays are cleared after reading, so another edit upload sends no
                    // thumbnail unless the thumbnail screen is opened again.
                    csThumbImages = null;
                    csThumbTimes = null;
                }

                if(csConvoDict.has("resp_time_update")) {
                     strClipTime = csConvoDict.getString("resp_time_update");
                }

                if(csConvoDict.has("landing_title_update")) {
                    strConvoName = csConvoDict.getString("landing_title_update");
                }

                if(csConvoDict.has("eid")) {
                    strEid = csConvoDict.getString("eid");
                }

                // Nothing is sent unless at least one of the time, name, starter title or
                // thumbnail changed.
                if(strClipTime != null || strConvoName != null || strStarterVideoName != null || strThumb != null) {

                    // Both the convo id and the selected bunch from the activity are required for
                    // an edit.
                    if (strEid != null && csActivity.csClickedBunch != null) {

                        JSONObject object = new JSONObject();

                        if (strStarterVideoName != null) {
                            object.put("heading", strStarterVideoName);
                        }
                        if (strConvoName != null) {
                            object.put("ep_landingtitle", strConvoName);
                        }
                        if (strClipTime != null) {
                            object.put("murt", strClipTime);
                        }
                        // Without a new video the thumbnail is a server URL, sent with its site
                        // prefix removed; with one, it is the frame time.
                        if (strThumb != null) {

                            if (csSelectedVideoStream == null) {
                                // send thumbnail URL
                                object.put("newtn", strThumb.toString().replace("http://app.videobook.example/", ""));
                            } else {
                                // send thumbnail time
                                object.put("tn_time", strThumb);
                            }
                        }

                        /********************** video add parameters  ************************/
                        if (csSelectedVideoStream != null) {
                            // These fields are added only when a new video file goes with the
                            // edit.
                            object.put("type", "1");
                            object.put("rating", "3");
                            object.put("comment", "This is a user comment");
                        }

                        // The method, agent, bunch and eid fields are added on every edit request.
                        object.put("method", "editconvo");
                        object.put("agent", "bctool");
                        object.put("bid", csActivity.csClickedBunch);
                        object.put("eid", strEid);

                        uploadVideoUsingOk(object);
                    } else {
                        Mprint.showAlert("Input wrong!!!", csActivity);
                    }

                } else {

                    Mprint.showAlert("No changes found for update!!!", csActivity);
                }
            } else {
                // Creating always needs a selected frame time within csThumbTimes, since the
                // thumbnail is cut from the uploaded video.
                if(csSelectThumbAdapter != null && csSelectThumbAdapter.iSelectedThumb >= 0 && csThumbTimes != null &&
                        csThumbTimes.length() > csSelectThumbAdapter.iSelectedThumb ) {
                    // upload new convo video

                    csThumbImages = null;
                    // In create mode the limit comes from the fragment's fields, which hold the
                    // default 2:00 unless the picker changed them.
                    String strName = csVideoNameEdit.getText().toString();
                    String strStarterVideoName = csStarterTitleEdit.getText().toString();
                    int iClipTime = getSecondsFrom(iVideoLimitMin, iVideoLimitSec);
                    Object strThumbTime = csThumbTimes.get(csSelectThumbAdapter.iSelectedThumb);

                    // The stored user details must parse as JSON; the uid is sent as the owner.
                    JSONObject userObject = new JSONObject(csSingleton.getUserDetails(csActivity));

                    // The strings from getText().toString() are not null here, so in practice this
                    // needs a uid, a bunch and a chosen video.
                    if(userObject.has("uid") && csActivity.csClickedBunch != null && strStarterVideoName != null && strName != null &&
                            strThumbTime != null && csSelectedVideoStream != null) {

                        JSONObject object = new JSONObject();
                        object.put("heading", strStarterVideoName);
                        object.put("method", "newconvo");
                        object.put("agent", "bctool");
                        object.put("rating", "3");
                        object.put("comment", "This is a user comment");
                        object.put("ep_landingtitle", strName);        // update name
                        object.put("murt", iClipTime);
                        object.put("bid", csActivity.csClickedBunch);
                        object.put("user", userObject.get("uid"));
                        object.put("tn_time", strThumbTime);

                        uploadVideoUsingOk(object);
                    } else {
                        Mprint.showAlert("Input wrong!!!", csActivity);
                    }
                } else {
                    Mprint.showAlert("Please select thumbnail to upload a video.", csActivity);
                }
            }

        } catch (Exception e) {

            Mprint.doPrint("input wrong : "+e.toString());
        }
    }

    /**
     * Current OkHttp call; the cancel button on the progress dialog cancels it, and
     * uploadCompleted clears it.
     */
    Call csOkCall = null;
    /**
     * Set while an upload is running. It blocks a second upload and lets uploadCompleted show the
     * result only once.
     */
    boolean bIsUploadStarted = false;
    /**
     * Shows a cancellable progress dialog, then builds and enqueues the multipart request on a new
     * thread so the UI stays responsive.
     */
    private void uploadVideoUsingOk(final JSONObject params) {

        // A second tap while an upload runs is ignored.
        if(bIsUploadStarted) return;

        // Backing out of the dialog cancels the call, and uploadCompleted then reports failure.
        Mprint.showProgressDialogCancelable("Please wait...", csActivity, new Mprint.ProgressDialogBackClickListener() {
            @Override
            public void dialogBackPressed() {

                if(csOkCall != null) {
                    csOkCall.cancel();
                }
            }
        });
        // The flag is raised before the thread starts, so an immediate second call is already
        // blocked.
        bIsUploadStarted = true;
        Thread upThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);

                    // With a local file the video goes as part "cfile" named vid.mp4 through
                    // MyRequestBody, which reports progress; an edit without a new video sends
                    // only text fields.
                    if (strSelectedVideoUrl != null) {
                        File cFile = new File(strSelectedVideoUrl);
                        MyRequestBody cBody = new MyRequestBody(cFile);
                        builder.addFormDataPart("type", "video/quicktime");
                        builder.addFormDataPart("cfile", "vid.mp4", cBody);
                    } else {
                        builder.addFormDataPart("type", "text/plain");
                    }

                    builder.addFormDataPart("bctool", "1");

                    Mprint.doPrint("video params" + params.toString());
                    // Each JSON value is sent as its string form, so numbers such as murt arrive
                    // as text.
                    Iterator<String> iter = params.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = params.getString(key);

                        builder.addFormDataPart(key, value);
                    }

                    RequestBody body = builder.build();
                    Request request = new Request.Builder()
                            .url("https://app.videobook.example/" + "manage/api/convos.php")
                            .post(body)
                            .addHeader("Cookie", getCookie())
                            .build();

                    // enqueue returns at once; MyCallback runs later on an OkHttp thread.
                    csOkCall = okHttpClient.newCall(request);
                    csOkCall.enqueue(new MyCallback());
                } catch (Exception e) {
                    // A failure while building the request still ends through uploadCompleted,
                    // which closes the dialog and resets the flag.
                    csActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uploadCompleted(false);
                        }
                    });
                }
            }
        });
        upThread.start();
    }

    /**
     * Receives the upload outcome on OkHttp's thread and passes it to uploadCompleted on the UI
     * thread.
     */
    private class MyCallback implements Callback {

        /**
         * Also called after a user cancel; uploadCompleted reports failure either way.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            csActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadCompleted(false);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read here, off the UI thread, before it is checked.
            String strResponse = response.body().string();
            Mprint.doPrint("server response : "+strResponse);
            boolean bIsOk = false;
            try {
                // the server answers {"code":1, ...} when it saved the videobook
                bIsOk = response.isSuccessful() && new JSONObject(strResponse).optInt("code") == 1;
            } catch (Exception e) { }
            // A final copy is needed so the runnable can capture it.
            final boolean bStatus = bIsOk;
            csActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadCompleted(bStatus);
                }
            });
        }
    }

    /**
     * Closes the progress dialog and shows one result alert. Dismissing the alert clears the
     * activity's convo list and closes this flow through the delegate.
     */
    private void uploadCompleted(boolean bStatus) {

        // A call the user cancelled is reported as a failure even if a response came back.
        if(csOkCall != null && csOkCall.isCanceled()) {
            bStatus = false;
        }
        csOkCall = null;
        Mprint.dismissProgressDialog();

        // Guarded so a late second completion shows nothing once the flag is reset.
        if(bIsUploadStarted) {
            String msg = bStatus ?
                    ( bIsEditing ? "Congratulations! You have successfully edited your videobook." :
                            "Congratulations! You have just created a new videobook." ) :
                    "Oops! We are unable to upload your video. Please send email to content@videobook.example";
            bIsUploadStarted = false;
            Mprint.showSingleButtonResponseAlert(msg, csActivity, new Mprint.OnAlertResponseListenerSingle() {
                @Override
                public void buttonClicked() {
                    // go back to previous screen
                    csActivity.csConvosArray = null;
                    if(csDelegate != null) {
                        csDelegate.newConvoClosed();
                    }
                }
            });
        }
    }

    private String getMimeType(String csFilePath) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(csFilePath);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Streams the video file to the request while pushing the upload percentage into the progress
     * dialog.
     */
    private class MyRequestBody extends RequestBody {

        File uploadedFile = null;
        public MyRequestBody(File fil) {
            uploadedFile = fil;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("video/quicktime");
        }

        @Override
        public long contentLength() throws IOException {
            // Uses the file's byte count as the length.
            return uploadedFile != null ? uploadedFile.length() : super.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try {

                Source csSource = Okio.source(uploadedFile);
                Buffer buf = new Buffer();

                long csTotal = contentLength();
                long uploaded = 0L;

                // Copies up to 2048 bytes per read until the source returns -1.
                for (long readCount; (readCount = csSource.read(buf, 2048L)) != -1; ) {
                    uploaded += readCount;

                    // Integer percentage of bytes read so far: 2048 of 409600 gives 0, and the
                    // last chunk gives 100.
                    final long percentage = (100* uploaded/csTotal);

                    Mprint.doPrint("source size: " + csTotal + " remaining bytes%: " + percentage);

                    // The dialog is updated on the UI thread; at 100 percent it switches to a
                    // waiting message while the server processes the upload.
                    csActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (percentage < 100) {
                                Mprint.updateMessage("Uploading " + percentage + "%");
                            } else {
                                Mprint.updateMessage("Please wait...");
                            }
                        }
                    });

                    // Each chunk is written after the dialog update is posted, so the text runs
                    // slightly ahead of the bytes actually sent.
                    sink.write(buf, readCount);
                }
                csSource.close();

            } catch (Exception e) { Mprint.doPrint("Exception Occurred : " + e.getMessage());}
        }
    }

    /**
     * Implemented by the host to take this flow off screen when it finishes or the user backs out.
     */
    public interface NewConvoInterface {
        void newConvoClosed();
    }
}
