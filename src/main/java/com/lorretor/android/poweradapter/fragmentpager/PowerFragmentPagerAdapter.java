package com.lorretor.android.poweradapter.fragmentpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerFragmentSetter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * {@link android.support.v4.app.FragmentPagerAdapter} designed to work with your {@link java.util.List}
 * and {@link android.support.v4.app.Fragment}s.
 *
 * @param <LIST_CLASS> {@link java.util.List} containing your data.
 * @param <OBJECT_CLASS> The object type used to represent an object used as an argument for each fragment.
 * @param <FRAGMENT_CLASS> The {@link android.support.v4.app.Fragment} you use for each page.
 */
public class PowerFragmentPagerAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, FRAGMENT_CLASS extends Fragment>
        extends FragmentPagerAdapter
        implements IPowerObjectAdapter<OBJECT_CLASS> {
    /** Holds the {@link android.support.v4.app.Fragment} class type. */
    private Class<FRAGMENT_CLASS> mFragmentClass;
    /** Backing store for the {@link java.util.List} our adapter is using. */
    protected LIST_CLASS mObjects;
    /** The UUID assigned to this Adapter. */
    protected String mInstanceID;
    /** Creation time of this Adapter in milliseconds, as a string. */
    protected String mCreationDate;

    /**
     * Construct a new PowerFragmentPagerAdapter with no backing {@link java.util.List} and {@link android.support.v4.app.Fragment}.
     *
     * @param fm {@link android.support.v4.app.FragmentManager} handling operations between Fragments in this PagerAdapter.
     * @param fragmentClass The {@link java.lang.Class} of your {@link android.support.v4.app.Fragment}.
     */
    public PowerFragmentPagerAdapter(FragmentManager fm, Class<FRAGMENT_CLASS> fragmentClass) {
        super(fm);
        mFragmentClass = fragmentClass;
        // Random per adapter instance, so two adapters never share an id.
        mInstanceID = UUID.randomUUID().toString();
        // Epoch milliseconds rendered as a decimal string.
        mCreationDate = "" + (new Date()).getTime();
    }

    /**
     * Construct a new PowerFragmentPagerAdapter with backing {@link java.util.List} of data and the given {@link android.support.v4.app.Fragment} class.
     * The given {@link android.support.v4.app.Fragment} class will be instantiated through reflection when
     * {@link #getItem} is called.
     *
     * @param fm {@link android.support.v4.app.FragmentManager} handling operations between Fragments in this PagerAdapter.
     * @param objects {@link java.util.List} of data the data the adapter will back.
     * @param fragmentClass The {@link java.lang.Class} of your {@link android.support.v4.app.Fragment}.
     */
    public PowerFragmentPagerAdapter(FragmentManager fm, LIST_CLASS objects, Class<FRAGMENT_CLASS> fragmentClass) {
        this(fm, fragmentClass);
        setObjects(objects);
    }

    /**
     * Only swaps the reference; the pager is not notified.
     */
    protected void setObjects(LIST_CLASS objects) {
        this.mObjects = objects;
    }

    @Override
    public FRAGMENT_CLASS getItem(int position) {
        // A fresh empty Bundle for each page, for setFragmentArguments() to fill.
        Bundle bundle = new Bundle();
        FRAGMENT_CLASS fragment;
        try {
            // The fragment class needs a public no-argument constructor. Any failure, such as a
            // missing constructor, an abstract class or a constructor that throws, is thrown on
            // with its cause.
            fragment = (FRAGMENT_CLASS)Class.forName(mFragmentClass.getName()).getConstructor().newInstance();
        } catch (Throwable t) {
            throw new RuntimeException("Unable to instantiate fragment " + mFragmentClass.getName(), t);
        }
        // When the list is non-empty, position must be a valid index. With a null or empty list,
        // the fragment receives a null object.
        setFragmentArguments(fragment, bundle, getCount() > 0 ? mObjects.get(position) : null);
        return fragment;
    }

    @Override
    public int getCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    /**
     * Override this if you would like to set the arguments for this fragment yourself. By default the
     * bundle and data object are passed to the fragment if it implements {@link IPowerFragmentSetter}.
     *
     * @param fragment Your {@link android.support.v4.app.Fragment} instance.
     * @param bundle {@link android.os.Bundle} for the fragment's arguments.
     * @param object The data object for this page.
     */
    protected void setFragmentArguments(FRAGMENT_CLASS fragment, Bundle bundle, OBJECT_CLASS object) {
        // Fragments that do not implement IPowerFragmentSetter get neither the bundle nor the
        // object. The bundle is never attached through setArguments() here.
        if (fragment instanceof IPowerFragmentSetter) {
            ((IPowerFragmentSetter)fragment).setFragmentArguments(bundle, object);
        }
    }

    @Override
    public void insertObject(OBJECT_CLASS object, int position) {
        if (mObjects != null) {
            mObjects.add(position, object);
            // This class keeps the default getItemPosition(), so pages already attached stay in
            // place after this notification.
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeObject(OBJECT_CLASS object) {
        if (mObjects != null) {
            mObjects.remove(object);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        if (mObjects != null) {
            mObjects.clear();
            notifyDataSetChanged();
        }
    }

    public int getObjectPosition(OBJECT_CLASS object) {
        if (mObjects != null) {
            // Uses equals, accepts null, and returns -1 when the object is absent or there is no
            // list.
            return mObjects.indexOf(object);
        }
        return -1;
    }
}
