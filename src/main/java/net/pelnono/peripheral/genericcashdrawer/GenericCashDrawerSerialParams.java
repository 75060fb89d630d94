package net.pelnono.peripheral.genericcashdrawer;

/**
 * This class stores the parameters for controlling a cash drawer.
 * 
 *
 */
public class GenericCashDrawerSerialParams {

	/**
	 * The address which contains the data of the cash drawer.
	 */
	private int memoryAddressOfCashdrawerData;

	/**
	 * The command used to open the cash drawer.
	 */
	private byte openCommand;

	/**
	 * The command used to close the cash drawer.
	 */
	private byte closeCommand;

	/**
	 * Definition of the position of the state bit.
	 */
	private int positionOfStateBit;

	/**
	 * Definition of the value that shows that the drawer is open.
	 */
	private int stateBitForOpenDrawer;

	/**
	 * The used architecture.
	 */
	private String architecture;


	/**
	 * All fields stay at 0 or null until the controller's open fills them in.
	 */
	public GenericCashDrawerSerialParams() {
		super();
	}

	/**
	 * Read out the memory address.
	 * @return
	 */
	public int getMemoryAddressOfCashdrawerData() {
		// This is the I/O port address passed to Inp32 and Out32.
		return memoryAddressOfCashdrawerData;
	}

	/**
	 * Set the memory address.
	 * @param memoryAddressOfCashdrawerData
	 */
	public void setMemoryAddressOfCashdrawerData(int memoryAddressOfCashdrawerData) {
		this.memoryAddressOfCashdrawerData = memoryAddressOfCashdrawerData;
	}

	/**
	 * Read out the open command.
	 * @return
	 */
	public byte getOpenCommand() {
		// The byte is widened to int for Out32 with sign extension, so a value of -1 is sent as
		// -1, not 255.
		return openCommand;
	}

	/**
	 * Sets the open command.
	 * @param openCommand
	 */
	public void setOpenCommand(byte openCommand) {
		this.openCommand = openCommand;
	}

	/**
	 * Read out the close command.
	 * @return
	 */
	public byte getCloseCommand() {
		return closeCommand;
	}

	/**
	 * Sets the close command.
	 * @param closeCommand
	 */
	public void setCloseCommand(byte closeCommand) {
		this.closeCommand = closeCommand;
	}

	/**
	 * Read out the position of the state bit.
	 * @return
	 */
	public int getPositionOfStateBit() {
		// This is used as a shift count on an int, so Java uses only its low five bits: 35 acts
		// like 3.
		return positionOfStateBit;
	}

	/**
	 * Sets the position of the state bit.
	 * @param positionOfStateBit
	 */
	public void setPositionOfStateBit(int positionOfStateBit) {
		this.positionOfStateBit = positionOfStateBit;
	}

	/**
	 * Read out the state bit for an open drawer.
	 * @return
	 */
	public int getStateBitForOpenDrawer() {
		// This is compared with the value of the state bit, 0 or 1.
		return stateBitForOpenDrawer;
	}

	/**
	 * Sets the state bit for an open drawer.
	 * @param stateBitForOpenDrawer
	 */
	public void setStateBitForOpenDrawer(int stateBitForOpenDrawer) {
		this.stateBitForOpenDrawer = stateBitForOpenDrawer;
	}

	/**
	 * Reads out the used architecture.
	 * @return
	 */
	public String getArchitecture() {
		// The controller compares this with "Skylake" to choose the port, and the process-based
		// device passes it as a command argument.
		return architecture;
	}

	/**
	 * Sets the used architecture.
	 * @param architecture
	 */
	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}
}
