/*
 * JNA binding to inpout32.dll, used for port reads and writes on 32-bit JVMs.
 */
package net.pelnono.peripheral.genericcashdrawer;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface Jna32 extends Library {
	
	Jna32 lib = Native.loadLibrary("inpout32.dll",  Jna32.class);

	void Out32(int address, int value);
	int Inp32(int address);

}
