// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.event;

public interface DataAdapterEventObserver {

    void onEvent(DataAdapterEvent event);
}
