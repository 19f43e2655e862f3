/*
 * Declares a single callback, next, that receives the View that triggered it.
 */
package com.fenrator.client.Interface;

import android.view.View;

public interface ITaiHeAPP {
    public void next(View view);
}
