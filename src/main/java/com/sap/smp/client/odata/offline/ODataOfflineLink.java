/*
 * Adds local annotations to the default link: the URI goes to the superclass, and every annotation
 * getter reads the map that the caller passed to the constructor.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.impl.ODataLinkDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;

import java.util.Map;
import java.util.Set;

// OfflineLink is ODataLink with local annotations
class ODataOfflineLink extends ODataLinkDefaultImpl {
	private static final long serialVersionUID = 1L;
    private Map<AnnotationName, String> localAnnotations = null;

	ODataOfflineLink(String uri, Map<AnnotationName, String> localAnnotations) {
        super(uri);
        this.localAnnotations = localAnnotations;
    }

	@Override
    public Set<AnnotationName> getAnnotationNames() {
        return localAnnotations.keySet();
	}

	@Override
    public String getAnnotation(AnnotationName fqName) {
		return localAnnotations.get(fqName);
	}

	@Override
    public String getAnnotation(String namespace, String name) {
		// Builds a name object from the two strings and uses it as the key in the same map.
		AnnotationNameDefaultImpl anName = new AnnotationNameDefaultImpl(namespace, name);
		return localAnnotations.get(anName);
    }
}
