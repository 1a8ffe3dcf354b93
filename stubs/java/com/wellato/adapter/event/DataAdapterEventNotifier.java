// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.event;

public interface DataAdapterEventNotifier {

    void register(DataAdapterEventObserver observer);

    void notify(DataAdapterEvent event);

    void unregister(DataAdapterEventObserver observer);
}
