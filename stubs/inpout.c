/*
 * Stand-in for the native inpout library (inpout32.dll / inpout64.dll), which can't be had here.
 * It touches no hardware: it models a cash drawer on the ports as the service's defaults describe
 * it. A port holds the last value written to it; a value with bit 4 (16) set is the open command,
 * after which the drawer reads back with its state bit (bit 3) set; a value without bit 4 shuts it.
 */
static int ports[65536];

void Out32(int address, int value)
{
	ports[address & 0xFFFF] = value;
}

int Inp32(int address)
{
	int value = ports[address & 0xFFFF];
	return (value & 16) ? (value | 8) : value;
}
