/*
 * Holds an address, a HilinkFragment and a type string. Only the fragment can be replaced after
 * construction, and the package-private constructor limits creation to this package.
 */
package com.pridato.home.main;

import com.pridato.home.hilink.HilinkFragment;

public class FragmentModel {
    private String address;
    private HilinkFragment fragment;
    private String type;

    FragmentModel(String address, HilinkFragment fragment, String type) {
        this.address = address;
        this.fragment = fragment;
        this.type = type;
    }

    public void setFragment(HilinkFragment fragment) {
        this.fragment = fragment;
    }

    public HilinkFragment getFragment() {
        return fragment;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }
}
