/*
 * Column metadata for soft deletes that holds the values marking a row active or inactive. The
 * active value starts as null and the inactive value starts as "X" until a setter replaces them.
 */
package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.metadata.model.SoftDeleteMetadata;

/**
 * Sky SoftDeleteField Meta
 */
public class SkySoftDeleteFieldMetadata extends SkyColumns implements SoftDeleteMetadata {

    private Object activeValue;

    private Object inactiveValue = "X";

    public void setActiveValue(final Object activeValue) {
        this.activeValue = activeValue;
    }

    public void setInactiveValue(final Object inactiveValue) {
        this.inactiveValue = inactiveValue;
    }

    public Object getActiveValue() {
        return activeValue;
    }

    public Object getInactiveValue() {
        return inactiveValue;
    }
}
