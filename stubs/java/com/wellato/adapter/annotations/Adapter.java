// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.annotations;

public @interface Adapter {

    /** The criteria parts an adapter can take. */
    enum CriteriaParamType {
        FILTER, SELECT, ORDER_BY, EXPAND
    }
}
