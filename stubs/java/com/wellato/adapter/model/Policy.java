// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

public class Policy {

    public enum POLICY_TYPE {
        ifrecordvalue
    }
}
