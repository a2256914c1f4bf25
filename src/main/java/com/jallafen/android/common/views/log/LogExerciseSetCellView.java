/*
 * Binds one set form to a row of inputs and keeps the two in step in both directions. setData
 * copies the form's values into the views while the binding flag is raised, and the text watchers
 * or the time dialog write user edits back into that same form object before reporting them.
 * setForm refers to the object held in the data map, so the edits land in that object. The
 * watchers are attached during inflation and read whichever form setForm points to when they fire,
 * so setData must run before any input changes or the dialog opens.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.List;
import java.util.Map;

/**
 * One set of the exercise being logged. Values typed in go straight into the set form of its data
 * and are reported as ("updated", "field", ""); only the fields the set tracks show an input. While
 * "editing", a delete button reports ("remove", "set", setNum) and the field switches report
 * ("toggle", "field", reps|weight|time|distance).
 */
public class LogExerciseSetCellView extends ItemView {

    // No initializers: setupUI sets these from the super constructor.
    @PIView
    private TextView setNumberTextView;
    @PIView
    private EditText repsInput;
    @PIView
    private EditText weightInput;
    @PIView
    private TextView timeInput;
    @PIView
    private EditText distanceInput;
    @PIView
    private View deleteButton;
    @PIView
    private View fieldsContainer;
    @PIView
    private CheckBox repsToggle;
    @PIView
    private CheckBox weightToggle;
    @PIView
    private CheckBox timeToggle;
    @PIView
    private CheckBox distanceToggle;

    /**
     * Replaced on each setData; every watcher and click handler dereferences it at the moment it
     * fires, so a row bound to new data writes into the new set.
     */
    private UserWorkoutBlockExerciseSetForm setForm;
    /** True while setData fills the inputs, so the watchers do not report those changes. */
    private boolean binding;

    public LogExerciseSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        setOrientation(VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_cell);
    }

    /**
     * Registered during inflation rather than in setData, so binding new data reuses this one
     * watcher instead of stacking another on the input.
     */
    @PIMethod
    private void setupRepsInput(EditText repsInput) {
        repsInput.addTextChangedListener(new FieldWatcher() {
            @Override
            void apply(String text) {
                // Text that does not parse stores 0: "12" stores 12, while "" or "1x" stores 0.
                setForm.setRepNumber(NumberUtils.toInt(text, 0));
            }
        });
    }

    @PIMethod
    private void setupWeightInput(EditText weightInput) {
        weightInput.addTextChangedListener(new FieldWatcher() {
            @Override
            void apply(String text) {
                // Same fallback as reps: "62.5" stores 62.5, and empty or unparsable text stores
                // 0.0.
                setForm.setWeight(NumberUtils.toDouble(text, 0.0));
            }
        });
    }

    @PIMethod
    private void setupDistanceInput(EditText distanceInput) {
        distanceInput.addTextChangedListener(new FieldWatcher() {
            @Override
            void apply(String text) {
                // Empty or unparsable text stores 0.0, which numberText later shows as empty.
                setForm.setDistance(NumberUtils.toDouble(text, 0.0));
            }
        });
    }

    @PIMethod
    private void onClickTimeInput() {
        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(HourMinuteSecondView view) {
                // Stored in whole seconds: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
                setForm.setTime(view.getCurrentHour() * 3600 + view.getCurrentMinute() * 60 + view.getCurrentSecond());
                // timeInput is a TextView with no watcher, so the label is refreshed and the
                // change is reported here directly.
                timeInput.setText(timeText(setForm.getTime()));
                notifySelectionDelegate("updated", "field", "");
            }
        });
        // The set keeps seconds, the dialog takes milliseconds.
        dialog.setTotalTimeMillis(setForm.getTime() * 1000L);
        dialog.setTitle(getContext().getString(R.string.alert_select_time));
        dialog.show();
    }

    @PIMethod
    private void onClickDeleteButton() {
        // The set number goes out as text in the third argument, so set 3 sends "3".
        notifySelectionDelegate("remove", "set", "" + setForm.getExerciseSetNum());
    }

    @PIMethod
    private void onClickRepsToggle() {
        // Only reports; the checked states shown are recomputed from the form's fields whenever
        // propagateFieldStatus runs.
        notifySelectionDelegate("toggle", "field", "reps");
    }

    @PIMethod
    private void onClickWeightToggle() {
        notifySelectionDelegate("toggle", "field", "weight");
    }

    @PIMethod
    private void onClickTimeToggle() {
        notifySelectionDelegate("toggle", "field", "time");
    }

    @PIMethod
    private void onClickDistanceToggle() {
        notifySelectionDelegate("toggle", "field", "distance");
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
        // "editing" must be present, since unboxing a null Boolean throws.
        boolean editing = (Boolean) data.get("editing");

        // The setText calls below fire afterTextChanged; without this guard they would write the
        // form's own values back into it and report "updated".
        binding = true;
        // getExerciseSetNum must be non-null here because of intValue().
        setNumberTextView.setText(getContext().getString(R.string.log_exercise_set, setForm.getExerciseSetNum().intValue()));
        // A rep count of 0 or less shows empty so the hint stays visible, the same as numberText
        // does for 0.
        repsInput.setText(setForm.getRepNumber() > 0 ? "" + setForm.getRepNumber() : "");
        weightInput.setText(numberText(setForm.getWeight()));
        timeInput.setText(timeText(setForm.getTime()));
        distanceInput.setText(numberText(setForm.getDistance()));
        // Cleared right after the inputs are filled so later typing is written and reported again.
        binding = false;

        // The delete button and the field switches appear only while editing.
        deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        fieldsContainer.setVisibility(editing ? View.VISIBLE : View.GONE);
        propagateFieldStatus();
    }

    /**
     * Shows an input for each field the set tracks and checks the matching switches; called again
     * after the fields were toggled.
     */
    public void propagateFieldStatus() {
        // Each of the four fields is decided on its own: a field missing from the list hides its
        // input and unchecks its switch.
        List<String> fields = setForm.getFields();
        repsInput.setVisibility(fields.contains("reps") ? View.VISIBLE : View.GONE);
        weightInput.setVisibility(fields.contains("weight") ? View.VISIBLE : View.GONE);
        timeInput.setVisibility(fields.contains("time") ? View.VISIBLE : View.GONE);
        distanceInput.setVisibility(fields.contains("distance") ? View.VISIBLE : View.GONE);
        repsToggle.setChecked(fields.contains("reps"));
        weightToggle.setChecked(fields.contains("weight"));
        timeToggle.setChecked(fields.contains("time"));
        distanceToggle.setChecked(fields.contains("distance"));
    }

    /** 0 shows as empty, so the hint names the field; 135.0 shows as "135". */
    private static String numberText(double value) {
        // Negative values also show as empty.
        if (value <= 0) {
            return "";
        }
        // The long cast applies only when the value has no fraction, so 62.5 stays "62.5".
        return value == Math.floor(value) ? "" + (long) value : "" + value;
    }

    private static String timeText(int seconds) {
        // 0 or less shows empty; otherwise seconds become milliseconds for DateUtils.getTimerTime,
        // so 90 s passes 90000.
        return seconds > 0 ? DateUtils.getTimerTime(seconds * 1000L) : "";
    }

    /**
     * Writes the typed text into the set form and reports the change.
     */
    private abstract class FieldWatcher implements TextWatcher {
        abstract void apply(String text);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skips changes made by setData itself.
            if (binding) {
                return;
            }
            // The form is written before the report, so the delegate sees the new value.
            apply(s.toString());
            notifySelectionDelegate("updated", "field", "");
        }
    }
}
