/*
 * Shared stylesheet URLs and CSS class names for dialogs.
 */
package de.bradavio.launcher.common.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Style {

	/**
	 * Resolved when the class is initialized. A missing resource makes getResource return null,
	 * and initialization then fails.
	 */
	public static final String DIALOG_STYLESHEET = Configuration.class.getResource("/css/dialog.css").toExternalForm();
	public static final String BASIC_DIALOG_STYLESHEET = Configuration.class.getResource("/css/basic-dialog.css").toExternalForm();
	public static final String CSS_ERROR_CLASS = "launcher-error";
	public static final String CSS_VISIBLE_CLASS = "visible";
	public static final String CSS_DIALOG_CLASS = "launcher-dialog";

}
