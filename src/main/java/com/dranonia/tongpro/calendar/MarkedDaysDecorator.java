package com.dranonia.tongpro.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Puts a dot under every day listed in the collection given at construction.
 */
public class MarkedDaysDecorator implements DayViewDecorator {

  private HashSet<CalendarDay> markedDates;
  private int dotColor;

  public MarkedDaysDecorator(Date today, int dotColor, Collection<CalendarDay> markedDates) {
    // The result is discarded; today has no effect on what gets decorated.
    CalendarDay.from(today);
    this.dotColor = dotColor;
    // Copied into a HashSet so that shouldDecorate is a constant-time lookup and later changes to
    // the caller's collection are not seen.
    this.markedDates = new HashSet<>(markedDates);
  }

  @Override
  public boolean shouldDecorate(CalendarDay day) {
    return markedDates.contains(day);
  }

  @Override
  public void decorate(DayViewFacade view) {
    view.addSpan(new CalendarDotSpan(5.0f, dotColor, 5));
  }
}
