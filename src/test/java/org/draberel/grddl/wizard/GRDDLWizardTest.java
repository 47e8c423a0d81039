/*
 * Each test makes a new project, opens the GRDDL import wizard on it through the workbench
 * registry and drives the page by finding controls through their label or button text and sending
 * SWT events to them directly. Work on widgets runs on the UI thread through syncExec or syncCall
 * from the test thread. Actions that open a modal dialog go through act, which posts them with
 * asyncExec and answers each dialog by polling for its title. The fields dialog and page are set
 * by open, so every test calls open before it finds or types anything.
 */
package org.draberel.grddl.wizard;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.draberel.grddl.GRDDLPlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.topbraid.core.TBPlugin;

/**
 * Drives the wizard as the workbench's import wizard registry creates it, from a thread beside
 * the UI thread, answering its modal dialogs as a user would.
 */
public class GRDDLWizardTest {

	/**
	 * find compares these texts with equals, so each must match its label on the page exactly.
	 */
	private static final String NAME = "Connection file name (without suffix):";
	private static final String BASE = "Base URI (for imports):";
	private static final String URL = "URL of the data source:";
	private static final String ENABLE = "Use Localized GRDDL";
	/**
	 * Used both to look up the wizard in the import wizard registry and to pick its entry in the
	 * extension registry.
	 */
	private static final String WIZARD_ID = "org.draberel.grddl.wizard.GRDDLWizard";
	private static final IWorkbench workbench = PlatformUI.getWorkbench();
	private static final Display display = workbench.getDisplay();
	/**
	 * Static so it keeps counting across test instances: the tests get p0, p1 and so on, and no
	 * test sees files an earlier test left in its project.
	 */
	private static int projects;
	private IProject project;
	private WizardDialog dialog;
	private GRDDLWizardPage page;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("p" + projects++);
		project.create(null);
		project.open(null);
		// The licence flag is static and one test turns it off, so each test starts with it on
		// again.
		TBPlugin.setValidStatus(true);
	}

	/**
	 * Closes the wizard and any dialog a failed test left open.
	 */
	@After
	public void closeWizard() {
		// Closes every visible shell except the workbench window's, which takes the wizard and any
		// message dialog still waiting for an answer.
		display.syncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && shell != workbench.getWorkbenchWindows()[0].getShell()) {
					shell.close();
				}
			}
		});
	}

	private void open(Object selected) {
		display.syncExec(() -> {
			IWorkbenchWizard wizard;
			try {
				// The wizard is created by the registry, as the workbench would create it; the
				// checked exception is wrapped because the lambda cannot throw it.
				wizard = workbench.getImportWizardRegistry().findWizard(WIZARD_ID).createWizard();
			}
			catch (CoreException ex) {
				throw new IllegalStateException(ex);
			}
			// A null selection becomes an empty one, which leaves the wizard without a target
			// container.
			wizard.init(workbench, selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
			WizardDialog opened = new WizardDialog(workbench.getWorkbenchWindows()[0].getShell(), wizard);
			// Without this, open would run the dialog's event loop and syncExec would not return
			// until the wizard closed.
			opened.setBlockOnOpen(false);
			opened.open();
			// Read right after open, so it is the wizard's starting page.
			page = (GRDDLWizardPage) opened.getCurrentPage();
			dialog = opened;
		});
	}

	/**
	 * Depth first, each control before its children, reaching every descendant.
	 */
	private static void each(Composite parent, Consumer<Control> action) {
		for (Control c : parent.getChildren()) {
			action.accept(c);
			if (c instanceof Composite) {
				each((Composite) c, action);
			}
		}
	}

	/**
	 * @return the control after the label with that text, or the button with that text
	 */
	private static Control find(Composite parent, String text) {
		// A one-element array because the lambda cannot assign a local variable; the null checks
		// keep the first match in visiting order.
		Control[] found = new Control[1];
		each(parent, c -> {
			if (found[0] == null && c instanceof Label && text.equals(((Label) c).getText())) {
				Control[] siblings = c.getParent().getChildren();
				// The field is the sibling right after its label, as the page creates them in
				// pairs; a label that is its parent's last child would cause an index out of
				// bounds.
				found[0] = siblings[Arrays.asList(siblings).indexOf(c) + 1];
			}
			// Mnemonic ampersands are stripped, so "Finish" matches a button text of "&Finish".
			if (found[0] == null && c instanceof Button && text.equals(((Button) c).getText().replace("&", ""))) {
				found[0] = c;
			}
		});
		// Null when nothing matches; callers then fail with a NullPointerException.
		return found[0];
	}

	private Control find(String text) {
		return find(dialog.getShell(), text);
	}

	private static void send(Widget widget, int type, int keyCode) {
		// notifyListeners does not change a check button's state, so it is toggled first, as a
		// real click would.
		if (widget instanceof Button && (widget.getStyle() & SWT.CHECK) != 0) {
			((Button) widget).setSelection(!((Button) widget).getSelection());
		}
		Event event = new Event();
		event.keyCode = keyCode;
		// Listeners run at once on the calling thread, which must be the UI thread.
		widget.notifyListeners(type, event);
	}

	private Runnable press(String button) {
		// Returned unrun, so act can post it; the button is looked up only when it runs.
		return () -> send(find(button), SWT.Selection, 0);
	}

	private Runnable menu(int item) {
		return () -> send(list().getMenu().getItem(item), SWT.Selection, 0);
	}

	/**
	 * Only for presses that open no modal dialog: syncExec would wait for an answer that nothing
	 * gives.
	 */
	private void click(String button) {
		display.syncExec(press(button));
	}

	/**
	 * Runs the action on the UI thread, answers the modal dialogs it opens in turn (title, button
	 * and input or null for each) and waits for its end.
	 *
	 * @return the texts of the dialogs' labels
	 */
	private String act(Runnable action, String... answers) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<Void>();
		// Posted without waiting because the action blocks in the modal dialog's loop until this
		// thread answers it.
		display.asyncExec(() -> {
			try {
				action.run();
			}
			finally {
				// Completed in finally, so a throwing action does not leave get waiting for the
				// full timeout.
				done.complete(null);
			}
		});
		String messages = "";
		// Answers come in threes; for "Confirm", "Yes", null, "Import successful", "OK", null two
		// dialogs are answered in that order.
		for (int i = 0; i < answers.length; i += 3) {
			messages += answer(answers[i], answers[i + 1], answers[i + 2]);
		}
		// Fails with a TimeoutException if the action is still running ten seconds after the last
		// answer, for example behind an unanswered dialog.
		done.get(10, TimeUnit.SECONDS);
		return messages;
	}

	private void type(String label, String text) {
		display.syncExec(() -> {
			Control c = find(label);
			// setText raises the modify event, so the page's listeners react as if the text had
			// been typed.
			if (c instanceof Combo) {
				((Combo) c).setText(text);
			}
			else {
				((Text) c).setText(text);
			}
		});
	}

	private boolean enabled(String button) {
		return display.syncCall(() -> find(button).isEnabled());
	}

	private List list() {
		return display.syncCall(() -> (List) find("URLs of XSLT documents"));
	}

	private void select(int... indices) {
		display.syncExec(() -> {
			// setSelection notifies no listeners, so the selection event is sent by hand for the
			// page to update its buttons.
			list().setSelection(indices);
			send(list(), SWT.Selection, 0);
		});
	}

	/**
	 * Waits for the dialog titled title, types input into its text field if given, presses the
	 * button and returns the texts of its labels.
	 */
	private static String answer(String title, String button, String input) throws Exception {
		// Up to 100 tries with 100 ms sleeps, about ten seconds in all, before giving up.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			String message = display.syncCall(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						StringBuilder labels = new StringBuilder();
						// The labels are joined without separators, so callers check them with
						// contains.
						each(shell, c -> {
							if (c instanceof Label) {
								labels.append(((Label) c).getText());
							}
							// Every text field of the dialog gets the input; the URL dialogs
							// answered here hold one.
							if (c instanceof Text && input != null) {
								((Text) c).setText(input);
							}
						});
						// The press closes the dialog, which lets the blocked action go on.
						send(find(shell, button), SWT.Selection, 0);
						return labels.toString();
					}
				}
				return null;
			});
			if (message != null) {
				return message;
			}
		}
		throw new AssertionError("No dialog " + title);
	}

	private static String data(String name) throws Exception {
		// FileLocator turns the bundle resource into a file: URL that the wizard can open.
		return FileLocator.toFileURL(GRDDLWizardTest.class.getResource("/data/" + name)).toString();
	}

	private void fill(String name, String url) {
		type(NAME, name);
		type(BASE, "http://example.org/" + name);
		type(URL, url);
	}

	private Properties read(String name) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = project.getFile(name).getContents()) {
			properties.load(in);
		}
		return properties;
	}

	private void create(String name, Properties properties) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// store writes a comment header that load skips.
		properties.store(out, null);
		project.getFile(name).create(new ByteArrayInputStream(out.toByteArray()), true, null);
	}

	@Test
	public void pluginStartsAndRegistersTheImportWizardWithItsIcon() throws Exception {
		assertNotNull(GRDDLPlugin.getDefault());
		IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.importWizards"))
			.filter(e -> WIZARD_ID.equals(e.getAttribute("id"))).findFirst().get();
		assertTrue(element.createExecutableExtension("class") instanceof GRDDLWizard);
		// The plug-in's "grddl" image is expected to be 16 pixels wide.
		assertEquals(16, (int) display.syncCall(() -> GRDDLPlugin.getDefault().getImage("grddl").getBounds().width));
		open(project);
	}

	@Test
	public void withoutSelectedResourceTheWizardAsksForOne() throws Exception {
		// open goes through act because without a target container the wizard shows a modal error
		// while the dialog opens.
		assertTrue(act(() -> open(null), "Error", "OK", null).contains("select a project or folder"));
	}

	@Test
	public void pageOffersTheConnectionFilesOfTheSelectedFilesFolder() throws Exception {
		create("a.grddl", new Properties());
		create("b.txt", new Properties());
		// The selected file stands for its folder, so the project's a.grddl is offered without its
		// suffix and b.txt is not.
		open(project.getFile("b.txt"));
		assertArrayEquals(new String[] { "a" }, display.syncCall(() -> ((Combo) find(NAME)).getItems()));
	}

	@Test
	public void validationReportsTheFirstErrorAndEnablesFinishWithoutOne() throws Exception {
		open(project);
		// Each step is a label, the text to type or null to click, and the error expected
		// afterwards, null meaning the page is complete; steps build on the state the earlier ones
		// left.
		String[][] steps = { { NAME, "c", "Missing base URI" }, { BASE, "c", "Invalid base URI" },
			{ BASE, "http://example.org/c", "URL required" }, { URL, "http://example.org/c.xml", null },
			{ ENABLE, null, null }, { "Preprocess HTML into XHTML", null, "At least one XSLT document should be added" },
			{ ENABLE, null, null }, { NAME, "", "Missing file name" } };
		for (String[] step : steps) {
			if (step[1] == null) {
				click(step[0]);
			}
			else {
				type(step[0], step[1]);
			}
			assertEquals(step[0], step[2], display.syncCall(() -> page.getErrorMessage()));
			// Finish is enabled exactly when the page reports no error.
			assertEquals(step[2] == null, enabled("Finish"));
		}
	}

	@Test
	public void existingMetadataFillsThePage() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("grddlURL", "http://example.org/d.html");
		properties.setProperty("BaseURI", "http://example.org/d");
		properties.setProperty("enableLocal", "true");
		properties.setProperty("xslt.0", "http://example.org/d.xsl");
		properties.setProperty("tidy", "true");
		properties.setProperty("parseLocal", "false");
		create("d.grddl", properties);
		open(project);
		type(NAME, "d");
		// The button follows the name: enabled for "d", whose connection file exists, and disabled
		// for "e".
		assertTrue(enabled("Use the existing metadata"));
		type(NAME, "e");
		assertFalse(enabled("Use the existing metadata"));
		type(NAME, "d");
		click("Use the existing metadata");
		// Every key of the file must come back through the page.
		assertEquals(properties, display.syncCall(() -> page.getProperties()));
	}

	@Test
	public void selectLocalFilePutsItsURLIntoTheURLField() throws Exception {
		create("local.xml", new Properties());
		File file = project.getFile("local.xml").getLocation().toFile();
		open(project);
		// The file dialog is native, so xdotool types the path into it and presses Return; timeout
		// stops it after 20 seconds if the dialog never shows.
		display.asyncExec(press("Select local file..."));
		String xdotool = "xdotool search --sync --onlyvisible --name 'Select GRDDL Source File' windowfocus --sync sleep 1 ";
		new ProcessBuilder("timeout", "20", "sh", "-c", xdotool + "type --delay 50 " + file + " && xdotool sleep 1 key Return")
			.inheritIO().start().waitFor();
		String expected = file.toURI().toURL().toString();
		// Polls for up to about ten seconds until the field shows the file's URL.
		for (int i = 0; i < 100 && !expected.equals(display.syncCall(() -> ((Text) find(URL)).getText())); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, display.syncCall(() -> ((Text) find(URL)).getText()));
	}

	@Test
	public void localizedGRDDLListIsEditedThroughButtonsMenuMouseAndKeys() throws Exception {
		open(project);
		type(URL, "http://example.org/dir/doc.html");
		assertFalse(enabled("Add..."));
		click(ENABLE);
		assertTrue(enabled("Add..."));
		assertFalse(enabled("Edit selected...") || enabled("Remove selected"));
		act(press("Add..."), "Add URL...", "OK", "a.xsl");
		// A URL with an unknown scheme is refused with an error and leaves the list unchanged.
		assertTrue(act(menu(0), "Add URL...", "OK", "nope:b.xsl", "Error", "OK", null).contains("Failed to add XSLT URL"));
		act(menu(0), "Add URL...", "OK", "http://example.org/c.xsl");
		select(0);
		assertTrue(enabled("Edit selected...") && enabled("Remove selected"));
		act(() -> send(list(), SWT.MouseDoubleClick, 0), "Edit URL...", "OK", "d.xsl");
		act(menu(1), "Edit URL...", "OK", "e.xsl");
		act(press("Edit selected..."), "Edit URL...", "OK", "f.xsl");
		assertArrayEquals(new String[] { "http://example.org/dir/f.xsl", "http://example.org/c.xsl" }, display.syncCall(() -> list().getItems()));
		// Run with syncExec, so this menu item opens no dialog.
		display.syncExec(menu(2));
		select(0);
		click("Remove selected");
		assertFalse(display.syncCall(() -> page.getProperties()).containsKey("xslt.0"));
		display.syncExec(() -> {
			list().setItems("http://example.org/g.xsl", "http://example.org/h.xsl");
			list().selectAll();
			// With every entry selected, the Delete key empties the list.
			send(list(), SWT.KeyDown, SWT.DEL);
		});
		assertEquals(0, (int) display.syncCall(() -> list().getItemCount()));
		assertFalse(enabled("Edit selected...") || enabled("Remove selected"));
	}

	@Test
	public void finishIsRefusedWithoutValidLicence() throws Exception {
		TBPlugin.setValidStatus(false);
		open(project);
		fill("f", data("people.xml"));
		act(press("Finish"), "Licence", "OK", null);
		// The refusal keeps the wizard open and writes no file.
		assertFalse(display.syncCall(() -> dialog.getShell().isDisposed()));
		assertFalse(project.getFile("f.grddl").exists());
	}

	@Test
	public void finishWritesTheConnectionOfADocumentWithItsOwnTransformation() throws Exception {
		open(project);
		fill("g", data("people.xml"));
		// Read before Finish because the dialog closes once the import succeeds.
		Properties expected = display.syncCall(() -> page.getProperties());
		act(press("Finish"), "Import successful", "OK", null);
		assertEquals(expected, read("g.grddl"));
		assertEquals("false", expected.getProperty("enableLocal"));
	}

	@Test
	public void finishOverwritesWithLocalizedXSLTAfterTidyingOnlyWhenConfirmed() throws Exception {
		create("h.grddl", new Properties());
		open(project);
		fill("h", data("people.html"));
		click(ENABLE);
		click("Preprocess HTML into XHTML");
		act(press("Add..."), "Add URL...", "OK", "people.xsl");
		// h.grddl already exists, so Finish asks first; answering No leaves the empty file as it
		// was.
		act(press("Finish"), "Confirm", "No", null);
		assertTrue(read("h.grddl").isEmpty());
		act(press("Finish"), "Confirm", "Yes", null, "Import successful", "OK", null);
		Properties properties = read("h.grddl");
		// The relative "people.xsl" resolves against the URL of people.html into the data folder.
		assertEquals(data("people.xsl"), properties.getProperty("xslt.0"));
		assertEquals("true", properties.getProperty("tidy"));
	}

	@Test
	public void finishReportsAnEmptyGraphAndWritesNothing() throws Exception {
		open(project);
		// An XSLT document as source names no GRDDL transformations, so the graph comes out empty.
		fill("i", data("people.xsl"));
		assertTrue(act(press("Finish"), "Error", "OK", null).contains("does not seem to contain any GRDDL data"));
		assertFalse(project.getFile("i.grddl").exists());
	}

	@Test
	public void finishReportsAMalformedDataSourceURL() throws Exception {
		open(project);
		// java.net.URL rejects the unknown scheme with a MalformedURLException.
		fill("j", "nope:data");
		assertTrue(act(press("Finish"), "Error", "OK", null).contains("Malformed URL of the data source"));
		assertFalse(project.getFile("j.grddl").exists());
	}
}
