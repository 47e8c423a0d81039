package org.draberel.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Common dialogs.
 */
public class Dialogs {

	/**
	 * @return true when the user answers the question with yes
	 */
	public static boolean confirm(Shell shell, String question) {
		return MessageDialog.openQuestion(shell, "Confirm", question);
	}
}
