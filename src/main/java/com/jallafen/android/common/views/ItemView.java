/*
 * A base LinearLayout row that holds a Map of item data and a weak reference to a selection
 * delegate. Each constructor calls setupUI, which subclasses override to build their views, and
 * subclasses report picks through notifySelectionDelegate.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ItemView extends LinearLayout {

  private static final String TAG                    = "ItemView";

  protected Map data;

  /**
   * Weak, so the row does not keep the delegate alive; only the delegate constructor sets it, and
   * the XML constructors leave it null.
   */
  private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

  public ItemView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
    super(context);
    this.selectionDelegateRef = new WeakReference<>(delegate);
    setupUI(context);
  }

  public ItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupUI(context);
  }

  public ItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupUI(context);
  }
  protected ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate(){
    // views built from XML have no delegate reference
    if(selectionDelegateRef == null){
      return null;
    }
    return selectionDelegateRef.get();
  }

  /**
   * Called from ItemView's constructors, so a subclass override runs before that subclass's own
   * field initializers.
   */
  protected void setupUI(Context context){}

  public Map getData(){
    return data;
  }

  public void setData(Map data){
    this.data = data;
  }

  protected void notifySelectionDelegate(String type, String id, String name){
    // Picks are silently dropped when no delegate was given or it has been garbage collected.
    if(selectionDelegateRef == null){
      return;
    }
    ScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
    if(delegate == null){
      return;
    }
    delegate.selected(type, id, name);
  }
}
