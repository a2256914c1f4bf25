package com.jallafen.android.common.fragments.groups;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.requests.WebViewRequestHelper;

/**
 * The user's groups: the groups web page, in the in-app browser.
 */
public class MyGroupsFragment extends WebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The menu opens this screen without arguments; the page is its Url argument.
        if (getArguments() == null) {
            setArguments(WebViewRequestHelper.DEFAULT.getIntent(RequestHelper.WEB_BASE_URL + "/groups"));
        }
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.menu_groups);
    }
}
