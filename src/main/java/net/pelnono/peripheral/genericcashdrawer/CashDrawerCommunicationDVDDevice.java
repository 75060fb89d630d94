package net.pelnono.peripheral.genericcashdrawer;

import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;

/**
 * This implementation of the generic cashdrawer communication uses the
 * DVD disk drive as cashdrawer. The tool "nircmd.exe" is used to open (eject)
 * the disk drive and to close (retract) the disk drive.
 */


public class CashDrawerCommunicationDVDDevice implements GenericCashDrawerCommunication  {
	
	private GenericCashDrawerSerialParams commParams;
	                                       
	private volatile boolean drawerOpen = false;
	
	private String nircmdLocation = "";
	

	public CashDrawerCommunicationDVDDevice( 
			GenericCashDrawerSerialParams commParams,
			String nircmdLocation ) {
		
		this.commParams = commParams;	
		this.nircmdLocation = nircmdLocation;
	}
	
	
	/**
	 * Inquires the cash drawer state.
	 * 
	 * @return state of cash drawer
	 * @throws JposException
	 */
	@Override
	public boolean getDrawerOpened( ) throws JposException {
		return drawerOpen;
	}

	
	/**
	 * Executes an open cash drawer command. The drive is closed again after
	 * five seconds.
	 * 
	 * @throws JposException
	 */
	@Override
	public void openDrawer() throws JposException {
		// Starts nircmd with the architecture string as the last argument and does not wait for it
		// to finish.
		ProcessBuilder process = new ProcessBuilder( nircmdLocation, "cdrom", "open", commParams.getArchitecture());
		
	    try {
			process.start();
		} 
	    catch (IOException e1) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not start " + nircmdLocation, e1);
		}
	    
	    // The flag follows the command sent, not the drive, so polling reports open only until the
	    // close below.
	    drawerOpen = true;
	    
	    try {
			// Blocks the caller for five seconds; an interrupt ends the wait early and the close
			// is sent at once.
			Thread.sleep( 5000 );
		} 
	    catch (InterruptedException e) {
			e.printStackTrace();
		}
		    		
		waitForDrawerClose( 0, 0, 0, 0 );
	}
	
	
	/**
	 * Sends the close command to the disk drive. The beep parameters are
	 * not used.
	 * 
	 * @throws JposException
	 */
	@Override
	public void waitForDrawerClose(
			int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
		
		// The beep parameters are ignored, and the flag is cleared as soon as the close command is
		// launched.
		ProcessBuilder process = new ProcessBuilder( nircmdLocation, "cdrom", "close", commParams.getArchitecture());
		
	    try {
			process.start();
			     
		} 
	    catch (IOException e1) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not start " + nircmdLocation, e1);
		}
	    
	    drawerOpen = false;
	}
}
