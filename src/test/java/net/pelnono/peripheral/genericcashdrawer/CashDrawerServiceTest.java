/*
 * Tests that drive the service end to end through a CashDrawer control and record every status
 * update and DirectIO event as a string in arrival order. Each test opens one logical name, and
 * the @After method closes the control again. Logical names missing from jpos.xml are made at run
 * time by copying a shipped entry and changing a single property. The trace and nircmd tests read
 * files under target/ that the configured devices write.
 */
package net.pelnono.peripheral.genericcashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

/**
 * Runs the service as an application does: through jpos.CashDrawer, the JavaPOS loader and the
 * shipped jpos.xml.
 */
public class CashDrawerServiceTest {

	private final CashDrawer drawer = new CashDrawer();
	/** "S1"/"S0" for status updates, "D<data> <object>" for DirectIO events, in arrival order */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The listeners are added only after the device is enabled, so an event delivered before that
	 * point does not appear in the list.
	 */
	private void open(String logicalName) throws JposException {
		drawer.open(logicalName);
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		drawer.addStatusUpdateListener(new StatusUpdateListener() {
			public void statusUpdateOccurred(StatusUpdateEvent e) {
				events.add("S" + e.getStatus());
			}
		});
		drawer.addDirectIOListener(new DirectIOListener() {
			public void directIOOccurred(DirectIOEvent e) {
				events.add("D" + e.getData() + " " + e.getObject());
			}
		});
	}

	/** Registers a copy of a shipped entry under a new name, with one property changed or removed. */
	private static void addEntry(String logicalName, String from, String key, String value) {
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		// The copy leaves the shipped entry unchanged, so later tests still see the original.
		JposEntry entry = ((SimpleEntry) registry.getJposEntry(from)).copy();
		entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, logicalName);
		// A null value removes the key; missingServiceClassOrEntryIsRefused relies on this to drop
		// serviceClass.
		if (value == null)
			entry.removeProperty(key);
		else
			entry.modifyPropertyValue(key, value);
		registry.addJposEntry(logicalName, entry);
	}

	private void waitForEvent(String event, long millis) throws InterruptedException {
		// Checks every 50 ms until the deadline, so 6500 ms allows about 130 checks. An event
		// recorded before the call passes at once because the whole list is searched.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			if (events.contains(event))
				return;
			Thread.sleep(50);
		}
		fail("no event " + event + " within " + millis + " ms; events: " + events);
	}

	private static String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(fileName).toPath()), "UTF-8");
	}

	@After
	public void closeDrawer() throws JposException {
		// Closing only a control that is still open keeps this from throwing after a test that
		// closed it itself or never opened it.
		if (drawer.getState() != JposConst.JPOS_S_CLOSED)
			drawer.close();
	}

	@Test
	public void simulatedDrawerOpensAndClosesByItself() throws Exception {
		open("SimDrawer");
		assertEquals("Generic Cash Drawer, simulated", drawer.getDeviceServiceDescription());
		// The JavaPOS version encoding is major*1000000 + minor*1000 + build, so 1005000 reads as
		// 1.5.0.
		assertEquals(1005000, drawer.getDeviceServiceVersion());
		assertEquals("Cashdrawer Simulation", drawer.getPhysicalDeviceName());
		assertEquals("Simulated cash drawer", drawer.getPhysicalDeviceDescription());

		drawer.openDrawer();
		assertTrue(drawer.getDrawerOpened());
		// openDrawer itself posts exactly one status update, S1, before it returns.
		assertEquals(Arrays.asList("S1"), events);

		// only the poll reads the drawer from here on
		waitForEvent("S0", 6500);
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void directIOOpensAndClosesAndRejectsOtherCommands() throws Exception {
		open("SimDrawer");
		drawer.directIO(1, new int[] { 7 }, "open");
		drawer.directIO(2, new int[] { 8 }, "close");
		// the poll may post the opened drawer's status update in between
		List<String> directIO = new ArrayList<String>(events);
		directIO.remove("S1");
		assertEquals(Arrays.asList("D7 open", "D8 close"), directIO);
		try {
			drawer.directIO(3, new int[] { 9 }, "other");
			fail("command 3 accepted");
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		}
	}

	@Test
	public void frozenEventsAreHeldAndDeliveredInOrder() throws Exception {
		open("SimDrawer");
		drawer.setFreezeEvents(true);
		drawer.directIO(2, new int[] { 1 }, "first");
		drawer.directIO(2, new int[] { 2 }, "second");
		// While events are frozen, neither DirectIO event reaches a listener.
		assertEquals(Collections.emptyList(), events);
		drawer.setFreezeEvents(false);
		// Asserted right after unfreezing, so both held events must be delivered, in order, before
		// setFreezeEvents returns.
		assertEquals(Arrays.asList("D1 first", "D2 second"), events);
	}

	@Test
	public void tracingWritesTheCallsAndRejectsAnUnknownLevel() throws Exception {
		// Deleting the trace first makes sure the assertions below only see lines written in this
		// run.
		new File("target/SimDrawer.trace").delete();
		open("SimDrawer");
		drawer.openDrawer();
		String trace = read("target/SimDrawer.trace");
		assertTrue(trace, trace.contains("[CashDrawerController->open]  Device SimDrawer uses CashDrawerCommunicationSimulator"));
		assertTrue(trace, trace.contains("[CashDrawerController->openDrawer] Send command to open drawer."));
		assertFalse(trace, trace.contains("Invalid tracing level"));
		drawer.close();

		addEntry("TraceLevelDrawer", "SimDrawer", "tracingLevel", "TRACE");
		open("TraceLevelDrawer");
		// The copied entry keeps the same trace file, so the rejected level is reported in
		// target/SimDrawer.trace.
		assertTrue(read("target/SimDrawer.trace").contains("Invalid tracing level: TRACE"));
	}

	@Test
	public void dvdDriveOpensAndClosesThroughNircmd() throws Exception {
		File record = new File("target/nircmd.log");
		record.delete();
		open("DvdDrawer");
		long start = System.currentTimeMillis();
		drawer.openDrawer();
		// On this device openDrawer takes at least 5 s, and the drawer then already reads as
		// closed.
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertFalse(drawer.getDrawerOpened());
		drawer.waitForDrawerClose(0, 0, 0, 0);
		// Waits up to 40 × 50 ms = 2 s for the log to reach three lines.
		for (int i = 0; i < 40 && read(record.getPath()).split("\n").length < 3; i++)
			Thread.sleep(50);
		// Expects one open command and two close commands.
		assertEquals("cdrom open Skylake\ncdrom close Skylake\ncdrom close Skylake\n", read(record.getPath()));
	}

	@Test
	public void portDrawerOpensAndCloses() throws Exception {
		open("SangoDrawer");
		drawer.openDrawer();
		assertTrue(drawer.getDrawerOpened());
		waitForEvent("S1", 1500);
		drawer.waitForDrawerClose(0, 0, 0, 0);
		assertFalse(drawer.getDrawerOpened());
		waitForEvent("S0", 1500);
	}

	@Test
	public void portDrawerThatDoesNotOpenFails() throws Exception {
		// With the "open" property set to "1", the drawer never reports open after the kick.
		addEntry("NoKickDrawer", "SangoDrawer", "open", "1");
		open("NoKickDrawer");
		try {
			drawer.openDrawer();
			fail("drawer reported open");
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
			assertEquals("No response from Cashdrawer", e.getMessage());
		}
	}

	@Test
	public void checkHealthSetsItsText() throws Exception {
		open("SimDrawer");
		drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("No health check implemented.", drawer.getCheckHealthText());
	}

	@Test
	public void unknownDeviceTypeLeavesNoDevice() throws Exception {
		addEntry("UnknownTypeDrawer", "SimDrawer", "physicalDeviceType", "CashDrawerCommunicationOther");
		open("UnknownTypeDrawer");
		drawer.openDrawer();
		// with a device, the poll would report the opened drawer within a second
		Thread.sleep(1500);
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void missingServiceClassOrEntryIsRefused() throws Exception {
		addEntry("NoServiceClassDrawer", "SimDrawer", "serviceClass", null);
		addEntry("NoSuchClassDrawer", "SimDrawer", "serviceClass", "net.pelnono.peripheral.genericcashdrawer.NoSuchController");
		for (String logicalName : new String[] { "NoServiceClassDrawer", "NoSuchClassDrawer" }) {
			try {
				drawer.open(logicalName);
				fail(logicalName + " opened");
			} catch (JposException e) {
				assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
			}
		}
		try {
			// Calls the service directly with a logical name that has no registry entry, which
			// must give JPOS_E_NOEXIST.
			new CashDrawerController().open("NoSuchDrawer", null);
			fail("name without entry accepted");
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOEXIST, e.getErrorCode());
		}
	}
}
