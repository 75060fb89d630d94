package net.pelnono.peripheral.genericcashdrawer;

import jpos.JposConst;
import jpos.JposException;

/**
 * This class implements the communication with an AURES Sango cash drawer
 * via port I/O.
 *
 */
public class CashDrawerCommunicationAuresSango implements GenericCashDrawerCommunication {
	private boolean is64BitArchitecture;

	/**
	 * Communication parameters of the cash drawer
	 */
	private GenericCashDrawerSerialParams commParams;
	
	
	public CashDrawerCommunicationAuresSango(GenericCashDrawerSerialParams commParams) {
		super();
		this.commParams = commParams;
		// The bitness of the JVM decides which native library is used, because a JVM can only load
		// a library built for its own bitness.
		is64BitArchitecture = System.getProperty("sun.arch.data.model").equals("64");
	}

	
	
	@Override
	public boolean getDrawerOpened() throws JposException {
		int processorData;
		if (is64BitArchitecture) {
			processorData = Jna64.lib.Inp32(commParams.getMemoryAddressOfCashdrawerData());
		} else {
			processorData = Jna32.lib.Inp32(commParams.getMemoryAddressOfCashdrawerData());
		}
		// The value of the state bit, 0 or 1, is compared with the configured open value.
		int current = processorData >> commParams.getPositionOfStateBit() & 1;
		if (commParams.getStateBitForOpenDrawer() == current) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void openDrawer()
			throws JposException {
		if (is64BitArchitecture) {
			Jna64.lib.Out32(commParams.getMemoryAddressOfCashdrawerData(), commParams.getOpenCommand());
		} else {
			Jna32.lib.Out32(commParams.getMemoryAddressOfCashdrawerData(), commParams.getOpenCommand());
		}
		// The state is read back right after the write, and if the drawer does not report open,
		// the call fails with JPOS_E_FAILURE.
		if (!getDrawerOpened()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "No response from Cashdrawer");
		}
	}
	
	@Override
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)
			throws JposException {
		// Send the close command; the beep parameters are not used
		if (is64BitArchitecture) {
			// This only writes the close command and returns at once; it does not wait for the
			// drawer.
			Jna64.lib.Out32(commParams.getMemoryAddressOfCashdrawerData(), commParams.getCloseCommand());
		} else {
			Jna32.lib.Out32(commParams.getMemoryAddressOfCashdrawerData(), commParams.getCloseCommand());
		}		
	}
}
