package net.pelnono.peripheral.genericcashdrawer;

import jpos.JposException;

/**
 * This interface has the definition for controlling a connected cash drawer.
 * 
 *
 */
public interface GenericCashDrawerCommunication {

	/**
	 * Method for reading the cash drawer state.
	 * 
	 * @return Returns true if cash drawer is open.
	 * @throws JposException Thrown
	 */
	public boolean getDrawerOpened() throws JposException;
	
	/**
	 * Method for opening the cash drawer.
	 * 
	 * @throws JposException Thrown
	 */
	public void openDrawer() throws JposException;
	
	/**
	 * Method for closing the cash drawer.
	 * 
	 * @throws JposException Thrown
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException;
}
