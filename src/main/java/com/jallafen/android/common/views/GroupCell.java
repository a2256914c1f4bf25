/*
 * Renders one of several models into a shared layout with name, details, image, completion
 * indicator and an optional checkbox: exercise objects (also read from a database cursor), plans,
 * exercises, logged user workouts, scheduled events and users. setUserWorkout and setEvent reset
 * the cell first and keep their model, so callers can later ask which one the cell shows.
 * setObject fills the details line on the database queue and posts it back to the main thread only
 * if the cell still shows the same object. The disabled flag and checkbox state decide the
 * background through updateBackground, and check changes are reported to an optional listener.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.poweradapter.setter.IPowerCursorViewSetter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;

import org.joda.time.DateTime;

public class GroupCell extends RelativeLayout implements IPowerViewSetter<ExerciseObject>, IPowerCursorViewSetter {
  /**
   * The last object given to setObject, used to throw away late detail text after the cell has
   * been rebound.
   */
  protected ExerciseObject mExObject;


  @PIView(id = R.id.objNameComplex)
  protected TextView cellName;

  @PIView(id = R.id.objDetailsComplex)
  protected TextView cellDetails;

  @PIView(id = R.id.playImage)
  protected ImageView playImage;

  @PIView(id = R.id.objImageComplex)
  protected StateImageView cellImage;

  @PIView(id = R.id.objCompletionIndicator)
  protected ImageView completionIndicator;

  @PIView(id = R.id.completionWrapper)
  protected ViewGroup completionWrapper;

  @PIView(id = R.id.checkboxWrapper)
  private ViewGroup checkboxWrapper;

  @PIView(id = R.id.accessoryWrapper)
  private ViewGroup accessoryWrapper;

  @PIView(id = R.id.objCheckComplex)
  private CheckBox checkBox;

  @PIView
  protected ImageView proBanner;

  @PIView(id = R.id.detailRating)
  private RatingBar detailRating;

  @PIView(id = R.id.caretImage)
  private ImageView caretImage;

  @PIView(id = R.id.cellPlusImage)
  private ImageView cellPlusImage;

  private OnCheckStateChangedListener mOnCheckedChangedListener;

  private UserWorkoutExerciseForm mWorkoutExerciseForm;
  /**
   * When true, updateBackground removes the background whatever the checkbox state.
   */
  private boolean                 isDisabled;
  /**
   * Used as the placeholder and error image. setupCellImage sets it to default_image_sm during
   * inflation, and the workout and event setters change it to the clipboard placeholder.
   */
  private int placeholderResource;
  private DateTime mDate;
  /**
   * setUserWorkout and setEvent each clear the other field, so at most one of these two is set
   * after either call.
   */
  private UserWorkout userWorkout;
  private Event event;

  public GroupCell(Context context) {
    super(context);
    setUI(context);
  }

  public GroupCell(Context context, int layoutId) {
    super(context);
    // Inflates the given layout directly instead of going through setUI and the default item
    // layout.
    setupUI(context, layoutId);
  }

  public GroupCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUI(context);
  }

  public GroupCell(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setUI(context);
  }

  protected void setUI(Context context) {
    setupUI(context, R.layout.view_object_item_complex);
  }

  protected void setupUI(Context context, int layoutId) {
    PowerInflater.inflate(this, context, layoutId);
    // Starts with the same background that updateBackground picks for an enabled, unchecked cell.
    setBackgroundResource(R.drawable.cell_background_light);
  }

  @Override
  public void setObject(final ExerciseObject exObj) {
    if (exObj == null) {
      throw new NullPointerException("Exercise was null");
    }
    mExObject = exObj;
    setImageURL(exObj.getImageURL());

    cellName.setText(exObj.getName().trim());
    // The type string is computed on the shared database queue, off the main thread, and the text
    // is applied later through the main-thread executor.
    SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
      @Override
      public void run() {
        final String contentString = exObj.getTypeString();
        MainThreadExecutor.getInstance().execute(new Runnable() {
          @Override
          public void run() {
            // The identity check drops the result if the cell was rebound to another object before
            // the queue ran. The text is the type string followed directly by the difficulty
            // level, with no separator.
            if (mExObject == exObj && cellDetails != null) {
              cellDetails.setText(contentString + exObj.getDifficulty_level());
            }
          }
        });
      }
    });
    detailRating.setVisibility(View.GONE);
  }

  public void setUserWorkout(UserWorkout uw, int position) {
    event = null;
    userWorkout = uw;
    // The placeholder is switched and the name cleared before the null check, so passing null
    // leaves a blank cell for which hasUserWorkoutOrEvent returns false.
    setPlaceholderResource(R.drawable.placeholder_clipboard);
    if (cellImage != null) {
      cellImage.setImage(placeholderResource);
    }
    if (cellName != null) {
      cellName.setText("");
    }

    if (uw == null) {
      return;
    }

    ViewUtils.setViewsVisible(completionWrapper, cellImage);
    String uri = uw.getImageUrl();
    // A null or empty URL falls back to the default small image.
    if (StringUtils.stringNotNullOrEmpty(uri)) {
      cellImage.setImage(uri);
    } else {
      cellImage.setImage(R.drawable.default_image_sm);
    }
    int width = (int)getResources().getDimension(R.dimen.ex_item_image_width);
    int height = (int)getResources().getDimension(R.dimen.ex_item_image_height);
    // This load fixes the placeholder and error image to default_image_sm rather than
    // placeholderResource.
    cellImage.resize(width,
      height).setPlaceHolder(R.drawable.default_image_sm).setError(R.drawable.default_image_sm).load();

    if (cellName != null) {
      cellName.setText(uw.getName());
    }

    // Workout rows show neither checkbox, details nor rating.
    ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);

    if (completionIndicator != null) {
      completionIndicator.setImageDrawable(getCheckmarkDrawable());
    }
  }

  public void setEvent(Event event, int position) {
    this.event = event;
    userWorkout = null;
    setPlaceholderResource(R.drawable.placeholder_clipboard);
    if (cellImage != null) {
      cellImage.setImage(placeholderResource);
    }
    if (cellName != null) {
      cellName.setText("");
    }

    if (event == null) { return; }

    ViewUtils.setViewsVisible(completionWrapper, cellImage);
    // Unlike setUserWorkout, this goes through setImageURL, so the clipboard placeholder set just
    // above is also used as the placeholder and error image.
    setImageURL(event.getImageUrl());

    if (cellName != null) {
      cellName.setText(event.getText());
    }

    ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);

    if (completionIndicator != null) {
      // An exclamation mark marks a scheduled event, where logged workouts get a checkmark.
      completionIndicator.setImageDrawable(getExclamationDrawable());
    }
  }

  public void setPlan(Plan plan) {
    cellName.setText(plan.getName().trim());
    // The details line is built from the plan's fields, for example a recommended length of 30 and
    // a days list of size 3 give "30 Days / 3 Days per week / " followed by the difficulty level.
    cellDetails.setText(plan.getRecommendedLength() + " Days / " + plan.getDays()
      .size() + " Days per week / " + plan.getDifficultyLevel());
    detailRating.setVisibility(View.GONE);
  }

  public void setDetailExerciseObject(Exercise exObj) {
    if (exObj == null) {
      throw new NullPointerException("Exercise was null");
    }
    cellName.setText(exObj.getName().trim());
    // The same details format as setObject, but computed on the calling thread without the
    // database queue.
    cellDetails.setText(exObj.getTypeString() + exObj.getDifficultyLevel());
    detailRating.setVisibility(View.GONE);
  }

  public void setImageURL(String uri) {
    if (cellImage == null) {
      return;
    }
    // The size comes from dimension resources, and the placeholder and error image are whatever
    // placeholderResource holds at the time of the call.
    int width = (int)getResources().getDimension(R.dimen.ex_item_image_width);
    int height = (int)getResources().getDimension(R.dimen.ex_item_image_height);
    cellImage.resize(width,
      height).setPlaceHolder(placeholderResource).setError(placeholderResource).setImage(uri).load();
  }

  public void setText(String text) {
    cellName.setText(text);
  }

  public String getText() {
    return cellName.getText().toString();
  }

  public void setSelectMode(boolean selectMode) {
    // Select mode swaps the caret for the checkbox, and leaving it swaps them back.
    ViewUtils.setViewVisibilityWithCondition(!selectMode, caretImage);
    ViewUtils.setViewVisibilityWithCondition(selectMode, checkboxWrapper);
  }

  public boolean isChecked() {
    return checkBox.isChecked();
  }

  public void setChecked(boolean isChecked) {
    checkBox.setChecked(isChecked);
    // The background is updated right after the state change; the listener is not called directly
    // from here.
    updateBackground();
  }

  public UserWorkoutExerciseForm getUserWorkoutExerciseForm() {
    return mWorkoutExerciseForm;
  }

  public void setDate(DateTime date) {
    mDate = date;
  }

  public DateTime getDate() {
    return mDate;
  }

  public UserWorkout getUserWorkout() {
    return userWorkout;
  }

  public Event getEvent() {
    return event;
  }

  public Boolean hasUserWorkoutOrEvent() {
    return userWorkout != null || event != null;
  }

  public void setUserObject(UserObject uObj) {
    // The error image uses placeholderResource, and no placeholder is set for this load.
    cellImage.setImage(uObj.getImage()).resize((int)getResources().getDimension(R.dimen.tagged_user_width), (int)getResources().getDimension(R.dimen.tagged_user_height)).setError(placeholderResource).load();
    cellName.setText(uObj.getSlug());
  }

  @PIMethod
  private void onClickCheckContainer(PressStateFrameLayout container) {
    // Tapping anywhere in the check container toggles the box, not just the box itself.
    checkBox.setChecked(!checkBox.isChecked());
  }

  public void setOnCheckedChangeListener(OnCheckStateChangedListener onCheckedChangeListener) {
    mOnCheckedChangedListener = onCheckedChangeListener;
  }

  @PIMethod(id = R.id.objCheckComplex)
  private void onCheckedChangedCheckBox(CheckBox checkBox, boolean isChecked) {
    // A tap changes the state here too, so the checked look follows it.
    updateBackground();
    if (mOnCheckedChangedListener != null) {
      // The listener receives this cell, so one shared listener can tell rows apart.
      mOnCheckedChangedListener.onCheckStateChanged(this, isChecked);
    }
  }

  @PIMethod(id = R.id.objImageComplex)
  protected void setupCellImage(StateImageView cellImage) {
    // Runs during inflation, so setImageURL has a placeholder even if setPlaceholderResource is
    // never called.
    placeholderResource = R.drawable.default_image_sm;
    cellImage.setBackgroundResource(R.color.cell_normal_medium_background_color);
  }

  @PIMethod
  private void setupCellPlusImage(ImageView imgView) {
    imgView.setColorFilter(getResources().getColor(R.color.accessory_color));
  }

  @PIMethod
  private void setupCaretImage(ImageView caretImage) {
    caretImage.setColorFilter(getResources().getColor(R.color.accessory_color));
  }

  @PIMethod
  private void setupDetailRating(RatingBar ratingBar) {
    // Tinting is applied only when the progress drawable is a LayerDrawable with both background
    // and progress layers; otherwise the default stars stay. SRC_ATOP keeps each star's shape and
    // replaces its colour.
    if (ratingBar.getProgressDrawable() == null) { return; }
    if (!(ratingBar.getProgressDrawable() instanceof LayerDrawable)) { return; }
    LayerDrawable layerDrawable = (LayerDrawable)ratingBar.getProgressDrawable();
    Drawable off = layerDrawable.findDrawableByLayerId(android.R.id.background);
    Drawable on = layerDrawable.findDrawableByLayerId(android.R.id.progress);
    if (off == null) { return; }
    if (on == null) { return; }
    off.setColorFilter(getResources().getColor(R.color.star_rating_off_color), PorterDuff.Mode.SRC_ATOP);
    on.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
  }

  @PIMethod(id = R.id.playImage)
  protected void setupPlayImage(ImageView playImage) {
  }

  public void setUserWorkoutExerciseFormOnly(UserWorkoutExerciseForm form) {
    mWorkoutExerciseForm = form;
  }

  @Override
  public void setCursor(Cursor cursor) {
    // A separate ExerciseObject is built for each cursor row, which lets the identity check in
    // setObject tell rows apart after the cell is reused.
    ExerciseObject exObj = new ExerciseObject();
    exObj.loadFromCursor(cursor);
    setObject(exObj);
  }

  public void setPressStateDisabled(boolean disabled) {
    isDisabled = disabled;
    updateBackground();
  }

  private void updateBackground() {
    // Disabled comes before checked, and checked comes before normal. Resource 0 removes the
    // background completely.
    if (isDisabled) {
      setBackgroundResource(0);
    } else if (checkBox != null && checkBox.isChecked()) {
      setBackgroundResource(R.drawable.cell_background_medium);
    } else {
      setBackgroundResource(R.drawable.cell_background_light);
    }
  }

  public void setPlaceholderResource(int placeholderResource) {
    this.placeholderResource = placeholderResource;
  }

  private Drawable getExclamationDrawable() {
    // The resource mask is tinted with the exclamation colour, keeping its shape.
    Drawable mask = getResources().getDrawable(R.drawable.completion_exclamation_mask);
    mask.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
    return mask;
  }

  private Drawable getCheckmarkDrawable() {
    Drawable mask = getResources().getDrawable(R.drawable.completion_checkmark_mask);
    mask.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
    return mask;
  }

  public interface OnCheckStateChangedListener {
    public void onCheckStateChanged(GroupCell groupCell, boolean isChecked);
  }
}
