/*
 * Static checks that WorkbenchTestCase calls by name, through reflection on this class as loaded
 * by the program's bundle, so they see the running program's classes and preferences. Most checks
 * hop onto the display thread through ui, poll with waitFor, and find widgets by walking every
 * shell with controls. The page checks rely on files that writePage puts under PAGES_DIR, which
 * the test server serves. The action checks read the first line of the file named by BROWSER_LOG
 * to learn what URL the browser received.
 */
package com.lanronia.talon.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ViewIntroAdapterPart;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.config.IntroURLFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.lanronia.talon.core.support.ETConfigurationManager;
import com.lanronia.talon.datasource.explorer.ui.actions.InitialAutoDiscover;

/**
 * Checks that run inside the running program (loaded through its bundle by WorkbenchTestCase).
 */
public class WorkbenchChecks {

	/**
	 * Built from the basedir system property; WorkbenchTestCase also uses this directory as the
	 * page server's root.
	 */
	static final File PAGES_DIR = new File(System.getProperty("basedir"), "target/pages");
	static final String[] PAGES = { "levelup", "resources", "morefreetools", "community" };
	static final String DATE = "2016-08-01";
	/**
	 * Ids of the update icons in display order; welcomeStylesheet and updateIcons expect each of
	 * them.
	 */
	static final List<String> ICONS = Arrays.asList("levelup-duck-fullmode-updated", "resource-duck-fullmode-updated",
			"freetools-duck-fullmode-updated", "community-duck-fullmode-updated");
	static final String DISCOVER_TITLE = "Find database servers";

	/** Serves a company page, with its date tag when date is not null. */
	public static void writePage(String name, String date) throws IOException {
		// The file path mirrors the request path, so the server answers a request for
		// rapiddbextractor-name.htm under UIFiles/tabs with this file.
		File page = new File(PAGES_DIR, "UIFiles/tabs/rapiddbextractor-" + name + ".htm");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), ("<html><head><title>" + name + "</title>"
				+ (date == null ? "" : "<meta name=\"date\" content=\"" + date + "\" scheme=\"YYYY-MM-DD\">")
				+ "</head><body></body></html>").getBytes());
	}

	public static void waitForWelcomePage() throws Exception {
		// Waits up to sixty seconds for the workbench to run and its browser to show text
		// containing "duck", which every icon id has.
		waitFor(60, () -> PlatformUI.isWorkbenchRunning() && ui(() -> welcomePage().contains("duck")));
	}

	public static void perspectiveAndWelcome() {
		IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		assertEquals("com.lanronia.talon.ETTalonPerspective", page.getPerspective().getId());
		// getView(false) does not create the view, so an intro view that was never shown yields
		// null and fails the check.
		assertTrue(ui(() -> page.findViewReference("org.eclipse.ui.internal.introview").getView(false)) instanceof ViewIntroAdapterPart);
	}

	public static void preferenceTree() {
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		String textEditors = "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Editors/org.eclipse.ui.preferencePages.GeneralTextEditor";
		// The text editor page must exist, so the null below means only the spelling child was
		// removed, not the whole branch.
		assertNotNull(manager.find(textEditors));
		assertNull(manager.find(textEditors + "/org.eclipse.ui.editors.preferencePages.Spelling"));
		// The page is contributed, so preWindowOpen removed it.
		assertTrue(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages"))
				.anyMatch(page -> "org.eclipse.ui.editors.preferencePages.Spelling".equals(page.getAttribute("id"))));
	}

	public static void workspaceLocation(String data) throws Exception {
		// Reads the advisor from IDEWorkbenchAdvisor's static field, which is made accessible
		// first.
		Field advisor = IDEWorkbenchAdvisor.class.getDeclaredField("workbenchAdvisor");
		advisor.setAccessible(true);
		assertEquals(data, ((ETWorkbenchAdvisor) advisor.get(null)).getWorkspaceLocation());
	}

	public static void welcomeStylesheet(boolean online) {
		String page = ui(() -> welcomePage());
		// Exactly one of the two stylesheets must appear, chosen by whether the hosts resolve.
		assertTrue(page.contains(online ? "root_internet.css" : "root_no_internet.css"));
		assertFalse(page.contains(online ? "root_no_internet.css" : "root_internet.css"));
		for (String icon : ICONS)
			assertTrue(icon, page.contains(icon));
	}

	public static void configurerVariables() {
		CustomRSDIntroConfigurer configurer = new CustomRSDIntroConfigurer();
		assertEquals("../css/root_internet.css", configurer.getVariable("ROOT_CSS"));
		assertEquals("levelup-duck-fullmode-1", configurer.getVariable("LEVEL_UP"));
		assertEquals("test.html", configurer.getVariable("HTML_SRC"));
		assertNull(configurer.getVariable("UNKNOWN"));
	}

	public static void updateIcons() throws Exception {
		IPreferenceStore store = PrefUtil.getAPIPreferenceStore();
		// Resetting the dates and visited flags to their defaults makes every icon show as updated
		// at first.
		for (String icon : ICONS)
			store.setToDefault("date-" + icon);
		for (String visited : new String[] { ETMessages.ETRCPLevelupVisited, ETMessages.ETRCPResourceVisited,
				ETMessages.ETRCPFreetoolsVisited, ETMessages.ETRCPCommunityVisited })
			store.setToDefault(visited);
		assertEquals(ICONS, icons());
		// Reading the icons stores the date each page reports, in the unpadded year-month-day form
		// this assertion shows.
		assertEquals("2016-8-1", store.getString("date-levelup-duck-fullmode-updated"));
		store.putValue(ETMessages.ETRCPLevelupVisited, "true");
		// A visited page loses its updated icon while its date is unchanged.
		assertFalse(icons().contains("levelup-duck-fullmode-updated"));
		writePage("levelup", "2016-09-01");
		// A newer date on the page brings the icon back even though the page was visited.
		assertTrue(icons().contains("levelup-duck-fullmode-updated"));
		store.setToDefault("date-resource-duck-fullmode-updated");
		writePage("resources", null);
		icons();
		// A page without a date tag leaves an empty stored date.
		assertEquals("", store.getString("date-resource-duck-fullmode-updated"));
		// Restores the dated pages for later checks.
		writePage("levelup", DATE);
		writePage("resources", DATE);
	}

	public static void actions(boolean online) throws Exception {
		String[][] actions = { { "LevelupAction", ETMessages.ETRCPLevelUpURL, ETMessages.ETRCPLevelupVisited, "levelup" },
				{ "ResourceAction", ETMessages.ETRCPResourceURL, ETMessages.ETRCPResourceVisited, "resources" },
				{ "FreeToolsAction", ETMessages.ETRCPFreeToolsURL, ETMessages.ETRCPFreetoolsVisited, "morefreetools" } };
		for (String[] action : actions) {
			// Column 0 is the action class, 1 its online URL, 2 its visited key and 3 the name of
			// its local page.
			String opened = runAction(action[0], action[2], 10);
			if (online) {
				assertEquals(action[1], opened);
			} else {
				// Offline, the action opens a local copy of its page from the intro content, and
				// that file must exist on disk.
				assertTrue(opened, opened.startsWith("file:") && opened.endsWith("/intro/content/RapidDatabaseExtractor-" + action[3] + ".htm"));
				assertTrue(new File(new URI(opened)).isFile());
			}
			// Online or offline, running the action marks it visited.
			assertEquals("true", PrefUtil.getAPIPreferenceStore().getString(action[2]));
		}
	}

	public static void community(boolean online) throws Exception {
		// Offline, the community action opens nothing, so a shorter three-second wait ends with
		// null and the visited flag stays empty.
		assertEquals(online ? ETMessages.ETRCPCommunityURL : null, runAction("CommunityAction", ETMessages.ETRCPCommunityVisited, online ? 10 : 3));
		assertEquals(online ? "true" : "", PrefUtil.getAPIPreferenceStore().getString(ETMessages.ETRCPCommunityVisited));
	}

	public static void autoDiscover() throws Exception {
		// A listener on port 1521 of the loopback address makes only the server that
		// confirmAutoDiscover pairs with that port answer; try-with-resources closes it before the
		// second round.
		try (ServerSocket oracle = new ServerSocket(1521, 1, InetAddress.getLoopbackAddress())) {
			// asyncExec keeps the test thread free, since the question dialog blocks the UI thread
			// in its own event loop.
			display().asyncExec(() -> new InitialAutoDiscover().confirmAutoDiscover());
			press("Yes");
			// The OK press returns the information dialog's text, which lists the servers that
			// answered.
			String found = press("OK");
			assertTrue(found, found.contains("Oracle"));
			assertFalse(found, found.contains("MySQL") || found.contains("PostgreSQL") || found.contains("SQL Server"));
		}
		display().asyncExec(() -> new InitialAutoDiscover().confirmAutoDiscover());
		press("No");
		// Two seconds give a dialog time to appear, if one were opened, before the shells are
		// checked.
		Thread.sleep(2000);
		assertFalse(ui(() -> Arrays.stream(display().getShells()).anyMatch(shell -> shell.getText().equals(DISCOVER_TITLE))));
	}

	public static void setConfigurationValue(String key, String value) {
		ETConfigurationManager.getPreferences().setValue(key, value);
		// Reads back through a fresh getPreferences call.
		assertEquals(value, ETConfigurationManager.getPreferences().getString(key));
	}

	public static void close() {
		ui(() -> PlatformUI.getWorkbench().close());
	}

	/** Runs an action through its intro URL, as a click on the welcome page does; returns the URL the browser got. */
	static String runAction(String action, String visitedKey, int seconds) throws Exception {
		// Clears the visited flag first, so the check sees the action set it again.
		PrefUtil.getAPIPreferenceStore().setToDefault(visitedKey);
		// The file named by BROWSER_LOG is expected to get the opened URL as its first line;
		// deleting it first makes a non-empty length mean a new launch.
		File log = new File(System.getenv("BROWSER_LOG"));
		log.delete();
		ui(() -> IntroURLFactory.createIntroURL("http://org.eclipse.ui.intro/runAction?pluginId=com.lanronia.talon.rcp&class=com.lanronia.talon.rcp.actions." + action).execute());
		// Returns null when nothing is written within the given seconds.
		return waitFor(seconds, () -> log.length() > 0) ? Files.readAllLines(log.toPath()).get(0) : null;
	}

	static List<String> icons() throws Exception {
		// An empty DOM element serves as the parent that UpdateNotifications fills; each child's
		// id names one icon.
		Element parent = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("div");
		new UpdateNotifications().createContent("updates", parent);
		List<String> ids = new ArrayList<>();
		for (Node icon = parent.getFirstChild(); icon != null; icon = icon.getNextSibling())
			ids.add(((Element) icon).getAttribute("id"));
		return ids;
	}

	/** Presses a button of the open dialog that has it, and returns the dialog's text. */
	static String press(String button) throws Exception {
		StringBuilder text = new StringBuilder();
		// Polls for up to ten seconds on the display thread, stopping at the first button whose
		// text, with mnemonic ampersands removed, matches.
		assertTrue(button, waitFor(10, () -> ui(() -> {
			for (Shell shell : display().getShells())
				for (Control control : controls(shell))
					if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(button)) {
						// Only the discovery dialogs may hold the button pressed here.
						assertEquals(DISCOVER_TITLE, shell.getText());
						for (Control label : controls(shell))
							text.append(label instanceof Label ? ((Label) label).getText() : "");
						// Later, since the dialog that the press may open runs its own event loop.
						display().asyncExec(() -> control.notifyListeners(SWT.Selection, null));
						return true;
					}
			return false;
		})));
		return text.toString();
	}

	/**
	 * Text of the first Browser found in any shell, or empty when none exists yet.
	 */
	static String welcomePage() {
		for (Shell shell : display().getShells())
			for (Control control : controls(shell))
				if (control instanceof Browser)
					return ((Browser) control).getText();
		return "";
	}

	/**
	 * Depth first, each parent before its children, so controls at every depth are returned.
	 */
	static List<Control> controls(Composite parent) {
		List<Control> controls = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite)
				controls.addAll(controls((Composite) child));
		}
		return controls;
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	static <T> T ui(Supplier<T> task) {
		// syncExec blocks until the task has run on the display thread; the list carries its
		// result out of the lambda.
		List<T> result = new ArrayList<>();
		display().syncExec(() -> result.add(task.get()));
		return result.get(0);
	}

	static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
		// Checks ten times a second, so seconds * 10 tries; after the last sleep it returns false
		// without checking again.
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
