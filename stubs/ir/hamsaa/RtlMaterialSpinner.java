/*
 * Stand-in for ir.hamsaa.RtlMaterialSpinner, a right-to-left material spinner library that no
 * registry serves. It is a plain Spinner with the constructor that layout inflation calls and the
 * one member that the app calls.
 */
package ir.hamsaa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class RtlMaterialSpinner extends Spinner {

    public RtlMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the padding of the spinner itself. */
    public void setPaddingSafe(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
