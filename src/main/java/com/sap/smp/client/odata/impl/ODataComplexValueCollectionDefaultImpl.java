/*
 * Wraps a list of property maps as one value for a collection of complex values, with equality and
 * hash code both derived from that list alone.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.metadata.ODataComplexValueCollection;

import java.util.List;

public class ODataComplexValueCollectionDefaultImpl implements ODataComplexValueCollection {
    private static final long serialVersionUID = -5538162449251450753L;
    private List<ODataPropMap> values;

    public ODataComplexValueCollectionDefaultImpl(List<ODataPropMap> values) {
        // The list is kept as passed, not copied, so later changes by the caller show through
        // getValues.
        this.values = values;
    }

    @Override
    public List<ODataPropMap> getValues() {
        return this.values;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the list's own hash, or 0 when it is null, matching equals so that equal
        // collections hash alike.
        result = prime * result + ((this.values == null) ? 0 : this.values.hashCode());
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
        ODataComplexValueCollectionDefaultImpl other = (ODataComplexValueCollectionDefaultImpl) obj;
        if (this.values == null) {
            if (other.values != null) {
                return false;
            }
        } else if (!this.values.equals(other.values)) {
            return false;
        }
        return true;
    }

}
