// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager): an empty container.
package com.google.android.gms.tagmanager;

public class ContainerHolder {
    public Object getContainer() {
        return null;
    }
}
