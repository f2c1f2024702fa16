package com.selmevia.insight.core.utils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns any object (bean, map, collection, array or plain value) into JSON, following bean
 * properties down to a given depth.
 */
public class JsonUtils {

	private static final Logger log = Logger.getLogger(JsonUtils.class);

	private JsonUtils() {
	}

	/**
	 * The JSON form of the object: a JSONObject for beans and maps, a JSONArray for collections
	 * and arrays, a quoted string or plain value otherwise (its toString is the JSON text).
	 * Recursion is how many levels of nested beans or maps are followed below the object; a
	 * negative value follows all. A bean met again inside itself, or past the depth, is null.
	 */
	public static Object constrcutJsonObject(Object object, int recursion) {
		// A negative recursion means no depth limit.
		Object json = toJson(object, recursion < 0 ? Integer.MAX_VALUE : recursion,
				new IdentityHashMap<Object, Object>());
		if (json instanceof String) {
			// A string is quoted so that its toString is a JSON string literal.
			return JSONObject.quote((String) json);
		}
		return json;
	}

	private static Object toJson(Object value, int depth, IdentityHashMap<Object, Object> path) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof String || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// JSON has no NaN or infinity, so these are written as text, e.g. "NaN".
			return Double.isNaN(d) || Double.isInfinite(d) ? value.toString() : value;
		}
		if (value instanceof Character || value instanceof Enum || value instanceof CharSequence
				|| value instanceof Class) {
			return value instanceof Class ? ((Class<?>) value).getName() : value.toString();
		}
		if (value instanceof Date) {
			// Dates become milliseconds since the epoch.
			return Long.valueOf(((Date) value).getTime());
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				// Items of collections and arrays keep the current depth; only beans and maps use
				// up a level.
				array.put(toJson(item, depth, path));
			}
			return array;
		}
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJson(Array.get(value, i), depth, path));
			}
			return array;
		}
		// Applies only to beans and maps: past the depth, or already on the current path (a
		// cycle), gives null.
		if (depth < 0 || path.containsKey(value)) {
			return JSONObject.NULL;
		}
		path.put(value, value);
		try {
			JSONObject object = new JSONObject();
			if (value instanceof Map) {
				// Keys go through String.valueOf, so a null key becomes "null".
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					object.put(String.valueOf(entry.getKey()), toJson(entry.getValue(), depth - 1, path));
				}
			} else {
				addProperties(object, value, depth, path);
			}
			return object;
		} finally {
			// Removed on the way out, so an object met again outside itself is still written.
			path.remove(value);
		}
	}

	private static void addProperties(JSONObject object, Object bean, int depth, IdentityHashMap<Object, Object> path) {
		try {
			// Stopping at Object leaves out the class property from getClass.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method getter = pd.getReadMethod();
				if (getter == null || getter.getParameterTypes().length > 0) {
					continue;
				}
				try {
					object.put(pd.getName(), toJson(getter.invoke(bean), depth - 1, path));
				} catch (Exception e) {
					// A getter that throws drops only that property.
					log.debug("Skipping property " + pd.getName() + " of " + bean.getClass().getName() + ": " + e);
				}
			}
		} catch (Exception e) {
			log.warn("Cannot read the properties of " + bean.getClass().getName(), e);
		}
	}
}
