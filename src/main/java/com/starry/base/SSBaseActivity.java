/*
 * Sets the content view from the layout id each subclass returns, so subclasses can find their
 * views only after calling super.onCreate.
 */
package com.starry.base;

import android.app.Activity;
import android.os.Bundle;

public abstract class SSBaseActivity extends Activity {

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }
}
