/*
 * Simulates a cash drawer with no hardware, sharing one volatile open flag between threads.
 * openDrawer sets the flag, beeps and starts a worker thread. That thread sleeps a random time,
 * clears the flag and beeps again. getDrawerOpened only reads the flag, and waitForDrawerClose
 * only logs, so whoever polls the state sees the drawer close by itself.
 */
package net.pelnono.peripheral.genericcashdrawer;

import java.awt.Toolkit;
import java.util.Date;

import jpos.JposException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashDrawerCommunicationSimulator implements GenericCashDrawerCommunication {
	/**
	 * The logger is keyed to CashDrawerController, so simulator output appears under the
	 * controller's logger name.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(CashDrawerController.class);

	private GenericCashDrawerSerialParams commParams;
	private volatile boolean drawerOpen = false;
	private Date drawerOpenTime = new Date();
	private Date now;
	private Thread openThread;

	public CashDrawerCommunicationSimulator(GenericCashDrawerSerialParams commParams) {

		this.commParams = commParams;
	}

	/**
	 * Inquires the cash drawer state.
	 * 
	 * @return state of cash drawer
	 * @throws JposException
	 */
	@Override
	public boolean getDrawerOpened() throws JposException {
		LOGGER.debug("getDrawerOpened: drawerOpen={}", this.drawerOpen);
		return this.drawerOpen;
	}

	private Runnable closeDrawerAfterPeriodOfTime() {
		return new Runnable() {
			@Override
			public void run() {
				// The delay is a random value in [0, 20000) ms, then clamped. For example, 400
				// becomes 1000, 2500 stays 2500 and 12345 becomes 5000. The result is therefore
				// 1000..3000 or exactly 5000, and 5000 is the most frequent case.
				int keepDrawerOpen = (int) (Math.random() * 20000);
				if (keepDrawerOpen < 1000) {
					keepDrawerOpen = 1000;
				}
				if (keepDrawerOpen > 3000) {
					keepDrawerOpen = 5000;
				}
				try {
					LOGGER.debug("closeDrawerAfterPeriodOfTime: close after {}msec", keepDrawerOpen);
					Thread.sleep(keepDrawerOpen);
					// The flag is volatile, so this write from the worker thread is visible to the
					// thread that polls getDrawerOpened.
					drawerOpen = false;
					LOGGER.debug("closeDrawerAfterPeriodOfTime: closed");
					Toolkit.getDefaultToolkit().beep();
				} catch (InterruptedException e) {
					LOGGER.error("closeDrawerAfterPeriodOfTime: exception ignored", e);
				}

			}
		};
	}

	/**
	 * Executes an open cash drawer command. The simulated drawer closes
	 * itself after a period of time.
	 * 
	 * @throws JposException
	 */
	@Override
	public void openDrawer() throws JposException {
		try {
			LOGGER.debug("openDrawer");
			drawerOpen = true;
			drawerOpenTime = new Date();
			Toolkit.getDefaultToolkit().beep();
			// Each open starts a fresh thread. Two quick opens therefore race, and the first
			// sleeper to wake clears the flag.
			Thread t = new Thread(closeDrawerAfterPeriodOfTime());
			t.setName("openDrawer " + t.getName());
			t.start();
		} catch (Exception e) {
			LOGGER.error("openDrawer", e);
		}

	}

	/**
	 * Only logs the call; the simulated drawer closes by itself.
	 * 
	 * @throws JposException
	 */
	@Override
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)
			throws JposException {
		try {
			LOGGER.debug("waitForDrawerClose:");
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
