/*
 * Converts between JSON text and Java objects by reflection on top of org.json. fromJson parses
 * the text as a JSONArray or a JSONObject, depending on how DataType.parse classifies the target
 * class. Decoder then builds the value, filling object fields superclass first and choosing each
 * JSON key through the field annotations. toJson hands the object to Encoder, which walks it the
 * same way and writes everything into one JSONStringer. Case-insensitive key matching is a
 * per-thread flag that fromJson sets and deserializeField reads, so decoding must start from
 * fromJson on the same thread.
 */
package com.baidu.fangmi.util;

import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil {

	private static String TAG = JsonUtil.class.getSimpleName();
	/**
	 * Holds the case flag for decoding on the current thread. get() returns null until fromJson
	 * has set it, and deserializeField unboxes it.
	 */
	private static ThreadLocal<Boolean> mIsCaseSensitive = new ThreadLocal<Boolean>();

	private JsonUtil() {
	}

	/**
	 * Only the first isCaseSensitive value counts; with none given, keys must match exactly. Null
	 * or empty text returns null without parsing. Array and collection targets need a top-level
	 * JSON array, and every other target is read from a JSON object, so its class needs a
	 * constructor that Creator can call.
	 */
	public static <T> T fromJson(final String string, final Class<T> type, boolean... isCaseSensitive)
			throws JSONException, IllegalAccessException, InstantiationException {

		final Object result;
		if (TextUtils.isEmpty(string)) {
			result = null;
		} else {
			// The flag stays set after the call and governs later decoding on this thread until
			// the next fromJson.
			mIsCaseSensitive.set(isCaseSensitive.length > 0 ? isCaseSensitive[0] : true);
			switch (DataType.parse(type)) {
			case NULL:
				result = null;
				break;
			case ARRAY:
			case COLLECTION:
				result = Decoder.deserialize(new JSONArray(string), type);
				break;
			default:
				result = Decoder.deserialize(new JSONObject(string), type);
				break;
			}
		}

		return (T) result;
	}

	public static String toJson(final Object object) throws JSONException, IllegalAccessException {
		// A null object gives a null string rather than the text "null"; any other value is
		// written as one JSON document by a single stringer.
		return null != object ? Encoder.serialize(new JSONStringer(), object).toString() : null;
	}

	enum DataType {

		NULL, BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, DATE, ARRAY, COLLECTION, MAP, OBJECT, ENUM, STRING;

		private static Map<Class<?>, DataType> TYPE_MAPPING = Collections.synchronizedMap(new WeakHashMap<Class<?>, DataType>());

		/**
		 * Both Java null and the JSONObject.NULL sentinel count as null, so a JSON null decodes to
		 * null and a stored NULL encodes as JSON null.
		 */
		public static boolean isNull(final Object object) {
			return null == object || JSONObject.NULL.equals(object);
		}

		/**
		 * The first matching test wins, so the order matters. Primitive and boxed forms share a
		 * constant, char and Character count as STRING, and int[] is ARRAY rather than a number.
		 * Any class that no test matches, including interfaces that are neither Collection nor
		 * Map, is OBJECT.
		 */
		private static DataType parse(final Class<?> type) {
			final DataType result;
			if (null == type) {
				result = DataType.NULL;
			} else if (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) {
				result = DataType.BOOLEAN;
			} else if (byte.class.isAssignableFrom(type) || Byte.class.isAssignableFrom(type)) {
				result = DataType.BYTE;
			} else if (short.class.isAssignableFrom(type) || Short.class.isAssignableFrom(type)) {
				result = DataType.SHORT;
			} else if (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)) {
				result = DataType.INTEGER;
			} else if (long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) {
				result = DataType.LONG;
			} else if (float.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)) {
				result = DataType.FLOAT;
			} else if (double.class.isAssignableFrom(type) || Double.class.isAssignableFrom(type)) {
				result = DataType.DOUBLE;
			} else if (Date.class.isAssignableFrom(type)) {
				result = DataType.DATE;
			} else if (type.isArray()) {
				result = DataType.ARRAY;
			} else if (Collection.class.isAssignableFrom(type)) {
				result = DataType.COLLECTION;
			} else if (Map.class.isAssignableFrom(type)) {
				result = DataType.MAP;
			} else if (String.class.isAssignableFrom(type) || char.class.isAssignableFrom(type) || Character.class.isAssignableFrom(type)) {
				result = DataType.STRING;
			} else if (type.isEnum()) {
				result = DataType.ENUM;
			} else {
				result = DataType.OBJECT;
			}
			if (null != type) {
				TYPE_MAPPING.put(type, result);
			}
			return result;
		}

	}

	private static class JsonAnnotation {

		public static String getFieldName(final Field field) {
			String name = null;
			if (field.isAnnotationPresent(JsonField.class)) {
				name = field.getAnnotation(JsonField.class).value();
				if (null == name || name.length() == 0) {
					name = field.getName();
				}
			} else {
				name = field.getName();
			}
			return name;
		}

		/**
		 * Checked separately for each class in the superclass walk, so an explicit subclass does
		 * not make its superclass's fields explicit.
		 */
		public static boolean isExplicit(final Class<?> type) {
			return type.isAnnotationPresent(JsonExplicit.class);
		}

		public static boolean isJsonField(final boolean isExplicit, final Field field) {
			// Static fields belong to the class, not to the object, and are never read or written.
			return !Modifier.isStatic(field.getModifiers())
					&& (isExplicit ? field.isAnnotationPresent(JsonField.class) : !field.isAnnotationPresent(JsonIgnore.class));
		}

	}

	private static class Creator {

		@SuppressWarnings("unchecked")
		private static <T> T newInstance(final Class<T> type)
				throws IllegalAccessException, InstantiationException {
			// The Map, List and Set interfaces get HashMap, ArrayList and HashSet. Any other
			// interface or abstract class reaches newInstance and throws InstantiationException,
			// and a concrete class needs an accessible no-argument constructor.
			if (type.isInterface()) {
				if (type.equals(Map.class)) {
					return (T) new HashMap<String, Object>();
				} else if (type.equals(List.class)) {
					return (T) new ArrayList<Object>();
				} else if (type.equals(Set.class)) {
					return (T) new HashSet<Object>();
				}
			}
			return type.newInstance();
		}
	}

	private static class Decoder {

		/**
		 * An element must be a JSON array when the target is an array or collection, a bare value
		 * when it is a boolean, number, string, date or enum, and a JSON object otherwise. Any
		 * other element throws JSONException.
		 */
		@SuppressWarnings("unchecked")
		private static <T> T deserialize(JSONArray jsonArray,
				int index, Class<T> clazz)
				throws JSONException, IllegalAccessException, InstantiationException {
			final Object result;
			switch (DataType.parse(clazz)) {
			case ARRAY:
			case COLLECTION:
				result = deserialize(jsonArray.getJSONArray(index), clazz);
				break;
			case BOOLEAN:
				result = jsonArray.getBoolean(index);
				break;
			case BYTE:
				// Narrowing casts keep only the low bits: a JSON 300 read into a byte becomes 44.
				result = (byte) jsonArray.getInt(index);
				break;
			case SHORT:
				result = (short) jsonArray.getInt(index);
				break;
			case INTEGER:
				result = jsonArray.getInt(index);
				break;
			case LONG:
				result = jsonArray.getLong(index);
				break;
			case FLOAT:
				result = (float) jsonArray.getDouble(index);
				break;
			case DOUBLE:
				result = jsonArray.getDouble(index);
				break;
			case DATE:
				result = deserializeDate(jsonArray.getString(index));
				break;
			case ENUM:
				result = deserializeEnum(jsonArray.getString(index), (Class) clazz);
				break;
			case STRING:
				result = deserializeString(jsonArray.getString(index), clazz);
				break;
			default:
				result = deserialize(jsonArray.getJSONObject(index), clazz);
				break;
			}
			return (T) result;
		}

		/**
		 * Only array and collection types reach the switch, because both callers route just those
		 * kinds here.
		 */
		public static <T> T deserialize(final JSONArray jsonArray, final Class<T> type)
				throws JSONException, IllegalAccessException, InstantiationException {
			final Object result;
			if (DataType.isNull(jsonArray) || null == type) {
				result = null;
			} else {
				switch (DataType.parse(type)) {
				case ARRAY:
					result = deserializeArray(jsonArray, type.getComponentType());
					break;
				case COLLECTION:
					// The element type comes from the class's generic superclass, so a class
					// declared as extending ArrayList<Foo> decodes Foo elements, while
					// ArrayList.class itself yields null.
					result = deserializeCollection(jsonArray, type, type.getGenericSuperclass());
					break;
				default:
					assert false : "JsonUtil Logic error"; // we never get here.
					result = null;
					break;
				}
			}

			return (T) result;
		}

		public static <T> T deserialize(final JSONObject jsonObject, final Class<T> type)
				throws JSONException, InstantiationException, IllegalAccessException {
			final Object result;
			if (DataType.isNull(jsonObject) || null == type) {
				result = null;
			} else {
				result = Creator.newInstance(type);
				if (null != result) {
					switch (DataType.parse(type)) {
					case MAP:
						// Values are stored exactly as org.json gives them: nested objects stay
						// JSONObject, arrays stay JSONArray and JSON null stays JSONObject.NULL.
						deserializeMap(jsonObject, (Map<String, Object>) result);
						break;
					default:
						deserializeObject(jsonObject, type, result);
						break;
					}
				}
			}
			return (T) result;
		}

		private static <T> Object deserializeArray(final JSONArray jsonArray, final Class<T> type)
				throws JSONException, IllegalAccessException, InstantiationException {
			final Object result;
			if (DataType.isNull(jsonArray)) {
				result = null;
			} else {
				final int length = jsonArray.length();
				// Array.set unboxes each element, so arrays of a primitive type such as int[] fill too.
				result = Array.newInstance(type, length);
				for (int i = 0; i < length; i++) {
					// Each element is read by index with the component class, so nested arrays
					// recurse back through deserialize.
					Array.set(result, i, deserialize(jsonArray, i, type));
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		private static <T> T deserializeCollection(
				final JSONArray jsonArray,
				final Class<T> collectionType,
				final Type genericType)
				throws JSONException, IllegalAccessException, InstantiationException {
			// genericType is either a field's declared type such as List<Foo> or a class's generic
			// superclass. Without a usable element type the result is null, not an empty
			// collection.
			final Object result;
			if (DataType.isNull(jsonArray)) {
				result = null;
			} else {
				Class<?> componentType;
				if (genericType instanceof ParameterizedType) {
					final Type[] genericActualTypes = ((ParameterizedType) genericType).getActualTypeArguments();
					if (null != genericActualTypes && genericActualTypes.length > 0
							&& !(genericActualTypes[0] instanceof TypeVariable)) {
						// A type variable, as in ArrayList's AbstractList<E>, gives no element type.
						// The cast requires a plain class argument; a nested generic such as
						// List<List<Foo>> throws ClassCastException.
						componentType = (Class<?>) genericActualTypes[0];
					} else {
						componentType = null;
					}
				} else {
					componentType = null;
				}
				if (null == componentType) {
					result = null;
				} else {
					// collectionType goes through Creator, so List and Set fields get ArrayList
					// and HashSet.
					result = Creator.newInstance(collectionType);
					for (int i = 0; i < jsonArray.length(); i++) {
						((Collection<Object>) result).add(deserialize(jsonArray, i, componentType));
					}
				}
			}
			return (T) result;
		}

		/**
		 * A new formatter per call keeps SimpleDateFormat, which holds parse state, unshared
		 * between threads. Z expects a numeric offset such as +0800. Text that fails to parse,
		 * including the empty string optString gives for a missing key, returns null, which
		 * setFieldValue skips.
		 */
		private static Object deserializeDate(final String text) {
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			Date result;
			try {
				result = format.parse(text);
			} catch (Exception e) {
				result = null;
			}
			return result;
		}

		/**
		 * "1" picks the constant with ordinal 1. Text that is not a number, or is out of range,
		 * throws and is caught, and is then matched against constant names ignoring case, which
		 * reads back the lowercase names Encoder writes. No match gives null.
		 */
		private static <T extends Enum<T>> T deserializeEnum(final String valueString, final Class<T> type) {
			final T[] values = type.getEnumConstants();
			try {
				return Enum.valueOf(type, values[Integer.parseInt(valueString)].name());
			} catch (Exception e) {
				// not an ordinal, fall back to matching the name
			}
			final String lowerCaseString = valueString.toLowerCase();
			for (final T next : values) {
				final String nextString = next.name();
				if (nextString.toLowerCase().equals(lowerCaseString)) {
					return Enum.valueOf(type, nextString);
				}
			}

			return null;
		}

		/**
		 * Absent keys still assign defaults: optBoolean gives false, optInt and optLong give 0,
		 * optDouble gives NaN. optString gives "", which setFieldValue skips. A missing key
		 * therefore overwrites booleans and numbers but leaves strings untouched.
		 */
		private static void deserializeField(final JSONObject jsonObject,
				final Object parent, final Field field)
				throws IllegalAccessException, InstantiationException {
			final Class<?> type = field.getType();
			final DataType dataType = DataType.parse(type);
			String fieldName = JsonAnnotation.getFieldName(field);
			Object fieldValue = null;

			// we are trying to match the name ignoring case
			if (!mIsCaseSensitive.get()) {
				fieldName = matchNameCaseinsensitive(jsonObject, fieldName);
			}

			// A JSONException from any read, such as getString on a missing enum key or a failed
			// nested object, is swallowed here. The field keeps its value and later fields still
			// decode; the other exceptions propagate.
			try {
				// fieldName is null only when case-insensitive matching found no key. The field
				// then keeps its value, so in that mode a missing key does not reset booleans and
				// numbers to defaults.
				if (null != fieldName) {
					switch (dataType) {
					case ARRAY:
						fieldValue = deserializeArray(jsonObject.optJSONArray(fieldName), type.getComponentType());
						break;

					case BOOLEAN:
						fieldValue = jsonObject.optBoolean(fieldName);
						break;

					case BYTE:
						fieldValue = (byte) jsonObject.optInt(fieldName);
						break;

					case SHORT:
						fieldValue = (short) jsonObject.optInt(fieldName);
						break;

					case FLOAT:
						fieldValue = (float) jsonObject.optDouble(fieldName);
						break;

					case COLLECTION:
						fieldValue = deserializeCollection(jsonObject.optJSONArray(fieldName), type, field.getGenericType());
						break;

					case DATE:
						fieldValue = deserializeDate(jsonObject.optString(fieldName));
						break;

					case DOUBLE:
						fieldValue = jsonObject.optDouble(fieldName);
						break;

					case ENUM:
						// Unlike the opt reads, getString throws JSONException when the key is
						// missing.
						fieldValue = deserializeEnum(jsonObject.getString(fieldName), (Class) type);
						break;

					case INTEGER:
						fieldValue = jsonObject.optInt(fieldName);
						break;

					case LONG:
						fieldValue = jsonObject.optLong(fieldName);
						break;

					case MAP: {
						final JSONObject mapJson = jsonObject.optJSONObject(fieldName);
						// The field gets a HashMap whatever Map type it declares.
						fieldValue = null == mapJson ? null : deserializeMap(mapJson, new HashMap<String, Object>());
						break;
					}

					case OBJECT:
						// A missing or non-object value gives null from optJSONObject, and
						// deserialize returns null for it.
						fieldValue = deserialize(jsonObject.optJSONObject(fieldName), type);
						break;

					case STRING:
						fieldValue = deserializeString(jsonObject.optString(fieldName), type);
						break;
					case NULL:
						return;
					default:
						break;
					}

					setFieldValue(parent, field, fieldValue);
				}
			} catch (JSONException e) {
			}
		}

		/**
		 * A char or Character target takes the first character. Empty text stays a String, which
		 * setFieldValue skips.
		 */
		private static Object deserializeString(final String text, final Class<?> type) {
			final boolean isChar = char.class.equals(type) || Character.class.equals(type);
			return isChar && text.length() > 0 ? text.charAt(0) : text;
		}

		/**
		 * Copies every key in the order keys() yields them, replaces any entry already in the map
		 * under the same key, and returns the same map.
		 */
		private static Map<String, Object> deserializeMap(final JSONObject jsonObject, final Map<String, Object> mapObject)
				throws JSONException {
			final Iterator<String> itorKeys = jsonObject.keys();
			while (itorKeys.hasNext()) {
				final String key = itorKeys.next();
				mapObject.put(key, jsonObject.get(key));
			}
			return mapObject;
		}

		private static void deserializeObject(final JSONObject jsonObject, Class<?> clazz,
				final Object result) throws JSONException, IllegalAccessException, InstantiationException {
			if (null != clazz) {
				// Recursing first sets superclass fields before subclass fields; the walk ends
				// when getSuperclass returns null above Object.
				deserializeObject(jsonObject, clazz.getSuperclass(), result);
				final boolean isExplicit = JsonAnnotation.isExplicit(clazz);
				for (final Field field : clazz.getDeclaredFields()) {
					if (JsonAnnotation.isJsonField(isExplicit, field)) {
						deserializeField(jsonObject, result, field);
					}
				}
			}
		}

		private static String matchNameCaseinsensitive(JSONObject jsonObject, String fieldName) {
			final Iterator<String> itorKeys = jsonObject.keys();
			String fieldNameFromJson = null;
			while (itorKeys.hasNext()) {
				final String key = itorKeys.next();
				// The first key equal to the field name ignoring case wins: with both Name and
				// name present, whichever keys() yields first is used.
				if (fieldName.toLowerCase().equals(key.toLowerCase())) {
					fieldNameFromJson = key;
					break;
				}
			}
			return fieldNameFromJson;
		}

		private static void setFieldValue(final Object parent, final Field field, final Object fieldValue)
				throws IllegalAccessException {
			// The empty-string test means "" is never assigned, so a string field keeps its
			// initial value when its key is missing or empty.
			if (parent != null && field != null && fieldValue != null && !"".equals(fieldValue)) {
				// setAccessible lets private fields be written.
				field.setAccessible(true);
				field.set(parent, fieldValue);
			}
		}

	}

	private static class Encoder {

		public static JSONStringer serialize(final JSONStringer json, final Object object)
				throws JSONException, IllegalAccessException {
			// Null and JSONObject.NULL are both written as JSON null.
			if (DataType.isNull(object)) {
				json.value(null);
			} else {
				final Class<?> type = object.getClass();
				switch (DataType.parse(type)) {
				case ARRAY:
					serializeArray(json, object);
					break;

				case COLLECTION:
					serializeCollection(json, (Collection<?>) object);
					break;

				case DATE:
					serializeDate(json, object);
					break;

				case ENUM:
					serializeEnum(json, object);
					break;

				case OBJECT:
					serializeObject(json, object);
					break;

				case MAP:
					serializeMap(json, (Map<?, ?>) object);
					break;

				case NULL:
					json.value(null);
					break;

				case BOOLEAN:
				case BYTE:
				case SHORT:
				case INTEGER:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case STRING:
					// Booleans, numbers and strings go straight to JSONStringer.value; a char or
					// Character also falls in this group, through the STRING case.
					json.value(object);
					break;
				default:
					break;
				}
			}
			return json;
		}

		private static JSONStringer serializeArray(final JSONStringer json, final Object object)
				throws JSONException, IllegalAccessException {
			json.array();
			for (int i = 0; i < Array.getLength(object); i++) {
				// Array.get boxes primitive elements, so int[] and other primitive arrays
				// serialize like object arrays.
				serialize(json, Array.get(object, i));
			}
			return json.endArray();
		}

		private static void serializeCollection(final JSONStringer json, final Collection<?> collection)
				throws JSONException, IllegalAccessException {
			json.array();
			for (final Object next : collection) {
				serialize(json, next);
			}
			json.endArray();
		}

		private static void serializeDate(final JSONStringer json, final Object object) throws JSONException {
			// Uses the same pattern as deserializeDate, formatted in the default time zone, so the
			// output parses back.
			json.value(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format((Date) object));
		}

		private static void serializeEnum(final JSONStringer json, final Object object) throws JSONException {
			// The lowercase toString, which for an enum without an override is its name, matches
			// deserializeEnum's case-insensitive name lookup.
			json.value(object.toString().toLowerCase());
		}

		private static void serializeFields(final JSONStringer json,
				Class<?> clazz, final Object object)
				throws JSONException, IllegalAccessException {
			if (null != clazz) {
				// Superclass fields are written first, matching the order in which Decoder fills
				// them, and each class applies its own explicit rule.
				serializeFields(json, clazz.getSuperclass(), object);
				final boolean isExplicit = JsonAnnotation.isExplicit(clazz);
				for (final Field field : clazz.getDeclaredFields()) {
					if (JsonAnnotation.isJsonField(isExplicit, field)) {
						field.setAccessible(true);
						final Object fieldValue = field.get(object);
						json.key(JsonAnnotation.getFieldName(field));
						serialize(json, fieldValue);
					}
				}
			}
		}

		private static void serializeMap(final JSONStringer json, final Map<?, ?> map)
				throws JSONException, IllegalAccessException {
			json.object();
			for (final Map.Entry<?, ?> node : map.entrySet()) {
				// Keys are cast to String, so a map with any other key type throws
				// ClassCastException.
				json.key((String) node.getKey());
				serialize(json, node.getValue());
			}
			json.endObject();
		}

		private static void serializeObject(final JSONStringer json, final Object object) throws JSONException, IllegalAccessException {
			json.object();
			serializeFields(json, object.getClass(), object);
			json.endObject();
		}

	}

	/**
	 * Marks a class whose own declared fields take part only when annotated with JsonField.
	 * Runtime retention lets isAnnotationPresent see it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface JsonExplicit {
	}

	/**
	 * Excludes a field of a non-explicit class from both encoding and decoding.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface JsonIgnore {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JsonField {

		/**
		 * The JSON key for the field in both directions; the empty default keeps the Java field
		 * name.
		 */
		public String value() default "";

	}
}
