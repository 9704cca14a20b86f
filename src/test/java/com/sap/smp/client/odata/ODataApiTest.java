/*
 * Unit checks of the OData client's value types, with no store or server. They cover how a
 * navigation property reports its kind from its content, which properties an entity type gives as
 * keys, GUID parsing and formatting, duration printing and calendar arithmetic, and which request
 * modes a batch and a change set accept.
 */
package com.sap.smp.client.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.impl.ODataDurationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataGuidDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty.EDMType;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;
import com.sap.smp.client.odata.store.impl.ODataRequestChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ODataApiTest {

	@Test
	public void navigationTypeFollowsTheContent() {
		ODataNavigationPropertyDefaultImpl navigation = new ODataNavigationPropertyDefaultImpl();
		// With no content the kind is Empty. A String counts as a resource path, an entity as
		// Entity and an entity set as EntitySet, and each new content replaces the last.
		assertEquals(ODataNavigationProperty.Type.Empty, navigation.getNavigationType());
		navigation.setNavigationContent("Orders(1)");
		assertEquals(ODataNavigationProperty.Type.ResourcePath, navigation.getNavigationType());
		navigation.setNavigationContent(new ODataEntityDefaultImpl("NS.Order"));
		assertEquals(ODataNavigationProperty.Type.Entity, navigation.getNavigationType());
		navigation.setNavigationContent(new ODataEntitySetDefaultImpl(0, null, null));
		assertEquals(ODataNavigationProperty.Type.EntitySet, navigation.getNavigationType());
	}

	private static ODataMetaProperty property(String name, boolean isKey) {
		// Every test property is Int32 with no extra attributes or annotations; only the name and
		// the key flag vary.
		return new ODataMetaPropertyDefaultImpl(name, EDMType.Int32, "Edm.Int32", isKey,
				Collections.<String, String>emptyMap(), Collections.<AnnotationName, String>emptyMap());
	}

	@Test
	public void entityTypeKeysAreThePropertiesFlaggedAsKeys() {
		// LinkedHashMap keeps insertion order, so the expected keys follow declaration order:
		// OrderID, then ItemNo, with the non-key Amount skipped.
		Map<String, ODataMetaProperty> properties = new LinkedHashMap<String, ODataMetaProperty>();
		for (ODataMetaProperty p : new ODataMetaProperty[] { property("OrderID", true), property("Amount", false),
				property("ItemNo", true) }) {
			properties.put(p.getName(), p);
		}
		ODataMetaEntityTypeDefaultImpl type = new ODataMetaEntityTypeDefaultImpl(properties, "Item", false,
				Collections.<String, ODataMetaNavigationProperty>emptyMap(), Collections.<AnnotationName, String>emptyMap());
		assertEquals("[OrderID, ItemNo]", type.getKeyPropertyNames().toString());
	}

	@Test
	public void guidIsReadFromItsDashedFormOnly() {
		ODataGuid guid = ODataGuidDefaultImpl.initWithString36("0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9");
		// Uppercase dashed input is accepted and printed in lowercase, both with and without
		// dashes.
		assertEquals("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9", guid.guidAsString36());
		assertEquals("0a1b2c3d4e5f60718293a4b5c6d7e8f9", guid.guidAsString32());
		assertEquals(0x0A, guid.guidAsBinary()[0]);
		// Java bytes are signed, so 0xF9 must be cast to compare as (byte) -7, while 0x0A fits
		// without a cast.
		assertEquals((byte) 0xF9, guid.guidAsBinary()[15]);
		// The 32-character form without dashes is refused with null, as is any other text.
		assertNull(ODataGuidDefaultImpl.initWithString36("0a1b2c3d4e5f60718293a4b5c6d7e8f9"));
		assertNull(ODataGuidDefaultImpl.initWithString36("not-a-guid"));
	}

	@Test
	public void durationPrintsInIsoFormAndMovesACalendar() {
		ODataDurationDefaultImpl duration = new ODataDurationDefaultImpl();
		duration.setDays(1);
		duration.setMinutes(30);
		duration.setSeconds(new BigDecimal("5.9"));
		duration.setNegative(true);
		// The 0.9 of the 5.9 seconds is dropped in the printed form, and the negative sign makes
		// addTo move the calendar back.
		assertEquals("-P1DT30M5S", duration.toString());
		Calendar calendar = new GregorianCalendar(2020, Calendar.MARCH, 1, 0, 0, 0);
		duration.addTo(calendar);
		// One day back from midnight at the start of a month reaches the start of the previous
		// month's last day, and 30 minutes 5 seconds more give 23:29:55 on the day before. Only
		// whole seconds are applied: the target has zero milliseconds, so a 0.9 s shift would not
		// match.
		assertEquals(new GregorianCalendar(2020, Calendar.FEBRUARY, 28, 23, 29, 55).getTime(), calendar.getTime());
	}

	private static ODataRequestParamSingleDefaultImpl request(Mode mode) {
		ODataRequestParamSingleDefaultImpl request = new ODataRequestParamSingleDefaultImpl();
		request.setMode(mode);
		return request;
	}

	@Test
	public void batchTakesReadsAndChangeSetsTakeChanges() throws Exception {
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		batch.add(request(Mode.Read));
		changeSet.add(request(Mode.Create));
		batch.add(changeSet);
		// A batch counts its direct parts, here the read and the change set, which makes 2.
		assertEquals(2, batch.size());
		try {
			// A single delete outside a change set is refused with WrongRequestMode.
			batch.add(request(Mode.Delete));
			fail();
		} catch (ODataContractViolationException e) {
			assertEquals(ODataContractViolationException.ErrorCode.WrongRequestMode, e.errorCode);
		}
		try {
			changeSet.add(request(Mode.Read));
			fail();
		} catch (ODataContractViolationException e) {
			assertEquals(ODataContractViolationException.ErrorCode.ReadRequestInChangeSet, e.errorCode);
		}
		// The refused read did not enter the change set, which still holds only the create.
		assertEquals(1, changeSet.size());
	}
}
