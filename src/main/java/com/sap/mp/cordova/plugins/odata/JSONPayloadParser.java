/*
 * Converts JSON text from an OData response into SMP OData objects: a single property, an entity
 * or a link. For properties and entities, the resource URI is mapped to an entity type by asking
 * the store for a type name and trying it in each metadata namespace. parseEntity then walks the
 * JSON keys. Declared properties go through parseProperty and convertValue, and declared
 * navigation properties are parsed recursively into entities or entity sets, so expanded data
 * becomes a tree. Scalar values are converted by EDM type, with dates and durations read through
 * the three regular expressions.
 */
package com.sap.mp.cordova.plugins.odata;

import android.util.Base64;

import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.exception.ODataParserException.ErrorCode;
import com.sap.smp.client.odata.impl.ODataDurationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataGuidDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class supports parsing a JSON result into SMP OData API classes
 *
 */
class JSONPayloadParser {
    /**
     * Groups: 1 year (four or more digits, optional minus), 2 month, 3 day, 4 hour, 5 minute, 6
     * optional seconds, 7 optional fraction digits without the dot, 8 any remaining text, where
     * the zone designator sits.
     */
    private static final Pattern ISO_DATE_PATTERN = Pattern.compile("^(-?\\d{4,})-(\\d{2})-(\\d{2})T(\\d{2}):"
            + "(\\d{2})(?::(\\d{2}))?(?:\\.(\\d+))?(.*)$");

    /**
     * Matches the "/Date(millis)/" form with an optional signed offset; group 1 is milliseconds,
     * group 2 the sign and group 3 the offset in minutes.
     */
    private static final Pattern JSON_DATE_PATTERN = Pattern.compile("^\\/Date\\((-?\\d+)(\\+|-)?(\\d+)?\\)\\/$");

    /**
     * Groups: 1 sign, 2 years, 3 months, 4 days, 5 hours, 6 minutes, 7 whole seconds, 8 fraction
     * of seconds; every part is optional, so even "P" alone matches.
     */
    private static final Pattern DURATION_PATTERN = Pattern
            .compile("^([+-])?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d+))?S)?)?$");

    /**
     * Supplies the metadata, the store that maps resource URIs to entity types and sets, and the
     * conversion from absolute URIs to resource paths.
     */
    final ODataStoreContext storeContext;

    public JSONPayloadParser(ODataStoreContext storeContext) {
        this.storeContext = storeContext;
    }

    /**
     * Returns null both for a missing name and for a JSON null, and otherwise the string form of
     * the value.
     */
    public static String optString(JSONObject object, String name) {
        if (object.isNull(name)) {
            return null;
        } else {
            return object.optString(name, null);
        }
    }

    /**
     * Null or empty text gives a null payload without parsing; any type other than Property,
     * Entity and Link throws.
     */
    public ODataPayload parse(String jsonObject, ODataPayload.Type type, String resourceUri) throws JSONException,
            ODataException, OfflineStoreException {

        ODataPayload payload = null;

        if (jsonObject != null && jsonObject.length() > 0) {
            JSONObject object = new JSONObject(jsonObject);
            switch (type) {
                case Property:
                    payload = parseProperty(object, resourceUri);
                    break;
                case Entity:
                    payload = parseEntity(object, resourceUri);
                    break;
                case Link:
                    payload = parseLink(object);
                    break;
                default:
                    // Not supported
                    throw new ODataParserException(ErrorCode.InternalError, "Unhandled payload type");
            }
        }

        return payload;
    }

    /**
     * Each element must be a JSON object and is parsed against the given type; the set's count is
     * the number of parsed entities.
     */
    private ODataEntitySet parseEntitySet(JSONArray jsonEntitySet, ODataMetaEntityType entityType) throws JSONException,
            ODataException {
        List<ODataEntity> entities = new LinkedList<ODataEntity>();
        for (int idx = 0; idx < jsonEntitySet.length(); ++idx) {
            JSONObject jsonEntity = (JSONObject) jsonEntitySet.get(idx);
            ODataEntity entity = parseEntity(jsonEntity, entityType);
            entities.add(entity);
        }

        ODataEntitySetDefaultImpl entitySet = new ODataEntitySetDefaultImpl(entities.size(), null, null);
        entitySet.setEntities(entities);

        return entitySet;
    }

    /**
     * Returns null when the URI cannot be resolved to an entity type.
     */
    private ODataEntity parseEntity(JSONObject jsonEntity, String resourceUri) throws JSONException, ODataException,
            OfflineStoreException {
        ODataMetaEntityType entityType = getMetaEntityTypeForResource(resourceUri);
        return parseEntity(jsonEntity, entityType);
    }

    /**
     * Keys are handled one by one: "__metadata" sets the etag and resource path, declared
     * properties are converted, declared navigation properties are parsed recursively, and any
     * other key is ignored.
     */
    private ODataEntity parseEntity(JSONObject jsonEntity, ODataMetaEntityType entityType) throws JSONException,
            ODataException {
        if (entityType == null) {
            return null;
        }

        // The entity is named after the metadata type, and its properties and navigation
        // properties are added as keys are read.
        ODataEntity entity = new ODataEntityDefaultImpl(entityType.getName());

        Iterator<String> keys = jsonEntity.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("__metadata")) {
                // Metadata block
                JSONObject jsonMetaData = jsonEntity.getJSONObject(key);
                String etag = optString(jsonMetaData, "etag");
                entity.setEtag(etag);

                String uri = optString(jsonMetaData, "uri");
                // The absolute URI is turned into a store resource path, which is passed as both
                // arguments of setResourcePath.
                if (uri != null) {
                    String resourcePath = storeContext.getResourcePath(uri);
                    entity.setResourcePath(resourcePath, resourcePath);
                }
                continue;
            }

            Object jsonValue = null;
            if (!jsonEntity.isNull(key)) {
                jsonValue = jsonEntity.get(key);
            }

            // A key declared both as a property and as a navigation property is treated as a
            // property.
            ODataMetaProperty metaProperty = entityType.getProperty(key);
            if (metaProperty != null) {
                ODataProperty property = parseProperty(key, jsonValue, metaProperty);
                entity.getProperties().put(key, property);
            } else {
                ODataMetaNavigationProperty navProperty = entityType.getNavigationProperty(key);
                if (navProperty == null) {
                    // Cannot find navigation property metadata
                    continue;
                }

                // The target type name from the navigation metadata is looked up directly, without
                // the namespace search used for resource URIs.
                ODataMetaEntityType relatedEntityType = storeContext.getODataMetadata().getMetaEntity(
                        navProperty.getTargetEntityType());

                if (relatedEntityType == null) {
                    // Cannot find metadata for related entity type
                    continue;
                }

                // A to-many navigation must hold an expanded JSON array; anything else, including
                // null, throws.
                if (navProperty.isEntitySet()) {
                    if (jsonValue instanceof JSONArray) {
                        JSONArray jsonEntitySet = (JSONArray) jsonValue;
                        ODataNavigationProperty navigationProperty = new ODataNavigationPropertyDefaultImpl();
                        ODataEntitySet entitySet = parseEntitySet(jsonEntitySet, relatedEntityType);
                        navigationProperty.setNavigationContent(entitySet);
                        entity.setNavigationProperty(key, navigationProperty);
                    } else {
                        throw new ODataParserException(ErrorCode.InternalError,
                                "Invalid value for " + key + ".  Expected JSON Array.");
                    }

                } else {
                    // A to-one navigation must hold a JSON object. An object whose only key is
                    // "__metadata" is a deferred reference and stores the resource path of its
                    // uri. Any other object is parsed as an inline entity of the target type.
                    if (jsonValue instanceof JSONObject) {
                        // Try parsing it as an entity
                        JSONObject jsonRelatedEntity = (JSONObject) jsonValue;

                        // Check if this is a link
                        if (jsonRelatedEntity.length() == 1 && jsonRelatedEntity.optJSONObject("__metadata") != null) {
                            // Link
                            JSONObject jsonMetaData = jsonRelatedEntity.getJSONObject("__metadata");
                            // getString throws JSONException when the metadata has no uri.
                            String uri = jsonMetaData.getString("uri");
                            if (uri != null) {
                                String resourcePath = storeContext.getResourcePath(uri);
                                ODataNavigationProperty navigationProperty = new ODataNavigationPropertyDefaultImpl();
                                navigationProperty.setNavigationContent(resourcePath);
                                entity.setNavigationProperty(key, navigationProperty);
                            }

                        } else {
                            ODataEntity relatedEntity = parseEntity(jsonRelatedEntity, relatedEntityType);
                            if (relatedEntity != null) {
                                ODataNavigationProperty navigationProperty = new ODataNavigationPropertyDefaultImpl();
                                navigationProperty.setNavigationContent(relatedEntity);
                                entity.setNavigationProperty(key, navigationProperty);
                            }
                        }
                    } else {
                        throw new ODataParserException(ErrorCode.InternalError,
                                "Invalid value for " + key + ".  Expected JSON Object.");
                    }
                }
            }
        }

        return entity;
    }

    /**
     * The object must carry a "uri" value; getString throws JSONException otherwise.
     */
    private static ODataLink parseLink(JSONObject jsonLink) throws JSONException {
        String uri = jsonLink.getString("uri");
        return new ODataLinkDefaultImpl(uri);
    }

    /**
     * Returns the property for the first key, in the object's iteration order, that names a
     * property of the resource's entity type; other keys are skipped. Null is returned when no key
     * matches or the type is unknown.
     */
    private ODataProperty parseProperty(JSONObject jsonProperty, String resourceUri) throws JSONException,
            ODataException, OfflineStoreException {
        ODataMetaEntityType entityType = getMetaEntityTypeForResource(resourceUri);
        if (entityType == null) {
            return null;
        }

        Iterator<String> keys = jsonProperty.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = null;
            if (!jsonProperty.isNull(key)) {
                value = jsonProperty.get(key);
            }

            ODataMetaProperty metaProperty = entityType.getProperty(key);
            if (metaProperty != null) {
                // Return the first property found
                return parseProperty(key, value, metaProperty);
            }
        }
        return null;
    }

    /**
     * Complex types are looked up by type name and parsed member by member; every other EDM type
     * goes through convertValue. A null metaProperty gives null.
     */
    private ODataProperty parseProperty(String name, Object value, ODataMetaProperty metaProperty)
            throws JSONException, ODataException {
        ODataProperty property = null;
        if (metaProperty != null) {
            if (metaProperty.getType().equals(ODataMetaProperty.EDMType.Complex)) {
                ODataMetaComplexType complexType = storeContext.getODataMetadata().getMetaComplex(
                        metaProperty.getTypeName());
                property = parseComplexProperty(name, value, complexType);
            } else {
                // A conversion failure propagates as ODataParserException and ends the whole
                // parse.
                Object propertyValue = convertValue(value, metaProperty.getType());
                property = new ODataPropertyDefaultImpl(name, propertyValue);
            }
        }

        return property;
    }

    /**
     * The value must be a JSON object. Members not declared in the complex type are dropped, and
     * nested complex members recurse through parseProperty.
     */
    private ODataProperty parseComplexProperty(String name, Object value, ODataMetaComplexType complexType)
            throws JSONException, ODataException {
        ODataPropMapDefaultImpl complexProperty = new ODataPropMapDefaultImpl();
        JSONObject jsonComplexValue = (JSONObject) value;
        Iterator<String> keys = jsonComplexValue.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object jsonValue = jsonComplexValue.isNull(key) ? null : jsonComplexValue.get(key);

            ODataMetaProperty metaProperty = complexType.getProperty(key);
            if (metaProperty != null) {
                ODataProperty prop = parseProperty(key, jsonValue, metaProperty);
                complexProperty.put(key, prop);
            }
        }

        return new ODataPropertyDefaultImpl(name, complexProperty);
    }

    //determines the entity type of a resource and looks it up in the metadata namespaces
    private ODataMetaEntityType getMetaEntityTypeForResource(String resourcePath) throws OfflineStoreException {
        // The store's result is used as an unqualified name: with namespaces A and B and name
        // Customer, "A.Customer" is tried before "B.Customer", in the order getMetaNamespaces
        // returns them. The first hit wins, and null means no namespace declares it.
        String path = storeContext.getStore().determineEntityType(resourcePath);
        if (path == null) {
            return null;
        }

        ODataMetaEntityType entityType = null;
        ODataMetadata metadata = storeContext.getODataMetadata();

        for (String nameSpace : metadata.getMetaNamespaces()) {
            entityType = metadata.getMetaEntity(String.format("%s.%s", nameSpace, path));
            if (entityType != null) {
                break;
            }
        }

        return entityType;
    }
    //return metaproperty which has a name of the queried property
    private ODataMetaProperty getMetaProperty(ODataProperty property, String resourceUri) throws OfflineStoreException {
        // For resourceUri "Customers('1')/Address/City" and property City, the text from the
        // entity set to the property name is "Customers('1')/Address/". Splitting drops the
        // trailing empty string and leaves two segments, so the walk takes the complex type of
        // Address and returns its City. With one segment, as in "Customers('1')/Name", the entity
        // type's own property is returned.
        ODataMetaEntityType entityType = getMetaEntityTypeForResource(resourceUri);

        if (entityType == null) {
            return null;
        }

        String entitySet = storeContext.getStore().determineEntitySet(resourceUri);

        String pathFromEntitySet = resourceUri.substring(resourceUri.indexOf(entitySet),
                resourceUri.indexOf(property.getName()));

        String[] resources = pathFromEntitySet.split("/");

        if (resources.length == 1) {
            return entityType.getProperty(property.getName());
        } else {
            ODataMetadata metadata = storeContext.getODataMetadata();
            ODataMetaComplexType complexType = metadata.getMetaComplex(entityType.getProperty(resources[1])
                    .getTypeName());
            // Each further segment steps into the complex type of the named member of the previous
            // one.
            for (int i = 2; i < resources.length; ++i) {
                complexType = metadata.getMetaComplex(complexType.getProperty(resources[i]).getTypeName());
            }
            return complexType.getProperty(property.getName());
        }
    }
    //converts JSON values to typed Java values using the EDM type of the property
    private static Object convertValue(Object value, ODataMetaProperty.EDMType type) throws ODataParserException {
        // Null input returns null without error. Otherwise each case accepts only the listed Java
        // types, and a value that stays unconverted triggers the exception below.
        Object newValue = null;
        if (value != null) {
            switch (type) {
                case String:
                    // Any value is accepted here, so the number 42 becomes "42".
                    newValue = String.valueOf(value);
                    break;

                case Int16:
                    // Integers are parsed from their text, so a value outside the short range,
                    // such as 40000, throws NumberFormatException.
                    if (value instanceof String) {
                        newValue = Short.valueOf((String) value);
                    } else if (value instanceof Short) {
                        newValue = ((Short) value).shortValue();
                    } else if (value instanceof Integer) {
                        newValue = Short.valueOf(value.toString());
                    }
                    break;

                case Int32:
                    if (value instanceof String) {
                        newValue = Integer.valueOf((String) value);
                    } else if (value instanceof Integer) {
                        newValue = ((Integer) value).intValue();
                    }
                    break;

                // Integer is accepted as well as Long and text, because a small JSON number is not
                // necessarily held as a Long.
                case Int64:
                    if (value instanceof String) {
                        newValue = Long.valueOf((String) value);
                    } else if (value instanceof Long) {
                        newValue = ((Long) value).longValue();
                    } else if (value instanceof Integer) {
                        newValue = Long.valueOf(value.toString());
                    }
                    break;

                case DateTime:
                    // ISO text is read as GMT even when it carries a zone suffix, because the
                    // offset flag is false; a Date is kept unchanged.
                    if (value instanceof String) {
                        newValue = parseDate((String) value, false);
                    } else if (value instanceof Date) {
                        newValue = value;
                    }
                    break;

                case DateTimeOffset:
                    // Only text is accepted here, and its zone suffix is applied.
                    if (value instanceof String) {
                        newValue = parseDate((String) value, true);
                    }
                    break;

                case Boolean:
                    if (value instanceof String) {
                        // Matching ignores case, so "TRUE" gives Boolean.TRUE; any other text
                        // throws.
                        String val = ((String) value).toLowerCase(Locale.getDefault());
                        if (val.equals("true")) {
                            newValue = Boolean.TRUE;
                        } else if (val.equals("false")) {
                            newValue = Boolean.FALSE;
                        } else {
                            throw new ODataParserException(ErrorCode.InternalError, "Expected boolean value");
                        }
                    }
                    if (value instanceof Boolean) {
                        newValue = value;
                    }
                    break;

                case Guid:
                    if (value instanceof String) {
                        // Expects the 36-character text form of a GUID.
                        newValue = ODataGuidDefaultImpl.initWithString36((String) value);
                    }
                    break;

                // Time values are durations such as "PT13H20M", not clock readings.
                case Time:
                    if (value instanceof String) {
                        // Time value from JSON document is a string
                        newValue = parseDuration((String) value);
                    }
                    break;

                case Single:
                    // Numbers arrive as Double, Long or Integer depending on their JSON form, and
                    // each is narrowed to float.
                    if (value instanceof String) {
                        newValue = Float.valueOf((String) value);
                    } else if (value instanceof Double) {
                        newValue = ((Double) value).floatValue();
                    } else if (value instanceof Long) {
                        newValue = ((Long) value).floatValue();
                    } else if (value instanceof Integer) {
                        newValue = ((Integer) value).floatValue();
                    }
                    break;

                case Decimal:
                    if (value instanceof String) {
                        newValue = new BigDecimal((String) value);
                    } else if (value instanceof Double) {
                        // valueOf takes the double's shortest text, so 0.1 stays exactly 0.1.
                        newValue = BigDecimal.valueOf(((Double) value).doubleValue());
                    } else if (value instanceof Long) {
                        newValue = new BigDecimal(((Long) value).longValue());
                    } else if (value instanceof Integer) {
                        newValue = new BigDecimal(((Integer) value).intValue());
                    }
                    break;

                case Double:
                    if (value instanceof String) {
                        newValue = Double.valueOf((String) value);
                    } else if (value instanceof Double) {
                        newValue = value;
                    } else if (value instanceof Long) {
                        newValue = ((Long) value).doubleValue();
                    } else if (value instanceof Integer) {
                        newValue = ((Integer) value).doubleValue();
                    }
                    break;

                case Byte:
                case SByte:
                    // Byte is unsigned (0 to 255), so it is read as a Short; SByte is signed.
                    if (value instanceof String) {
                        newValue = type == ODataMetaProperty.EDMType.Byte ? (Object) Short.valueOf((String) value) : Byte.valueOf((String) value);
                    } else if (value instanceof Byte) {
                        // A Byte input stays a byte for both EDM types.
                        newValue = ((Byte) value).byteValue();
                    } else if (value instanceof Integer) {
                        newValue = type == ODataMetaProperty.EDMType.Byte ? (Object) Short.valueOf(value.toString()) : Byte.valueOf(value.toString());
                    }
                    break;

                case Binary:
                    if (value instanceof String) {
                        // from Base64 to byte[]
                        newValue = Base64.decode((String) value, Base64.NO_WRAP);
                    }
                    break;
                // The Null type never converts and is exempt from the check below, so its result
                // is always null.
                case Null:
                    break;

                default:
                    break;
            }
        }
        // Reached when no branch matched the value's Java type, for example a Double for Int32;
        // the message names that class.
        if (value != null && newValue == null && !type.equals(ODataMetaProperty.EDMType.Null)) {
            // Unable to convert to correct type
            throw new ODataParserException(ErrorCode.InternalError, "Invalid type " + value.getClass().getName());
        }

        return newValue;
    }

    /**
     * Tries the ISO form first, then the "/Date(...)/" form; text matching neither throws.
     */
    private static Calendar parseDate(String value, boolean offset) throws ODataParserException {
        Matcher matcher = ISO_DATE_PATTERN.matcher(value);
        if (matcher.find()) {
            String yearStr = matcher.group(1);
            String monthStr = matcher.group(2);
            String dateStr = matcher.group(3);
            String hoursStr = matcher.group(4);
            String minutesStr = matcher.group(5);
            String secondsStr = matcher.group(6);

            String fractionSecondsStr = matcher.group(7);

            String tz = "GMT";
            // The zone suffix is used only when it contains a colon, so "+02:00" becomes
            // "GMT+02:00"; "Z", a suffix without a colon, and every call without the offset flag
            // stay at GMT.
            if (offset) {
                String timeZoneStr = matcher.group(8);
                if (timeZoneStr != null && !timeZoneStr.equals("Z")) {
                    if (timeZoneStr.contains(":")) {
                        tz = "GMT" + timeZoneStr;
                    }
                }
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
            // clear() zeroes the fields not set below, so milliseconds are 0 when there is no
            // fraction.
            calendar.clear();
            calendar.setTimeZone(TimeZone.getTimeZone(tz));
            // Seconds are optional in the pattern
            calendar.set(Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dateStr),
                    Integer.parseInt(hoursStr), Integer.parseInt(minutesStr), intValue(secondsStr));

            if (fractionSecondsStr != null) {
                // Normalize the fraction of a second to three digits (milliseconds)
                String millisStr = (fractionSecondsStr + "00").substring(0, 3);
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(millisStr));
            }

            return calendar;
        } else {
            // check for JSON Dates
            Matcher jsonDateMatcher = JSON_DATE_PATTERN.matcher(value);
            if (jsonDateMatcher.find()) {
                String ticksStr = jsonDateMatcher.group(1);
                String timeZoneSignStr = jsonDateMatcher.group(2);
                String timeZoneStr = jsonDateMatcher.group(3);

                // The milliseconds count from the epoch; an offset shifts them back to UTC below.
                long ticks = Long.parseLong(ticksStr);

                String tz = "GMT";
                if (timeZoneSignStr != null && timeZoneStr != null) {
                    int sign = 1;
                    if (timeZoneSignStr.equals("+")) {
                        sign = 1;
                    } else {
                        sign = -1;
                    }

                    // For "+090" the offset is 90 minutes, the zone id becomes "GMT+1:30" and
                    // 5,400,000 ms are subtracted from the ticks; a "-" sign adds them instead.
                    int offsetInMin = Integer.parseInt(timeZoneStr);

                    tz = "GMT" + timeZoneSignStr + String.valueOf(offsetInMin / 60) + ":"
                            + String.format("%02d", (offsetInMin % 60));

                    int offsetMillis = sign * offsetInMin * 60 * 1000;
                    ticks -= offsetMillis;
                }

                // The zone only affects how fields are read back; the instant comes from the
                // ticks.
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.setTimeZone(TimeZone.getTimeZone(tz));
                calendar.setTimeInMillis(ticks);

                return calendar;
            } else {
                throw new ODataParserException(ErrorCode.InternalError, "Invalid date");
            }
        }

    }
    //parse string value returned in a JSON payload into an ODataDuration
    private static Object parseDuration(String value) throws ODataParserException {
        // For "-P1DT2.5S" the sign makes the duration negative, days is 1, seconds is 2.5 and the
        // other fields are 0; seconds stay unset when the text has none.
        Matcher matcher = DURATION_PATTERN.matcher(value);

        if (matcher.find()) {
            String yearsStr = matcher.group(2);
            String monthsStr = matcher.group(3);
            String daysStr = matcher.group(4);
            String hoursStr = matcher.group(5);
            String minutesStr = matcher.group(6);
            String secondsStr = matcher.group(7);
            String signStr = matcher.group(1);

            boolean isNegative = false;
            if (signStr != null && signStr.equals("-")) {
                isNegative = true;
            }

            ODataDuration duration = new ODataDurationDefaultImpl();
            duration.setYears(intValue(yearsStr));
            duration.setMonths(intValue(monthsStr));
            duration.setDays(intValue(daysStr));
            duration.setHours(intValue(hoursStr));
            duration.setMinutes(intValue(minutesStr));
            if (secondsStr != null) {
                // Seconds are rebuilt from the whole and fraction groups so that BigDecimal keeps
                // the exact digits.
                duration.setSeconds(new BigDecimal(matcher.group(8) != null ? secondsStr + "." + matcher.group(8) : secondsStr));
            }
            duration.setNegative(isNegative);

            return duration;

        } else {
            throw new ODataParserException(ErrorCode.InternalError, "Invalid duration");
        }
    }

    /**
     * Absent optional groups give 0; a digit run too long for int throws NumberFormatException.
     */
    private static int intValue(String value) {
        int result = 0;
        if (value != null) {
            result = Integer.parseInt(value);
        }
        return result;
    }

}
