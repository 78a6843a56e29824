/*
 * Three update choices as plain constants, with no fields or behavior.
 */
package de.bradavio.launcher.common;

public enum UpdateChoice {
	CANCEL, UPDATE, SKIP
}
