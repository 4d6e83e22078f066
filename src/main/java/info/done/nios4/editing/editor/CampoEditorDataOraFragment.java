/*
 * Edits a date, time or date-and-time field with a calendar on one tab and a 24-hour clock on the
 * other. The "dtype" text in the field's style decides which parts are used; when only one is, its
 * tab is selected and the tab bar is hidden. Both pickers, the month-and-year dialog, the tab
 * labels and today's decorator all read or write one shared Date. That Date starts from the
 * field's stored value or from now, and Icepick carries it and the selected tab across recreation.
 * The editor returns that Date through SynconeUtils.getTidFromDate, or the type's default value
 * when no date is set.
 */
package info.done.nios4.editing.editor;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class CampoEditorDataOraFragment extends CampoEditorFragment implements TabLayout.OnTabSelectedListener,
    OnDateSelectedListener, TimePicker.OnTimeChangedListener
{
    private MaterialCalendarView valueDate;
    private TimePicker valueTime;
    private TabLayout tabs;

    /**
     * Index of the visible tab, 0 for the calendar and 1 for the clock; kept across recreation.
     */
    @State int selectedTab = 0;
    /**
     * The edited moment; each listener fills it through initDefaultDate if it is still null.
     */
    @State Date value = null;
    /**
     * Whether the field has a time part; initDefaultDate zeroes hours and minutes when it is
     * false.
     */
    private boolean hasTime = false;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_campo_editor_data_ora, container, false);
        // Restoring first makes selectedTab and value ready for the tab selection and picker setup
        // below.
        Icepick.restoreInstanceState(this, savedInstanceState);

        valueDate = view.findViewById(R.id.value_date);
        valueTime = view.findViewById(R.id.value_time);
        valueTime.setIs24HourView(true);
        tabs = view.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(this);
        // When the saved tab is not already selected, selecting it calls onTabSelected, which
        // shows only that tab's picker.
        tabs.getTabAt(selectedTab).select();
        ((ImageView)tabs.getTabAt(0).getCustomView().findViewById(R.id.icon)).setImageResource(R.drawable.ic_today_black_24dp);
        ((ImageView)tabs.getTabAt(1).getCustomView().findViewById(R.id.icon)).setImageResource(R.drawable.ic_access_time_black_24dp);
        // With no style object dtype is empty, so hasDate and hasTime are both false. Matching is
        // a case-insensitive substring test: a dtype of "datetime" contains both "date" and
        // "time", so both tabs stay.
        String dtype = campo.getJsonStile() != null ? campo.getJsonStile().optString("dtype") : "";
        boolean hasDate = StringUtils.containsIgnoreCase(dtype, "data") || StringUtils.containsIgnoreCase(dtype, "date");
        hasTime = StringUtils.containsIgnoreCase(dtype, "ora") || StringUtils.containsIgnoreCase(dtype, "time");

        // Valore di default
        if(savedInstanceState == null) {
            // hasTime is already set at this point, so a new empty date-only field starts at today
            // with hour, minute and second at 0, while a field with time keeps the current hour
            // and minute.
            if (campo.isEmpty()) initDefaultDate();
            else value = SynconeUtils.getDateFromTid(SynconeCampo.objToLong(campo.getObj()));
        }

        valueDate.addDecorator(new TodayDecorator(ContextCompat.getDrawable(container.getContext(), R.drawable.editor_date_today_bg)));
        valueDate.setSelectedDate(value);
        valueDate.setCurrentDate(value); // force animate to this date
        // These fill the clock before its listener is attached below, so the initial setup does
        // not pass through onTimeChanged.
        valueTime.setCurrentHour(value.getHours());
        valueTime.setCurrentMinute(value.getMinutes());
        updateTabsText();

        // Listeners are attached only after the pickers hold the initial value, so filling them
        // does not write back into value.
        valueDate.setOnDateChangedListener(this);
        valueTime.setOnTimeChangedListener(this);

        // Nascondo le tab
        if(!hasDate || !hasTime) {
            // When the field has no date part, or neither part, tab 1 with the clock is selected;
            // when it has only a date, tab 0 is.
            tabs.getTabAt(hasDate ? 0 : 1).select();
            view.findViewById(R.id.tabs).setVisibility(View.GONE);
        }

        // Picker anno/mese
        if(hasDate) {
            // Tapping the calendar title opens the month-and-year dialog, and only for fields with
            // a date part.
            valueDate.setOnTitleClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickMonthAndYear(); } });
        }

        return view;
    }

    /**
     * Sets value to now with seconds zeroed, and with hours and minutes zeroed too when the field
     * has no time part.
     */
    public void initDefaultDate() {
        value = new Date();
        if(!hasTime) value.setHours(0);
        if(!hasTime) value.setMinutes(0);
        value.setSeconds(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Shows the calendar for tab 0 and the clock for tab 1, hiding the other.
        selectedTab = tab.getPosition();
        ViewUtils.setVisibility(valueDate, selectedTab == 0);
        ViewUtils.setVisibility(valueTime, selectedTab == 1);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }
    @Override
    public void onTabReselected(TabLayout.Tab tab) { }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Only selection events change value; a deselection leaves it as it was.
        if(selected) {
            if(value == null) initDefaultDate();
            // The day is set to 1 first so that changing year and month cannot roll over. From 31
            // January, setting the month to February alone would give 3 March in a non-leap year
            // before the new day was applied.
            value.setDate(1);
            // Date counts years from 1900, so a calendar year Y is stored as Y - 1900.
            value.setYear(date.getYear() - 1900);
            value.setMonth(date.getMonth());
            value.setDate(date.getDay());

            Timber.v("Selected date/time: %s", value.toString());
            updateTabsText();
            // The decorators are redrawn because today's background depends on whether value now
            // falls on today.
            valueDate.invalidateDecorators();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hours, int mins) {
        // The clock changes only hours and minutes; the date part and seconds of value are kept.
        if(value == null) initDefaultDate();
        value.setHours(hours);
        value.setMinutes(mins);

        Timber.v("Selected date/time: %s", value.toString());
        updateTabsText();
    }

    /**************************************************************
     * Calendario per year/month
     */
    private void pickMonthAndYear() {
        Calendar cal = Calendar.getInstance();
        // The dialog opens on value's current year and month.
        cal.setTime(value);
        MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(valueDate.getContext(),
            new MonthPickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int selectedMonth, int selectedYear) {
                    if(value == null) initDefaultDate();
                    value.setYear(selectedYear - 1900);
                    value.setMonth(selectedMonth);

                    Timber.v("Selected year/month: %s", value.toString());
                    updateTabsText();

                    valueDate.setSelectedDate(value);
                    valueDate.setCurrentDate(value); // force animate to this date
                    valueDate.invalidateDecorators();
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        // The dialog offers years from 1900 to ten years past the current year.
        builder.setMinYear(1900);
        builder.setMaxYear(Calendar.getInstance().get(Calendar.YEAR) + 10);
        builder.build().show();
    }

    /**************************************************************
     * Titolo tabs
     */
    private void updateTabsText() {
        // Each tab's custom view holds a label: tab 0 shows the date part and tab 1 the time part
        // of value, both in the short format. With no value both show the empty-field string.
        TextView dateLabel = tabs.getTabAt(0).getCustomView().findViewById(R.id.label);
        TextView timeLabel = tabs.getTabAt(1).getCustomView().findViewById(R.id.label);
        if (value != null) {
            DateFormat dateFormat = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);
            DateFormat timeFormat = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, false, true);
            dateLabel.setText(dateFormat.format(value));
            timeLabel.setText(timeFormat.format(value));
        } else {
            dateLabel.setText(R.string.EDITING_FIELD_EMPTY);
            timeLabel.setText(R.string.EDITING_FIELD_EMPTY);
        }
    }

    @Override
    protected Object getCampoEditorValue() {
        // With no date set, the default value for this field's type is returned instead.
        return value != null ? SynconeUtils.getTidFromDate(value) : SynconeCampo.defaultValueForTipoCampo(campo.getTipoCampo());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores selectedTab and value so that onCreateCampoEditorView can restore them.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected boolean requiresKeyboardOnStart() { return false; }


    // Style per data di oggi
    private class TodayDecorator implements DayViewDecorator {
        protected final CalendarDay today;
        protected final Drawable todayBackground;

        public TodayDecorator(Drawable todayBackground) {
            // Today is read once, when the decorator is built.
            today = CalendarDay.today();
            this.todayBackground = todayBackground;
        }

        @Override
        public boolean shouldDecorate(CalendarDay calendarDay) {
            // Only today's cell is decorated.
            return today.equals(calendarDay);
        }

        @Override
        public void decorate(DayViewFacade dayViewFacade) {
            dayViewFacade.addSpan(new StyleSpan(Typeface.BOLD));
            // Today is always bold, and gets the highlight background only when no value is chosen
            // or value falls on a different day.
            if(value == null || !DateUtils.isSameDay(today.getDate(), value))
                dayViewFacade.setBackgroundDrawable(todayBackground);
        }
    }
}
