/*
 * Answers each generate call with a new random UUID in its standard text form.
 */
package com.wellato.skyrest.util;

import java.util.UUID;

/**
 * Generates random UUIDs.
 */
public class SimpleUUIDGenerator implements UUIDGenarator {

    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
