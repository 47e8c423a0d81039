package org.topbraid.core;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the host application's plug-in class: its licence status check. No licence can be
 * installed here, so the check refuses and tells the user; only a test's own call sets it valid.
 */
public class TBPlugin {

	private static boolean validStatus;

	public static boolean hasValidStatusAndNotify() {
		if (!validStatus) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Licence",
				"No valid licence is installed. This feature is not available.");
		}
		return validStatus;
	}

	/**
	 * For tests only.
	 */
	public static void setValidStatus(boolean valid) {
		validStatus = valid;
	}
}
