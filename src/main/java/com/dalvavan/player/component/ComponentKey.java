package com.dalvavan.player.component;

/**
 * Describes one key a component reads from its data: its name, its value type and whether it
 * must be present.
 */
public class ComponentKey {

	private final Class type;
	private final String key;
	private final boolean required;

	public ComponentKey(Class type, String key, boolean required) {
		this.type = type;
		this.key = key;
		this.required = required;
	}

	public String getKey() {
		return key;
	}

	public Class getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}
}
