// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

/** A simple or a composite filter. */
public interface IFilter {
}
