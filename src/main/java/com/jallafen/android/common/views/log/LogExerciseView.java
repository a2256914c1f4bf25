/*
 * Shows one exercise of a workout block as a scrolling list for logging its sets. setData reads
 * indexes and forms from a map and installs an inner LogExerciseViewDataSource adapter, which
 * builds every row view up front and keeps them in a list. getView hands those cached views back,
 * or an empty placeholder for rows in a collapsed section. Cells report taps to the adapter's
 * selected(), which handles section toggles, field toggles and adding or removing sets itself, and
 * passes other events on. The outer view's selected() applies suggestions and forwards exercise
 * swaps, prefixed with block and exercise indexes, to a weakly held external delegate. The code
 * that adds, removes or replaces sets keeps set forms and set cells in matching order and numbers
 * them by position from 1.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.UserWorkoutExerciseDescriptionStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogExerciseView extends FrameLayout implements ScreenDataSourceAdapter.SelectionDelegate{

    private static final String TAG = "LogExerciseView";
    @PIView private ListView listView;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;
    private UserWorkoutBlockForm blockForm;
    /**
     * blockIndex and exerciseIndex are only used to prefix "use exercise" values forwarded to the
     * external delegate.
     */
    private Integer blockIndex;
    private Integer exerciseIndex;
    /**
     * Raw map as passed to setData; initDataSource reads "exercise" from it again rather than from
     * the field.
     */
    protected Map data;
    /**
     * Held weakly so this view does not keep the external delegate alive; once it is collected,
     * events are dropped silently.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    /**
     * Each constructor runs setupUI after super, so listView exists before setData is called.
     */
    public LogExerciseView(Context context) {
        super(context);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // The inflate fills listView, marked @PIView, so it must run before the listener is
        // attached below.
        PowerInflater.inflate(this, context, R.layout.view_log_exercise);

        // once scrolling stops, re-layout the visible set cells
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {/*do-nothing*/}
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // onScroll does nothing, so set cells are re-laid out once when a scroll stops
                // rather than on every frame; other rows are left as they are.
                if(scrollState == SCROLL_STATE_IDLE){
                    for(int i=0; i<listView.getChildCount(); i++){
                        View v = listView.getChildAt(i);
                        if(v instanceof LogExerciseSetCellView){
                            v.requestLayout();
                            v.invalidate();
                        }
                    }
                }
            }
        });
    }

    /**
     * Missing keys leave the matching field null, and a value of the wrong type throws
     * ClassCastException. Each call builds a fresh adapter, so earlier rows, expanded sections and
     * the editing flag (back to false) are discarded.
     */
    public void setData(Map data) {
        this.data = data;
        blockIndex = (Integer) data.get("blockIndex");
        exerciseIndex = (Integer) data.get("exerciseIndex");
        blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        exercise = (Exercise) data.get("exercise");
        initDataSource();
    }

    /**
     * Replaces any earlier delegate; only a weak reference is kept.
     */
    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        selectionDelegateRef = new WeakReference<>(selectionDelegate);
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        if (selectionDelegateRef == null) {
            return;
        }
        ScreenDataSourceAdapter.SelectionDelegate selectionDelegate = selectionDelegateRef.get();
        if (selectionDelegate == null) {
            return;
        }
        selectionDelegate.selected(action, type, value);
    }

    /**
     * Events arrive from the adapter and are routed by action and type; anything not matched is
     * forwarded unchanged.
     */
    @Override
    public void selected(String action, String type, String value) {
        if(action.equals("use") && type.equals("exercise")){
            // The value is the alternate exercise id from the cell's tap data, so blockIndex 2,
            // exerciseIndex 0 and value "17" are forwarded as "2:0:17".
            notifySelectionDelegate(action, type, blockIndex + ":" + exerciseIndex + ":" + value);
        }
        else if(action.equals("use") && type.equals("suggestion")){
            // The value is a suggestion index as a decimal string, "-1" for the all-suggestions
            // row; a non-numeric value throws NumberFormatException.
            getAdapter().useSuggestion(new Integer(value));
        }
        else if(action.equals("updated") && type.equals("field")){
            // A field change can make a set equal or unequal to its suggestion, so the suggestion
            // rows' enabled state is recomputed.
            getAdapter().refreshSuggestionStatusUi();
        }
        else{
            notifySelectionDelegate(action, type, value);
        }
    }

    /**
     * The local exercise shadows the field but comes from the same map key. The adapter gets no
     * data-source delegate and this view as its selection delegate.
     */
    protected void initDataSource(){
        Exercise exercise = (Exercise) data.get("exercise");
        LogExerciseViewDataSource adapter = new LogExerciseViewDataSource(listView.getContext(), null, this, exerciseForm, exercise);
        listView.setAdapter(adapter);
    }

    public LogExerciseViewDataSource getAdapter(){
        // Before setData has installed an adapter this returns null, so getAdapter callers depend
        // on setData having run.
        return (LogExerciseViewDataSource)listView.getAdapter();
    }

    /**
     * Non-static inner class: it reads the outer blockForm and listView directly. Rows are built
     * in its constructor and rebuilt whenever the view model is regenerated.
     */
    public class LogExerciseViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate{
        private UserWorkoutBlockExerciseForm exerciseForm;
        private Exercise exercise;
        /**
         * Row views in display order; positions in the ListView are indexes into this list.
         */
        private List<View> views = new ArrayList<View>();
        private Boolean editing = false;

        /**
         * The constructor starts building the row list through the superclass's generateViewModel,
         * so the adapter has rows as soon as it is installed.
         */
        public LogExerciseViewDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, UserWorkoutBlockExerciseForm exerciseForm, Exercise exercise) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.exerciseForm = exerciseForm;
            this.exercise = exercise;
            generateViewModel();
        }

        public void setEditing(Boolean editing){
            // Returns early when the flag is unchanged, so values are not cleared twice.
            if(this.editing == editing)
                return;
            this.editing = editing;

            //remove values from non-fields
            for(int i=0; i<this.exerciseForm.getSetForms().size(); i++){
                UserWorkoutBlockExerciseSetForm setForm = this.exerciseForm.getSetForms().get(i);
                // A value is kept only if its field is active for that set; a set whose fields are
                // {"reps"} with weight 50 ends with weight 0. This runs both when entering and
                // when leaving editing.
                setForm.setRepNumber(setForm.getFields().contains("reps") ? setForm.getRepNumber() : 0);
                setForm.setWeight(setForm.getFields().contains("weight") ? setForm.getWeight() : 0);
                setForm.setTime(setForm.getFields().contains("time") ? setForm.getTime() : 0);
                setForm.setDistance(setForm.getFields().contains("distance") ? setForm.getDistance() : 0);
            }

            // The new editing state is written into each set cell's data and set back so the cell
            // redraws; other rows ignore it.
            for(View v : views){
                ItemView iv = (ItemView)v;
                if(!(iv instanceof LogExerciseSetCellView))
                    continue;

                //push editing state to each cell
                Map viewData = iv.getData();
                viewData.put("editing", editing);
                iv.setData(viewData);
            }
        }

        public Boolean isEditing(){
            return editing;
        }

        @Override
        protected void generateViewModelDebounced() {
            // Replacing the list discards old rows, so every section is collapsed again after a
            // rebuild.
            views = new ArrayList<View>();
            // Counts toggle headers, so each header's tap itemId is its ordinal. With notes and
            // alternates present the headers are 0, 1 and 2; without notes the alternates header
            // is 1. selected() finds a header by counting headers the same way.
            Integer index = 0;

            //about this exercise
            LogExcerciseAboutCellView about = new LogExcerciseAboutCellView(getContext(), this);
            // The about cell has no "expanded" key, so getView shows it regardless of any section
            // state.
            Map aboutViewData = new HashMap();
            aboutViewData.put("exercise", exercise);
            aboutViewData.put("blockForm", blockForm);
            about.setData(aboutViewData);
            views.add(about);

            //suggestion toggle
            LogExcerciseToggleHeaderView suggestionToggle = new LogExcerciseToggleHeaderView(getContext(), this);
            Map suggestionToggleData = new HashMap();
            Map suggestionToggleTap = new HashMap();
            suggestionToggleTap.put("action", "toggle");
            suggestionToggleTap.put("type", "section");
            suggestionToggleTap.put("itemId", index+"");
            // Headers start collapsed, so the rows of their sections are hidden until tapped.
            suggestionToggleData.put("expanded", false);
            suggestionToggleData.put("leadingText", "Suggested:");
            suggestionToggleData.put("trailingText", exerciseForm.suggestionSummary());
            suggestionToggleData.put("tap", suggestionToggleTap);
            suggestionToggle.setData(suggestionToggleData);
            views.add(suggestionToggle);
            index++;
            // The suggestion header is added even when there are no suggestions, leaving its
            // section empty.
            if(exerciseForm.getSuggestions().size() > 0){
                //get ALL suggestions
                LogExcerciseSuggestionCellView suggestionToggle2 = new LogExcerciseSuggestionCellView(getContext(), this);
                Map suggestionToggle2Data = new HashMap();
                Map suggestionToggle2Tap = new HashMap();
                suggestionToggle2Tap.put("action", "use");
                suggestionToggle2Tap.put("type", "suggestion");
                // itemId -1 sends useSuggestion down its replace-everything path.
                suggestionToggle2Tap.put("itemId", -1+"");
                suggestionToggle2Data.put("expanded", false);
                // The global row is the first suggestion cell in the list;
                // refreshSuggestionStatusUi relies on that order.
                suggestionToggle2Data.put("enabled", shouldEnableGlobalSuggestions());
                suggestionToggle2Data.put("leadingText", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(exerciseForm));
                suggestionToggle2Data.put("trailingText", "");
                suggestionToggle2Data.put("tap", suggestionToggle2Tap);
                suggestionToggle2.setData(suggestionToggle2Data);
                views.add(suggestionToggle2);

                //individual suggestions
                for (int i = 0; i < exerciseForm.getSuggestions().size(); i++) {
                    UserWorkoutBlockExerciseSetForm suggestion = exerciseForm.getSuggestions().get(i);
                    LogExcerciseSuggestionCellView suggestionCell = new LogExcerciseSuggestionCellView(getContext(), this);
                    Map suggestion2Data = new HashMap();
                    Map suggestion2Tap = new HashMap();
                    suggestion2Tap.put("action", "use");
                    suggestion2Tap.put("type", "suggestion");
                    // itemId i is both the suggestion index and the index of the set it replaces;
                    // the label below shows it 1-based.
                    suggestion2Tap.put("itemId", i + "");
                    suggestion2Data.put("expanded", false);
                    suggestion2Data.put("enabled", shouldEnableSuggestionAtIndex(i));
                    suggestion2Data.put("leadingText", "Set " + (i + 1));
                    suggestion2Data.put("trailingText", suggestion.suggestionSummary());
                    suggestion2Data.put("tap", suggestion2Tap);
                    suggestionCell.setData(suggestion2Data);
                    views.add(suggestionCell);
                }
            }

            //programmed notes
            if(StringUtils.stringNotNullOrEmpty(exerciseForm.getPlanWorkoutExerciseNotes())){
                LogExcerciseToggleHeaderView notesToggle = new LogExcerciseToggleHeaderView(getContext(), this);
                Map notesToggleData = new HashMap();
                Map notesToggleTap = new HashMap();
                notesToggleTap.put("action", "toggle");
                notesToggleTap.put("type", "section");
                notesToggleTap.put("itemId", index+"");
                notesToggleData.put("expanded", false);
                notesToggleData.put("leadingText", "Exercise Notes:");
                notesToggleData.put("trailingText", "");
                notesToggleData.put("tap", notesToggleTap);
                notesToggle.setData(notesToggleData);
                views.add(notesToggle);
                index++;
                {
                    //notes
                    LogExcerciseNotesCellView notesCell = new LogExcerciseNotesCellView(getContext(), this);
                    Map notes2Data = new HashMap();
                    notes2Data.put("expanded", false);
                    notes2Data.put("notes", exerciseForm.getPlanWorkoutExerciseNotes());
                    notesCell.setData(notes2Data);
                    views.add(notesCell);
                }}

            //alt exercises
            if(exerciseForm.getActiveAlternateExercises().size() > 0){
                LogExcerciseToggleHeaderView altsToggle = new LogExcerciseToggleHeaderView(getContext(), this);
                Map altsToggleData = new HashMap();
                Map altsToggleTap = new HashMap();
                altsToggleTap.put("action", "toggle");
                altsToggleTap.put("type", "section");
                altsToggleTap.put("itemId", index+"");
                altsToggleData.put("expanded", false);
                altsToggleData.put("leadingText", "Alternate Exercises:");
                altsToggleData.put("trailingText", "");
                altsToggleData.put("tap", altsToggleTap);
                altsToggle.setData(altsToggleData);
                views.add(altsToggle);
                index++;
                {
                    //prompt
                    LogExcerciseAltPromptCellView promptCell = new LogExcerciseAltPromptCellView(getContext(), this);
                    Map prompt2Data = new HashMap();
                    prompt2Data.put("expanded", false);
                    promptCell.setData(prompt2Data);
                    views.add(promptCell);

                    //alts
                    for(AltExercise altExercise : exerciseForm.getActiveAlternateExercises()){
                        LogExcerciseAltExerciseCellView altExerciseCell = new LogExcerciseAltExerciseCellView(getContext(), this);
                        Map altExercise2Data = new HashMap();
                        Map altExercise2Tap = new HashMap();
                        altExercise2Tap.put("action", "use");
                        altExercise2Tap.put("type", "exercise");
                        // The exercise id becomes the value that the outer view prefixes with
                        // block and exercise indexes.
                        altExercise2Tap.put("itemId", altExercise.getExerciseId()+"");
                        altExercise2Data.put("expanded", false);
                        altExercise2Data.put("altExercise", altExercise);
                        altExercise2Data.put("tap", altExercise2Tap);
                        altExerciseCell.setData(altExercise2Data);
                        views.add(altExerciseCell);
                    }}}

            //actual exercise sets
            {
                // Set cells carry no "expanded" key, so they are shown whatever the sections'
                // state, and a section toggle stops when it reaches one.
                for(UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()){
                    LogExerciseSetCellView setSection = createSetSection(setForm);
                    views.add(setSection);
                }}

            //add set button
            LogExcerciseAddSetCellView addSetCell = new LogExcerciseAddSetCellView(getContext(), this);
            Map viewData = new HashMap();
            addSetCell.setData(viewData);
            views.add(addSetCell);

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Both the form and the exercise must be present, or the list shows no rows.
            return exerciseForm != null && exercise != null;
        }

        @Override
        public int getCount() {
            if(!canShowData())
                return 0;
            if(views == null)
                return 0;
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are prebuilt views, not data items, so there is no item to return.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if(position >= views.size())
                return null;

            v = views.get(position);

            //if this view is a toggle-header, no further handling is needed
            ItemView iv = (ItemView)v;
            Map ivData = iv.getData();
            if(iv instanceof LogExcerciseToggleHeaderView){
            }
            else if (ivData.containsKey("expanded")){
                Boolean value = (Boolean) ivData.get("expanded");
                if(value)
                    return v;
                else
                    return new View(getContext());
            }

            return v;
        }

        @Override
        public void selected(String action, String type, String value) {
            // The value is the header ordinal from the tap data. visibleIndex starts at -1 and
            // rises at each header, so the first header matches 0.
            if(action.equals("toggle") && type.equals("section")){
                View first = null; //find the toggled row
                Integer firstIndex = Integer.MAX_VALUE;
                Integer selectedIndex = Integer.parseInt(value);
                Integer visibleIndex = -1;
                for(int iv2 = 0; iv2 < views.size(); iv2++){
                    View v2 = views.get(iv2);
                    if(v2 instanceof LogExcerciseToggleHeaderView){
                        visibleIndex = visibleIndex + 1;
                    }
                    if(visibleIndex != selectedIndex)
                        continue;
                    first = v2;
                    firstIndex = Integer.valueOf(iv2+1);
                    ItemView mv = (ItemView)v2;
                    Map viewData = mv.getData();
                    viewData.put("expanded", !(Boolean)viewData.get("expanded"));
                    mv.setData(viewData);
                    break; //stop checking visible indexes
                }
                // If no header matches, nothing is flipped, but the list is still refreshed.
                if(first != null)
                    for(int iv2 = firstIndex; iv2 < views.size(); iv2++){
                        View v2 = views.get(iv2);
                        if(v2 instanceof LogExcerciseToggleHeaderView)
                            break; //stop toggling "sections"
                        ItemView mv = (ItemView)v2;
                        Map viewData = mv.getData();
                        if(!viewData.containsKey("expanded"))
                            break; //stop toggling cells in the "section"
                        viewData.put("expanded", !(Boolean)viewData.get("expanded"));
                        mv.setData(viewData); //toggle its expansion
                    }
                notifyDataSetChanged();
            }
            else if(action.equals("toggle") && type.equals("field")){
                // Membership is flipped per set, not set to one shared value: if set 1 has "reps"
                // and set 2 does not, toggling "reps" removes it from set 1 and adds it to set 2.
                for(UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()){
                    if(setForm.getFields().contains(value))
                        setForm.getFields().remove(value);
                    else
                        setForm.getFields().add(value);
                }
                // Each set cell refreshes the state of its field controls after the form change.
                for(int index=0; index<views.size(); index++){
                    View view = views.get(index);
                    ItemView iv = (ItemView)view;
                    if(iv instanceof LogExerciseSetCellView){
                        LogExerciseSetCellView setCell = (LogExerciseSetCellView)iv;
                        setCell.propagateFieldStatus();
                    }
                }
                // The external notification carries an empty value; only the field lists changed.
                notifySelectionDelegate("updated", "field", "");
            }
            else if(action.equals("pressed") && type.equals("button") && value.equals("add")){
                UserWorkoutBlockExerciseSetForm setForm;
                Integer setFormCount = exerciseForm.getSetForms().size();
                // With 3 sets the new set is a clone of set 3 numbered 4. With none it is a blank
                // form numbered 1 that takes the exercise form's fields.
                if(setFormCount > 0){
                    setForm = exerciseForm.getSetForms().get(setFormCount-1).clone(); //default to previous set's values
                    setForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size()+1));
                }
                else{
                    setForm = new UserWorkoutBlockExerciseSetForm();
                    setForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size()+1));
                    setForm.setFields(exerciseForm.getFields());
                }
                addSet(setForm);
                notifySelectionDelegate("added", "set", "");
            }
            else if(action.equals("remove") && type.equals("set")){
                // The value is a set number, not a list index; removeSet matches it against
                // exerciseSetNum.
                removeSet(new Integer(value));
                notifySelectionDelegate("removed", "set", "");
            }
            else
                notifySelectionDelegate(action, type, value);
        }

        private void addSet(UserWorkoutBlockExerciseSetForm setForm) {
            exerciseForm.getSetForms().add(setForm);
            LogExerciseSetCellView setSection = createSetSection(setForm);
            // views.size()-1 is the add-set row, so the new cell goes just above it: with the
            // button at row 9, the cell takes row 9 and the button moves to row 10.
            views.add(views.size()-1, setSection);
            notifyDataSetChanged();
            // Scrolls to the last row, the add-set button, which now sits just below the new set.
            listView.smoothScrollToPosition(views.size()-1);
            refreshSuggestionStatusUi();
        }

        private void removeSet(Integer setNum) {
            for(int i=0; i<exerciseForm.getSetForms().size(); i++){
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                int num = setForm.getExerciseSetNum().intValue();
                // Only the first set with that number is removed.
                if(num == setNum){
                    exerciseForm.getSetForms().remove(i);
                    break;
                }
            }
            for(View v : views){
                ItemView iv = (ItemView)v;
                if(!(iv instanceof LogExerciseSetCellView))
                    continue;
                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) iv.getData().get("setForm");
                int num = setForm.getExerciseSetNum().intValue();
                // The cell's data holds the same form object, still carrying its old number, so
                // the match happens before renumbering. Removing and then breaking at once keeps
                // the for-each loop from going on over the changed list.
                if(num == setNum){
                    views.remove(iv);
                    break;
                }
            }
            // Renumbers the remaining sets from 1: removing set 2 of 1, 2, 3 leaves 1, 3, which
            // become 1, 2.
            for(int i=0; i<exerciseForm.getSetForms().size(); i++){
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                setForm.setExerciseSetNum(i+1L);
            }
            for(View v : views){
                ItemView iv = (ItemView)v;
                if(!(iv instanceof LogExerciseSetCellView))
                    continue;
                // Setting the same data again makes each set cell redraw with its new number.
                iv.setData(iv.getData());
            }
            notifyDataSetChanged();
            refreshSuggestionStatusUi();
        }

        private LogExerciseSetCellView createSetSection(UserWorkoutBlockExerciseSetForm setForm) {
            LogExerciseSetCellView setSection = new LogExerciseSetCellView(getContext(), this);
            Map viewData = new HashMap();
            // The cell data holds the same form object that sits in the set list; removeSet and
            // canEndEditing read the form back from this map.
            viewData.put("setForm", setForm);
            viewData.put("editing", editing);
            setSection.setData(viewData);
            return setSection;
        }

        public void useSuggestion(final Integer suggestionIndex) {
            //if asking for the whole thing, try to adopt the whole thing, after dialog confirmation
            if(suggestionIndex < 0){
                // The context is cast to MainActivity for its dialog module, so this path needs
                // the view to live in that activity.
                MainActivity activity = (MainActivity)getContext();
                activity.getDialogModule().makeQuestion(
                        getContext().getString(R.string.replace_suggested_message),
                        getContext().getString(R.string.replace_suggested_title),
                        getContext().getString(R.string.yes),
                        getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Suggestions are cloned into the set list, so later edits to sets
                                // do not change the suggestion objects; the copies are numbered 1..n.
                                exerciseForm.getSetForms().clear();
                                for(UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSuggestions()){
                                    exerciseForm.getSetForms().add(setForm.clone());
                                    exerciseForm.getSetForms().get(exerciseForm.getSetForms().size()-1).setExerciseSetNum(new Long(exerciseForm.getSetForms().size()));
                                }

                                generateViewModel();
                            }}, null);
                // Returns before the dialog is answered; the sets are replaced and the rows
                // rebuilt only in the confirm callback. The cancel button has no listener.
                return;
            }

            //replace the set at this index, or append after the last one
            Integer setIndex = Math.min(suggestionIndex, exerciseForm.getSetForms().size());
            // Computed before any removal; the old cell is removed from the same position the new
            // one is inserted at, so the index stays valid. With no sets it is the add-set row's
            // position, so the new cell lands just above the button.
            Integer displayIndex = firstSetSectionIndex() + setIndex;

            //remove the old item we are about to replace
            if(suggestionIndex < exerciseForm.getSetForms().size()) {
                exerciseForm.getSetForms().remove((int) suggestionIndex);
                views.remove(firstSetSectionIndex()+suggestionIndex);
            }

            //add a copy of the new item
            UserWorkoutBlockExerciseSetForm suggestion = exerciseForm.getSuggestions().get(suggestionIndex).clone();
            suggestion.setExerciseSetNum(new Long(setIndex + 1));
            LogExerciseSetCellView setSection = createSetSection(suggestion);
            exerciseForm.getSetForms().add(setIndex, suggestion);
            views.add(displayIndex, setSection);
            notifyDataSetChanged();
            // Scrolls to the first set row after the insertion.
            listView.smoothScrollToPosition(firstSetSectionIndex());
            refreshSuggestionStatusUi();
        }

        /**
         * Returns the row of the first set cell. With no set cells it falls back to
         * views.size()-1, the add-set row, and with no rows at all it returns -1.
         */
        private Integer firstSetSectionIndex(){ //position depends on which sections precede the sets
            Integer result = -1;
            for(int i=0; i<views.size(); i++){
                View v = views.get(i);
                if(v instanceof LogExerciseSetCellView){
                    result = i;
                    break;
                }
            }
            if(result == -1){
                result = views.size()-1;
            }
            return result;
        }

        /**
         * The first pass writes each suggestion cell's enabled flag into its data; the second has
         * each cell redraw from that data.
         */
        public void refreshSuggestionStatusUi() {
            Integer index = 0;
            for(View v : views){
                ItemView iv = (ItemView)v;
                if(!(iv instanceof LogExcerciseSuggestionCellView))
                    continue;
                //toggle the enabled state
                Map ivData = iv.getData();
                // The first suggestion cell is the global row; later cells map to suggestion
                // index-1, so the third suggestion cell (index 2) checks suggestion 1.
                if(index == 0)
                    ivData.put("enabled", shouldEnableGlobalSuggestions());
                else
                    ivData.put("enabled", shouldEnableSuggestionAtIndex(index-1));
                index++;
            }

            for(View v : views){
                ItemView iv = (ItemView)v;
                if(iv instanceof LogExcerciseSuggestionCellView){
                    LogExcerciseSuggestionCellView suggestionCell = (LogExcerciseSuggestionCellView)iv;
                    suggestionCell.refreshSuggestionStatusUi();
                }
            }
        }

        public Boolean canEndEditing() {
            //every set needs at least one field
            for(View v : views){
                ItemView iv = (ItemView)v;
                if(!(iv instanceof LogExerciseSetCellView))
                    continue;
                Map viewData = iv.getData();
                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) viewData.get("setForm");
                // A single set with no active fields makes the whole check fail.
                if(setForm.getFields().size() < 1){
                    return false;
                }}

            return true;
        }

        private Boolean shouldEnableSuggestionAtIndex(Integer index){
            //enabled if there is no set or no suggestion at this index
            if (index >= exerciseForm.getSetForms().size() || index >= exerciseForm.getSuggestions().size())
                return true;

            //not enabled if the set already matches the suggestion
            UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(index);
            // With 3 sets and 2 suggestions, index 2 has already returned true above; index 0
            // compares set 1 with suggestion 1.
            UserWorkoutBlockExerciseSetForm suggestion = exerciseForm.getSuggestions().get(index);
            // A set that already matches its suggestion leaves the row disabled, since applying it
            // would change nothing.
            if(setForm.isEqualToSuggestion(suggestion))
                return false;
            else
                return true;
        }

        /**
         * The "all suggestions" row is enabled if any set differs from its suggestion, or the sets
         * and suggestions differ in number, as with no sets at all.
         */
        private Boolean shouldEnableGlobalSuggestions(){
            // Indexes past the shorter list return true, so any count mismatch enables the row;
            // with no sets and no suggestions the loop does not run and the result is false.
            for(Integer index = 0; index < Math.max(exerciseForm.getSetForms().size(), exerciseForm.getSuggestions().size()); index++){
                if(shouldEnableSuggestionAtIndex(index)){
                    return true;
                }
            }
            return false;
        }
    }
}
