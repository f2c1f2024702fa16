// Stand-in for com.techempower's ReflectiveComparator, whose package the code imports but no registry serves
// (gemini has it as com.techempower.collection.ReflectiveComparator): only what the controllers call, by plain reflection.
package com.techempower;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compares objects in ascending order of the value of a named no-argument method or field (nulls first).
 */
public class ReflectiveComparator implements Comparator<Object> {

	public static final int BY_FIELD = 1;
	public static final int BY_METHOD = 2;

	private final String memberName;
	private final int type;

	public ReflectiveComparator(String memberName, int type) {
		if (type != BY_FIELD && type != BY_METHOD) {
			throw new IllegalArgumentException("Unknown member type " + type);
		}
		this.memberName = memberName;
		this.type = type;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public int compare(Object o1, Object o2) {
		Object v1 = valueOf(o1);
		Object v2 = valueOf(o2);
		if (v1 == v2) {
			return 0;
		}
		if (v1 == null) {
			return -1;
		}
		if (v2 == null) {
			return 1;
		}
		if (v1 instanceof Comparable) {
			return ((Comparable) v1).compareTo(v2);
		}
		return v1.toString().compareTo(v2.toString());
	}

	private Object valueOf(Object o) {
		if (o == null) {
			return null;
		}
		try {
			if (type == BY_METHOD) {
				Method method = o.getClass().getMethod(memberName);
				makeAccessible(method);
				return method.invoke(o);
			}
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field field = c.getDeclaredField(memberName);
					makeAccessible(field);
					return field.get(o);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			throw new NoSuchFieldException(memberName);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + memberName + " of " + o.getClass().getName(), e);
		}
	}

	private static void makeAccessible(AccessibleObject member) {
		if (!member.isAccessible()) {
			member.setAccessible(true);
		}
	}
}
