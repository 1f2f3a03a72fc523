package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StackAnalyzer {

	private int first;
	private int second;
	private int third;
	private int fourth;

	/**
	 * Four unsigned 16-bit values; write() puts them back in the same order.
	 */
	StackAnalyzer(DataInputStream stream) throws IOException {
		first = stream.readUnsignedShort();
		second = stream.readUnsignedShort();
		third = stream.readUnsignedShort();
		fourth = stream.readUnsignedShort();
	}

	final void write(DataOutputStream stream) throws IOException {
		stream.writeShort(first);
		stream.writeShort(second);
		stream.writeShort(third);
		stream.writeShort(fourth);
	}

	public StackAnalyzer() {
	}



	/**
	 * Walks the bytecode from index and returns the deepest operand stack seen, never below 0.
	 * The walk is made again while it learns new depths.
	 */
	public static int computeMaxStack(final int[] bytecode, final int index, final ClassFile klass) {
		// Marker for a stack effect that depends on the constant pool entry
		final int C = 0xbeef;

		// Both tables are indexed by code offset.
		int len = bytecode.length;
		// Integer.MIN_VALUE marks offsets that are not instruction starts or whose effect could
		// not be resolved.
		int[] byteProps = new int[len];
		for (int i = 0; i < byteProps.length; i++) {
			byteProps[i] = Integer.MIN_VALUE;
		}

		// Stack depth after each instruction, once known
		int[] stackDepths = new int[len];
		for (int i = 0; i < stackDepths.length; i++) {
			stackDepths[i] = Integer.MIN_VALUE;
		}

		// An exception, such as one from a constant pool lookup, ends this pass; later offsets
		// stay MIN_VALUE and the walk stops with an Error if it reaches one.
		try {
			// Steps by instruction length, so only instruction starts get an effect.
			for (int i = 0; i < stackDepths.length; i += Opcodes.instructionLength(bytecode, i)) {

				// Static stack effect of the instruction
				int mod = Opcodes.stackEffect(bytecode, i);

				// If we got the 'context-driven stack modification' value, then do some analysis...
				if (mod == C) {
					String descriptor = null;
					// The constant pool index of the field or method ref
					int poolIndex = 0;
					// For fields
					switch (bytecode[i]) {

					case 178: // getstatic
					case 179: // putstatic
						// The pool index is the two bytes after the opcode, high byte first; bytes
						// 1 and 2 give 258.
						poolIndex = (bytecode[i+1] << 8) | (bytecode[i+2]);
						descriptor = klass.getFieldRefDescriptor(poolIndex);
						mod = klass.getDescriptorSize(descriptor);
						break;

					case 180: // getfield
					case 181: // putfield
						poolIndex = (bytecode[i+1] << 8) | (bytecode[i+2]);
						descriptor = klass.getFieldRefDescriptor(poolIndex);
						mod = klass.getDescriptorSize(descriptor);
						break;


					case 182: // invokevirtual
					case 183: // invokespecial
					case 184: // invokestatic
					case 185: // invokeinterface
						poolIndex = (bytecode[i+1] << 8) | (bytecode[i+2]);
						descriptor = klass.getMethodRefDescriptor(poolIndex);
						mod = klass.getStackEffect(descriptor);
						break;

					default:
						// invokedynamic is also marked C in Opcodes; it lands here, and the throw
						// ends this pass.
						throw new IllegalStateException();
					}

					switch (bytecode[i]) {
					case 178: // getstatic
						// getstatic pushes the field value, so the size stays positive.
						break;

					case 179: // putstatic
						// putstatic pops the value, so the field size becomes a negative effect.
						mod = -mod;
						break;

					case 180: // getfield
						// getfield pops the object reference before pushing the value; a size of 2
						// gives +1.
						mod = mod - 1;
						break;

					case 181: // putfield
						// The extra 1 accounts for the object reference
						mod = -(mod + 1);
						// A long or double field of size 2 gives -(2 + 1) = -3.
						break;

					case 184: // invokestatic
						mod = -mod;
						break;

					case 182: // invokevirtual
							// Instance calls also pop the receiver, one slot beyond the argument
							// effect.
							mod = -(mod + 1);
							break;
					case 183: // invokespecial
						mod = -(mod + 1);
						break;

					case 185: // invokeinterface
						mod = -(mod + 1);
						break;

					default:
						mod = 0;
						break;
					}
				}

				// Assign based on this!
				byteProps[i] = mod;
			}
		}
		catch (Exception e) {
			// The first unresolvable instruction ends the analysis; the rest stays unknown
		}


		// Now we'll simulate the stack changes
		int currentStack = 0;
		// Starting at 0 keeps the result from going negative.
		int maxStack = 0;
		// Depths known when the last walk began; the walk is made again while it learns new ones,
		// so code that only a backward jump reaches is walked too.
		int known = 0;

		// Remember to start on index!
		for (int i = index; ;) {
			// Off the end of code, the known depths are counted; a walk that learned none ends the
			// analysis, otherwise the walk restarts at index with an empty stack.
			if (i >= stackDepths.length) {
				int learned = 0;
				for (int k = 0; k < len; k++) {
					if (stackDepths[k] != Integer.MIN_VALUE) learned++;
				}
				if (learned == known) {
					break;
				}
				known = learned;
				i = index;
				currentStack = 0;
			}

			// Handle jumps here
			int jump = Opcodes.jumpOffset(bytecode, i);

			// Execution may only land on an offset the first pass resolved.
			if (byteProps[i] == Integer.MIN_VALUE) {
				// Error rather than Exception, so callers that catch Exception do not see it.
				throw new Error("Invalid offset, not an opcode");
			}

			// We add
			currentStack += byteProps[i];

			// Reaching an instruction again with a different depth is an error.
			if (stackDepths[i] != Integer.MIN_VALUE && currentStack != stackDepths[i]) {
				throw new Error("Stack Depth Mismatch");
			}

			stackDepths[i] = currentStack;

			// The maximum is taken after each instruction's effect is applied.
			maxStack = Math.max(maxStack, currentStack);

			// BRANCHING
			if (Opcodes.isBranch(bytecode[i])) {

				// A conditional branch records the target's depth and falls through to the next
				// instruction.
				final int targetOffset = i + jump;
				if (byteProps[targetOffset] == Integer.MIN_VALUE) {
					throw new Error("No valid opcode at jump offset");
				}


				// The stored depth includes the target's own effect: depth 2 before an iconst_0
				// target stores 3.
				if (stackDepths[targetOffset] != Integer.MIN_VALUE && stackDepths[targetOffset] != currentStack + byteProps[targetOffset]) {
					throw new Error("Stack Irregularity In Jump");
				}

				// Depths are stored as the depth after the target runs, so its own effect is added
				// here.
				stackDepths[targetOffset] = currentStack + byteProps[targetOffset];

			}

			// JUMPING
			else if (jump != 0) {

				final int targetOffset = i + jump;
				if (byteProps[targetOffset] == Integer.MIN_VALUE) {
					throw new Error("No valid opcode at jump offset");
				}

				// Otherwise
				if (stackDepths[targetOffset] != Integer.MIN_VALUE && stackDepths[targetOffset] != currentStack + byteProps[targetOffset]) {
					throw new Error("Stack Irregularity In Jump");
				}

				stackDepths[ targetOffset ] = currentStack + byteProps[targetOffset];

				// After an unconditional jump, the walk resumes at the next instruction already
				// given a depth, and walks it from the depth before it; if none is left, this
				// walk ends.
				i += Opcodes.instructionLength(bytecode, i);
				while (i < stackDepths.length && stackDepths[i] == Integer.MIN_VALUE) {
					i += Opcodes.instructionLength(bytecode, i);
				}
				if (i < stackDepths.length) {
					// Recovers the depth before that instruction: stored 3 with effect 1 gives 2.
					currentStack = stackDepths[i] - byteProps[i];
				}
				continue;
			}

			// A switch gives its depth to the default and to every case target
			else if (bytecode[i] == 0xaa || bytecode[i] == 0xab) {
				// Same padding as in Opcodes.instructionLength; afterwards the walk falls through
				// to the byte after the switch.
				int base = (i + 4) & ~3;
				int n = bytecode[i] == 0xaa ? Opcodes.int4(bytecode, base + 8) - Opcodes.int4(bytecode, base + 4) + 1 : Opcodes.int4(bytecode, base + 4);
				// k = -1 reads the default offset at base; tableswitch offsets follow every 4
				// bytes from base + 12, and lookupswitch offsets every 8 bytes from base + 12,
				// after each match value.
				for (int k = -1; k < n; k++) {
					final int targetOffset = i + Opcodes.int4(bytecode, k < 0 ? base : bytecode[i] == 0xaa ? base + 12 + 4 * k : base + 12 + 8 * k);
					stackDepths[targetOffset] = currentStack + byteProps[targetOffset];
				}
			}

			else if (Opcodes.isTerminator(bytecode[i])) {
				i += Opcodes.instructionLength(bytecode, i);

				// Past a terminator, unreached instructions are skipped and the walk resumes as
				// after a jump; if none is left, this walk ends.
				while (i < stackDepths.length && stackDepths[i] == Integer.MIN_VALUE) {
					i += Opcodes.instructionLength(bytecode, i);
				}

				if (i < stackDepths.length) {
					currentStack = stackDepths[i] - byteProps[i];
				}
				continue;
			}

			// Otherwise
			i += Opcodes.instructionLength(bytecode, i);
		}


		// Only depths reachable from index are counted.
		return maxStack;
	}

}
