package net.pelnono.peripheral.genericcashdrawer;

/**
 * This is the interface for a generic device using the serial port.
 *
 */
public interface GenericCashDrawerSerial {

	/**
	 * Open a serial port
	 * 
	 * @param deviceName
	 *            Name of the device to use.
	 * @param maxWaitBytes
	 *            Number of bytes to wait for
	 * @param commParams
	 *            Serial parameters
	 * @return Returns an error code
	 */
	public int open(String deviceName, int maxWaitBytes, GenericCashDrawerSerialParams commParams);
	
	
	/**
	 * Closes an open serial port
	 * 
	 * @return Returns an error code
	 */
	public int close();
	
	
	/**
	 * Sets the enabled state of the device.
	 * 
	 * @param deviceEnabled
	 *            New enabled state
	 */
	public void setDeviceEnabled(boolean deviceEnabled);
	
	
	/**
	 * Read the state of the drawer
	 * @param memoryAddress
	 *            Address to read the state from
	 * @return Returns the state as a CashDrawerState
	 */
	public CashDrawerState readState(long memoryAddress);
	
	
	/**
	 * Set the state of the drawer.
	 * 
	 * @param state
	 *            New state of the cash drawer
	 */
	public void setDrawerState(CashDrawerState state);
	
	
	/**
	 * Sets the tracer object to be used with the implementation.
	 * 
	 * @param tracer
	 *            Current tracer instance
	 */
	public void setTracerInstance(Tracer tracer);
}
