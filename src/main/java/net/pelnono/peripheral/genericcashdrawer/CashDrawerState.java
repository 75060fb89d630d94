/*
 * Drawer states exchanged through readState and setDrawerState, including an unknown state.
 */
package net.pelnono.peripheral.genericcashdrawer;

public enum CashDrawerState {
	CASHDRAWER_UNKNOWN,
	CASHDRAWER_OPEN,
	CASHDRAWER_CLOSED
}
