/*
 * Holds an entity-set result: the entities, a count, the path of this result and of the next one,
 * and the delta path with the IDs of deleted entities. Count, delta path and deleted IDs are fixed
 * in the constructor, while the entity list starts empty and is filled or replaced afterwards,
 * along with the two resource paths.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ODataEntitySetDefaultImpl implements ODataEntitySet {

    private static final long serialVersionUID = 2232723999763042062L;

    private int count;
    private List<ODataEntity> entities;
    private String nextResourcePath;
    private String resourcePath;
    private String deltaPath;
    private Set<String> deletedEntities;

    /**
     * count is stored as given and is not tied to the size of the entity list; deletedEntityIds is
     * kept by reference and may be null.
     */
    public ODataEntitySetDefaultImpl(int count, String deltaPath, Set<String> deletedEntityIds) {
        // Starts empty and mutable, so entities can be added through the list that getEntities
        // returns.
        entities = new ArrayList<ODataEntity>();
        this.count = count;
        this.deltaPath = deltaPath;
        this.deletedEntities = deletedEntityIds;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public List<ODataEntity> getEntities() {
        // Returns the stored list itself, so additions made through it show up in equals and
        // hashCode.
        return entities;
    }

    public void setEntities(List<ODataEntity> entities) {
        // Replaces the list wholesale; passing null here makes getEntities return null.
        this.entities = entities;
    }

    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    @Override
    public String getNextResourcePath() {
        // Null until setNextResourcePath is called.
        return nextResourcePath;
    }

    public void setNextResourcePath(String nextResourcePath) {
        this.nextResourcePath = nextResourcePath;
    }

    @Override
    public String getDeltaPath() {
        return this.deltaPath;
    }

    @Override
    public Set<String> getDeletedEntities() {
        // Returns the constructor's set itself, or null if none was given.
        return this.deletedEntities;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses all six fields that equals compares, so equal sets hash alike.
        result = prime * result + this.count;
        result = prime * result + ((this.deletedEntities == null) ? 0 : this.deletedEntities.hashCode());
        result = prime * result + ((this.deltaPath == null) ? 0 : this.deltaPath.hashCode());
        result = prime * result + ((this.entities == null) ? 0 : this.entities.hashCode());
        result = prime * result + ((this.nextResourcePath == null) ? 0 : this.nextResourcePath.hashCode());
        result = prime * result + ((this.resourcePath == null) ? 0 : this.resourcePath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ODataEntitySetDefaultImpl other = (ODataEntitySetDefaultImpl) obj;
        // A differing count alone makes two sets unequal, even with identical entity lists.
        if (this.count != other.count) {
            return false;
        }
        if (this.deletedEntities == null) {
            if (other.deletedEntities != null) {
                return false;
            }
        } else if (!this.deletedEntities.equals(other.deletedEntities)) {
            return false;
        }
        if (this.deltaPath == null) {
            if (other.deltaPath != null) {
                return false;
            }
        } else if (!this.deltaPath.equals(other.deltaPath)) {
            return false;
        }
        if (this.entities == null) {
            if (other.entities != null) {
                return false;
            }
        } else if (!this.entities.equals(other.entities)) {
            return false;
        }
        if (this.nextResourcePath == null) {
            if (other.nextResourcePath != null) {
                return false;
            }
        } else if (!this.nextResourcePath.equals(other.nextResourcePath)) {
            return false;
        }
        if (this.resourcePath == null) {
            if (other.resourcePath != null) {
                return false;
            }
        } else if (!this.resourcePath.equals(other.resourcePath)) {
            return false;
        }
        return true;
    }
}
