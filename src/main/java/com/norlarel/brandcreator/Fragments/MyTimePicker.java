/*
 * A dialog for picking a minutes and seconds duration of up to 5:59, where zero minutes cannot go
 * below 30 seconds. The constructor inflates two NumberPickers, sets their ranges and makes this
 * class both their value listener and the button handler. setMinutesAndSeconds preloads the values
 * and can replace the listener. Set reports the current pair to MyTimeSetListener, and Cancel only
 * dismisses.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.norlarel.brandcreator.R;

public class MyTimePicker extends AlertDialog implements NumberPicker.OnValueChangeListener, DialogInterface.OnClickListener {


    private MyTimeSetListener csListener            = null;
    /**
     * Values reported on Set. They start at 2:00 until setMinutesAndSeconds or a picker change
     * overwrites them.
     */
    private int iMinute                             = 2;
    private int iSecond                             = 0;
    private final int iMaxMinute               = 5;
    private final int iMaxSecond               = 59;

    private NumberPicker csMinutesPicker            = null;
    private NumberPicker csSecondsPicker            = null;

    protected MyTimePicker(Context context) {
        super(context);

        // The context is the default listener; setMinutesAndSeconds replaces it only when given a
        // non-null one.
        if(context instanceof MyTimeSetListener){

            csListener = (MyTimeSetListener) context;
        }

        LayoutInflater inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.time_picker, null);

        csMinutesPicker       = (NumberPicker)view.findViewById(R.id.timePicker_minutes);
        csSecondsPicker       = (NumberPicker)view.findViewById(R.id.timePicker_seconds);

        csMinutesPicker      .setMaxValue(iMaxMinute);
        csSecondsPicker      .setMaxValue(iMaxSecond);

        csMinutesPicker      .setOnValueChangedListener(this);
        csSecondsPicker      .setOnValueChangedListener(this);

        setView(view);
        setButton(BUTTON_NEGATIVE, "Cancel", this);
        setButton(BUTTON_POSITIVE, "Set", this);
    }

    public void setMinutesAndSeconds(int minute, int second, MyTimeSetListener listener){

        iMinute = minute;
        iSecond = second;
        if(listener != null){
            csListener = listener;
        }

        if(csMinutesPicker != null && csSecondsPicker != null) {

            csMinutesPicker.setValue(iMinute);
            csSecondsPicker.setValue(iSecond);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        if(picker == csMinutesPicker){

            iMinute = newVal;
            // NumberPicker raises its current value to a new minimum, so iSecond is re-read
            // afterwards. For example, moving from 1:10 to 0 minutes turns the seconds to 30 and
            // records 0:30.
            if(iMinute == 0){
                csSecondsPicker .setMinValue(30);
            }
            else{
                csSecondsPicker .setMinValue(0);
            }
            iSecond = csSecondsPicker.getValue();
        }
        else if(picker == csSecondsPicker){

            iSecond = newVal;
        }
    }

    /**
     * Both buttons dismiss the dialog, but only the positive button reports the time.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == BUTTON_POSITIVE && csListener != null){

            csListener.timeSelected(iMinute, iSecond);
        }

        dismiss();
    }


    public interface MyTimeSetListener {

        void timeSelected(int selectedMinute, int selectedSecond);
    }

}
