/*
 * Shows one child device's fitness for a chosen day: four progress rings with matching bars for
 * steps, calories, distance and active time, two 24-hour stacked bar charts, and a calendar strip
 * for picking the day. onCreateView wires the views, charts and calendar; onResume registers a
 * command receiver and sets the calendar up for the current device. Choosing a date or receiving
 * the refresh command calls loadActivityData, which fetches the device's event history and
 * rebuilds the hourly entries and day totals in shared fields. It then calls showActivityData,
 * which draws those fields and uses showCircleText for the centre label.
 */
package com.weldalia.mykifamily.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.futured.donut.DonutProgressView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.utils.Utils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;

/**
 * The static flags below are shared by every instance, so outside code can read them without
 * holding a reference to the fragment.
 */
public class FitnessFragment extends Fragment {
    /**
     * Set at the end of onCreateView, even when setup was skipped for want of an activity, and
     * cleared in onDestroyView.
     */
    public static boolean initialised = false;
    /**
     * True only between onResume and onPause.
     */
    public static boolean isRunning = false;
    /**
     * Read and cleared in onResume, which then reloads the data once; setting it while the
     * fragment is paused defers a refresh to the next resume.
     */
    public static boolean refreshOnResume = false;

    private MainActivity mActivity;
    private View mView;
    private TextView centerValueValue, centerValueType, chartStepsTitle, chartHoursTitle;
    private ImageView devicePhoto, calendarChevron, starSteps, starCalories, starDistance, starActiveTime;
    private View centerValueHolder;
    private ProgressBar progressSteps, progressCalories, progressDistance, progressActiveTime;
    private DonutProgressView donutSteps, donutCalories, donutActiveTime, donutDistance, donutStepsB, donutCaloriesB, donutActiveTimeB, donutDistanceB;
    private BarChart chartSteps, chartHours;
    private MaterialCalendarView mCalendar;
    private TextView textSteps, textCalories, textDistance, textActiveTime;
    /**
     * Midnight UTC of the selected day in epoch milliseconds, taken as epoch day times 86400000;
     * for example, epoch day 19000 gives 1641600000000.
     */
    private long dateToShow = 0;
    /**
     * The 6000 step target holds only until loadActivityData replaces it with the device goal.
     */
    private int dayTotalSteps = 0, dayCaloriesBurnedTotal = 0, dayTargetSteps = 6000, dayTargetDistance = 0, dayTargetCalories = 0;
    private double dayDistanceTotal = 0d;
    private int dayCaloriesBurnedActive = 0, dayCaloriesBurnedPassive = 0;
    /**
     * Both values are in seconds: the hours chart formats them as seconds past midnight, and
     * showCircleText divides by 60 to get minutes.
     */
    private long totalActiveTime = 0, activeTimeTarget = 0;
    private boolean fullCalendarShown = false;
    /**
     * One entry per hour, 0 to 23, each a two-value stack of [gain within that hour, running total
     * before it]; the stack height is the running total at the end of the hour.
     */
    private final ArrayList<BarEntry> chartDataSteps = new ArrayList<>();
    private final ArrayList<BarEntry> chartDataTime = new ArrayList<>();
    /**
     * Resolved from the activity theme in onCreateView; only the data field, which holds the
     * colour int, is read later, so these must be resolved before the rings and charts are built.
     */
    private final TypedValue donutBackColour = new TypedValue(),
            donutStepsColour = new TypedValue(),
            donutCaloriesColour = new TypedValue(),
            donutActiveTimeColour = new TypedValue(),
            donutDistanceColour = new TypedValue(),
            activityLightTextColour = new TypedValue(),
            calendarMarkColour = new TypedValue();
    /**
     * Posted with a one-second delay when a load starts and removed when results are shown, so the
     * loading indicator appears only for slow responses.
     */
    private final Runnable showLoadingRunnable = () -> Utils.showLoading(mActivity);

    /**
     * Registered in onResume and unregistered in onPause, so commands are handled only while the
     * fragment is in the foreground; the refresh command reloads the selected day.
     */
    private final BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "cmdActivityFragment".equals(intent.getAction())) {
                String action = intent.getStringExtra("what");
                Utils.logData("!!!Received command to " + action);
                switch (String.valueOf(action)) {
                    case "cmdRefreshWhateverYouNeedToRefresh":
                        loadActivityData();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * The order fixes the cycle of values shown in the ring centre; currencyCircleLabel indexes it
     * and is persisted as "lastActivityMode".
     */
    private final String[] circleLabels = {"steps", "calories", "distance", "activeTime"};
    private int currencyCircleLabel = 0;
    /**
     * Device id that setUpCalendar last ran for; the empty string never matches, so setup runs
     * again.
     */
    private String calendarSetUpForDeviceID = "";

    /**
     * mActivity is replaced in onAttach when the host is a MainActivity, and onCreateView calls
     * getActivity again if it is still null.
     */
    public FitnessFragment() {
        super();
        mActivity = (MainActivity) this.getActivity();
    }

    public FitnessFragment(MainActivity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Registers this fragment with the host so the activity can reach it, for example to call
     * resetCalendar or loadActivityData.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        if (context instanceof MainActivity) {
            Utils.logData("ATTACHED TO A MAIN ACTIVITY!!!");
            mActivity = (MainActivity) context;
            mActivity.setFitnessFragment(this);
            setRetainInstance(false);
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Utils.logData("DETACHED!!!!");
        super.onDetach();
    }

    /**
     * Everything below depends on mActivity: the theme colours, string resources and listeners.
     * Without it only the bare layout is returned.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.logData("onCreateView( " + inflater + ", " + container + ", " + savedInstanceState + ")");
        mView = inflater.inflate(R.layout.fragment_activity, container, false);
        if (mActivity == null) {
            mActivity = (MainActivity) getActivity();
        }
        if (mActivity != null) {
            // Colours must be resolved before the rings and charts use them; initialiseChart reads
            // activityLightTextColour and donutBackColour directly.
            mActivity.getTheme().resolveAttribute(R.attr.donutBackColour, donutBackColour, true);
            mActivity.getTheme().resolveAttribute(R.attr.donutStepsColour, donutStepsColour, true);
            mActivity.getTheme().resolveAttribute(R.attr.donutCaloriesColour, donutCaloriesColour, true);
            mActivity.getTheme().resolveAttribute(R.attr.donutActiveTimeColour, donutActiveTimeColour, true);
            mActivity.getTheme().resolveAttribute(R.attr.donutDistanceColour, donutDistanceColour, true);
            mActivity.getTheme().resolveAttribute(R.attr.activityLightTextColour, activityLightTextColour, true);
            mActivity.getTheme().resolveAttribute(R.attr.calendarMarkColour, calendarMarkColour, true);

            // Each metric has two stacked rings: the B view is a full ring (amount 1) in the
            // background colour, and the other holds the progress fraction drawn over it.
            donutStepsB = mView.findViewById(R.id.ft0);
            donutCaloriesB = mView.findViewById(R.id.ft2);
            donutActiveTimeB = mView.findViewById(R.id.ft4);
            donutDistanceB = mView.findViewById(R.id.ft6);
            donutSteps = mView.findViewById(R.id.ft1);
            donutCalories = mView.findViewById(R.id.ft3);
            donutActiveTime = mView.findViewById(R.id.ft5);
            donutDistance = mView.findViewById(R.id.ft7);
            // Section names must match those passed to setAmount in showActivityData, which
            // updates these sections in place.
            donutSteps.addAmount("donutSteps", 0f, donutStepsColour.data);
            donutCalories.addAmount("donutCalories", 0f, donutCaloriesColour.data);
            donutActiveTime.addAmount("donutActiveTime", 0f, donutActiveTimeColour.data);
            donutDistance.addAmount("donutDistance", 0f, donutDistanceColour.data);
            donutStepsB.addAmount("donutStepsBackground", 1f, donutBackColour.data);
            donutCaloriesB.addAmount("donutCaloriesBackground", 1f, donutBackColour.data);
            donutActiveTimeB.addAmount("donutActiveTimeBackground", 1f, donutBackColour.data);
            donutDistanceB.addAmount("donutDistanceTimeBackground", 1f, donutBackColour.data);

            // Devices without active-time support hide both of the active-time rings here and
            // again on every showActivityData.
            donutActiveTime.setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
            donutActiveTimeB.setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);

            chartStepsTitle = mView.findViewById(R.id.chartStepsTitle);
            chartHoursTitle = mView.findViewById(R.id.chartTimeTitle);
            // Cleared first so that recreating the view leaves exactly 24 entries;
            // resetActivityList and the hourly indexing in loadActivityData rely on indices 0 to
            // 23.
            chartDataSteps.clear();
            chartDataTime.clear();
            for (int i = 0; i < 24; i++) {
                chartDataSteps.add(new BarEntry(i, new float[]{0f, 0f}));
                chartDataTime.add(new BarEntry(i, new float[]{0f, 0f}));
            }
            resetActivityList();

            centerValueValue = mView.findViewById(R.id.tv1);
            centerValueType = mView.findViewById(R.id.tv2);
            centerValueHolder = mView.findViewById(R.id.textHolder);
            // Each tap advances and saves the index; showCircleText wraps it back to 0 past the
            // last label, so the taps cycle steps, calories, distance and active time.
            centerValueHolder.setOnClickListener(view -> {
                Preferences.put(mActivity, "lastActivityMode", ++currencyCircleLabel);
                showCircleText(true);
            });

            progressSteps = mView.findViewById(R.id.progressSteps);
            progressCalories = mView.findViewById(R.id.progressCalories);
            progressDistance = mView.findViewById(R.id.progressDistance);
            progressActiveTime = mView.findViewById(R.id.progressActiveTime);
            mView.findViewById(R.id.llActiveTimeHolder).setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.llChartActiveTimeHolder).setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
            textSteps = mView.findViewById(R.id.valSteps);
            textCalories = mView.findViewById(R.id.valCalories);
            textDistance = mView.findViewById(R.id.valDistance);
            textActiveTime = mView.findViewById(R.id.valActiveTime);

            starSteps = mView.findViewById(R.id.starSteps);
            starCalories = mView.findViewById(R.id.starCalories);
            starDistance = mView.findViewById(R.id.starDistance);
            starActiveTime = mView.findViewById(R.id.starActiveTime);

            devicePhoto = mView.findViewById(R.id.devicePhoto);
            calendarChevron = mView.findViewById(R.id.calendarChevron);
            mCalendar = mView.findViewById(R.id.calendar);
            // Starts on today; setUpCalendar and the date listener replace this value later.
            dateToShow = CalendarDay.today().getDate().toEpochDay() * 86400000;
            // Picking a day collapses the month view if it is open, stores the day as UTC midnight
            // and reloads after 100 ms.
            mCalendar.setOnDateChangedListener((widget, day, selected) -> {
                if (fullCalendarShown) {
                    toggleCalendar();
                }
                dateToShow = day.getDate().toEpochDay() * 86400000;
                mView.postDelayed(this::loadActivityData, 100);
            });
            // Month and weekday names come from comma-separated string resources; the weekday list
            // must match the Monday-first week set below.
            mCalendar.setTitleMonths(mActivity.getString(R.string.label_month_names_full).split(","));
            mCalendar.setWeekDayLabels(mActivity.getString(R.string.label_week_days_short).split(","));
            mCalendar.setSelectedDate(CalendarDay.today());
            mCalendar.setCurrentDate(CalendarDay.today());
            // Gives today's tile a semi-transparent oval background.
            mCalendar.addDecorator(new DayViewDecorator() {
                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    return CalendarDay.today().equals(day);
                }

                @Override
                public void decorate(DayViewFacade view) {
                    view.setBackgroundDrawable(mActivity.getTheme().getDrawable(R.drawable.oval_primary_semi_transparent));
                }
            });
            // Adds a small dot under days on which the current device has pedometer events;
            // invalidateDecorators in setUpCalendar re-runs this check after a device change.
            mCalendar.addDecorator(new DayViewDecorator() {
                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    return Utils.getCurrentDevice().hasEventsOnDate(mActivity, day, Utils.getCurrentDevice().getEventTypePedometer());
                }

                @Override
                public void decorate(DayViewFacade view) {
                    view.addSpan(new DotSpan(5, calendarMarkColour.data));
                }
            });
            mCalendar.setOnTitleClickListener(view -> toggleCalendar());
            // Initial range from the device's event dates; setUpCalendar narrows it to the
            // registration date through today.
            mCalendar.state().edit()
                    .setFirstDayOfWeek(DayOfWeek.MONDAY)
                    .setMaximumDate(Utils.getCurrentDevice().getEventsMaxDate())
                    .setMinimumDate(Utils.getCurrentDevice().getEventsMinDate())
                    .commit();

            // Tapping outside the charts clears the selection on both charts.
            mView.findViewById(R.id.activityHolder).setOnClickListener(view -> {
                chartSteps.highlightValue(null);
                chartHours.highlightValue(null);
            });

            // Opens the owner information screen, where goals are edited, with request code 7837.
            mView.findViewById(R.id.ivEditGoals).setOnClickListener(v -> mActivity.startThisActivityForResult(new Intent(mActivity, OwnerInformationActivity.class), 7837));
            chartSteps = initialiseChart(mView, R.id.chartSteps, mActivity.getString(R.string.label_Steps_by_hour), donutStepsColour.data);
            // Left-axis labels print the integer value; values above 1E13 are shown divided by
            // 1000 with a "k" suffix.
            chartSteps.getAxisLeft().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return String.valueOf((value > 1E13F) ? ((int) (value / 1000f)) + "k" : (int) value);
                }
            });
            FitnessActivityChartMarker fitnessActivityChartMarker = new FitnessActivityChartMarker(mActivity, R.layout.fitness_activity_chart_marker, FitnessActivityChartMarker.LabelType.STEPS);
            fitnessActivityChartMarker.setChartView(chartSteps);
            chartSteps.setMarker(fitnessActivityChartMarker);

            // The hours chart holds seconds, so each axis value is added to today's midnight and
            // printed as HH:mm; for example, 5400 becomes "01:30".
            chartHours = initialiseChart(mView, R.id.chartTime, mActivity.getString(R.string.label_Active_time_by_hour), donutActiveTimeColour.data);
            chartHours.getAxisLeft().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.add(Calendar.SECOND, (int) value);
                    return Utils.formatDate(cal.getTimeInMillis(), "HH:mm");
                }
            });
            FitnessActivityChartMarker fitnessActivityChartMarker1 = new FitnessActivityChartMarker(mActivity, R.layout.fitness_activity_chart_marker, FitnessActivityChartMarker.LabelType.MINUTES);
            fitnessActivityChartMarker1.setChartView(chartHours);
            chartHours.setMarker(fitnessActivityChartMarker1);

            // Both charts share the same 24 hourly x values, so a highlight picked on one is
            // applied to the same hour on the other and the two markers stay in step.
            chartSteps.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    chartHours.highlightValue(h);
                }

                @Override
                public void onNothingSelected() {
                    chartHours.highlightValue(null);
                }
            });
            chartHours.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    chartSteps.highlightValue(h);
                }

                @Override
                public void onNothingSelected() {
                    chartSteps.highlightValue(null);
                }
            });
        } else {
            Utils.logData("!!!mActivity IS NULL!! I CAN'T PROCEED!!");
        }
        // Set even when setup was skipped, so it means the view was inflated, not that the charts
        // exist.
        initialised = true;
        return mView;
    }

    /**
     * Zeroes both hourly stacks in place. After loadActivityData these entry objects are also the
     * charts' values, so the charts change too once they are notified. The catch covers lists with
     * fewer than 24 entries.
     */
    private void resetActivityList() {
        try {
            for (int i = 0; i < 24; i++) {
                chartDataSteps.get(i).setVals(new float[]{0f, 0f});
                chartDataTime.get(i).setVals(new float[]{0f, 0f});
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Configures a bar chart for 24 hourly stacks with fixed scale, no zoom and no legend. It
     * needs activityLightTextColour and donutBackColour already resolved. The first stack value is
     * drawn in elementColor and the second in the background colour, so only the hour's gain
     * stands out.
     */
    private BarChart initialiseChart(View parent, int chartRes, String label, int elementColor) {
        BarChart chart = parent.findViewById(chartRes);
        chart.getDescription().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPinchZoom(false);
        chart.setMaxVisibleValueCount(24);
        chart.getLegend().setEnabled(false);
        chart.getLegend().setDrawInside(false);
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        chart.getLegend().setTextSize(16f);
        chart.getLegend().setTextColor(elementColor);
        chart.getAxisRight().setEnabled(false);
        chart.setPadding(0, 0, 0, 0);
        chart.setScaleEnabled(false);
        chart.setDrawValueAboveBar(true);
        XAxis chartXAxis = chart.getXAxis();
        chartXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        chartXAxis.setTextColor(activityLightTextColour.data);
        chartXAxis.setGridColor(activityLightTextColour.data);
        chartXAxis.setAxisLineColor(activityLightTextColour.data);
        chartXAxis.setDrawAxisLine(false);
        chartXAxis.setGranularity(0.5f);
        chartXAxis.setDrawGridLines(false);
        chartXAxis.setDrawLabels(true);
        chartXAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Hour index to label, zero-padded below 10; for example, 7 gives "07:00" and 15
                // gives "15:00".
                return "" + (value < 10f ? "0" : "") + Math.round(value) + ":00";
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        // 20 percent head room above the tallest bar, with the axis starting at 0 because all
        // values are counts or seconds.
        leftAxis.setSpaceTop(20);
        leftAxis.setAxisMinimum(0);
        leftAxis.enableGridDashedLine(4f, 6f, 0f);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setZeroLineColor(Color.parseColor("#00000000"));
        leftAxis.setAxisLineColor(activityLightTextColour.data);
        leftAxis.setGridColor(activityLightTextColour.data);
        leftAxis.setTextColor(activityLightTextColour.data);
        // Placeholder entries only; loadActivityData swaps in the fragment's own entry lists with
        // setValues.
        ArrayList<BarEntry> values = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            values.add(new BarEntry(i, new float[]{0f, 0f}));
        }
        BarDataSet set1 = new BarDataSet(values, label);
        set1.setDrawIcons(false);
        set1.setColors(new int[]{elementColor, donutBackColour.data});
        // A transparent highlight colour means a selection shows only the marker and does not tint
        // the bar.
        set1.setHighLightColor(Color.parseColor("#00000000"));
        set1.setBarBorderColor(Color.parseColor("#000000"));
        set1.setBarBorderWidth(0f);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData chartData = new BarData(dataSets);
        // A width of 0.75 of an x unit leaves a gap between adjacent hours.
        chartData.setBarWidth(0.75f);
        chartData.setDrawValues(true);
        chartData.setHighlightEnabled(true);
        chart.setData(chartData);
        chart.setFitBars(true);
        return chart;
    }

    @Override
    public void onDestroyView() {
        initialised = false;
        super.onDestroyView();
    }

    /**
     * Collapses the month view so the next resume starts on the week strip. The unregister call
     * pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        isRunning = false;
        Utils.logData("onPause()");
        if (fullCalendarShown) {
            toggleCalendar();
        }
        mActivity.unregisterReceiver(mCmdReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        isRunning = true;
        Utils.logData("onResume()");
        // Registers before setUpCalendar and the deferred reload, so commands sent while those run
        // are received.
        mActivity.registerReceiver(mCmdReceiver, new IntentFilter("cmdActivityFragment"));
        setUpCalendar();
        if (refreshOnResume) {
            refreshOnResume = false;
            loadActivityData();
        }
        super.onResume();
    }

    /**
     * Switches between the week strip with 26 dp tiles and the month grid with 32 dp tiles, and
     * flips the chevron to match. It does nothing before the view exists.
     */
    private void toggleCalendar() {
        if (mView == null) {
            return;
        }
        fullCalendarShown = !fullCalendarShown;
        mCalendar.state().edit().setCalendarDisplayMode(fullCalendarShown ? CalendarMode.MONTHS : CalendarMode.WEEKS).commit();
        mCalendar.setTileHeightDp(fullCalendarShown ? 32 : 26);
        calendarChevron.setImageResource(fullCalendarShown ? R.drawable.chevron_up : R.drawable.chevron_down);
    }

    /**
     * Clearing the cached id makes the next setUpCalendar run even for the same device, for
     * example after its details change.
     */
    public void resetCalendar() {
        calendarSetUpForDeviceID = "";
        setUpCalendar();
    }

    /**
     * Runs once per device id. It loads the device photo 300 ms later, limits the calendar to the
     * registration date through today, refreshes the event dots and selects today. It does not
     * load data; callers or the refresh paths do that.
     */
    public void setUpCalendar() {
        if (mView != null) {
            if (calendarSetUpForDeviceID.equals(Utils.getCurrentDeviceID())) {
                return;
            }
            if (Utils.getCurrentDevice().hasImage()) {
                mView.postDelayed(() -> devicePhoto.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(Utils.getCurrentDevice().getFullImagePath(mActivity)), 0f)), 300);
            } else {
                devicePhoto.setImageBitmap(MainActivity.deviceNamePlaceholder);
            }
            calendarChevron.setOnClickListener(view -> toggleCalendar());
            Utils.logData("Setting up calendar...", 3);
            mCalendar.state().edit()
                    .setMaximumDate(CalendarDay.today())
                    .setMinimumDate(Utils.getCurrentDevice().getRegistrationDate())
                    .commit();
            mCalendar.invalidateDecorators();
            Utils.logData("Min/Max activity dates set: " + mCalendar.getMinimumDate() + " / " + mCalendar.getMaximumDate());
            dateToShow = CalendarDay.today().getDate().toEpochDay() * 86400000;
            mCalendar.setSelectedDate(CalendarDay.today());
            calendarSetUpForDeviceID = Utils.getCurrentDeviceID();
        } else {
            // Without a view nothing can be set up, so the splash is hidden here instead of after
            // a load.
            Utils.logData("!!!NO VIEW!! Not setting up calendar");
            mActivity.hideSplash();
        }
    }

    /**
     * Requests the device's event history around the selected day. It keeps the pedometer readings
     * that fall on that local date and turns their running totals into hourly gains and carried
     * totals. It records the day's maximum steps and active time, then derives calories and
     * distance and calls showActivityData. Each hourly entry is zeroed before the request.
     */
    public void loadActivityData() {
        if (mView != null) {
            mView.postDelayed(showLoadingRunnable, 1000);
            Utils.logData("Loading activity data...", 3);
            dayTotalSteps = 0;
            totalActiveTime = 0;
            // Today's date is split into fields by a Calendar in the default time zone, and the
            // selected date in UTC, the zone dateToShow is stored in. These fields pick the events
            // to keep and decide whether the day is today.
            Calendar now1 = Calendar.getInstance();
            int currentYear = now1.get(Calendar.YEAR);
            int currentMonth = now1.get(Calendar.MONTH);
            int currentDay = now1.get(Calendar.DAY_OF_MONTH);
            now1.setTimeZone(TimeZone.getTimeZone("UTC"));
            now1.setTimeInMillis(dateToShow);
            int activityYear = now1.get(Calendar.YEAR);
            int activityMonth = now1.get(Calendar.MONTH);
            int activityDay = now1.get(Calendar.DAY_OF_MONTH);
            // Goals are re-read on each load, so edits take effect on the next refresh.
            dayTargetDistance = Utils.getCurrentDevice().getGoalDistance();
            activeTimeTarget = Utils.getCurrentDevice().getGoalActiveTime();
            dayTargetSteps = Utils.getCurrentDevice().getGoalSteps();
            TimeZone tz = TimeZone.getDefault();
            // The zone's offset at that date, subtracted from dateToShow to get the request time.
            // For example, +1 h in winter gives 3600000 ms, so the request starts 1 hour before
            // UTC midnight (2 hours in summer time).
            long timeZoneOffsetInMillis = tz.getOffset(dateToShow);
            resetActivityList();
            MyKiGenericAPI.getDeviceEventHistory(Utils.getCurrentDeviceID(), dateToShow - timeZoneOffsetInMillis, (JSONArray response) -> {
                Utils.logData("Our timezone is " + tz.getID() + ", " + tz.getRawOffset() + ", " + tz.getDSTSavings());
                // Only "pedo" events are used. A pedometer event at response index 0 is not
                // charted; its step count is kept as firstStepCount. The others lose their "run"
                // and "type" keys and are collected.
                ArrayList<JSONObject> events = new ArrayList<>();
                int firstStepCount = 0;
                for (int i = 0; i < response.length(); i++) {
                    JSONObject event = response.optJSONObject(i);
                    if (event != null && ("pedo".equals(event.optString("type")))) {
                        if (i == 0) {
                            firstStepCount = event.optInt("steps");
                        } else {
                            event.remove("run");
                            event.remove("type");
                            events.add(event);
                        }
                    }
                }
                // Sorted by time ascending, so each reading's delta is taken against the reading
                // just before it.
                Collections.sort(events, (o1, o2) -> Long.compare(o1.optLong("time"), o2.optLong("time")));
                int lastStepCount = 0, lastActiveTime = 0, maxDelta = 0;
                for (JSONObject event : events) {
                    if (event == null) {
                        continue;
                    }
                    // Event times are epoch seconds; the fields read after the zone switch are
                    // local, so only readings on the selected local date pass the check below.
                    long time = event.optLong("time") * 1000L;
                    Calendar eventDate = Calendar.getInstance();
                    eventDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    eventDate.setTimeInMillis(time);
                    eventDate.setTimeZone(TimeZone.getDefault());
                    if (eventDate.get(Calendar.YEAR) == activityYear && eventDate.get(Calendar.MONTH) == activityMonth && eventDate.get(Calendar.DAY_OF_MONTH) == activityDay) {
                        boolean thisIsToday = eventDate.get(Calendar.DAY_OF_MONTH) == currentDay && eventDate.get(Calendar.MONTH) == currentMonth && eventDate.get(Calendar.YEAR) == currentYear;
                        int activityTime = event.optInt("active", 0);
                        int stepCount = event.optInt("steps", 0) + event.optInt("run", 0);
                        Utils.logData("Activity at " + Utils.formatDate(eventDate.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss.SSS") + "; steps: " + stepCount + ", active: " + activityTime);
                        int hourOfDay = eventDate.get(Calendar.HOUR_OF_DAY);
                        // A reading in hour 0 that still equals firstStepCount counts as zero
                        // steps and zero active time for this day. A positive firstStepCount is
                        // required, so an empty first record never zeroes anything.
                        if (firstStepCount > 0 && stepCount == firstStepCount && hourOfDay == 0) {
                            activityTime = 0;
                            stepCount = 0;
                        }
                        // Readings are running totals, so the day's figure is the largest one seen
                        // rather than a sum.
                        if (dayTotalSteps < stepCount) {
                            dayTotalSteps = stepCount;
                        }
                        if (totalActiveTime < activityTime) {
                            totalActiveTime = activityTime;
                        }
                        int currentStepDelta = stepCount - lastStepCount;
                        int currentTimeDelta = activityTime - lastActiveTime;
                        if (maxDelta < currentStepDelta) {
                            maxDelta = currentStepDelta;
                        }
                        // Gains add up within an hour, and negative deltas count as 0. For
                        // example, readings of 1200 at 08:50, 1500 at 09:20 and 1800 at 09:50
                        // leave hour 9 at [300, 1200] and then [600, 1200], a stack of 1800.
                        float currentStepCount = chartDataSteps.get(hourOfDay).getYVals()[0] + Math.max(0, currentStepDelta);
                        float currentActiveTime = chartDataTime.get(hourOfDay).getYVals()[0] + Math.max(0, currentTimeDelta);
                        chartDataSteps.get(hourOfDay).setVals(new float[]{currentStepCount, stepCount - currentStepCount});
                        chartDataTime.get(hourOfDay).setVals(new float[]{currentActiveTime, activityTime - currentActiveTime});

                        // Carry the running totals into the following hours (up to the current hour for today)
                        if (!thisIsToday || hourOfDay < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                            while (++hourOfDay < 24) {
                                if (thisIsToday && hourOfDay >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                                    break;
                                }
                                chartDataSteps.get(hourOfDay).setVals(new float[]{0f, stepCount});
                                chartDataTime.get(hourOfDay).setVals(new float[]{0f, activityTime});
                            }
                        }
                        lastStepCount = stepCount;
                        lastActiveTime = activityTime;
                    }
                }
                ((BarDataSet) chartSteps.getData().getDataSetByIndex(0)).setValues(chartDataSteps);
                ((BarDataSet) chartHours.getData().getDataSetByIndex(0)).setValues(chartDataTime);
                // Draws the step goal as a horizontal line labelled with its number; old lines are
                // cleared first so a changed goal does not leave a second line.
                LimitLine stepGoalLine = new LimitLine(dayTargetSteps, String.valueOf(dayTargetSteps));
                stepGoalLine.setLineWidth(0.5f);
                stepGoalLine.setLineColor(donutStepsColour.data);
                stepGoalLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                stepGoalLine.setTextSize(10f);
                stepGoalLine.setTextColor(donutStepsColour.data);
                chartSteps.getAxisLeft().getLimitLines().clear();
                chartSteps.getAxisLeft().addLimitLine(stepGoalLine);

                // lastStepCount is the final reading of the day, or 0 when there were none. Up to
                // the goal, the axis top is pinned to the goal; above it, the axis scales to the
                // data.
                if (lastStepCount > dayTargetSteps) {
                    chartSteps.getAxisLeft().resetAxisMaximum();
                } else {
                    chartSteps.getAxisLeft().setAxisMaximum(dayTargetSteps);
                }

                // Same goal line for active time, labelled through secondsToHoursMinutes because
                // the target is in seconds.
                LimitLine activeTimeGoalLine = new LimitLine(activeTimeTarget, Utils.secondsToHoursMinutes((int) activeTimeTarget));
                activeTimeGoalLine.setLineWidth(0.5f);
                activeTimeGoalLine.setLineColor(donutActiveTimeColour.data);
                activeTimeGoalLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                activeTimeGoalLine.setTextSize(10f);
                activeTimeGoalLine.setTextColor(donutActiveTimeColour.data);
                chartHours.getAxisLeft().getLimitLines().clear();
                chartHours.getAxisLeft().addLimitLine(activeTimeGoalLine);

                if (lastActiveTime > activeTimeTarget) {
                    chartHours.getAxisLeft().resetAxisMaximum();
                } else {
                    chartHours.getAxisLeft().setAxisMaximum(activeTimeTarget);
                }
                // Passive calories for the day come from calculatePassiveCalories, scaled to the
                // part of today that has passed. Active calories are converted from the day's
                // steps, and the total is their sum.
                dayCaloriesBurnedPassive = calculatePassiveCalories(activityDay, activityMonth, activityYear, false);
                dayCaloriesBurnedTotal = dayCaloriesBurnedActive = (int) Math.round(Utils.getCurrentDevice().stepsToActiveCalories(dayTotalSteps));
                dayCaloriesBurnedTotal += dayCaloriesBurnedPassive;
                // The result is handled as metres; the display code divides it by 1000 to get km.
                dayDistanceTotal = Utils.getCurrentDevice().stepsToDistance(dayTotalSteps);
                // The calorie target adds a full day of passive calories (coefficient 1) to the
                // device goal, so for today the ring fills as the day passes.
                dayTargetCalories = Math.round(Utils.getCurrentDevice().getGoalCalories()) + calculatePassiveCalories(activityDay, activityMonth, activityYear, true);
                showActivityData();
            }, null);
        } else {
            Utils.logData("!!!mView IS NULL!! Not loading activity data!!");
            mActivity.hideSplash();
        }
    }

    /**
     * Turns the fields filled by loadActivityData into rings, bars, charts and text, and cancels
     * the pending loading indicator. Goal text, stars, charts and rings appear only when a step
     * target and a child age are both set; otherwise only raw values show and the edit-goals icon
     * pulses.
     */
    private void showActivityData() {
        if (mView != null) {
            try {
                mView.removeCallbacks(showLoadingRunnable);
            } catch (Exception ignored) {
            }
            // A target of zero or less yields 0 and avoids dividing by zero. For example, 4500
            // steps against 6000 gives 0.75, so the ring shows three quarters and the bar 75.
            float stepsProgress = dayTargetSteps <= 0 ? 0f : (float) dayTotalSteps / (float) dayTargetSteps;
            float caloriesProgress = dayTargetCalories <= 0 ? 0f : (float) dayCaloriesBurnedTotal / (float) dayTargetCalories;
            float activeTimeProgress = activeTimeTarget <= 0 ? 0f : (float) totalActiveTime / (float) activeTimeTarget;
            float distanceProgress = dayTargetDistance <= 0 ? 0f : (float) dayDistanceTotal / (float) dayTargetDistance;
            // A fraction at or below zero is replaced by 0.001, so a ring section is never set to
            // exactly zero.
            donutSteps.setAmount("donutSteps", stepsProgress > 0 ? stepsProgress : 0.001f);
            donutCalories.setAmount("donutCalories", caloriesProgress > 0 ? caloriesProgress : 0.001f);
            donutActiveTime.setAmount("donutActiveTime", activeTimeProgress > 0 ? activeTimeProgress : 0.001f);
            donutDistance.setAmount("donutDistance", distanceProgress > 0 ? distanceProgress : 0.001f);
            // The animated setProgress overload exists only from API 24 (N); older versions jump
            // straight to the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressSteps.setProgress((int) (stepsProgress * 100f), true);
                progressCalories.setProgress((int) (caloriesProgress * 100f), true);
                progressActiveTime.setProgress((int) (activeTimeProgress * 100f), true);
                progressDistance.setProgress((int) (distanceProgress * 100f), true);
            } else {
                progressSteps.setProgress((int) (stepsProgress * 100f));
                progressCalories.setProgress((int) (caloriesProgress * 100f));
                progressActiveTime.setProgress((int) (activeTimeProgress * 100f));
                progressDistance.setProgress((int) (distanceProgress * 100f));
            }
            Utils.logData("Showing activity data...");
            // Restores the centre mode saved by the tap handler, so the chosen metric survives
            // reloads and restarts.
            currencyCircleLabel = Preferences.getInt(mActivity, "lastActivityMode", 0);
            ((BarData) chartSteps.getData()).notifyDataChanged();
            chartSteps.notifyDataSetChanged();
            chartSteps.invalidate();
            chartSteps.highlightValue(null);
            ((BarData) chartHours.getData()).notifyDataChanged();
            chartHours.notifyDataSetChanged();
            chartHours.invalidate();
            chartHours.highlightValue(null);
            // Clears the active-time axis maximum only above the goal, so this chart scales to its
            // data there and keeps the goal line in view otherwise.
            if (totalActiveTime > activeTimeTarget) {
                chartHours.getAxisLeft().resetAxisMaximum();
            }
            showCircleText(false);
            Utils.hideLoading();
            if (dayTargetSteps > 0 && Utils.getCurrentDevice().getChildAgeYears() > 0) {
                textSteps.setText(String.format(Locale.ENGLISH, "%d / %d", dayTotalSteps, dayTargetSteps));
                textCalories.setText(String.format(Locale.ENGLISH, "%d / %d", dayCaloriesBurnedTotal, dayTargetCalories));
                textDistance.setText(String.format(Locale.ENGLISH, mActivity.getString(R.string.label__f_of__f_km), dayDistanceTotal / 1000d, dayTargetDistance / 1000f));
                textActiveTime.setText(String.format(Locale.ENGLISH, mActivity.getString(R.string.label__s_of__s_h), Utils.secondsToHoursMinutes((int) totalActiveTime), Utils.secondsToHoursMinutes((int) activeTimeTarget)));
                // Stars need a non-zero value at or above the goal, so a zero goal alone never
                // shows a star.
                starSteps.setVisibility((dayTotalSteps > 0 && dayTotalSteps >= dayTargetSteps) ? View.VISIBLE : View.GONE);
                starCalories.setVisibility((dayCaloriesBurnedTotal > 0 && dayCaloriesBurnedTotal >= dayTargetCalories) ? View.VISIBLE : View.GONE);
                starDistance.setVisibility((dayDistanceTotal > 0 && dayDistanceTotal >= dayTargetDistance) ? View.VISIBLE : View.GONE);
                starActiveTime.setVisibility((totalActiveTime > 0 && totalActiveTime >= activeTimeTarget) ? View.VISIBLE : View.GONE);
                chartSteps.setVisibility(View.VISIBLE);
                chartStepsTitle.setVisibility(View.VISIBLE);
                chartHours.setVisibility(View.VISIBLE);
                chartHoursTitle.setVisibility(View.VISIBLE);
                donutActiveTime.setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
                donutCalories.setVisibility(View.VISIBLE);
                donutDistance.setVisibility(View.VISIBLE);
                donutSteps.setVisibility(View.VISIBLE);
                donutActiveTimeB.setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
                donutCaloriesB.setVisibility(View.VISIBLE);
                donutDistanceB.setVisibility(View.VISIBLE);
                donutStepsB.setVisibility(View.VISIBLE);

                mView.findViewById(R.id.llActiveTimeHolder).setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
                mView.findViewById(R.id.llChartActiveTimeHolder).setVisibility(Utils.getCurrentDevice().supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
                mView.findViewById(R.id.ivEditGoals).clearAnimation();
            } else {
                textSteps.setText(String.valueOf(dayTotalSteps));
                textCalories.setText(String.valueOf(dayCaloriesBurnedTotal));
                textDistance.setText(String.format(Locale.ENGLISH, mActivity.getString(R.string.label__f_km), dayDistanceTotal / 1000d));
                textActiveTime.setText(String.format(Locale.ENGLISH, mActivity.getString(R.string.label__s_h), Utils.secondsToHoursMinutes((int) totalActiveTime)));
                starSteps.setVisibility(View.GONE);
                starCalories.setVisibility(View.GONE);
                starDistance.setVisibility(View.GONE);
                starActiveTime.setVisibility(View.GONE);
                mView.findViewById(R.id.ivEditGoals).startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.pulse));
                chartSteps.setVisibility(View.GONE);
                chartStepsTitle.setVisibility(View.GONE);
                chartHours.setVisibility(View.GONE);
                chartHoursTitle.setVisibility(View.GONE);
                donutActiveTime.setVisibility(View.GONE);
                donutCalories.setVisibility(View.GONE);
                donutDistance.setVisibility(View.GONE);
                donutSteps.setVisibility(View.GONE);
                donutActiveTimeB.setVisibility(View.GONE);
                donutCaloriesB.setVisibility(View.GONE);
                donutDistanceB.setVisibility(View.GONE);
                donutStepsB.setVisibility(View.GONE);
            }
        } else {
            Utils.logData("!!!mView IS NULL!! Not showing activity data!!");
            mActivity.hideSplash();
        }
    }

    /**
     * Shows the value selected by currencyCircleLabel in the ring centre, in that metric's colour.
     * With animate it scales the holder out, swaps the text, then scales it back in.
     */
    private void showCircleText(boolean animate) {
        if (mView == null) {
            return;
        }
        // Wraps the index that the tap handler keeps increasing.
        if (currencyCircleLabel >= circleLabels.length) {
            currencyCircleLabel = 0;
        }
        Utils.logData("currencyCircleLabelIndex = " + currencyCircleLabel);
        String showLabelName = circleLabels[currencyCircleLabel];
        // On devices without active-time support the active-time slot falls back to steps, and the
        // index is reset to 0.
        if (!Utils.getCurrentDevice().supportsFitnessActiveTime() && "activeTime".equals(showLabelName)) {
            showLabelName = circleLabels[currencyCircleLabel = 0];
        }
        String circleTextVal, circleTextType;
        int circleTextCol;
        switch (showLabelName) {
            case "calories":
                circleTextVal = String.valueOf(dayCaloriesBurnedTotal);
                circleTextType = mActivity.getString(R.string.label_Calories);
                circleTextCol = donutCaloriesColour.data;
                break;
            case "activeTime":
                // Seconds to whole minutes; for example, 1830 shows as 30.
                circleTextVal = String.valueOf(totalActiveTime / 60);
                circleTextType = mActivity.getString(R.string.label_Minutes);
                circleTextCol = donutActiveTimeColour.data;
                break;
            case "distance":
                double valueKM = dayDistanceTotal / 1000d;
                // Fewer decimals as the distance grows: 5.432 km shows as "5.432", 23.456 km as
                // "23.46", and above 1000 km no decimals are shown.
                String decimalPartMask = valueKM > 1000 ? "%.00f" : valueKM > 10 ? "%.02f" : "%.03f";
                circleTextVal = String.format(Locale.ENGLISH, decimalPartMask, valueKM);
                circleTextType = mActivity.getString(R.string.label_km);
                circleTextCol = donutDistanceColour.data;
                break;
            default:
                circleTextVal = String.valueOf(dayTotalSteps);
                circleTextType = mActivity.getString(R.string.label_Steps);
                circleTextCol = donutStepsColour.data;
                break;
        }
        if (animate) {
            final String activityValue = circleTextVal;
            final int activityColour = circleTextCol;
            final String activityText = circleTextType;
            // The text changes only in the callback after the scale-out, so the old value never
            // flashes at the new colour.
            Utils.showElementWithAnimation(centerValueHolder, R.anim.scale_out_faster, false, () -> {
                centerValueValue.setText(activityValue);
                centerValueValue.setTextColor(activityColour);
                centerValueType.setText(activityText);
                Utils.showElementWithAnimation(centerValueHolder, R.anim.scale_in_faster, false);
            });
        } else {
            centerValueValue.setText(circleTextVal);
            centerValueValue.setTextColor(circleTextCol);
            centerValueType.setText(circleTextType);
        }
    }

    /**
     * Estimates a day's resting calories with the Harris–Benedict form from the child's weight,
     * height, age and sex. It returns 0 when height or weight is not positive. When
     * emptyDayCalorieValue is false and the day is today, the result is scaled by the fraction of
     * the day elapsed.
     */
    private int calculatePassiveCalories(int activityDay, int activityMonth, int activityYear, boolean emptyDayCalorieValue) {
        if (Utils.getCurrentDevice().getChildHeight() <= 0 || Utils.getCurrentDevice().getChildWeight() <= 0) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        long now = today.getTimeInMillis();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        long startOfDay = today.getTimeInMillis();
        double dayTimeCoefficient = 1d;
        // For example, at 18:00 the coefficient is 0.75; past days and full-day targets use 1.
        if (!emptyDayCalorieValue && today.get(Calendar.YEAR) == activityYear && today.get(Calendar.MONTH) == activityMonth && today.get(Calendar.DAY_OF_MONTH) == activityDay) {
            dayTimeCoefficient = (now - startOfDay) / 86400000d;
        }
        // Male example: weight 30, height 130, age 9 gives 412.5 + 650 − 60.84 + 66 = 1067.66,
        // returned as 1067, or 533 at noon today.
        double dayCalories = (Utils.getCurrentDevice().isChildMale() ? 13.75 : 9.56) * Utils.getCurrentDevice().getChildWeight() + (Utils.getCurrentDevice().isChildMale() ? 5.0 : 1.85) * Utils.getCurrentDevice().getChildHeight() - (Utils.getCurrentDevice().isChildMale() ? 6.76 : 4.68) * Utils.getCurrentDevice().getChildAgeYears() + (Utils.getCurrentDevice().isChildMale() ? 66 : 655);
        return (int) (dayCalories * dayTimeCoefficient);
    }

    /**
     * Chart marker that shows the selected hour's range with the gain and running total, worded
     * for steps or for active minutes.
     */
    public static class FitnessActivityChartMarker extends MarkerView {
        private final TextView markerContent;
        private final Context mContext;
        private final LabelType labelType;

        public FitnessActivityChartMarker(Context context, int layoutResource, LabelType labelType) {
            super(context, layoutResource);
            mContext = context;
            // The layout must contain a markerText view; all marker text goes into that one view.
            markerContent = findViewById(R.id.markerText);
            markerContent.setTextSize(13f);
            markerContent.setGravity(Gravity.END);
            this.labelType = labelType;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            BarEntry barEntry = (BarEntry) e;
            switch (labelType) {
                case STEPS:
                    // For example, x 9 with values [300, 1200] reads "09:00 - 09:59", 300 steps
                    // made, 1500 total.
                    markerContent.setText(String.format(Locale.ENGLISH, "%02d:00 - %02d:59\n" + mContext.getString(R.string.label_Steps_made_) + " %.000f\n" + mContext.getString(R.string.label_Total_) + " %.000f", (int) e.getX(), (int) e.getX(), barEntry.getYVals()[0], barEntry.getYVals()[1] + barEntry.getYVals()[0]));
                    break;
                case MINUTES:
                    // Values are seconds: the hour's gain is shown in minutes, and the stacked
                    // total is cast to int and divided by 60 before formatting. For example, [600,
                    // 3000] gives 10 minutes and passes 60.
                    markerContent.setText(String.format(Locale.ENGLISH, "%02d:00 - %02d:59\n" + mContext.getString(R.string.label_Active_time_) + " %.00f " + mContext.getString(R.string.label_minutes) + "\n" + mContext.getString(R.string.label_Total_) + " %s " + mContext.getString(R.string.label_hours_short), (int) e.getX(), (int) e.getX(), barEntry.getYVals()[0] / 60f, Utils.timeBetweenFormatted((int) (barEntry.getYVals()[1] + barEntry.getYVals()[0]) / 60)));
                    break;
            }
            // Called after the text is set so the base class lays the marker out around its new
            // content.
            super.refreshContent(e, highlight);
        }

        /**
         * Chosen per chart when the marker is built: STEPS for the steps chart and MINUTES for the
         * hours chart.
         */
        public enum LabelType {STEPS, MINUTES}
    }
}
