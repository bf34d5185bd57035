/*
 * Holds one firmware section's name, id, offset and length, with a data buffer of twice length
 * bytes.
 */
package unnamed;

public class FirmwareSection {
	public String name;
	public int id;
	public int offset;
	public int length;
	public byte[] data;

	public FirmwareSection(String name, int id, int offset, int length) {
		this.name = name;
		this.id = id;
		this.offset = offset;
		this.length = length;
		data = new byte[length * 2];
	}
}
