/*
 * Lets a component ask its host to show another fragment class.
 */
package com.zalvenor.myoutfits.interfaces;

public interface FragmentSwitchRequestListener {
    void onFragmentSwitch(Class fragmentClass);
}
