/*
 * A MaterialCalendarView decorator that draws one chosen day in bold text at 1.4 times the normal
 * size. The day starts as today and is replaced through `setSelectedDay`. The calendar asks
 * `shouldDecorate` for each day and applies `decorate` to the match.
 */
package com.dranonia.tongpro.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Date;

/**
 * Decorate a day by making the text big and bold
 */
public class SelectedDateDecorator implements DayViewDecorator {

  private CalendarDay selectedDay = CalendarDay.today();

  public SelectedDateDecorator(Context context) {
  }

  @Override
  public boolean shouldDecorate(CalendarDay day) {
    // `CalendarDay` equality compares year, month and day only, so the time part of the `Date`
    // given to `setSelectedDay` plays no role.
    return selectedDay != null && day.equals(selectedDay);
  }

  @Override
  public void decorate(DayViewFacade view) {
    view.addSpan(new StyleSpan(Typeface.BOLD));
    view.addSpan(new RelativeSizeSpan(1.4f));
  }

  /**
   * Only stores the day; the highlight moves once the calendar view re-runs its decorators.
   */
  public void setSelectedDay(Date selectedDay) {
    this.selectedDay = CalendarDay.from( selectedDay);
  }
}
