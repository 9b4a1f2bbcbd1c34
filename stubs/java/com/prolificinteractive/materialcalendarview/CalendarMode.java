// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview), not served by any registry: the calendar's display mode.
package com.prolificinteractive.materialcalendarview;

public enum CalendarMode {
    MONTHS,
    WEEKS
}
