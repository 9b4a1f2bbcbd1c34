// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview), not served by any registry: a calendar widget.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the week or the month around the current date: a title with arrows to page, the weekday
 * labels and a cell per day. Days outside the minimum and maximum dates cannot be picked. A tap on
 * a day selects it and tells the listener; setSelectedDate selects silently. Decorators are asked
 * for every shown day each time the cells are rebuilt.
 */
public class MaterialCalendarView extends LinearLayout {
    private final TextView title;
    private final TextView previous;
    private final TextView next;
    private final LinearLayout weekDays;
    private final LinearLayout days;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private CalendarDay selectedDate;
    private CalendarDay currentDate = CalendarDay.today();
    private CalendarDay minDate;
    private CalendarDay maxDate;
    private CalendarMode calendarMode = CalendarMode.MONTHS;
    private DayOfWeek firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
    private OnDateSelectedListener dateListener;
    private CharSequence[] titleMonths;
    private CharSequence[] weekDayLabels;
    private int tileHeightDp = 44;
    private boolean dynamicHeightEnabled;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout attribute mcv_calendarMode: month (0, the default) or week (1)
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            // Only mcv_calendarMode is read; the library also reads attributes such as
            // mcv_firstDayOfWeek, mcv_tileHeight and mcv_selectionColor, which are ignored here.
            if ("mcv_calendarMode".equals(attrs.getAttributeName(i)) && attrs.getAttributeIntValue(i, 0) == 1) {
                calendarMode = CalendarMode.WEEKS;
            }
        }
        LinearLayout topBar = new LinearLayout(context);
        previous = cell("\u2039");
        title = cell("");
        next = cell("\u203A");
        previous.setOnClickListener(v -> page(-1));
        next.setOnClickListener(v -> page(1));
        topBar.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        topBar.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(topBar);
        weekDays = new LinearLayout(context);
        addView(weekDays);
        days = new LinearLayout(context);
        days.setOrientation(VERTICAL);
        addView(days);
        rebuild();
    }

    public class State {
        private final CalendarMode mode = calendarMode;
        private final DayOfWeek firstDay = firstDayOfWeek;
        private final CalendarDay min = minDate;
        private final CalendarDay max = maxDate;

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    /** Changes to the mode, first weekday and date range, applied together by commit. */
    public class StateBuilder {
        private CalendarMode mode;
        private DayOfWeek firstDay;
        private CalendarDay min;
        private CalendarDay max;

        private StateBuilder(State state) {
            mode = state.mode;
            firstDay = state.firstDay;
            min = state.min;
            max = state.max;
        }

        public StateBuilder setCalendarDisplayMode(CalendarMode mode) {
            this.mode = mode;
            return this;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDay = day;
            return this;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            min = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            max = day;
            return this;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            return setMaximumDate(CalendarDay.from(date));
        }

        public void commit() {
            calendarMode = mode;
            firstDayOfWeek = firstDay;
            minDate = min;
            maxDate = max;
            rebuild();
        }
    }

    public State state() {
        return new State();
    }

    public CalendarMode getCalendarMode() {
        return calendarMode;
    }

    public CalendarDay getMinimumDate() {
        return minDate;
    }

    public CalendarDay getMaximumDate() {
        return maxDate;
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    public void setSelectedDate(CalendarDay date) {
        selectedDate = date;
        rebuild();
    }

    public void setSelectedDate(LocalDate date) {
        setSelectedDate(CalendarDay.from(date));
    }

    /** Shows the week or month holding this date. */
    public void setCurrentDate(CalendarDay date) {
        // A null date is stored as given, and rebuild then reads it through currentDate.getDate();
        // the library returns early on null and keeps the current page.
        currentDate = date;
        rebuild();
    }

    public void setCurrentDate(LocalDate date) {
        setCurrentDate(CalendarDay.from(date));
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnTitleClickListener(OnClickListener listener) {
        title.setOnClickListener(listener);
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        rebuild();
    }

    public void invalidateDecorators() {
        rebuild();
    }

    /** Month names, January first. */
    public void setTitleMonths(CharSequence[] monthLabels) {
        titleMonths = monthLabels;
        rebuild();
    }

    /** Weekday labels in the order the week is shown, from the first day of the week. */
    public void setWeekDayLabels(CharSequence[] labels) {
        weekDayLabels = labels;
        rebuild();
    }

    public void setTileHeightDp(int height) {
        tileHeightDp = height;
        rebuild();
    }

    /** When disabled, the month view always has six rows, so its height does not change. */
    public void setDynamicHeightEnabled(boolean enabled) {
        dynamicHeightEnabled = enabled;
        rebuild();
    }

    /**
     * The day cells' click path: selects the date (or clears the selection) and tells the
     * listener. Dates outside the minimum and maximum are ignored.
     */
    public void onDateClicked(CalendarDay date, boolean nowSelected) {
        if (!isInRange(date)) {
            return;
        }
        selectedDate = nowSelected ? date : null;
        rebuild();
        if (dateListener != null) {
            dateListener.onDateSelected(this, date, nowSelected);
        }
    }

    private boolean isInRange(CalendarDay day) {
        return (minDate == null || !day.isBefore(minDate)) && (maxDate == null || !day.isAfter(maxDate));
    }

    private LocalDate pageStart(LocalDate date) {
        if (calendarMode == CalendarMode.MONTHS) {
            date = date.withDayOfMonth(1);
        }
        return date.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
    }

    /** Moves to the previous (-1) or next (1) week or month, if it has a day in range. */
    private void page(int direction) {
        // Reached only from the arrows here; the library's pager also pages on a swipe.
        LocalDate date = calendarMode == CalendarMode.WEEKS
                ? currentDate.getDate().plusWeeks(direction) : currentDate.getDate().plusMonths(direction);
        if (pageHasDayInRange(date)) {
            setCurrentDate(date);
        }
    }

    private boolean pageHasDayInRange(LocalDate date) {
        LocalDate first = calendarMode == CalendarMode.WEEKS ? pageStart(date) : date.withDayOfMonth(1);
        LocalDate last = calendarMode == CalendarMode.WEEKS ? first.plusDays(6) : date.with(TemporalAdjusters.lastDayOfMonth());
        return (minDate == null || !last.isBefore(minDate.getDate())) && (maxDate == null || !first.isAfter(maxDate.getDate()));
    }

    private TextView cell(CharSequence text) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        return tv;
    }

    private void rebuild() {
        LocalDate current = currentDate.getDate();
        title.setText((titleMonths != null ? titleMonths[current.getMonthValue() - 1]
                : current.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault())) + " " + current.getYear());
        previous.setEnabled(pageHasDayInRange(calendarMode == CalendarMode.WEEKS ? current.minusWeeks(1) : current.minusMonths(1)));
        next.setEnabled(pageHasDayInRange(calendarMode == CalendarMode.WEEKS ? current.plusWeeks(1) : current.plusMonths(1)));

        weekDays.removeAllViews();
        for (int i = 0; i < 7; i++) {
            DayOfWeek dow = firstDayOfWeek.plus(i);
            weekDays.addView(cell(weekDayLabels != null ? weekDayLabels[i] : dow.getDisplayName(TextStyle.SHORT, Locale.getDefault())),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        days.removeAllViews();
        int tileHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tileHeightDp, getResources().getDisplayMetrics());
        LocalDate day = pageStart(current);
        int rows = 0;
        do {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
                boolean shown = calendarMode == CalendarMode.WEEKS || day.getMonth() == current.getMonth();
                row.addView(shown ? dayCell(CalendarDay.from(day)) : cell(""), new LayoutParams(0, tileHeight, 1));
            }
            days.addView(row);
            rows++;
        } while (calendarMode == CalendarMode.MONTHS
                && (day.getMonth() == current.getMonth() || (!dynamicHeightEnabled && rows < 6)));
    }

    private TextView dayCell(CalendarDay day) {
        DayViewFacade facade = new DayViewFacade();
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) {
                decorator.decorate(facade);
            }
        }
        SpannableString text = new SpannableString(String.valueOf(day.getDay()));
        for (Object span : facade.spans) {
            text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tv = cell(text);
        boolean inRange = isInRange(day);
        tv.setEnabled(inRange);
        tv.setAlpha(inRange ? 1f : 0.4f);
        if (day.equals(selectedDate)) {
            GradientDrawable selection = new GradientDrawable();
            selection.setShape(GradientDrawable.OVAL);
            // A fixed translucent indigo; the library defaults the selection to the theme's accent
            // colour, which mcv_selectionColor or setSelectionColor can change.
            selection.setColor(Color.argb(96, 0x3F, 0x51, 0xB5));
            tv.setBackground(selection);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setSelected(true);
        } else {
            tv.setBackground(facade.backgroundDrawable);
        }
        tv.setOnClickListener(v -> onDateClicked(day, true));
        return tv;
    }
}
