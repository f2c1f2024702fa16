package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.ApplicationConfigurationDao;
import com.selmevia.insight.core.domain.ApplicationConfiguration;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The settings of the library application, from the table APPLICATIONCONFIGURATION: one row per
 * setting, NAME being the {@link ApplicationConfiguration} property; a list setting has one row per
 * SEQUENCE, a map setting one row per ITEMKEY. Settings without a row keep the bean's defaults.
 */
public class JdbcApplicationConfigurationDao extends JdbcBaseDao implements ApplicationConfigurationDao {

	public JdbcApplicationConfigurationDao() {
		super();
	}

	@Override
	public ApplicationConfiguration getApplicationConfiguration() throws DataAccessException {
		ApplicationConfiguration config = new ApplicationConfiguration();
		try {
			// Ordering by NAME and then SEQUENCE puts each list setting's rows in sequence order;
			// toValue adds them in that order.
			List<Map<String, Object>> rows = constructObject(
					"SELECT NAME, ITEMKEY, SEQUENCE, ITEMVALUE FROM APPLICATIONCONFIGURATION ORDER BY NAME, SEQUENCE, ITEMKEY",
					new MapListHandler());
			Map<String, List<Map<String, Object>>> byName = new LinkedHashMap<String, List<Map<String, Object>>>();
			for (Map<String, Object> row : rows) {
				// Names are compared in upper case, so rows that differ only in the case of NAME
				// form one setting. A null NAME fails here and ends in the "set"
				// DataRetrievalFailureException.
				String name = ((String) row.get("NAME")).trim().toUpperCase(Locale.ENGLISH);
				if (!byName.containsKey(name)) {
					byName.put(name, new ArrayList<Map<String, Object>>());
				}
				byName.get(name).add(row);
			}
			// A property with no setter, or with no rows, keeps the bean's default.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(ApplicationConfiguration.class).getPropertyDescriptors()) {
				List<Map<String, Object>> values = byName.get(pd.getName().toUpperCase(Locale.ENGLISH));
				Method setter = pd.getWriteMethod();
				if (values != null && setter != null) {
					setter.invoke(config, toValue(setter.getParameterTypes()[0], values));
				}
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to read the application configuration", e);
		} catch (Exception e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to set the application configuration", e);
		}
		return config;
	}

	/**
	 * @return the rows of one setting as the setter's type: a map of item keys, a list in sequence, or
	 *         the single value converted.
	 */
	private static Object toValue(Class<?> type, List<Map<String, Object>> rows) {
		if (Map.class.isAssignableFrom(type)) {
			Map<String, String> map = new HashMap<String, String>();
			for (Map<String, Object> row : rows) {
				// When ITEMKEY repeats, the later row wins. The resulting map keeps no order.
				map.put((String) row.get("ITEMKEY"), (String) row.get("ITEMVALUE"));
			}
			return map;
		}
		if (Collection.class.isAssignableFrom(type)) {
			// A setter that takes a Vector must get a Vector. Any other collection type gets an
			// ArrayList.
			List<String> list = Vector.class.isAssignableFrom(type) ? new Vector<String>() : new ArrayList<String>();
			for (Map<String, Object> row : rows) {
				list.add((String) row.get("ITEMVALUE"));
			}
			return list;
		}
		// A single-valued setting uses the first row only. A null value becomes "0" converted to a
		// primitive type, because invoke cannot pass null to a primitive parameter.
		String value = (String) rows.get(0).get("ITEMVALUE");
		return value == null ? (type.isPrimitive() ? ConvertUtils.convert("0", type) : null) : ConvertUtils.convert(value.trim(), type);
	}
}
