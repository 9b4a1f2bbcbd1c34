// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview), not served by any registry: decides which days get a decoration.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
