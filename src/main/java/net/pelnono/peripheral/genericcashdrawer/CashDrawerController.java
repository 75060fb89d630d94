/*
 * Implements a JavaPOS cash drawer service. open() reads the logical device's entry from the
 * JavaPOS registry and fills one shared parameter object. It then picks a communication layer
 * (simulator, DVD device or Sango) from physicalDeviceName and physicalDeviceType, creates the
 * event helper and starts a one-second polling timer. Each timer tick calls getDrawerOpened, which
 * asks the layer and posts a StatusUpdateEvent only when the state differs from the previous
 * reading. openDrawer, waitForDrawerClose and directIO forward to the layer; claim starts the
 * timer and close/deleteInstance stop it. open must run first, because eventHelper and
 * protocolLayer stay null until it does.
 */
package net.pelnono.peripheral.genericcashdrawer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService15;
import jpos.services.EventCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main base class of the AURES Generic Cash Drawer service. It 
 * implements the CashDrawerService15 interface which is really a JavaPOS 
 * interface. It provides the interfaces between the transactional layer 
 * (e.g. POS enterprise application) and the physical device. The communication
 * with the physical device is implemented in supplementary software components.
 * 
 * Configuration and behavior are controlled by the properties of the 
 * JavaPOS configuration file.
 */

public class CashDrawerController implements CashDrawerService15, JposConst, ActionListener {
	protected static final Logger LOGGER = LoggerFactory.getLogger(CashDrawerController.class);

	private final static int VERSION_NUMBER = 1005000; // 1.5.0-00
	/**
	 * In open() the {?} placeholder is replaced by VERSION_NUMBER, giving "version 1005000" in the
	 * default description.
	 */
	private final static String GENERIC_CASHDRAWER_INFO = "Generic Cash Drawer, version {?}, (c) 2019 Example Vendor Ltd";
	private final static String DEFAULT_PHYSICAL_DEVICE_NAME = "AURES Sango";
	private final static String DEFAULT_PHYSICAL_DESCRIPTION = "AURES Sango Serial Cash Drawer";

	/**
	 * These four defaults apply only on the Sango path, when the open, close, state_bit_position
	 * or state_bit_for_open properties are missing or fail to parse.
	 */
	private final static byte DEFAULT_OPEN_COMMAND = 16;
	private final static byte DEFAULT_CLOSE_COMMAND = 0;
	private final static int DEFAULT_POSITION_OF_STATE_BIT = 3;
	private final static int DEFAULT_STATE_BIT_FOR_OPEN = 1;

	/**
	 * Besides being passed to the layers, the architecture chooses the Sango memory address in
	 * open(): exactly "Skylake" gives 1154, and anything else gives 1164.
	 */
	private final static String DEFAULT_ARCHITECTURE = "Skylake";

	private int deviceServiceVersion = VERSION_NUMBER;
	private String strDeviceServiceDescr = "";

	private String strPhysicalDeviceDescription = "";
	private String strPhysicalDeviceName = "";
	private String strPhysicalDeviceType = "";

	private boolean blnIsTracing = false;

	private GenericCashDrawerSerialParams commParams = null;

	private Tracer tracer = null;

	private String strCheckHealth = "";

	private GenericCashDrawerCommunication protocolLayer = null;

	private EventCallbacks ecb;
	private JposEventThread eventHelper;
	/**
	 * Post-incremented for each DirectIO event, so events are numbered 0, 1, 2, … for the life of
	 * this instance.
	 */
	private int syncCounter;
	private DirectIOEvent dio;
	private StatusUpdateEvent sue;

	private Timer statusPoll;
	/**
	 * Starts false. A first poll that finds the drawer closed posts nothing, while one that finds
	 * it open posts DRAWEROPEN.
	 */
	private boolean lastStatus;

	public String getCheckHealthText() throws JposException {
		return strCheckHealth;
	}

	public boolean getClaimed() throws JposException {
		return true;
	}

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

	}

	public boolean getDeviceEnabled() throws JposException {
		return true;
	}

	public String getDeviceServiceDescription() throws JposException {
		return strDeviceServiceDescr;
	}

	public int getDeviceServiceVersion() throws JposException {
		return deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		return false;
	}

	/**
	 * eventHelper exists only after open(). While frozen, events are queued in the helper;
	 * unfreezing fires the queued events in order.
	 */
	public void setFreezeEvents(boolean flag) throws JposException {
		if (flag)
			eventHelper.suspend();
		else
			eventHelper.resume();
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return this.strPhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return this.strPhysicalDeviceName;
	}

	public int getState() throws JposException {
		return 0;
	}

	/**
	 * The Swing timer is created once, with a 1000 ms period and this class as its listener. Later
	 * calls only restart it if it is stopped, so repeated claim/open never create a second timer.
	 * Ticks run on the AWT event dispatch thread.
	 */
	private void startTimer() {
		LOGGER.debug("startTimer");
		if (statusPoll == null) {
			statusPoll = new Timer(1000, this);
			statusPoll.start();
		}else {
			if(!statusPoll.isRunning())
				statusPoll.restart();
		}
	}

	private void stopTimer() {
		LOGGER.debug("stopTimer");
		// The null check covers close() or deleteInstance() being called before any timer was
		// created.
		if (statusPoll != null) {
			statusPoll.stop();
		}
	}

	// discrete interface for CashDrawerService15
	public void claim(int pTimeout) throws JposException {
		startTimer();
	}

	public void close() throws JposException {
		stopTimer();
	}

	public void checkHealth(int levelOrdinal) throws JposException {

		strCheckHealth = "No health check implemented.";
	}

	/**
	 * The command is matched against CashDrawerState ordinals; any other value throws
	 * JPOS_E_ILLEGAL. data[0] becomes the event's data, so data needs at least one element. The
	 * event is posted only after the layer call returns, so a blocking layer delays it.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {

		if (command == CashDrawerState.CASHDRAWER_OPEN.ordinal()) {

			openDrawer();

			dio = new DirectIOEvent(this, this.syncCounter++, data[0], object);
			this.eventHelper.postEvent(dio);
		}
		else if (command == CashDrawerState.CASHDRAWER_CLOSED .ordinal()) {

			waitForDrawerClose(0, 0, 0, 0);

			dio = new DirectIOEvent(this, this.syncCounter++, data[0], object);
			this.eventHelper.postEvent(dio);
		}
		else
			throw new JposException(JPOS_E_ILLEGAL, "Unrecognized DirectIO command");
	}
	
	/**
	 * Reading the configuration and choosing the layer happen on every call. The timer starts only
	 * if a layer was chosen.
	 */
	public void open(String logicalName, EventCallbacks pEventCallbacks) throws JposException {
		String prefix = "[CashDrawerController->open]";
		this.ecb = pEventCallbacks;

		// Obtain the Property Settings
		JposEntryRegistry entryRegistry = JposServiceLoader.getManager().getEntryRegistry();
		if (entryRegistry == null) {
			writeTrace(prefix, " Could not find configuration for " + logicalName + " in registry");
			throw new JposException(JPOS_E_NOSERVICE, " Could not find configuration for " + logicalName + " in registry");
		}

		JposEntry jposEntry = entryRegistry.getJposEntry(logicalName);
		if (jposEntry == null) {
			writeTrace(prefix, " Device configuration for " + logicalName + " not found");
			throw new JposException(JPOS_E_NOEXIST, " Device configuration for " + logicalName + " not found");
		}

		// Before accessing the property set, check the tracing Mode
		setTracingMode(jposEntry);

		// commParams is a central object to define the behavior of the service
		if (commParams == null) {
			// Created only once. A repeated open() reuses and overwrites the same object, which
			// the existing layer may still hold.
			commParams = new GenericCashDrawerSerialParams();
		}

		// configuration from the configuration file:
		strDeviceServiceDescr = getStringForKey(jposEntry, "productDescription",
				GENERIC_CASHDRAWER_INFO.replaceFirst("\\{\\?\\}", String.valueOf(VERSION_NUMBER)));
		strPhysicalDeviceName = getStringForKey(jposEntry, "physicalDeviceName", DEFAULT_PHYSICAL_DEVICE_NAME);
		strPhysicalDeviceDescription = getStringForKey(jposEntry, "physicalDeviceDescription",
				DEFAULT_PHYSICAL_DESCRIPTION);
		strPhysicalDeviceType = getStringForKey(jposEntry, "physicalDeviceType", "not set");
		
		LOGGER.info("configuration:");
		LOGGER.info("\tphysicalDeviceName='{}'",strPhysicalDeviceName);
		LOGGER.info("\tphysicalDeviceDescription='{}'",strPhysicalDeviceDescription);
		LOGGER.info("\tphysicalDeviceType='{}'",strPhysicalDeviceType);

		// The architecture picks the Sango port and is the DVD device's last nircmd argument.
		commParams.setArchitecture( getStringForKey(jposEntry, "architecture", DEFAULT_ARCHITECTURE) );

		// Both names must match exactly, case-sensitively. If the name is "Cashdrawer Simulation"
		// but the type is unknown, protocolLayer is not assigned (it stays null on a first open).
		// In that case only an error is logged, no timer starts, and openDrawer/waitForDrawerClose
		// do nothing.
		if (this.strPhysicalDeviceName.equals("Cashdrawer Simulation")) {		
			if (	strPhysicalDeviceType.equals("CashDrawerCommunicationSimulator")) {
				writeTrace(prefix, " Device " + logicalName + " uses CashDrawerCommunicationSimulator");
				protocolLayer = new CashDrawerCommunicationSimulator(commParams);
			} 
			else if(strPhysicalDeviceType.equals("CashDrawerCommunicationDVDDevice")) {
				writeTrace(prefix, " Device " + logicalName + " uses CashDrawerCommunicationDVDDevice");
				protocolLayer = new CashDrawerCommunicationDVDDevice(
						commParams,
						getStringForKey(jposEntry, "nircmd_location", ""));
			}
			else
				LOGGER.error("invalid configuration: physicalDeviceType='{}'. Should be 'CashDrawerCommunicationSimulator' or 'CashDrawerCommunicationDVDDevice'", strPhysicalDeviceType);
		}
		else {
			// in case of Sango the communication parameters need to be set, too:
			
			if( commParams.getArchitecture().equals("Skylake") ) {
				commParams.setMemoryAddressOfCashdrawerData(1154);
			}
			else {
				commParams.setMemoryAddressOfCashdrawerData(1164);
			}
			
			// Byte.parseByte accepts only -128..127. A value such as "200" fails and silently
			// falls back to the default.
			commParams.setOpenCommand(getByteForKey(jposEntry, "open", DEFAULT_OPEN_COMMAND));
			commParams.setCloseCommand(getByteForKey(jposEntry, "close", DEFAULT_CLOSE_COMMAND));

			commParams.setPositionOfStateBit(
					getIntegerForKey(jposEntry, "state_bit_position", DEFAULT_POSITION_OF_STATE_BIT));
			commParams.setStateBitForOpenDrawer(
					getIntegerForKey(jposEntry, "state_bit_for_open", DEFAULT_STATE_BIT_FOR_OPEN));

			writeTrace(prefix, " Device " + logicalName + " uses CashDrawerCommunicationAuresSango");
			protocolLayer = new CashDrawerCommunicationAuresSango(commParams);
		}
		
		// Rebuilt on each open with the callbacks just passed in, which drops any events queued in
		// the previous helper.
		eventHelper = new JposEventThread(this.ecb);

		// As soon as a communication path is established, this path should be 
		// continuously observed to recognize e.g. an open drawer by somebody starting 
		// by mechanical force. So the timer for cyclic read operations is started:
		if (this.protocolLayer != null)
			this.startTimer();
	}

	/**
	 * The tracer is set only if "tracing" equals "true" (any case), tracingOutputFile is non-empty
	 * and the Tracer constructor does not throw; otherwise it stays null. An unknown tracingLevel
	 * is reported through writeTrace, and the tracer keeps whatever level it starts with.
	 */
	private void setTracingMode(JposEntry jposEntry) {
		String prefix = "[CashDrawerController->setTracingMode]";
		tracer = null;

		boolean tracingDesired = getStringForKey(jposEntry, "tracing", "false").equalsIgnoreCase("true");

		if (tracingDesired) {
			String tracingOutputFile = getStringForKey(jposEntry, "tracingOutputFile", "");
			if (!tracingOutputFile.equals("")) {
				try {
					tracer = new Tracer(tracingOutputFile);
				} catch (Exception genEx) {
					tracer = null;
				}
			}
		}

		blnIsTracing = tracer != null;

		if (blnIsTracing) {
			String tracingLevel = getStringForKey(jposEntry, "tracingLevel", "INFO");
			if (tracingLevel.equals("DEBUG")) {
				tracer.setTraceLevel(Tracer.LEVEL_DEBUG);
			} else if (tracingLevel.equals("INFO")) {
				tracer.setTraceLevel(Tracer.LEVEL_INFO);				
			} else {
				writeTrace(prefix, "Invalid tracing level: " + tracingLevel + "; Accepted values INFO/DEBUG");
			}
		}
	}

	/**
	 * Any failure, such as a non-String value or "abc", is swallowed and gives the default. For
	 * example, "3" returns 3 and "x3" returns defaultValue.
	 */
	private int getIntegerForKey(JposEntry entry, String key, int defaultValue) {
		if (entry.hasPropertyWithName(key)) {
			Object val = entry.getPropertyValue(key);
			if (val != null) {
				try {
					return Integer.parseInt((String) val);
				} catch (Exception e) {
				}
			}
		}
		return defaultValue;
	}

	private byte getByteForKey(JposEntry entry, String key, byte defaultValue) {
		if (entry.hasPropertyWithName(key)) {
			Object val = entry.getPropertyValue(key);
			if (val != null) {
				try {
					return Byte.parseByte((String) val);
				} catch (Exception e) {
				}
			}
		}
		return defaultValue;
	}

	/**
	 * A present, non-null value is returned unchanged, so an empty string overrides the default
	 * rather than falling back to it.
	 */
	private String getStringForKey(JposEntry entry, String key, String defaultValue) {
		if (entry.hasPropertyWithName(key)) {
			String val = (String) entry.getPropertyValue(key);
			if (val != null) {
				return val;
			}
		}
		return defaultValue;
	}

	public void release() throws JposException {
		String prefix = "[CashDrawerController->release]";
		writeTrace(prefix, " not implemented");
	}

	public boolean getCapStatus() throws JposException {
		String prefix = "[CashDrawerController->getCapStatus]";
		writeTrace(prefix, " false");
		return false;
	}

	/**
	 * Does edge detection against lastStatus, which is shared by timer ticks and direct callers.
	 * For example, readings false→true post DRAWEROPEN, true→true post nothing, and true→false
	 * post DRAWERCLOSED. Requires open() to have set protocolLayer and eventHelper.
	 */
	public boolean getDrawerOpened() throws JposException {
		String prefix = "[CashDrawerController->getDrawerOpened]";
		writeTrace(prefix, "Send command to read the current cash drawer state and send event.");
		boolean res = this.protocolLayer.getDrawerOpened();
		writeTrace(prefix, "cash drawer state: open=" + res);

		if (lastStatus != res) {
			// status 1: drawer open, status 0: drawer closed
			if (res) {
				sue = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWEROPEN);
				this.eventHelper.postEvent(sue);
			} else {
				sue = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWERCLOSED);
				this.eventHelper.postEvent(sue);
			}
		}
		// Updated after posting, so the next call compares against this reading.
		lastStatus = res;

		return res;
	}

	public void openDrawer() throws JposException {
		String prefix = "[CashDrawerController->openDrawer]";
		writeTrace(prefix, "Send command to open drawer.");

		// With no layer configured, the call returns without any effect or error.
		if (this.protocolLayer != null)
			this.protocolLayer.openDrawer();
	}

	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)
			throws JposException {
		String prefix = "[CashDrawerController->waitForDrawerClose]";
		writeTrace(prefix, "Send command to close drawer.");

		if (this.protocolLayer != null)
			this.protocolLayer.waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay);
	}

	private void writeTrace(String prefix, String message) {
		// Always logs at trace level. It also writes to the file tracer when tracing was
		// configured in open().
		LOGGER.trace("{}{}",prefix,message);
		if (tracer == null)
			return;
		tracer.write(prefix, message);
	}

	public int getCapPowerReporting() throws JposException {
		String prefix = "[CashDrawerController->getCapPowerReporting]";
		writeTrace(prefix, "not implemented!");
		return JPOS_PR_NONE;
	}

	public int getPowerNotify() throws JposException {
		String prefix = "[CashDrawerController->getPowerNotify]";
		writeTrace(prefix, "not implemented!");
		return JPOS_PN_DISABLED;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		String prefix = "[CashDrawerController->setPowerNotify]";
		writeTrace(prefix, "not implemented!");
	}

	public int getPowerState() throws JposException {
		String prefix = "[CashDrawerController->getPowerState]";
		writeTrace(prefix, "not implemented!");
		return 0;
	}

	public void deleteInstance() throws JposException {
		String prefix = "[CashDrawerController->deleteInstance]";
		writeTrace(prefix, "not implemented!");
		// Stops the polling so the timer no longer calls into this instance.
		stopTimer();
	}

	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		String prefix = "[CashDrawerController->getCapStatusMultiDrawerDetect]";
		writeTrace(prefix, "not implemented!");
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		LOGGER.debug("Timer.actionPerformed");
		if (this.protocolLayer != null) {
			try {
				this.getDrawerOpened();
			} catch (JposException e1) {
				LOGGER.error("actionPerformed: exception ignored! ->", e1);				
			}
		}
	}

}
