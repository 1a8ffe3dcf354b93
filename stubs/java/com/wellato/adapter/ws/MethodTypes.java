// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.ws;

/** An HTTP method; its toString() is the method name. */
public interface MethodTypes {
}
