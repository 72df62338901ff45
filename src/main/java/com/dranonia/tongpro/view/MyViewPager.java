/*
 * A ViewPager whose swipe paging can be switched off. While pagingEnabled is false it neither
 * intercepts nor handles touches, so swipes never change the page. setCurrentItem is not
 * overridden and still works.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

  private boolean pagingEnabled = true;

  public MyViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    if (this.pagingEnabled) {
      return super.onTouchEvent(motionEvent);
    }

    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
    if (this.pagingEnabled) {
      return super.onInterceptTouchEvent(motionEvent);
    }

    return false;
  }

  public void setPagingEnabled(boolean enabled) {
    this.pagingEnabled = enabled;
  }
  
}
