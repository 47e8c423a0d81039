package org.draberel.core;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Reports errors and successes to the user.
 */
public class CorePlugin {

	public static void showSuccess(Shell shell, String title, String message) {
		MessageDialog.openInformation(shell, title, message);
	}

	public static void showUserError(String message) {
		MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", message);
	}

	/**
	 * Shows the message with the detail of the throwable below it.
	 */
	public static void showUserError(String message, Throwable t) {
		showUserError(message + "\n\n" + t);
	}
}
