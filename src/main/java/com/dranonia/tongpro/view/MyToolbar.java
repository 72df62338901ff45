/*
 * A Toolbar that inflates view_my_toolbar into itself on construction, so the layout's views are
 * children of the toolbar from the start.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.dranonia.tongpro.R;

public class MyToolbar extends Toolbar {

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Using attachToRoot false and then addView adds the layout's root as a single child of
        // this toolbar.
        View root = inflater.inflate(R.layout.view_my_toolbar, this, false);
        addView(root);
    }

    @Override
    public void setNavigationIcon(int resId) {
        super.setNavigationIcon(resId);
    }
}
