package com.lorretor.android.poweradapter.fragmentpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerFragmentSetter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * {@link android.support.v4.app.FragmentStatePagerAdapter} designed to work with your {@link java.util.List}
 * and {@link android.support.v4.app.Fragment}s.
 *
 * @param <LIST_CLASS> Your {@link java.util.List} containing your data.
 * @param <OBJECT_CLASS> The object type passed as an argument to each fragment.
 * @param <FRAGMENT_CLASS> Your {@link android.support.v4.app.Fragment} used for each page.
 */
public class PowerFragmentStatePagerAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, FRAGMENT_CLASS extends Fragment>
        extends FragmentStatePagerAdapter
        implements IPowerObjectAdapter<OBJECT_CLASS> {
    /**
     * Same fields as PowerFragmentPagerAdapter: a random per-instance UUID, a creation time in
     * epoch milliseconds as a string, and the backing list.
     */
    private Class<FRAGMENT_CLASS> mFragmentClass;
    protected LIST_CLASS mObjects;
    protected String mInstanceID;
    protected String mCreationDate;

    /**
     *
     * {@link android.support.v4.app.FragmentStatePagerAdapter} designed to work and
     * display your data on each page.
     *
     * @param fm The {@link android.support.v4.app.FragmentManager} for
     *           interacting with Fragment objects inside of this Activity.
     * @param fragmentClass Your {@link android.support.v4.app.Fragment} used
     *                    for each page.
     */
    public PowerFragmentStatePagerAdapter(FragmentManager fm, Class<FRAGMENT_CLASS> fragmentClass) {
        super(fm);
        mFragmentClass = fragmentClass;
        mInstanceID = UUID.randomUUID().toString();
        mCreationDate = "" + (new Date()).getTime();
    }

    public PowerFragmentStatePagerAdapter(FragmentManager fm, LIST_CLASS objects, Class<FRAGMENT_CLASS> fragmentClass) {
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
        Bundle bundle = new Bundle();
        FRAGMENT_CLASS fragment;
        try {
            // Needs a public no-argument constructor. Any failure is thrown on with its cause.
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
        // object.
        if (fragment instanceof IPowerFragmentSetter) {
            ((IPowerFragmentSetter)fragment).setFragmentArguments(bundle, object);
        }
    }

    @Override
    public void insertObject(OBJECT_CLASS object, int position) {
        if (mObjects != null) {
            mObjects.add(position, object);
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

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged(). Inserts and removals then show with fresh arguments, at the cost
        // of rebuilding each visible page.
        return POSITION_NONE;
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
