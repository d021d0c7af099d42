/*
 * Launches the application once for the class in online mode and runs checks of WorkbenchChecks
 * through call, so they execute in the program's own class loader. The ContentScraper tests
 * instead call it directly against the local page server. Before launch, the kernel setting for
 * ignoring ICMP echo is saved and set to ignore; the saved bytes are written back after the class.
 */
package com.lanronia.talon.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanronia.sqlengine.framework.StorageAlloc;

/**
 * The program started with the company's, the vendor's and the probe's hosts resolving here, on a
 * machine that answers no echo requests, as where echo traffic is blocked.
 * Tests run in name order: workbenchClose... closes the workbench, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineWorkbenchTest extends WorkbenchTestCase {

	private static final String PAGE = "http://www.company.example/UIFiles/tabs/rapiddbextractor-";
	/**
	 * Writing "1" to this Linux proc setting makes the host ignore echo requests.
	 */
	private static final Path ECHO = Paths.get("/proc/sys/net/ipv4/icmp_echo_ignore_all");
	private static byte[] echo;

	@BeforeClass
	public static void start() throws Throwable {
		// The old value is read first so answerEcho can restore it exactly.
		echo = Files.readAllBytes(ECHO);
		Files.write(ECHO, "1".getBytes());
		launch(true);
	}

	@AfterClass
	public static void answerEcho() throws Exception {
		Files.write(ECHO, echo);
	}

	@Test
	public void actionsOpenTheirWebPagesAndMarkThemVisited() throws Throwable {
		call("actions", true);
	}

	@Test
	public void autoDiscoverNamesTheServerThatAnswersOrStopsAtNo() throws Throwable {
		call("autoDiscover");
	}

	@Test
	public void communityOpensItsPageOnline() throws Throwable {
		call("community", true);
	}

	@Test
	public void configurerResolvesVariables() throws Throwable {
		call("configurerVariables");
	}

	@Test
	public void contentScraperReadsThePageDate() throws Exception {
		// The levelup page is served with DATE and parsed with the same pattern; a page without a
		// date tag and a port where nothing listens both yield null.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse(WorkbenchChecks.DATE), ContentScraper.getDateFromWebResponse(PAGE + "levelup.htm"));
		WorkbenchChecks.writePage("undated", null);
		assertNull(ContentScraper.getDateFromWebResponse(PAGE + "undated.htm"));
		assertNull(ContentScraper.getDateFromWebResponse("http://127.0.0.1:1/"));
	}

	@Test
	public void contentScraperMainComparesWithThePage() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured by swapping System.out, which is restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed));
		try {
			ContentScraper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only the trimmed printed text is checked, so a trailing newline does not matter.
		assertEquals("-1", printed.toString().trim());
	}

	@Test
	public void dataFolderIsTheWorkspaceLocation() throws Throwable {
		// data is the instance area passed at launch; the check compares its canonical path with
		// what the advisor reports.
		call("workspaceLocation", data.getCanonicalPath());
	}

	@Test
	public void preferenceTreeHasNoSpellingPage() throws Throwable {
		call("preferenceTree");
	}

	@Test
	public void updateIconsFollowDatesAndVisits() throws Throwable {
		call("updateIcons");
	}

	@Test
	public void welcomePageIsUpInThePerspective() throws Throwable {
		call("perspectiveAndWelcome");
		call("welcomeStylesheet", true);
	}

	@Test
	public void workbenchCloseEndsTheApplicationAndCleansUp() throws Throwable {
		// The value set here must reach the preferences file when the workbench closes, as checked
		// at the end.
		call("setConfigurationValue", "closeCheck", "kept");
		// Leaves a cache file open, which the temp directory check below expects shutdown to have
		// removed.
		new StorageAlloc(1).startUsingCacheFile();
		close();
		// close joins the application thread, whose EclipseStarter.run result is exitCode; zero is
		// a normal exit.
		assertEquals(Integer.valueOf(0), exitCode);
		assertTrue(new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("sqlengine-cblock-")).length == 0);
		// The plugin's preferences are stored in its prefs file under the instance area's
		// metadata.
		File preferences = new File(data, ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.lanronia.talon.rcp.prefs");
		assertTrue(new String(Files.readAllBytes(preferences.toPath())).contains("closeCheck=kept"));
	}
}
