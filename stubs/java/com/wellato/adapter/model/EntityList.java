// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import java.util.ArrayList;
import java.util.List;

public class EntityList {

    private List<Entity> entities = new ArrayList<>();

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }
}
