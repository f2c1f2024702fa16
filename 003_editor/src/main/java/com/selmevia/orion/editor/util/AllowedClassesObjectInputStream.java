package com.selmevia.orion.editor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * Reads serialized objects made of the named classes only; any other class, and any proxy class,
 * fails with InvalidClassException before it is loaded.
 */
public class AllowedClassesObjectInputStream extends ObjectInputStream {

	private final Set<String> allowedClasses;

	public AllowedClassesObjectInputStream(InputStream in, Set<String> allowedClasses) throws IOException {
		super(in);
		this.allowedClasses = allowedClasses;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!allowedClasses.contains(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
		}
		return super.resolveClass(desc);
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		throw new InvalidClassException("Unexpected serialized proxy class");
	}
}
