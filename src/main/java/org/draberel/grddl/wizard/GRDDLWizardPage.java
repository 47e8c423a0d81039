/*
 * Collects a connection file name, a base URI, a data source URL and an optional Localized GRDDL
 * section, then turns them into the Properties that the wizard stores. The section holds a list of
 * XSLT URLs plus tidy and parse-local flags. The xsltURLs set holds the distinct entries of that
 * list, and every add, edit, remove or reload updates both together; getProperties reads the set,
 * not the list. Relative XSLT URLs are resolved against the data source URL by getNewURL. Typing
 * the name of an existing .grddl file enables a button that refills every field from that file
 * through setFields.
 */
package org.draberel.grddl.wizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.topbraid.core.io.Files;
import org.topbraid.javax.util.PreferencesUtil;
import org.topbraid.javax.util.URIs;
import org.draberel.core.CorePlugin;
import org.draberel.ui.util.ControlUtil;
import org.draberel.ui.wizards.AbstractWizardPage;

/**
 * The UI for an import from a GRDDL data source connection.
 * 
 * 
 */
public class GRDDLWizardPage extends AbstractWizardPage {
	private Text baseURIText;
	private IContainer container;
	private Button editButton;
	private Button enableButton;
	/**
	 * Recomputed on every change of the file name combo and read by the replaceFields button; it
	 * may name a missing file, but then that button is disabled.
	 */
	protected IFile file;
	private Combo fileNameCombo;
	/**
	 * Can show the same URL twice, because addURL does not check for duplicates, while xsltURLs
	 * keeps one copy.
	 */
	private List list;
	private Menu listPopup;
	private Group localizedGRDDL;
	private Button parseLocal;
	private Button removeButton;
	private Button replaceFields;
	private Button tidyButton;
	private Text urlText;
	
	/**
	 * Shared listener base: subclasses do their own action first and then call super so that
	 * updateStatus runs after the change.
	 */
	private class WizardSelectionAdapter extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			updateStatus();
		}
	}
	
	/**
	 * Resolve a String URL to create a Java URL, and catch errors if URLs are malformed only if need be.
	 * 
	 * @param urlString  String specifying a URL to resolve, may exclude authority, protocol, etc if it is just a path
	 * @param docURL  String part of the GRDDL data source on which an XSLT is applied
	 * @return the URL obtained from resolving all pieces into a valid URL
	 */
	public static URL getNewURL(String urlString, String docURL) {
		
		/* Java docURL as could be found in the data source for a GRDDL import.  If it is a URL, then the relative path of
		 * the XSLT urlString should be resolved relative it, and only if an error occurs should errors be reported for this param.
		 */
		boolean isURLdocURL = false;
		// Remembers why docURL failed to parse; it is never rethrown, only used later to choose
		// which error message to show.
		Exception docURLEx = null;
		try { 
			// A null or unparseable docURL throws here, so in that case urlString must be an
			// absolute URL on its own.
			new URL(docURL);
			isURLdocURL = true;
		}
		catch (Exception ex) { 
			docURLEx = ex;
			isURLdocURL = false;
		}

		try {
			if (docURL != null && docURL.length() > 0 && isURLdocURL)
				return new URL(new URL(docURL), urlString);
			else
				return new URL(urlString);
		}
		catch (Exception ex) {
			// When docURL itself was bad, the failure is reported as a data source problem rather
			// than an XSLT problem; callers must handle the null result.
			if (docURLEx != null) {
				showURLDataSourceError(ex); 
			}
			else {
				showError(ex);
			}
			return null;
		}
	}
	
	public static void showError(Throwable t) {
		CorePlugin.showUserError("Failed to add XSLT URL", t);
	}
	
	public static void showURLDataSourceError(Throwable t) {
		CorePlugin.showUserError("Failed to add XSLT URL due to malformed URL of the data source", t);
	}

	/**
	 * Distinct XSLT URLs in the exact toString form shown in the list; this set, not the list, is
	 * written to the properties.
	 */
	private Set<String> xsltURLs = new HashSet<String>();
	private MenuItem popUpAdd;
	private MenuItem popUpEdit;
	private MenuItem popUpRemove;

	/**
	 * Constructor
	 */
	public GRDDLWizardPage(IContainer container) {
		super("Create Connection File for GRDDL Data Source");
		setDescription("Import the connection file into your project to incorporate data from GRDDL source.");
		// The page starts incomplete, so Finish is unavailable until the page status is updated.
		setPageComplete(false);
		this.container = container;
	}

	private void addURL() {
		Shell shell = getShell();
		InputDialog d = new InputDialog(shell,
				"Add URL...", 
				"Please enter the URL of an XSLT document",
				"http://", null);
		if (d.open() == InputDialog.OK) {
			String urlString = d.getValue();			
			addURL(urlString);
		}
	}

	private void addURL(String urlString) {
		String docURL = urlText.getText();
		URL url = getNewURL(urlString, docURL);
		// Both the list and the set receive the same normalised string, which lets later removal
		// match entries by equality.
		if (url != null && url.toString() != null && url.toString().length() > 0) {
			list.add(url.toString());
			xsltURLs.add(url.toString());
		}
	}
	
	private Button createButton(Composite c, String label) {
		return createButton(c, label, SWT.PUSH);
	}
	
	private Button createButton(Composite c, String label, int style) {
		Button button = new Button(c, style);
		button.setText(label);
		return button;
	}
	
	public void createEnableButton(Composite composite) {
		enableButton = createButton(composite, "Use Localized GRDDL", SWT.CHECK);
		enableButton.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The group is enabled before the status refresh in super, so the status check
				// already sees the new enabled state.
				setLocalizedGRDDLEnabled();
				super.widgetSelected(e);
			}
		});
	}

	/**
	 * Checks run in order and the first failure is returned; null means every field is acceptable.
	 */
	protected String createErrorMessage() {
		String fileName = fileNameCombo.getText();
		if(fileName.length() == 0) {
			return "Missing file name";
		}
		String baseURI = baseURIText.getText();
		if (baseURI.length() == 0) {
			return "Missing base URI";
		}
		if (!URIs.isBaseURI(baseURI)) {
			return "Invalid base URI";
		}
		String url = urlText.getText();
		if (url.length() == 0) {
			return "URL required";
		}

		// An XSLT URL is required only when the group is enabled and tidy or parse-local is
		// checked; with both unchecked, an empty list passes.
		if ((tidyButton.getSelection() || parseLocal.getSelection()) && xsltURLs.isEmpty() && localizedGRDDL.getEnabled()) {
			return "At least one XSLT document should be added";
		}
		
		return null;
	}

	private Button createGroupButton(Group g, String label) {
		Button groupButton = createButton(g, label, SWT.CHECK);
		groupButton.addSelectionListener(new WizardSelectionAdapter());
		return groupButton;
	}

	/**
	 * The popup menu mirrors the Edit and Remove buttons; its Edit and Remove items start disabled
	 * until a row is selected.
	 */
	private void createListMenu() {
		listPopup = new Menu(list);

		popUpAdd = new MenuItem(listPopup, SWT.PUSH);
		popUpAdd.setText("Add...");
		popUpAdd.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addURL();
				super.widgetSelected(e);
			}
		});
		popUpAdd.setEnabled(true);

		popUpEdit = new MenuItem(listPopup, SWT.PUSH);
		popUpEdit.setText("Edit...");
		popUpEdit.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editURL();
				super.widgetSelected(e);
			}
		});
		popUpEdit.setEnabled(false);

		popUpRemove = new MenuItem(listPopup, SWT.PUSH);
		popUpRemove.setText("Remove");
		popUpRemove.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeURL();
				super.widgetSelected(e);
			}
		});
		popUpRemove.setEnabled(false);
		
		list.setMenu(listPopup);
	}

	private void createLocalizedGRDDL(Composite parent) {
		localizedGRDDL = new Group(parent, SWT.SHADOW_IN);
		localizedGRDDL.setText("Localized GRDDL");
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 2;
		localizedGRDDL.setLayout(gridLayout);
		localizedGRDDL.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(localizedGRDDL, SWT.NONE);
		label.setText("URLs of XSLT documents");
		
		// SWT.MULTI allows a selection of several rows: remove acts on all of them, while edit
		// acts only on a single row.
		list = new List(localizedGRDDL, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		list.setLayoutData(data);
		
		createListMenu();

		list.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				editURL();
				updateStatus();
			}
			public void mouseDown(MouseEvent e) {
			}
			public void mouseUp(MouseEvent e) {
			}
		});
		
		list.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// The Delete key removes every selected row, just like the Remove button.
				if (e.keyCode == SWT.DEL) {
					removeURL();
					updateStatus();
				}
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		
		list.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setLocalizedGRDDLButtons();
				super.widgetSelected(e);
			}
		});

		Composite c = new Composite(localizedGRDDL, SWT.NONE);
		c.setLayout(new RowLayout());

		createButton(c, "Add...").addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addURL();
				super.widgetSelected(e);
			}
		});
		

		editButton = createButton(c, "Edit selected...");
		editButton.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editURL();
				super.widgetSelected(e);
			}
		});
		editButton.setEnabled(false);

		removeButton = createButton(c, "Remove selected");
		removeButton.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeURL();
				super.widgetSelected(e);
			}
		});
		removeButton.setEnabled(false);
	
		Label emptyLabel = new Label(localizedGRDDL, SWT.SHADOW_IN);
		emptyLabel.setText("");
		
		tidyButton = createGroupButton(localizedGRDDL, "Preprocess HTML into XHTML");

		parseLocal = createGroupButton(localizedGRDDL, "Also apply GRDDL parsing to the data source");

		// The whole section starts disabled until the Use Localized GRDDL checkbox is ticked.
		setRecursivelyEnabled(localizedGRDDL, false);
	}

	public void editURL() {
		String[] selections = list.getSelection();
		// Nothing happens unless exactly one row is selected.
		if (selections != null && selections.length == 1) {
			String oldURL = selections[0];
			Shell shell = getShell();
			InputDialog d = new InputDialog(shell,
					"Edit URL...", 
					"Please replace the selected URL",
					oldURL, null);
			if (d.open() == InputDialog.OK) {
				String urlString = d.getValue();
				URL url = getNewURL(urlString, urlText.getText());
				if (url != null) {
					String newURL = url.toString();
					int selectedIndex = list.getSelectionIndex();
					// Only the selected row is replaced; other rows that show the same old URL
					// stay.
					list.setItem(selectedIndex, newURL);
					// The old URL leaves the set only if no other row still shows it; the new one
					// is added even if another row already has it, since the set keeps one copy. A
					// null from getNewURL leaves both unchanged.
					if (list.indexOf(oldURL) < 0)
						xsltURLs.remove(oldURL);
					xsltURLs.add(newURL);
				}
			}
		}
	}

	protected void fillComposite(Composite composite) {
		fileNameCombo = createCombo("Connection file name (without suffix):", SWT.DROP_DOWN);
		try {
			// Offers the names, without extension, of the container's direct .grddl children as
			// suggestions; a CoreException just leaves the combo without suggestions.
			IResource[] containerFiles = container.members();
			for(int i = 0; i < containerFiles.length; i++) {
				IResource currentFile = containerFiles[i];
				if(currentFile != null) {
					String extension = currentFile.getFileExtension();
					if("grddl".equals(extension)) {
						String fileName = currentFile.getName();
						if(fileName != null) {
							fileNameCombo.add(Files.getFileWithoutExtension(fileName));
						}
					}
				}
			}
		} catch (CoreException e1) {
		}
		ControlUtil.addComboChangeListener(fileNameCombo, new Runnable() {
			public void run() {
				// Reloading from the file is offered only while the typed name matches an existing
				// file.
				file = container.getFile(new Path(getFileName()));
				if(file.exists()) {
					replaceFields.setEnabled(true);
				} else {
					replaceFields.setEnabled(false);
				}
				updateStatus();
			}
		});
		
		replaceFields = createButton(composite, "Use the existing metadata");
		replaceFields.setEnabled(false);
		replaceFields.addSelectionListener(new WizardSelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setFields(file);
				super.widgetSelected(e);
			}
		});
		
		createEmptyRow();
		
		baseURIText = createText("Base URI (for imports):");
		
		createEmptyRow();
	
		urlText = createText("URL of the data source:");

		Button selectFileButton = new Button(composite, SWT.PUSH);
		selectFileButton.setText("Select local file...");
		selectFileButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				selectFile();
			}
		});

		createEmptyRow();
		
		createEnableButton(composite);
		
		createLocalizedGRDDL(composite);
	}
	
	public String getFileName() {
		// The extension is always appended, so typing "data" gives "data.grddl".
		return fileNameCombo.getText() + ".grddl";
	}
	
	public Properties getProperties() {
		Properties p = new Properties();
		p.setProperty("grddlURL", urlText.getText());
		p.setProperty("BaseURI", baseURIText.getText());
		// enableLocal is always written, as "true" or "false".
		p.setProperty("enableLocal", enableButton.getSelection() + "");
		
		// XSLT keys and the tidy and parseLocal flags are written only when the section is enabled
		// and at least one URL exists; otherwise those keys are absent.
		if (!xsltURLs.isEmpty() && enableButton.getSelection()) {
			PreferencesUtil.setKeys(p, "xslt", xsltURLs);
			p.setProperty("tidy", tidyButton.getSelection() + "");
			p.setProperty("parseLocal", parseLocal.getSelection() + "");
		}
		
		return p;
	}
	
	protected void removeURL() {
		String[] selections = list.getSelection();
		if (selections != null && selections.length > 0) {
			// The selected strings were captured above, because after removal they are still
			// needed to update xsltURLs; a URL the list still shows stays in xsltURLs.
			int[] removeIndices = list.getSelectionIndices();
			// Rows are removed by index, so only the selected copies of a duplicated URL
			// disappear.
			list.remove(removeIndices);
			for (int i = 0; i < selections.length; i++)
				if (list.indexOf(selections[i]) < 0)
					xsltURLs.remove(selections[i]);
			setLocalizedGRDDLButtons();
		}
	}
	
	private void selectFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select GRDDL Source File...");
		String path = dialog.open();
		if(path != null) {
			File file = new File(path);
			try {
				// Turns the chosen local path into a file: URL, so getNewURL can later resolve
				// relative XSLT paths against it.
				URL url = file.toURI().toURL();
				urlText.setText(url.toString());
			}
			catch (Exception ex) {
				CorePlugin.showUserError("Invalid file selection", ex);
			}
		}
	}

	/**
	 * Dispatches on widget type; any other type, or a null argument, is silently ignored.
	 */
	private void setField(Properties properties, String key, Object target) {
		if (properties == null || target == null || key == null)
			return;
		if (target instanceof Text) {
			String newText = properties.getProperty(key);
			if (newText != null)
				((Text) target).setText(newText);
		}
		else if (target instanceof List) {
			List currentList = (List) target;
			// List and set are cleared together so that they stay in step while the stored entries
			// are re-added.
			currentList.removeAll();
			xsltURLs.clear();
			
			Collection<String> fileXSLTSet = PreferencesUtil.getValues(properties, key);
			if (fileXSLTSet != null) {
				Iterator<String> xsltIt = fileXSLTSet.iterator();
				while (xsltIt.hasNext()) {
					String xslt = xsltIt.next();
					// Entries go through addURL, so they are resolved against the current data
					// source text, which setFields has already loaded.
					if (xslt != null)
						addURL(xslt);
				}
			}
		}
		else if (target instanceof Button) {
			// A missing key gives null, and therefore an unchecked box.
			boolean checked = "true".equalsIgnoreCase(properties.getProperty(key));
			((Button) target).setSelection(checked);
		}
	}
	
	public void setFields(IFile file) {
		if (file != null) {
			Properties properties = new Properties();
			try {
				// If the file cannot be read, the error is shown before any field is set, so the
				// page stays as it was.
				try (InputStream is = new FileInputStream(file.getRawLocation().toFile())) {
					properties.load(is);
				}
				setField(properties, "BaseURI", baseURIText);
				setField(properties, "grddlURL", urlText);
				setField(properties, "enableLocal", enableButton);
				// Applies the loaded checkbox state to the section before its list and flags are
				// filled.
				setLocalizedGRDDLEnabled();
				// Must follow the grddlURL line so that relative XSLT entries resolve against the
				// loaded data source URL.
				setField(properties, "xslt", list);
				setField(properties, "tidy", tidyButton);
				setField(properties, "parseLocal", parseLocal);
			} catch (IOException e) {
				CorePlugin.showUserError("Could not read " + file.getName(), e);
			}
		}
	}

	private void setLocalizedGRDDLButtons() {
		String[] selections = list.getSelection();
		// Buttons and menu items are toggled together; they are enabled whenever at least one row
		// is selected.
		if (selections != null && selections.length > 0) {
			editButton.setEnabled(true);
			removeButton.setEnabled(true);
			popUpEdit.setEnabled(true);
			popUpRemove.setEnabled(true);
		}
		else {
			editButton.setEnabled(false);
			removeButton.setEnabled(false);
			popUpEdit.setEnabled(false);
			popUpRemove.setEnabled(false);
		}
		updateStatus();
	}
	
	private void setLocalizedGRDDLEnabled() {
		if (enableButton.getSelection()) {
			setRecursivelyEnabled(localizedGRDDL, true);
			// Enabling the group recursively also enables Edit and Remove, so this resets them to
			// match the current selection.
			setLocalizedGRDDLButtons();
		}
		else {
			setRecursivelyEnabled(localizedGRDDL, false);
		}
		updateStatus();
	}

	/**
	 * Recurses into nested composites, so the inner button row follows the group state as well.
	 */
	private void setRecursivelyEnabled(Composite c, boolean enabled) {
		if (c != null) {
			c.setEnabled(enabled);
			Control [] children = c.getChildren();
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					Control child = children[i];
					if (child != null) {
						if (child instanceof Composite)
							setRecursivelyEnabled((Composite) child, enabled);
						else
							child.setEnabled(enabled);
					}
				}
			}
		}
	}
	
}
