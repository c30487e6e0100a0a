/*
 * Extends a spinner to report when its dropdown opens and closes, and to fire the item-selected
 * callback again when the current position is selected a second time. performClick marks the popup
 * open and notifies the listener. Regaining window focus while the popup is open marks it closed
 * and notifies again. Both setSelection overloads compare the position before and after the
 * selection change. ignoreReselection turns off that extra callback.
 */
package tk.elrirex.imageanalysistoolset.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Optional receiver of open and close events; each call checks it for null, so leaving it
     * unset is allowed.
     */
    public SpinnerEventsListener eventsListener;
    /**
     * Set true on click and cleared on the next focus gain, so each open is followed by at most
     * one close event.
     */
    public boolean popupOpen = false;
    /**
     * When true, selecting the current position again gives only the base Spinner behaviour, with
     * no manual callback.
     */
    public boolean ignoreReselection = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("CustomSpinner", "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        // Focus returning to the window while the popup is open counts as the popup closing. The
        // flag is cleared before the callback so a later focus change does not report the close
        // twice.
        if(popupOpen) {
            if (hasFocus) {
                Log.i("CustomSpinner", "closing popup");
                popupOpen = false;
                if(eventsListener != null)
                    eventsListener.onPopupClosed();
            }
        }
    }

    @Override
    public boolean performClick() {
        // Marked open before super.performClick shows the dropdown, so the listener hears of the
        // open first.
        popupOpen = true;
        if(eventsListener != null)
            eventsListener.onPopupOpened();
        return super.performClick();
    }

    public void setIgnoreReselection(boolean ignore) {
        ignoreReselection = ignore;
    }

    public interface SpinnerEventsListener {
        void onPopupOpened();
        void onPopupClosed();
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before super.setSelection, because afterwards getSelectedItemPosition already
        // returns the new position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && !ignoreReselection && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // Same check as the two-argument overload, for callers that do not pass an animate flag.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && !ignoreReselection && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public void setSpinnerEventsListener(SpinnerEventsListener onSpinnerEventsListener) {
        this.eventsListener = onSpinnerEventsListener;
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context) {
        super(context);
    }
}
