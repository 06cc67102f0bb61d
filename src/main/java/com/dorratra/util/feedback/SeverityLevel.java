package com.dorratra.util.feedback;

/**
 * Severities of feedback, lowest to highest.
 */
public enum SeverityLevel {
	TRACE, DEBUG, VERBOSE, INFO, WARN, ERROR
}
