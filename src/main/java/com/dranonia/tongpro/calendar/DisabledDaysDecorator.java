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
public class DisabledDaysDecorator implements DayViewDecorator {

  private HashSet<CalendarDay> disabledDates;
  private int dotColor;

  public DisabledDaysDecorator(Date today, int dotColor, Collection<CalendarDay> disabledDates) {
    // The result is discarded; today has no effect on what gets decorated.
    CalendarDay.from(today);
    this.dotColor = dotColor;
    // Copied into a HashSet so that shouldDecorate is a constant-time lookup and later changes to
    // the caller's collection are not seen.
    this.disabledDates = new HashSet<>(disabledDates);
  }

  @Override
  public boolean shouldDecorate(CalendarDay day) {
    return disabledDates.contains(day);
  }

  @Override
  public void decorate(DayViewFacade view) {
    view.addSpan(new CalendarDotSpan(5.0f, dotColor, 5));
  }
}
