/*
 * Holds one OData entity: its entity type, property map, navigation properties, resource and edit
 * paths, ETags, media link data and annotations local to the entity. The property map and
 * navigation map are created per instance and only their contents change, while paths, ETags and
 * media fields are set after construction through setters. Annotations come from a map supplied to
 * the constructor and are read back by name or by namespace and name. Equality and hash code cover
 * all of these fields except the media ETag.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ODataEntityDefaultImpl implements ODataEntity {

    private static final long serialVersionUID = -1286634723169743792L;
    /**
     * Created empty per entity; callers fill it through getProperties, which returns this same
     * map.
     */
    private final ODataPropMap properties;
    private String resourcePath;
    private String editResourcePath;
    private String etag;

    private String mediaEtag;
    private String mediaContentType;
    private URL mediaLink;
    private URL editMediaLink;

    /**
     * Keyed by navigation property name; at most one value is kept per name, and a later set
     * replaces the earlier one.
     */
    private final Map<String, ODataNavigationProperty> navigation;

    private Map<AnnotationName, String> localAnnotations = null;

    private final String type;

    /**
     * The annotation map is required and stored as given, not copied, so the caller keeps a live
     * link to it; type may be null.
     */
    public ODataEntityDefaultImpl(String type, Map<AnnotationName, String> localAnnotations) {
        properties = new ODataPropMapDefaultImpl();
        navigation = new HashMap<String, ODataNavigationProperty>();
        if (localAnnotations == null) {
            throw new IllegalArgumentException("localAnnotations parameter is null");
        }
        this.type = type;
        this.localAnnotations = localAnnotations;
    }

    public ODataEntityDefaultImpl(String type) {
        // Supplies an empty annotation map, so this form never trips the null check.
        this(type, new HashMap<AnnotationName, String>());
    }

    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String path) {
        this.resourcePath = path;
    }

    @Override
    public String getEditResourcePath() {
        return editResourcePath;
    }

    public void setEditResourcePath(String path) {
        this.editResourcePath = path;
    }

    @Override
    public boolean isMediaEntry() {
        // Either link alone marks the entity as a media entry; the content type plays no part.
        return (mediaLink != null || editMediaLink != null);
    }

    @Override
    public String getMediaContentType() {
        return this.mediaContentType;
    }

    @Override
    public URL getMediaLink() {
        return this.mediaLink;
    }

    @Override
    public URL getEditMediaLink() {
        return this.editMediaLink;
    }

    @Override
    public void setMediaLink(String mediaContentType, URL mediaLink, URL editMediaLink) {
        // All three values are replaced together, so passing null for both links here clears the
        // media-entry state.
        this.mediaContentType = mediaContentType;
        this.mediaLink = mediaLink;
        this.editMediaLink = editMediaLink;
    }

    @Override
    public Set<String> getNavigationPropertyNames() {
        // Returns the backing map's key view, which reflects later navigation changes.
        return navigation.keySet();
    }

    @Override
    public ODataNavigationProperty getNavigationProperty(String name) {
        // Returns null for an unknown name as well as for one explicitly set to null.
        return navigation.get(name);
    }

    @Override
    public ODataNavigationProperty setNavigationProperty(String name, ODataNavigationProperty navProperty) {
        // Returns whatever was stored under the name before, or null if nothing was.
        return navigation.put(name, navProperty);
    }

    @Override
    public ODataPropMap getProperties() {
        return properties;
    }

    @Override
    public String getEntityType() {
        return this.type;
    }

    @Override
    public void setResourcePath(String resourcePath, String editResourcePath) {
        // Goes through the single-value setters, so both paths are always replaced, including with
        // null.
        this.setResourcePath(resourcePath);
        this.setEditResourcePath(editResourcePath);
    }

    @Override
    public String getEtag() {
        return this.etag;
    }

    @Override
    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes every field compared by equals; mediaEtag is left out of both, so entities
        // differing only in media ETag are equal and hash alike.
        result = prime * result + ((this.editMediaLink == null) ? 0 : this.editMediaLink.hashCode());
        result = prime * result + ((this.editResourcePath == null) ? 0 : this.editResourcePath.hashCode());
        result = prime * result + ((this.etag == null) ? 0 : this.etag.hashCode());
        result = prime * result + ((this.mediaContentType == null) ? 0 : this.mediaContentType.hashCode());
        result = prime * result + ((this.mediaLink == null) ? 0 : this.mediaLink.hashCode());
        result = prime * result + ((this.localAnnotations == null) ? 0 : this.localAnnotations.hashCode());
        result = prime * result + ((this.navigation == null) ? 0 : this.navigation.hashCode());
        result = prime * result + ((this.properties == null) ? 0 : this.properties.hashCode());
        result = prime * result + ((this.resourcePath == null) ? 0 : this.resourcePath.hashCode());
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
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
        ODataEntityDefaultImpl other = (ODataEntityDefaultImpl) obj;
        // Each field is compared null-safely, a null matching only another null.
        if (this.editMediaLink == null) {
            if (other.editMediaLink != null) {
                return false;
            }
        } else if (!this.editMediaLink.equals(other.editMediaLink)) {
            return false;
        }
        if (this.editResourcePath == null) {
            if (other.editResourcePath != null) {
                return false;
            }
        } else if (!this.editResourcePath.equals(other.editResourcePath)) {
            return false;
        }
        if (this.etag == null) {
            if (other.etag != null) {
                return false;
            }
        } else if (!this.etag.equals(other.etag)) {
            return false;
        }
        if (this.mediaContentType == null) {
            if (other.mediaContentType != null) {
                return false;
            }
        } else if (!this.mediaContentType.equals(other.mediaContentType)) {
            return false;
        }
        if (this.mediaLink == null) {
            if (other.mediaLink != null) {
                return false;
            }
        } else if (!this.mediaLink.equals(other.mediaLink)) {
            return false;
        }
        if (this.localAnnotations == null) {
            if (other.localAnnotations != null) {
                return false;
            }
        } else if (!this.localAnnotations.equals(other.localAnnotations)) {
            return false;
        }
        if (this.navigation == null) {
            if (other.navigation != null) {
                return false;
            }
        } else if (!this.navigation.equals(other.navigation)) {
            return false;
        }
        if (this.properties == null) {
            if (other.properties != null) {
                return false;
            }
        } else if (!this.properties.equals(other.properties)) {
            return false;
        }
        if (this.resourcePath == null) {
            if (other.resourcePath != null) {
                return false;
            }
        } else if (!this.resourcePath.equals(other.resourcePath)) {
            return false;
        }
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!this.type.equals(other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public Set<AnnotationName> getAnnotationNames() {
        // Reads from the constructor's map directly, so it also reflects changes the caller makes
        // to that map.
        return this.localAnnotations.keySet();
    }

    @Override
    public String getAnnotation(AnnotationName name) {
        return this.localAnnotations.get(name);
    }

    @Override
    public String getAnnotation(String namespace, String name) {
        // Finds a value only if a stored key is equal to a new AnnotationNameDefaultImpl built
        // from the same namespace and name.
        AnnotationNameDefaultImpl annoName = new AnnotationNameDefaultImpl(namespace, name);
        return localAnnotations.get(annoName);
    }

    @Override
    public String getMediaEtag() {
        return this.mediaEtag;
    }

    @Override
    public void setMediaEtag(String mediaEtag) {
        // Kept apart from setMediaLink and outside equality, so it can change without affecting
        // equals.
        this.mediaEtag = mediaEtag;
    }

}
