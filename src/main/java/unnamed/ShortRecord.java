/*
 * Holds five unsigned 16-bit values read in a fixed order from a stream; write emits them in that
 * same order, reproducing the ten bytes that were read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShortRecord {

	private int first;
	private int second;
	private int third;

	private int fourth;
	private int fifth;

	ShortRecord(DataInputStream stream) throws IOException {
		first = stream.readUnsignedShort();
		second = stream.readUnsignedShort();
		third = stream.readUnsignedShort();
		fourth = stream.readUnsignedShort();
		fifth = stream.readUnsignedShort();
	}

	/**
	 * writeShort keeps only the low 16 bits, so values from readUnsignedShort (0 to 65535) come
	 * back out unchanged.
	 */
	public final void write(DataOutputStream stream) throws IOException {
		stream.writeShort(first);
		stream.writeShort(second);
		stream.writeShort(third);
		stream.writeShort(fourth);
		stream.writeShort(fifth);
	}

	public ShortRecord() {
	}
}
