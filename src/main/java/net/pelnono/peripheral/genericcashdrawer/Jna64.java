/*
 * JNA binding to inpout64.dll, chosen when the JVM reports a 64-bit data model.
 */
package net.pelnono.peripheral.genericcashdrawer;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface Jna64 extends Library {
	
	Jna64 lib = Native.loadLibrary("inpout64.dll",  Jna64.class);

	void Out32(int address, int value);
	int Inp32(int address);

}
