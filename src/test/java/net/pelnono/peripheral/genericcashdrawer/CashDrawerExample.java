/*
 * Opens the JavaPOS cash drawer named by the first command-line argument and prints its service
 * and device descriptions. It then claims and enables the device, adds listeners that print status
 * updates and DirectIO events, and kicks the drawer open. After that it waits for the drawer to
 * close and closes the control. Any JposException on the way skips the remaining steps and prints
 * its error code and message.
 */
package net.pelnono.peripheral.genericcashdrawer;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * The application's part, as a POS application does it: opens the jpos.CashDrawer control for
 * the logical name given on the command line, opens the drawer and waits until it is closed.
 */
public class CashDrawerExample {

	public static void main(String[] args) throws InterruptedException {
		CashDrawer drawer = new CashDrawer();
		try {
			// Without a command-line argument this throws ArrayIndexOutOfBoundsException, which
			// the catch below does not handle.
			drawer.open(args[0]);
			System.out.println("DeviceServiceDescription: " + drawer.getDeviceServiceDescription());
			System.out.println("DeviceServiceVersion: " + drawer.getDeviceServiceVersion());
			System.out.println("PhysicalDeviceName: " + drawer.getPhysicalDeviceName());
			System.out.println("PhysicalDeviceDescription: " + drawer.getPhysicalDeviceDescription());
			// Claiming (waiting at most 1000 ms) and then enabling must both come before
			// openDrawer.
			drawer.claim(1000);
			drawer.setDeviceEnabled(true);
			drawer.addStatusUpdateListener(new StatusUpdateListener() {
				public void statusUpdateOccurred(StatusUpdateEvent e) {
					System.out.println("StatusUpdateEvent: " + e.getStatus());
				}
			});
			drawer.addDirectIOListener(new DirectIOListener() {
				public void directIOOccurred(DirectIOEvent e) {
					System.out.println("DirectIOEvent: " + e.getData() + " " + e.getObject());
				}
			});

			drawer.openDrawer();
			System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
			// The four zeros are the beep timeout, frequency, duration and delay.
			drawer.waitForDrawerClose(0, 0, 0, 0);
			// Re-reads the drawer state at most 40 times, 200 ms apart (8 s in all), and stops at
			// the first read that reports it closed.
			for (int i = 0; i < 40 && drawer.getDrawerOpened(); i++)
				Thread.sleep(200);
			System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
			drawer.close();
		} catch (JposException e) {
			System.out.println("JposException " + e.getErrorCode() + ": " + e.getMessage());
		}
	}
}
