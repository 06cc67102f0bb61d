package com.dorratra.util.feedback;

/**
 * A named part of an application; levels are kept per module, so modules are equal by name.
 */
public class Module {
	private final String fName;

	public Module(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public boolean equals(Object other) {
		return other instanceof Module && java.util.Objects.equals(fName, ((Module) other).fName);
	}

	public int hashCode() {
		return java.util.Objects.hashCode(fName);
	}

	public String toString() {
		return fName;
	}
}
