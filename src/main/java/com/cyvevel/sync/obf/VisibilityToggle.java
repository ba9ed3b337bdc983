/*
 * A click listener that flips one view between VISIBLE and GONE.
 */
package com.cyvevel.sync.obf;

import android.view.View;

/** Shows the target view when it is hidden and hides it when it shows. */
public final class VisibilityToggle implements View.OnClickListener {
    public final int kind;
    public final View target;

    public VisibilityToggle(int kind, View target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE. Hiding uses GONE, so
        // the view also gives up its layout space.
        this.target.setVisibility(this.target.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
